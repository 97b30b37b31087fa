package com.brilevan.ucanwell.zigbee.ipc;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 录像回放列表：摄像头存储卡上的录像。摄像头连接没有列出录像文件的命令，列表为空时显示提示
 */
@EActivity(R.layout.activity_ipc_playback_list)
public class IpcPlaybackListActivity extends BaseActivity {
    @Extra
    Contact contact;

    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.tv_title) TextView titleTv;
    @ViewById(R.id.lv_playback) ListView playbackLv;
    @ViewById(R.id.tv_empty) TextView emptyTv;

    @AfterViews
    public void init() {
        titleTv.setText(contact == null ? getString(R.string.playback_list) : contact.getContactName());
        backIv.setOnClickListener(this);
        playbackLv.setEmptyView(emptyTv);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
