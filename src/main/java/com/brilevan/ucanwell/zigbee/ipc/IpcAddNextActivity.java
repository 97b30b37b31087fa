/*
 * Edits the name of the camera contact passed as an extra. On save, the trimmed name is written to
 * the contact and stored through FList. The updated contact is then broadcast on the in-app
 * refresh action, and RESULT_OK goes back to the caller before the screen closes. Back closes
 * without saving and without setting a result.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 修改摄像头名称，保存到联系人列表并通知刷新
 */
@EActivity(R.layout.activity_ipc_add_next)
public class IpcAddNextActivity extends BaseActivity {
    @Extra
    Contact contact;

    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.tv_save) TextView saveTv;
    @ViewById(R.id.et_name) EditText nameEt;

    @AfterViews
    public void init() {
        // The contact extra is read without a null check, so the screen must be started with one.
        nameEt.setText(contact.getContactName());
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
    }

    private void save() {
        // The name is trimmed, so a name of only spaces counts as empty and the screen stays open
        // with a hint.
        String name = nameEt.getText().toString().trim();
        if (name.isEmpty()) {
            T.showShort(this, R.string.input_contact_name);
            return;
        }
        contact.contactName = name;
        // FList.update writes the database row and puts this same object in place of the list
        // entry with the same id.
        FList.getInstance().update(contact);
        Intent refresh = new Intent("com.sjg.yyt.refresh.contants");
        // setPackage keeps the refresh broadcast inside this app's own receivers.
        refresh.setPackage(getPackageName());
        refresh.putExtra("contact", contact);
        sendBroadcast(refresh);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                save();
                break;
            default:
                break;
        }
    }
}
