/*
 * Sends the Wi-Fi name shown on screen and the typed password to a camera by smart-link. It then
 * polls LAN searches on a background thread for a camera id that was not there before. search runs
 * off the UI thread; searchDone runs on the UI thread. The first new id opens the manual-add
 * screen and closes this one; a timeout shows a hint instead. The search button stays disabled
 * from the tap until searchDone.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.LocalDevice;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.WifiUtils;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能联机：把手机所在的 Wi-Fi 和输入的密码通过 smart-link 发给摄像头，它连上后在局域网中搜索它，
 * 用它的 id 打开添加界面
 */
@EActivity(R.layout.activity_ipc_radar_add)
public class IpcRadarAddActivity extends BaseActivity {
    @ViewById(R.id.iv_nav_back) ImageView navBackIv;
    @ViewById(R.id.tv_title) TextView titleTv;
    @ViewById(R.id.tv_wifi_name) TextView wifiNameTv;
    @ViewById(R.id.et_wifi_pwd) EditText wifiPwdEt;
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
    void search(String ssid, String password) {
        FList flist = FList.getInstance();
        flist.searchLocalDevice();
        // These are the ids seen before smart-link starts. Only an id missing from this list
        // counts as the camera that just joined. Cameras that are already contacts are left out on
        // both passes by getLocalDevicesNoAP.
        List<String> known = new ArrayList<>();
        for (LocalDevice device : flist.getLocalDevicesNoAP()) {
            known.add(device.contactId);
        }
        P2PHandler.getInstance().startSmartLink(ssid, password);
        // 摄像头收到网络后要几秒才连上：每 2 秒搜索一次，最多一分钟，离开界面即停
        for (int i = 0; i < 30 && !isFinishing(); i++) {
            flist.searchLocalDevice();
            for (LocalDevice device : flist.getLocalDevicesNoAP()) {
                // The first new id in list order wins. If two cameras join in the same round, only
                // one is reported.
                if (!known.contains(device.contactId)) {
                    searchDone(device.contactId);
                    return;
                }
            }
            Utils.sleepThread(2000);
        }
        // null means no new camera appeared within the 30 rounds, or the screen was closing.
        searchDone(null);
    }

    @UiThread
    void searchDone(String joinedId) {
        // The button is re-enabled on both outcomes, so the user can try again after a timeout.
        searchTv.setEnabled(true);
        if (joinedId != null) {
            // 连上的摄像头：打开填好其 id 的添加界面
            IpcAddManuallyActivity_.intent(this).extra("contactId", joinedId).start();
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
                // The network name comes from the label filled in at init. If the phone switches
                // Wi-Fi afterwards, the old name is still sent.
                search(wifiNameTv.getText().toString(), wifiPwdEt.getText().toString());
                break;
            default:
                break;
        }
    }
}
