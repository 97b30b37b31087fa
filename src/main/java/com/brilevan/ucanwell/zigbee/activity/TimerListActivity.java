/*
 * Lists the timers of one device and lets the user add or delete them. Timers are requested from
 * the shared Serial object and arrive one at a time as broadcasts. The receiver registered in
 * onCreate turns each broadcast into a TimerInfo in the adapter's backing list, skipping other
 * devices and task ids already listed. A progress dialog covers a fixed three-second wait, after
 * which the empty view is shown if nothing arrived and the add button is wired. Adding opens the
 * add screen for a result and requests timers again on success. A long press offers a one-entry
 * menu that deletes the timer on the device and from the list.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.TimerAdapter;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TimerInfo;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_timer_list)
public class TimerListActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

    public static final String EXTRA_SCENE_TIMER_FLAG = "EXTRA_SCENE_TIMER_FLAG";
    public static final String KEY_DEVICE = "device";
    @ViewById(R.id.iv_add)
    ImageView addIv;
    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.lv_timers)
    ListView timersLv;
    @ViewById(R.id.btn_add)
    Button btnAdd;
    @ViewById(R.id.empty)
    LinearLayout linearLayout;
    /**
     * Backing list shared with timerAdapter; every change to it is followed by
     * notifyDataSetChanged so the ListView stays in step.
     */
    private List<TimerInfo> data = new ArrayList<>();
    private TimerAdapter timerAdapter;
    private DeviceInfo device;
    private BroadcastReceiver timerGetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.timer_get".equals(intent.getAction())) {
                int deviceId = intent.getIntExtra("extra_device_uid", 0);
                // Broadcasts for any other device are ignored.
                if (deviceId == device.getUId()) {
                    byte taskId = intent.getByteExtra("extra_timer_taskId", (byte) 0);
                    // A timer whose task id is already listed is dropped, so requesting all timers
                    // again after an add only appends new ones.
                    for (TimerInfo timerInfo : data) {
                        if (timerInfo.getTimerId() == taskId) {
                            return;
                        }
                    }
                    byte addMode = intent.getByteExtra("extra_timer_addr_mode", (byte) 0);
                    byte workMode = intent.getByteExtra("extra_timer_work_mode", (byte) 0);
                    byte h = intent.getByteExtra("extra_timer_h", (byte) 0);
                    byte m = intent.getByteExtra("extra_timer_m", (byte) 0);
                    byte s = intent.getByteExtra("extra_timer_s", (byte) 0);
                    byte task = intent.getByteExtra("extra_timer_task_type", (byte) 0);
                    // data1 and data2 are read as int extras and then narrowed to byte.
                    byte data1 = (byte) intent.getIntExtra("extra_timer_data1", 0);
                    byte data2 = (byte) intent.getIntExtra("extra_timer_data2", 0);
                    TimerInfo timerInfo = new TimerInfo(deviceId, addMode, taskId, workMode, h, m, s, task, data1, data2);
                    timerInfo.setTimerType((byte) 1);
                    timerInfo.setDevice(deviceId);
                    data.add(timerInfo);
                    timerAdapter.notifyDataSetChanged();
                    // A timer arriving after the wait is listed, so the list is not empty.
                    linearLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    private TimerInfo deleteTimer;
    /**
     * Opened in onCreate and dismissed either by the delayed task in init or in onDestroy.
     */
    ProgressDialog pgd;
    private ChoiceListDialog menuDialog;
    private ArrayList<String> menuList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pgd != null)
            pgd.dismiss();
        // Indeterminate dialog that cannot be cancelled, shown while timers are gathered.
        pgd = ProgressDialog.show(this, "", "获取定时信息中...", true, false);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerTimerGet();
        // This is the only menu entry, so position 0 in showMenuDialog means delete.
        menuList.add("删除定时");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(timerGetReceiver);
        if (pgd != null)
            pgd.dismiss();
        super.onDestroy();
    }

    @AfterViews
    public void init() {
        device = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);
        initViews();
        initEvents();
        // No completion signal is awaited: a worker thread sleeps 3000 ms, then returns to the UI
        // thread to dismiss the dialog and judge emptiness from whatever timers arrived in the
        // meantime.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(3000);
                TimerListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pgd.dismiss();
                        if (data.size() <= 0) {
                            linearLayout.setVisibility(View.VISIBLE);
                            pgd.dismiss();
                        }
                        // btnAdd responds only after the wait and opens the same add screen as
                        // addIv.
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(TimerListActivity.this, TimerAddActivity_.class);
                                intent.putExtra(KEY_DEVICE, device);
                                startActivityForResult(intent, REQUEST_CODE_ADD);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    protected void initViews() {
        getIntent().getBooleanExtra(EXTRA_SCENE_TIMER_FLAG, false);
        Serial serial = MyApp.getInstance().getSerial();
        // Only sends the request; replies come back later through timerGetReceiver.
        serial.getTimers();
        // The adapter is created once and bound to data, so later calls keep the same list.
        if (timerAdapter == null) {
            timerAdapter = new TimerAdapter(data, this);
            timersLv.setAdapter(timerAdapter);
            timersLv.setOnItemLongClickListener(this);
        }
    }

    @Override
    protected void initEvents() {
        backIv.setOnClickListener(this);
        addIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.iv_add:
                Intent intent = new Intent(this, TimerAddActivity_.class);
                intent.putExtra(KEY_DEVICE, device);
                startActivityForResult(intent, REQUEST_CODE_ADD);
                break;
        }
    }

    /**
     * Request code that onActivityResult matches to recognise a return from the add screen.
     */
    private int REQUEST_CODE_ADD = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ADD) {
            if (resultCode == RESULT_OK) {
                // Requests all timers again; the receiver's task id check keeps existing entries
                // from being duplicated.
                MyApp.getInstance().getSerial().getTimers();
                linearLayout.setVisibility(View.GONE);
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void registerTimerGet() {
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.sjg.zhijz.timer_get");

        registerReceiver(timerGetReceiver, filter);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Kept in a field because the dialog callback that deletes it runs later.
        deleteTimer = data.get(position);
        showMenuDialog();
        // Returning true consumes the long press so no normal click follows.
        return true;
    }

    public void showMenuDialog() {
        // Cancels a menu that is still open so at most one is shown.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.cancel();
        }
        menuDialog = new ChoiceListDialog(this, menuList, (parent, view, position, id) -> {
            switch (position) {
                case 0:
                    Serial serial = MyApp.getInstance().getSerial();
                    // Deletes on the device first, then removes the same object from data; the
                    // empty view comes back once the last timer is gone.
                    serial.deleteTimer(deleteTimer);
                    data.remove(deleteTimer);
                    timerAdapter.notifyDataSetChanged();
                    if (data.size() <= 0)
                        linearLayout.setVisibility(View.VISIBLE);
                    break;
            }
        });
        menuDialog.show();
    }

}
