/*
 * Lists the screenshot file names in the screenshot folder of external storage. With a contact,
 * only files whose names start with its id are listed; without one, every ".jpg" is listed.
 * Tapping a row opens the gallery at the tapped position with the same id. The list is read once
 * in init and is not refreshed while the screen stays open.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.activity.ImageGalleryActivity_;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 截图列表：监控时保存在 <外部存储>/screenshot 的截图（带 contact 时只列这个摄像头的），点击全屏查看
 */
@EActivity(R.layout.activity_ipc_screenshot_list)
public class IpcScreenshotListActivity extends BaseActivity {
    @Extra
    Contact contact;

    @ViewById(R.id.iv_back) ImageView backIv;
    @ViewById(R.id.tv_title) TextView titleTv;
    @ViewById(R.id.lv_screenshot) ListView screenshotLv;
    @ViewById(R.id.tv_empty) TextView emptyTv;

    @AfterViews
    public void init() {
        titleTv.setText(R.string.screenshot_list);
        backIv.setOnClickListener(this);
        // callId is null when there is no contact. An empty id is treated the same way by the
        // filter below.
        final String callId = contact == null ? null : contact.contactId;
        List<String> names = new ArrayList<>();
        // Examples: with id "123", both "123_a.jpg" and "1234.png" match, since only the prefix is
        // tested. Without an id, "x.jpg" matches but "x.JPG" does not, because endsWith is
        // case-sensitive.
        File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/screenshot").listFiles(
                f -> callId != null && !callId.isEmpty() ? f.getName().startsWith(callId) : f.getName().endsWith(".jpg"));
        // listFiles returns null when the folder is missing or cannot be read. The list then stays
        // empty and the empty view shows.
        if (files != null) {
            for (File f : files) {
                names.add(f.getName());
            }
        }
        screenshotLv.setEmptyView(emptyTv);
        screenshotLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // position is the index in listFiles order, which this screen does not sort.
        screenshotLv.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                ImageGalleryActivity_.intent(this).extra("currentImage", position).extra("callId", callId).start());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
