/*
 * Lets the user view and set a camera device's visitor password. init reads the contact from the
 * intent, picks the target id and asks P2PHandler for the device settings; the reply comes back as
 * a broadcast whose value is written into the input field on the UI thread. On save, the entry is
 * validated, encrypted and sent with the contact's stored password. The receiver closes the screen
 * with RESULT_OK once the device reports success. It is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_set_visitor_pwd)
public class IpcSetVisitorPwdActivity extends BaseActivity implements View.OnClickListener {

    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.tv_save)
    TextView saveTv;
    @ViewById(R.id.et_input_visitor_pwd)
    EditText visitorPwdEt;

    private Contact contact;
    /**
     * Target passed to the settings request: the contact id, or the last part of the contact's
     * host address when one is set.
     */
    private String idOrIp;
    private String visitorPwd;
    private String userPassword;

    @AfterViews
    public void init() {
        contact = (Contact) getIntent().getSerializableExtra("contact");
        idOrIp = contact.contactId;
        if (contact.ipadressAddress != null) {
            String ip = contact.ipadressAddress.getHostAddress();
            // Keeps only the text after the final dot, so for a host address a.b.c.d the target
            // becomes d.
            ip = ip.substring(ip.lastIndexOf(".") + 1, ip.length());
            if (!ip.equals("") && ip != null) {
                idOrIp = ip;
            }
        }
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        // Sent with the contact id or address part and the stored contact password; the current
        // visitor password comes back through the RET_GET_VISTOR_PASSWORD broadcast.
        P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regFilter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                visitorPwd = visitorPwdEt.getText().toString();
                if ("".equals(visitorPwd.trim())) {
                    T.showShort(this, R.string.input_visitor_pwd);
                } else if (!Utils.isNumeric(visitorPwd) || visitorPwd.length() > 9 || visitorPwd.charAt(0) == '0') {
                    T.showShort(this, R.string.visitor_pwd_error);
                } else {
                    ClearEmail(visitorPwd);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Encrypts the new visitor password, sends it with the contact id and stored contact password,
     * then leaves the encrypted value in visitorPwd.
     */
    void ClearEmail(String newPsd) {
        String sql = null;
        sql = P2PHandler.getInstance().EntryPassword(newPsd);
        P2PHandler.getInstance().setDeviceVisitorPassword(contact.contactId, contact.contactPassword, sql);
        visitorPwd = sql;
    }

    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sjg.yyt.RET_SET_VISITOR_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {
                    T.showShort(IpcSetVisitorPwdActivity.this, R.string.modify_success);
                    Intent intents = new Intent();
                    IpcSetVisitorPwdActivity.this.setResult(RESULT_OK, intents);
                    finish();
                } else {
                    T.showShort(IpcSetVisitorPwdActivity.this, R.string.operator_error);
                }
            } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_VISITOR_DEVICE_PASSWORD")) {
                // This acknowledgement carries its code under "state" rather than "result"; 9999
                // shows the old-password message, 9998 the network-fault message, and other codes
                // are ignored.
                int result = intent.getIntExtra("state", -1);
                if (result == 9999) {
                    T.showShort(IpcSetVisitorPwdActivity.this, R.string.old_pwd_error);
                } else if (result == 9998) {
                    T.showShort(IpcSetVisitorPwdActivity.this, R.string.net_error_operator_fault);
                }
            } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_VISTOR_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                // The password arrives as an int and is shown as its decimal text; an absent extra
                // gives "-1".
                visitorPwd = String.valueOf(result);
                showVisitorPwd();
            }
        }
    };

    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.yyt.RET_SET_VISITOR_DEVICE_PASSWORD");
        filter.addAction("com.sjg.yyt.ACK_RET_SET_VISITOR_DEVICE_PASSWORD");
        filter.addAction("com.sjg.yyt.RET_GET_VISTOR_PASSWORD");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Annotated so the field update is posted to the UI thread; it also moves focus to the field.
     */
    @UiThread
    public void showVisitorPwd() {
        visitorPwdEt.setText(visitorPwd);
        visitorPwdEt.requestFocus();
    }

}
