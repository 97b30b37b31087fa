/*
 * Builds a task that a sensor's reading triggers. The screen loads the device passed by uid and
 * offers a condition picker that depends on its device id and zone type, along with a scene grid
 * and an alarm toggle. On save it sends the task over the serial link from a background thread and
 * then asks the link for that task's details. The detail broadcast stores the task locally. Once
 * the save flag is set, that broadcast also posts a delayed message whose handler closes the
 * progress dialog and finishes with RESULT_OK. The picker callbacks and saveTask share the
 * condition and data fields, so the last pick made before saving is what gets sent.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.qqtheme.framework.picker.LinkagePicker;
import cn.qqtheme.framework.widget.WheelView;

import com.baoyz.actionsheet.ActionSheet;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.SceneModeAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.db.Task;
import com.brilevan.ucanwell.zigbee.view.ZjzPullToRefreshGridView;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskDeviceAction;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_trigger_add)
public class TriggerAddActivity extends BaseActivity {

    @ViewById(R.id.sensor_name)
    TextView sensorNameTv;

    @ViewById(R.id.tv_title)
    TextView titleTv;

    @ViewById(R.id.tv_save)
    TextView saveTv;

    @ViewById(R.id.toggle)
    CheckedTextView alarmToggle;

    public static final String EXTRA_DEVICE_LIST = "device_list";

    /**
     * Read from the "device_uid" extra, defaulting to 0. When no stored device matches, device
     * stays null, the labels keep their layout text and no condition listener is installed.
     */
    private int deviceUid;
    private Device device;
    @ViewById(R.id.lv_device)
    ListView deviceLv;
    @ViewById(R.id.gv_scene)
    ZjzPullToRefreshGridView pullToRefreshGridView;
    private GridView sceneGrid;

    @ViewById(R.id.tv_sensor_status)
    TextView spinner;

    @ViewById(R.id.et_task_name)
    EditText taskNameTv;

    private String taskName;
    /**
     * condition1/data1 hold the first comparison: temperature for device 770, the sensor state for
     * other devices. condition2/data2 hold humidity. Comparison codes are 1 less, 2 equal and 3
     * greater, as set in updateConditionAndData.
     */
    private int condition1 = 0;
    private int data1 = 0;
    private int condition2 = 0;
    private int data2 = 0;
    /**
     * When no grid cell is checked at save time, this keeps its previous value, which starts at 0.
     */
    private int sceneId;
    /**
     * Set to 1 or 0 from the alarm toggle each time save is pressed.
     */
    private byte isAlarm;

    /**
     * Written on the background save thread and read in the detail receiver, hence volatile. While
     * it is false, detail broadcasts only update the database and do not close the screen.
     */
    private volatile Boolean saveClicked = false;

    private List<Scene> sceneList;

    private SceneModeAdapter adapter;

    private ProgressDialog prg;
    private List<Device> deviceList = new ArrayList<Device>();

    private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();
    public static final int WHAT_DATA_GET_DONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both receivers stay registered for the activity's whole lifetime and are removed in
        // onDestroy.
        registerTaskGet();
        registerTaskDetailGet();
    }

    /**
     * Handles a task_get broadcast by inserting or updating the Task with that id and name. It
     * then asks the serial link for that task's details, and the reply arrives in
     * taskDetailGetReceiver.
     */
    private BroadcastReceiver taskGetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.task_get".equals(intent.getAction())) {
                // The id arrives as a short and is widened to int; it is 0 when the extra is
                // absent.
                int taskId = intent.getShortExtra("extra_task_id", (short) 0);
                String taskName = intent.getStringExtra("extra_task_name");
                Task.getAll();
                Task task = Task.getById(taskId);

                if (task == null) {
                    task = new Task();
                }
                task.taskId = taskId;
                task.taskName = taskName;
                task.save();

                // Blocks the receiving thread for 150 ms before the next serial request, the same
                // gap saveTask leaves between its add and query commands.
                SystemClock.sleep(150L);
                MyApp.getInstance().getSerial().getTaskInfo(taskName);
            }
        }
    };

    /**
     * Inserts or updates the Scene named in a scene_get broadcast, then asks the grid adapter to
     * redraw.
     */
    private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
                short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
                String sceneName = intent.getStringExtra("extra_scene_name");
                Scene scene = Scene.getById(sceneId);

                if (scene == null) {
                    scene = new Scene();
                }
                scene.sceneId = sceneId;
                scene.sceneName = sceneName;
                scene.save();

                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void initViews() {

    }

    @Override
    protected void onDestroy() {
        // These match the two registrations made in onCreate. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        unregisterReceiver(taskGetReceiver);
        unregisterReceiver(taskDetailGetReceiver);
        super.onDestroy();
    }

    @Override
    protected void initEvents() {

    }

    @AfterViews
    public void init() {
        setTheme(R.style.ActionSheetStyleiOS7);

        deviceUid = getIntent().getIntExtra("device_uid", 0);
        device = Device.getDeviceByDeviceUId(deviceUid);

        // 场景列表设置
        sceneGrid = pullToRefreshGridView.getRefreshableView();

        if (device != null) {
            titleTv.setText(device.deviceName);
            sensorNameTv.setText(device.deviceName);
        }

        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        adapter = new SceneModeAdapter(this);
        sceneGrid.setAdapter(adapter);

        sceneList = Scene.getAll();

        adapter.setSceneList(sceneList);
        adapter.notifyDataSetChanged();

        // Tapping a cell marks it as checked in the adapter. saveTask later reads
        // getCheckedPosition, where -1 means nothing is checked.
        sceneGrid.setOnItemClickListener((parent, view, position, id) -> adapter.checkItemAt(position));

        // All three views route their clicks to onClick below.
        titleTv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        alarmToggle.setOnClickListener(this);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.item_time_spinner);
        if (device != null) {
            // Returns three temperature thresholds for device 770 and two state labels for device
            // 1026. For any other device it returns a three-slot array that is still all null.
            String[] items = getSpinnerItems(device.deviceId, device.zoneType);
            for (int i = 0; i < items.length; i++) {
                spinnerAdapter.add(items[i]);
            }
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // The 1026 devices show their first option, which getData maps to 0, the same value
            // data1 starts with.
            if (device.deviceId == 770) {
                spinner.setText("温度等于0");
            } else {
                spinner.setText(items[0]);
            }

            // Device 770 opens a three-wheel picker, which can set both comparisons. Other devices
            // open an action sheet listing the spinner items.
            spinner.setOnClickListener(v -> {
                if (device.deviceId == 770) {
                    pickForThermo();
                } else {
                    ActionSheet.createBuilder(this, getSupportFragmentManager())
                            .setCancelButtonTitle(R.string.cancel)
                            .setOtherButtonTitles(items)
                            .setCancelableOnTouchOutside(true)
                            .setListener(new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                }

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    TextView textView = (TextView) v;
                                    textView.setText(items[index]);
                                    // For example, a door sensor (1026, zone type 21) at index 1,
                                    // labelled "门磁开", gives data1 = 1.
                                    data1 = getData(device.deviceId, device.zoneType, index);
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * Shows a three-level picker of measure (temperature or humidity), comparison, and a value
     * from 0 to 100. The picked strings go to updateConditionAndData.
     */
    public void pickForThermo() {
        LinkagePicker.DataProvider provider = new LinkagePicker.DataProvider() {
            @Override
            public boolean isOnlyTwo() {
                return false;
            }

            @Override
            public List<String> provideFirstData() {
                ArrayList<String> firstList = new ArrayList<>();
                firstList.add(getString(R.string.temperature));
                firstList.add(getString(R.string.humidity));
                return firstList;
            }

            @Override
            public List<String> provideSecondData(int firstIndex) {
                ArrayList<String> secondList = new ArrayList<String>();
                secondList.add(getString(R.string.less));
                secondList.add(getString(R.string.equal));
                secondList.add(getString(R.string.greater));
                return secondList;
            }

            @Override
            public List<String> provideThirdData(int firstIndex, int secondIndex) {
                ArrayList<String> thirdList = new ArrayList<String>();
                // Produces 101 entries, "0" through "100", so every value fits in the byte casts
                // in saveTask.
                for (int i = 0; i <= 100; i++) {
                    thirdList.add("" + i);
                }
                return thirdList;
            }
        };
        LinkagePicker picker = new LinkagePicker(this, provider);
        picker.setLabel("", "", "");
        picker.setCycleDisable(true);
        picker.setSelectedIndex(0, 8);
        picker.setLineConfig(new WheelView.LineConfig(0.0f));

        picker.setOnLinkageListener((first, second, third) -> {
            updateConditionAndData(first, second, third);
        });
        picker.show();
    }


    /**
     * Turns the picked labels back into codes by comparing them with the same string resources the
     * picker used. A temperature pick fills the first pair of fields; anything else fills the
     * second. For example, humidity, greater and "60" give condition2 = 3 and data2 = 60, and the
     * temperature fields stay unchanged.
     */
    public void updateConditionAndData(String first, String second, String third) {

        if (first.equals(getString(R.string.temperature))) {

            if (second.equals(getString(R.string.less))) {
                condition1 = 1;
            } else if (second.equals(getString(R.string.equal))) {
                condition1 = 2;
            } else if (second.equals(getString(R.string.greater))) {
                condition1 = 3;
            }

            // Safe to parse because the third wheel only offers decimal strings.
            data1 = Integer.valueOf(third);

        } else {
            if (second.equals(getString(R.string.less))) {
                condition2 = 1;
            } else if (second.equals(getString(R.string.equal))) {
                condition2 = 2;
            } else if (second.equals(getString(R.string.greater))) {
                condition2 = 3;
            }

            data2 = Integer.valueOf(third);
        }

        // The label joins the three strings with no separators.
        spinner.setText(first + second + third);
    }

    private void registerTaskGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.task_get");
        registerLocalReceiver(taskGetReceiver, filter);
    }

    private void registerSceneGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.scene_get");
        registerLocalReceiver(sceneReceiver, filter);
    }

    private void registerTaskDetailGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.task_detail_get");
        registerLocalReceiver(taskDetailGetReceiver, filter);
    }

    /**
     * Android 13 (API 33) and later get RECEIVER_NOT_EXPORTED, so only broadcasts sent from this
     * app reach the receiver. Earlier releases do not have that constant and use the two-argument
     * overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Handles a task_detail_get broadcast by inserting or updating the Task matched by name. It
     * copies the scene, alarm flag and the device action's id, uid, conditions and data into that
     * Task.
     */
    private BroadcastReceiver taskDetailGetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.task_detail_get".equals(intent.getAction())) {
                String taskName = intent.getStringExtra("extra_task_name");
                TaskDeviceAction taskDeviceAction = (TaskDeviceAction) intent.getSerializableExtra("extra_task_device_action");

                Task task = Task.getByName(taskName);
                if (task == null) {
                    task = new Task();
                }
                task.taskName = taskName;
                // Read as a short and widened, like the id in taskGetReceiver.
                int sceneId = intent.getShortExtra("extra_task_scene_id1", (short) 0);
                byte isAlarm = intent.getByteExtra("extra_task_is_alarm", (byte) 0);
                task.sceneId = sceneId;
                task.isAlarm = isAlarm;
                task.deviceId = taskDeviceAction.getDeviceId();
                task.deviceUId = taskDeviceAction.getuId();
                task.condition1 = taskDeviceAction.getCondition1();
                task.data1 = taskDeviceAction.getData1();
                task.condition2 = taskDeviceAction.getCondition2();
                task.data2 = taskDeviceAction.getData2();

                task.save();

                // This is true only after saveTask has sent the task and requested its details.
                // The 150 ms delay gives the write time to finish before the handler closes the
                // screen.
                if (saveClicked) {
                    mHandler.sendEmptyMessageDelayed(WHAT_DATA_GET_DONE, 150);
                }
            }
        }
    };


    /**
     * Clears the flag so that any later detail broadcast does not trigger a second finish.
     */
    public void setResultAndDone() {
        saveClicked = false;
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Runs off the UI thread, so the 150 ms pause does not freeze the screen.
     */
    @Background
    public void saveTask() {
        final Serial serial = MyApp.getInstance().getSerial();

        // When this is -1 (nothing checked), sceneId keeps its earlier value.
        int sceneIndex = adapter.getCheckedPosition();
        if (sceneIndex != -1) {
            sceneId = sceneList.get(sceneIndex).sceneId;
        }

        // Device 770 keeps the comparison picked in the three-wheel picker. Every other device
        // gets the fixed code from getCondition, which is 2 (equal).
        if (device.deviceId != 770) {
            condition1 = getCondition(device.deviceId, device.zoneType);
        }

        TaskDeviceAction taskDeviceAction = new TaskDeviceAction();
        taskDeviceAction.setDeviceId((short) device.deviceId);
        taskDeviceAction.setuId((device.deviceUId));
        // The codes (0 to 3) and picker values (0 to 100) all fit in a signed byte.
        taskDeviceAction.setCondition1((byte) condition1);
        taskDeviceAction.setData1((byte) data1);
        taskDeviceAction.setCondition2((byte) condition2);
        taskDeviceAction.setData2((byte) data2);
        serial.addDeviceTask(taskName, taskDeviceAction, (short) sceneId, isAlarm, 1);

        SystemClock.sleep(150L);
        // Set before the query, so the detail broadcast it triggers on the main thread already
        // sees true. Setting it afterwards could let a fast reply slip past without closing the
        // screen.
        saveClicked = true;
        serial.getTaskInfo(taskName);
    }

    /**
     * Created during field initialisation on the main thread, so its messages are handled on the
     * main looper.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Static, with a weak reference, so a delayed message still pending does not keep a destroyed
     * activity in memory.
     */
    static class MyHandler extends Handler {
        public WeakReference<TriggerAddActivity> mTarget;

        public MyHandler(TriggerAddActivity t) {
            mTarget = new WeakReference<TriggerAddActivity>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message if the activity has been collected or is already finishing, so
            // finish cannot run twice.
            if (mTarget.get() == null || mTarget.get().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case WHAT_DATA_GET_DONE:
                    // Execution falls through into default, which only breaks.
                    mTarget.get().closePrg();
                    mTarget.get().setResultAndDone();
                default:
                    break;
            }
        }
    }

    /**
     * Can be called from the background thread. Any earlier dialog is dismissed first, so at most
     * one stays on screen. The dialog is cancelable, but the save carries on if the user cancels
     * it.
     */
    @UiThread
    public void showPrg() {
        if (prg != null) {
            prg.dismiss();
        }
        prg = ProgressDialog.show(this, "", "正在加载...", true, true);
    }

    @UiThread
    public void closePrg() {
        if (prg != null) {
            prg.dismiss();
        }
    }

    /**
     * Starts at 2 and returns 3 only for device 770. For 1026 the zone-type switch assigns the
     * same 2, so, for example, a water sensor (zone type 42) gets 2.
     */
    private int getCondition(int deviceId, int zoneType) {
        int condition = 2;

        switch (deviceId) {
            case 770:
                condition = 3;
                break;
            default:
                break;
        }

        if (deviceId == 1026) {
            switch (zoneType) {
                case -32768:// 烟感
                case -32767:// 气感
                case 0:
                case 13:// 人体
                case 21:// 门磁
                case 40:// 烟感
                case 42:// 水位
                case 43:// 气感
                case 44:// 紧急开关
                    condition = 2;
                    break;
                default:
                    break;

            }
        }

        return condition;
    }

    /**
     * Turns an option index into the reading to compare against. For device 770, indexes 0, 1 and
     * 2 give 20, 30 and 40. For the listed 1026 zone types, index 0 or 1 is passed straight
     * through. Anything else gives 0.
     */
    private int getData(int deviceId, int zoneType, int postion) {
        int data = 0;
        switch (deviceId) {
            case 770:
                if (postion == 0) {
                    data = 20;
                } else if (postion == 1) {
                    data = 30;
                } else if (postion == 2) {
                    data = 40;
                }
                break;
            default:
                break;
        }

        if (deviceId == 1026) {

            switch (zoneType) {
                case -32768:// 烟感
                case -32767:// 气感
                case 0:
                case 13:// 人体
                case 21:// 门磁
                case 40:// 烟感
                case 42:// 水位
                case 43:// 气感
                case 44:// 紧急开关
                case 277:// 布防
                    if (postion == 0) {
                        data = 0;
                    } else if (postion == 1) {
                        data = 1;
                    }
                    break;
                default:

                    break;
            }
        }

        return data;
    }

    /**
     * The option labels line up by index with getData, so a chosen position maps to both the shown
     * text and the stored value.
     */
    private String[] getSpinnerItems(int deviceId, int zoneType) {
        String[] items = new String[3];
        switch (deviceId) {
            case 770:
                items = new String[]{"大于20℃", "大于30℃", "大于40℃"};
                break;
            default:
                break;
        }

        if (deviceId == 1026) {

            switch (zoneType) {
                case -32768:
                case 40:// 烟感
                    items = new String[]{"正常", "有烟"};
                    break;
                case -32767:// 气感
                    items = new String[]{"正常", "有气体泄露"};
                    break;
                case 0:
                case 13:// 人体
                    items = new String[]{"无人", "有人"};
                    break;
                case 21:// 门磁
                    items = new String[]{"门磁关", "门磁开"};
                    break;
                case 42:// 水位
                    items = new String[]{"水位正常", "水位异常"};
                    break;
                case 43:// 气感
                    items = new String[]{"正常", "有气体泄露"};
                    break;
                case 44:// 紧急开关
                    items = new String[]{"正常", "有紧急情况"};
                    break;
                case 277:// 布防：传感器值 0 为撤防
                    items = new String[]{"撤防", "布防"};
                    break;
                default:
                    // For an unknown zone type this shows the raw ids, for example "did:1026zt:5"
                    // for zone type 5, followed by an empty entry.
                    items = new String[]{"did:" + deviceId + "zt:" + zoneType, ""};
            }
        }

        return items;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                taskName = taskNameTv.getText().toString();
                // A name that is only whitespace is rejected, but the untrimmed text is what gets
                // sent.
                if (taskName.trim().isEmpty()) {
                    ToastUtils.showToast("联动任务名字不能为空！");
                    return;
                }

                isAlarm = (byte) (alarmToggle.isChecked() ? 1 : 0);

                // The dialog is shown first, and the background save it covers is closed later by
                // the handler.
                showPrg();
                saveTask();
                break;
            case R.id.tv_title:
                finish();
                break;
            case R.id.toggle:
                // A CheckedTextView does not flip its own state when clicked, so the toggle
                // happens here.
                alarmToggle.toggle();
                break;
            default:
                break;
        }
    }

}
