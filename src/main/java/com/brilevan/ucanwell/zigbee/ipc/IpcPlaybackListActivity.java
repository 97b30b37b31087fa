/*
 * Asks the camera in the "contact" extra for its recording list and shows the file names when a
 * RET_GET_RECORD_FILES broadcast arrives, which SettingListener.onRetGetRecordFiles sends. The
 * receiver is registered before the request goes out, so an early reply is still caught, and it is
 * unregistered in onDestroy. The empty view stays visible until a reply with files arrives.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 录像回放列表：向摄像头要它存储卡上的录像（RET_GET_RECORD_FILES 广播回来），列表为空时显示提示
 */
@EActivity(R.layout.activity_ipc_playback_list)
public class IpcPlaybackListActivity extends BaseActivity {
    @Extra
    Contact contact;

    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.tv_title) TextView titleTv;
    @ViewById(R.id.lv_playback) ListView playbackLv;
    @ViewById(R.id.tv_empty) TextView emptyTv;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries no camera id, so any reply with this action is shown. Each
            // reply builds a new adapter, so only the latest list is displayed.
            String[] files = intent.getStringArrayExtra("files");
            playbackLv.setAdapter(new ArrayAdapter<>(IpcPlaybackListActivity.this,
                    android.R.layout.simple_list_item_1, files));
        }
    };

    @AfterViews
    public void init() {
        // Without a contact, the title falls back to the generic playback-list string.
        titleTv.setText(contact == null ? getString(R.string.playback_list) : contact.getContactName());
        backIv.setOnClickListener(this);
        playbackLv.setEmptyView(emptyTv);
        registerReceiver(mReceiver, new IntentFilter("com.sjg.yyt.RET_GET_RECORD_FILES"));
        // With no contact, nothing is requested, so the list stays empty and shows the empty view.
        if (contact != null) {
            P2PHandler.getInstance().getRecordFiles(contact.contactId, contact.contactPassword);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
