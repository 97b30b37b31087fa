/*
 * Edits a camera contact's name and its stored password. On save, the name and then the password
 * are checked. Both the plain password and its P2PHandler-encoded form are stored on the contact,
 * FList is updated, and the refresh action is broadcast with the contact. Unlike
 * IpcAddNextActivity, no activity result is set before finishing.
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
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 修改摄像头：名称和本地保存的密码（密码规则同手动添加）
 */
@EActivity(R.layout.activity_ipc_modify)
public class IpcModifyActivity extends BaseActivity {
    @Extra
    Contact contact;

    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.tv_save) TextView saveTv;
    @ViewById(R.id.et_name) EditText nameEt;
    @ViewById(R.id.et_pwd) EditText pwdEt;

    @AfterViews
    public void init() {
        nameEt.setText(contact.getContactName());
        // The field is filled from userPassword, the plain text, not the encoded contactPassword.
        pwdEt.setText(contact.userPassword);
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
    }

    private void save() {
        String name = nameEt.getText().toString().trim();
        // The password is not trimmed. Spaces are kept in what is stored; only the emptiness test
        // ignores them.
        String pwd = pwdEt.getText().toString();
        if (name.isEmpty()) {
            T.showShort(this, R.string.input_contact_name);
            return;
        }
        if (pwd.trim().isEmpty()) {
            T.showShort(this, R.string.input_password);
            return;
        }
        // charAt(0) runs only after the emptiness test, so the string has at least one character
        // here. For example, "0123" and a 31-character password are rejected, while "1234" passes.
        if (pwd.charAt(0) == '0' || pwd.length() > 30) {
            T.showShort(this, R.string.device_password_invalid);
            return;
        }
        contact.contactName = name;
        contact.userPassword = pwd;
        // contactPassword holds the encoded form. That is the value FList.getDefenceState and the
        // playback list's getRecordFiles request send to the camera.
        contact.contactPassword = P2PHandler.getInstance().EntryPassword(pwd);
        FList.getInstance().update(contact);
        Intent refresh = new Intent("com.sjg.yyt.refresh.contants");
        refresh.setPackage(getPackageName());
        refresh.putExtra("contact", contact);
        sendBroadcast(refresh);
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
