package com.brilevan.ucanwell.zigbee.ipc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.WifiUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 智能联机：摄像头连上手机所在的 Wi-Fi 后，在局域网中搜索它；找到新摄像头时回到摄像头列表，由它提示添加
 */
@EActivity(R.layout.activity_ipc_radar_add)
public class IpcRadarAddActivity extends BaseActivity {
    @ViewById(R.id.iv_nav_back) ImageView navBackIv;
    @ViewById(R.id.tv_title) TextView titleTv;
    @ViewById(R.id.tv_wifi_name) TextView wifiNameTv;
    @ViewById(R.id.tv_search) TextView searchTv;

    @AfterViews
    public void init() {
        titleTv.setText(R.string.add_camera);
        wifiNameTv.setText(WifiUtils.getInstance().getConnectWifiName());
        navBackIv.setOnClickListener(this);
        searchTv.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    @Background
    void search() {
        FList.getInstance().searchLocalDevice();
        searchDone(FList.getInstance().getLocalDevicesNoAP().size());
    }

    @UiThread
    void searchDone(int found) {
        searchTv.setEnabled(true);
        if (found > 0) {
            // 回到摄像头列表，它会提示发现的本地设备
            finish();
        } else {
            T.showShort(this, R.string.no_local_camera);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_nav_back:
                finish();
                break;
            case R.id.tv_search:
                searchTv.setEnabled(false);
                search();
                break;
            default:
                break;
        }
    }
}
