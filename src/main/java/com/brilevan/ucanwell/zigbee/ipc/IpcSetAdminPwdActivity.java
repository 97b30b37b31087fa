/*
 * Lets the user change a camera device's admin password: the save handler checks the three input
 * fields, encrypts the old and new passwords through P2PHandler and sends the change request, and
 * a broadcast receiver handles the device's replies. The contact comes from a serializable intent
 * extra read in init. The receiver is registered in onCreate and removed in onDestroy, and it
 * shares the newPwd and userPassword fields with the click handler, so a success reply finds them
 * filled only after a save click. On success the contact's stored passwords are updated in FList,
 * a refresh broadcast carries the updated contact, and the screen closes.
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
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_set_admin_pwd)
public class IpcSetAdminPwdActivity extends BaseActivity implements View.OnClickListener {

    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.tv_save)
    TextView saveTv;
    @ViewById(R.id.et_input_old)
    EditText oldEt;
    @ViewById(R.id.et_input_new)
    EditText newEt;
    @ViewById(R.id.et_input_again)
    EditText againEt;

    private String oldPwd;
    private String newPwd;
    private String newPwdAgain;
    private Contact contact;

    /**
     * Plain-text copy of the new password, kept because newPwd is replaced by its encrypted form
     * before the request goes out.
     */
    private String userPassword;

    @AfterViews
    public void init() {
        contact = (Contact) getIntent().getSerializableExtra("contact");
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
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
                oldPwd = oldEt.getText().toString();
                newPwd = newEt.getText().toString();
                newPwdAgain = againEt.getText().toString();
                // Checks run in order and only the first failure is shown; the empty checks trim,
                // so an all-space entry counts as empty, but the length rule below uses the
                // untrimmed text.
                if ("".equals(oldPwd.trim())) {
                    T.showShort(this, R.string.input_old_device_pwd);
                } else if ("".equals(newPwd.trim())) {
                    T.showShort(this, R.string.input_new_device_pwd);
                } else if (newPwd.length() < 6 || newPwd.length() > 30
                        || newPwd.charAt(0) == '0') {
                    // Reached when the new password has fewer than 6 or more than 30 characters or
                    // starts with '0'; for example "012345" is rejected while "123456" passes.
                    T.showShort(this, R.string.device_password_invalid);
                } else if ("".equals(newPwdAgain.trim())) {
                    T.showShort(this, R.string.input_re_new_device_pwd);
                } else if (!newPwdAgain.equals(newPwd)) {
                    T.showShort(this, R.string.pwd_inconsistence);
                } else {
                    // After this branch oldPwd and newPwd hold the encrypted values, so the
                    // receiver later stores the encrypted newPwd as contactPassword and the plain
                    // userPassword separately.
                    userPassword = newPwd;
                    oldPwd = P2PHandler.getInstance().EntryPassword(oldPwd);
                    newPwd = P2PHandler.getInstance().EntryPassword(newPwd);
                    P2PHandler.getInstance().setDevicePassword(contact.contactId, oldPwd, newPwd);
                }
                break;

            default:
                break;
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result of 0 is success; any other value, including -1 when the extra is absent,
            // shows the generic error and leaves the screen open.
            if (intent.getAction().equals("com.sjg.yyt.RET_SET_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                if (result == 0) {
                    contact.contactPassword = newPwd;
                    contact.userPassword = userPassword;
                    FList.getInstance().update(contact);
                    Intent intents = new Intent();
                    intents.setAction("com.sjg.yyt.refresh.contants");
                    // Limits the refresh broadcast to this app's own package.
                    intents.setPackage(getPackageName());
                    intents.putExtra("contact", contact);
                    sendBroadcast(intents);
                    T.showShort(IpcSetAdminPwdActivity.this, R.string.modify_success);
                    finish();
                } else {
                    T.showShort(IpcSetAdminPwdActivity.this, R.string.operator_error);
                }
            } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_DEVICE_PASSWORD")) {
                int result = intent.getIntExtra("result", -1);
                // The acknowledgement reports failures by code: 9999 shows the old-password
                // message, 9998 the network-fault message, and any other code is ignored.
                if (result == 9999) {
                    T.showShort(IpcSetAdminPwdActivity.this, R.string.old_pwd_error);
                } else if (result == 9998) {
                    T.showShort(IpcSetAdminPwdActivity.this, R.string.net_error_operator_fault);
                }
            } else if (intent.getAction().equals("com.sjg.yyt.RET_DEVICE_NOT_SUPPORT")) {
                finish();
            }
        }
    };

    public void regFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.yyt.ACK_RET_SET_DEVICE_PASSWORD");
        filter.addAction("com.sjg.yyt.RET_SET_DEVICE_PASSWORD");
        filter.addAction("com.sjg.yyt.RET_DEVICE_NOT_SUPPORT");
        registerReceiver(mReceiver, filter);
    }

}
