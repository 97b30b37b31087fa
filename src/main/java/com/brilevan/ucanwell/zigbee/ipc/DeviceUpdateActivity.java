/*
 * Shows the name of the camera passed as the "contact" extra, with a back button. Nothing is sent
 * to the device from this screen.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

/**
 * 摄像头固件更新。摄像头连接没有检查固件的命令，这里显示设备和提示
 */
public class DeviceUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_update);
        // The extra may be absent. In that case the name shows as an empty string instead of
        // failing.
        Contact contact = (Contact) getIntent().getSerializableExtra("contact");
        ((TextView) findViewById(R.id.tv_name)).setText(contact == null ? "" : contact.getContactName());
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
