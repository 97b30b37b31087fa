/*
 * Screen shown while the ZigBee network is open for joining. It asks the serial link to permit
 * joins on a separate thread and starts a 60-second countdown task that drives the progress ring.
 * It also lists devices reported by discovery broadcasts. Each reported device whose name does not
 * contain 未知 and whose UId is not already stored is saved through saveDevice and appended to the
 * list the adapter shows. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class AllowTheNetActivity extends BaseActivity {
    private ImageView backIv;
    private ListView lv;
    private MyAdapter myAdapter;
    CircularProgressBar circularProgressBar;
    TextView tvTime;
    RelativeLayout relativeLayout;
    int cnt = 0;
    private List<DeviceInfo> list = new ArrayList<>();
    List<Device> devices;
    /**
     * Reuses the stored row with the same UId or creates one, so a rediscovered device overwrites
     * its row instead of adding another. controlType comes from the first set flag in this order:
     * switchable 1, sensor 2 (not for device id 4), colourable 3, dimmable 4, thermometer 5, power
     * usage 6. For example, a device with both hasColourable and hasDimmable gets 3. If no flag
     * matches, controlType is left as it was.
     */
    public Device saveDevice(DeviceInfo deviceInfo){
        Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
        if(device == null) {
            device = new Device();
        }
        device.deviceName = deviceInfo.getDeviceName();
        device.uId = 0;
        device.deviceUId = deviceInfo.getUId();
        device.deviceId = deviceInfo.getDeviceId();
        device.zoneType = deviceInfo.zoneType;
        if(deviceInfo.hasSwitchable == 1){
            device.controlType = 1;
        }else if(deviceInfo.hasSensor == 1 && deviceInfo.getDeviceId() != 4){
            device.controlType = 2;
        }else if(deviceInfo.hasColourable == 1){
            device.controlType = 3;
        }else if(deviceInfo.hasDimmable == 1){
            device.controlType = 4;
        }else if(deviceInfo.hasThermometer == 1){
            device.controlType = 5;
        }else if(deviceInfo.hasPowerUsage == 1){
            device.controlType = 6;
        }
        device.save();
        return device;
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the receiver is registered, because the receiver checks each broadcast UId
        // against this list.
        devices = Device.getAll();
        setContentView(R.layout.activity_allow_the_net);
        final Serial serial = MyApp.getInstance().getSerial();
        // permitJoin runs on its own thread so the UI thread is not held while the call executes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                serial.permitJoin();
            }
        }).start();
        circularProgressBar = (CircularProgressBar)findViewById(R.id.progressbar);
        tvTime = (TextView)findViewById(R.id.tv_time);
        backIv = (ImageView) findViewById(R.id.iv_back);
        backIv.setOnClickListener(this);
        lv = (ListView) findViewById(R.id.lv);
        relativeLayout = (RelativeLayout)findViewById(R.id.rl);
        registerZigBeeReceiver();
        // Started only after the views are looked up, because the task writes to
        // circularProgressBar, tvTime and relativeLayout.
        new Thread(new ProgressCountdownTask(this)).start();
        // Receiver callbacks run on the main thread only after onCreate returns, so myAdapter is
        // already set when the receiver first uses it.
        myAdapter = new MyAdapter();
        lv.setAdapter(myAdapter);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }
    private void registerZigBeeReceiver(){
        IntentFilter mZigBeeFilter = new IntentFilter();
        mZigBeeFilter.addAction("com.sjg.zhijz.device_discover");
        registerReceiver(zigBeeDeviceReceiver, mZigBeeFilter);
    }
    private BroadcastReceiver zigBeeDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sjg.zhijz.device_discover".equals(intent.getAction())) {
                DeviceInfo dinfo = (DeviceInfo) intent.getSerializableExtra("extra_device_info");
                // A device whose name contains 未知 is neither saved nor listed.
                if(!dinfo.getDeviceName().contains("未知")){
                    // ignore devices that are already known
                    for (Device device:devices) {
                        if(device.deviceUId == dinfo.getUId()){
                            return;
                        }
                    }

                    // Appending the saved Device to devices makes a later broadcast for the same
                    // UId hit the early return.
                    devices.add(saveDevice(dinfo));
                    list.add(dinfo);
                }
                // The list is refreshed whenever it is non-empty, including for a broadcast that
                // added nothing.
                if(list.size() > 0){
                    myAdapter.notifyDataSetChanged();
                }
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(zigBeeDeviceReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
        }
    }


    /**
     * Each row shows only the device name, and convertView is reused when the ListView recycles a
     * row.
     */
    class MyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceInfo deviceInfo = list.get(position);
            if(convertView == null){
                convertView = View.inflate(AllowTheNetActivity.this,R.layout.item_deviceinfo,null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_devicename);
            tvName.setText(deviceInfo.getDeviceName());
            return convertView;
        }
    }
}
