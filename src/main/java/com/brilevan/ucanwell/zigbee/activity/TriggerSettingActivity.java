/*
 * Lists sensor-type devices from the local database and shows, next to each, how many stored tasks
 * name that device; tapping a row opens a per-device trigger manager. Loading runs off the UI
 * thread. addDecice queries and filters devices, posts them into the adapter's list, asks the
 * serial link for tasks and schedules a delayed message. MyHandler turns that message into
 * initData, which builds per-device task lists in deviceList order and then triggers refreshData
 * to redraw. Two broadcast receivers, registered in onCreate and removed in onDestroy, upsert Task
 * rows by name as task and task-detail broadcasts arrive.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Task;
import com.brilevan.ucanwell.zigbee.view.SensorItem_;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskDeviceAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_trigger_setting)
public class TriggerSettingActivity extends BaseActivity{

    @ViewById(R.id.iv_back)
    ImageView backIv;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.rv_devices)
    RecyclerView devicesRv;
    private SensorQuickAdapter adapter;
    private List<Device> deviceList = new ArrayList<>();
    /**
     * One entry per device, index-matched to deviceList, each holding that device's tasks; it is
     * null until initData first runs and is rebuilt wholesale each pass rather than patched.
     */
    private List<List<Task>> tasksByDevice;
    private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();
    public static final String EXTRA_DEVICE_LIST = "device_list";
    private MyHandler mHandler = new MyHandler(this);
    public static final int WHAT_DATA_INIT_DONE = 0x0001;
    public static final int WHAT_TASK_INIT_DONE = 0x0002;
    private ProgressDialog prg;
    private Boolean firstTask = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers are registered here rather than in onResume, so they keep saving tasks while
        // the activity is paused, until onDestroy unregisters them.
        registerTaskGet();
        registerTaskDetailGet();
    }

    @WorkerThread
    public void getTaskAndDetail(){
        Serial serial = MyApp.getInstance().getSerial();
        serial.getTasks();
        // Stored tasks are not read right after getTasks but 600 ms later, when
        // WHAT_TASK_INIT_DONE runs initData; tasks saved after that pass are not counted until
        // initData runs again, for example from onResume.
        mHandler.sendEmptyMessageDelayed(WHAT_TASK_INIT_DONE, 600);
    }

    @AfterViews
    public void init(){
        // showPrg is a @UiThread method, so from this worker thread it is posted to the main
        // thread while addDecice carries on with the database query here.
        new Thread(()->{showPrg();addDecice();}).start();
        adapter = new SensorQuickAdapter(deviceList);
        devicesRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        devicesRv.setLayoutManager(layoutManager);
        devicesRv.setAdapter(adapter);
        devicesRv.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                Device device = deviceList.get(i);

                Intent intent = new Intent(TriggerSettingActivity.this, TriggerManageActivity_.class);
                intent.putExtra("device_uid", device.deviceUId);
                TriggerSettingActivity.this.startActivity(intent);
            }
        });

        // Pull-to-refresh empties the list first so stale rows vanish, then reloads on a new
        // thread; no progress dialog is shown on this path, and the spinner is stopped by
        // refreshData once initData finishes.
        swipeRefreshLayout.setOnRefreshListener(()->{deviceList.clear();adapter.notifyDataSetChanged();new Thread(()->addDecice()).start();});
        backIv.setOnClickListener(this);
    }

    @UiThread
    public void showPrg(){
        // Dismissing any earlier dialog keeps repeated calls from stacking dialogs.
        if(prg != null)
            prg.dismiss();
        prg = ProgressDialog.show(this, "", "正在加载...", true, true);
    }

    @Background
    public void initData(){
        tasksByDevice = new ArrayList<>();
        for(int i = 0; i < deviceList.size(); i++){
            List<Task> tasks = Task.getAllByDeviceUid(deviceList.get(i).deviceUId);
            if(tasks == null)
                tasks = new ArrayList<>();
            tasksByDevice.add(tasks);
        }
        // Posting through the handler brings the redraw back to the main thread, where refreshData
        // dismisses the dialog, stops the spinner and notifies the adapter.
        mHandler.sendEmptyMessage(WHAT_DATA_INIT_DONE);
    }

    @Override
    protected void initViews() {
    }

    public void refreshData(){
        if(prg != null)
            prg.dismiss();
        stopRefresh();
        adapter.notifyDataSetChanged();
    }

    public void stopRefresh(){
        if(null != swipeRefreshLayout){
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    protected void initEvents() {

    }



    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void registerTaskGet(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.task_get");
        registerReceiver(taskGetReceiver, intentFilter);
    }

    private void registerTaskDetailGet(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.task_detail_get");
        registerReceiver(taskDetailGetReceiver, intentFilter);
    }

    private void addDecice(){
        // Keeps devices whose controlType is 2 or 5, then drops those with zoneType 277 in a
        // second pass; Iterator.remove is used because removing through the list inside the loop
        // would throw ConcurrentModificationException.
        List<Device> devicess = new Select().from(Device.class).where("controlType in (2, 5)")
                .execute();
        Iterator<Device> iterator = devicess.iterator();
        while (iterator.hasNext()){
            Device device = iterator.next();
            if(device.zoneType == 277)
                iterator.remove();
        }
        // deviceList is the adapter's list, so it is only changed on the UI thread.
        runOnUiThread(() -> {
            deviceList.addAll(devicess);
            adapter.notifyDataSetChanged();
        });
        getTaskAndDetail();
    }

    public class SensorQuickAdapter extends BaseQuickAdapter<Device> {

        public SensorQuickAdapter(List<Device> data) {
            super(R.layout.item_sensor_list, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Device device) {
            /* 图标 */
            int resId = R.drawable.dev_icon_human_sense;
            // Icon choice: the default human-sense icon, replaced by the FbeeIconMap entry for
            // deviceId when one exists, otherwise by the HaimanIconMap entry for zoneType; a
            // device found in both maps gets the Fbee icon.
            if(Constants.FbeeIconMap.get(device.deviceId) != null)
                resId = Constants.FbeeIconMap.get(device.deviceId);
            else if(Constants.HaimanIconMap.get(device.zoneType) != null)
                resId = Constants.HaimanIconMap.get(device.zoneType);

            SensorItem_ sensorItem = (SensorItem_) helper.getView(R.id.sensor_item);

            int pos = helper.getLayoutPosition();
            int size = 0;
            // The count falls back to 0 whenever tasksByDevice is not built yet or is shorter than
            // the list; for example, with three devices shown but tasksByDevice built when only
            // one was present, rows 1 and 2 show 0 until initData runs again.
            if(tasksByDevice != null && tasksByDevice.size()>0 && pos < tasksByDevice.size() && tasksByDevice.get(pos)!=null)
                size = tasksByDevice.get(pos).size();
            sensorItem.setTexts(resId, device.deviceName, size);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;

            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        unregisterReceiver(taskGetReceiver);
        unregisterReceiver(taskDetailGetReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver taskGetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sjg.zhijz.task_get".equals(intent.getAction())){
                // The task ID arrives as a short extra, defaulting to 0 when absent, and is
                // widened to int.
                int taskId = intent.getShortExtra("extra_task_id", (short) 0);
                String taskName = intent.getStringExtra("extra_task_name");

                // Tasks are matched by name: an existing row with this name is updated in place,
                // otherwise a new one is created, so repeated broadcasts for one name do not add
                // rows.
                Task task = Task.getByName(taskName);
                if(task == null)
                    task = new Task();
                task.taskId = taskId;
                task.taskName = taskName;
                task.save();

                Serial serial = MyApp.getInstance().getSerial();
                serial.getTaskInfo(taskName);
            }
        }
    };

    private BroadcastReceiver taskDetailGetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.sjg.zhijz.task_detail_get".equals(intent.getAction())){
                String taskName = intent.getStringExtra("extra_task_name");
                // The device action is optional; when it is null only the name, scene ID and alarm
                // flag are written, leaving any previously stored device and condition fields
                // unchanged.
                TaskDeviceAction taskDeviceAction = (TaskDeviceAction) intent.getSerializableExtra("extra_task_device_action");
                Task task = Task.getByName(taskName);
                if(task == null)
                    task = new Task();
                task.taskName = taskName;
                int sceneId = intent.getShortExtra("extra_task_scene_id1", (short) 0);
                byte isAlarm = intent.getByteExtra("extra_task_is_alarm", (byte) 0);
                task.sceneId = sceneId;
                task.isAlarm = isAlarm;
                if(taskDeviceAction != null) {
                    task.deviceId = taskDeviceAction.getDeviceId();
                    task.deviceUId = taskDeviceAction.getuId();
                    task.condition1 = taskDeviceAction.getCondition1();
                    task.data1 = taskDeviceAction.getData1();
                    task.condition2 = taskDeviceAction.getCondition2();
                    task.data2 = taskDeviceAction.getData2();
                }
                task.save();
            }
        }
    };

    static class MyHandler extends Handler{
        /**
         * Held weakly so a delayed message cannot keep a finished activity in memory.
         */
        public WeakReference<TriggerSettingActivity> mTarget;

        public MyHandler(TriggerSettingActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TriggerSettingActivity triggerSettingActivity = mTarget.get();
            // Messages arriving after the activity has gone or begun finishing are dropped, so no
            // view or adapter is touched on a closed screen.
            if (null == triggerSettingActivity || triggerSettingActivity.isFinishing()){
                return;
            }
            int what = msg.what;
            switch (what){
                case WHAT_DATA_INIT_DONE:
                    triggerSettingActivity.refreshData();
                    break;
                case WHAT_TASK_INIT_DONE:
                    triggerSettingActivity.initData();
                    break;
                default:
                    break;
            }
        }
    }
}
