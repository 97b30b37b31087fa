/*
 * Shows the triggers (Task records) stored for one device, chosen by the "device_uid" extra, and
 * lets the user add, delete or toggle them. Two broadcast receivers are registered in onCreate,
 * and init then asks the serial link for scenes and loads the device's tasks from the local store.
 * Scene broadcasts insert or update Scene rows and refresh the list so place names appear. Task
 * broadcasts insert or update Task rows and then request each task's details. Adding opens
 * TriggerAddActivity_ for a result and reloads on RESULT_OK, and each row's text is built from its
 * Task, Device and Scene.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.db.Task;
import com.brilevan.ucanwell.zigbee.view.TriggerItem_;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskDeviceAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_trigger_manage)
public class TriggerManageActivity extends BaseActivity {

    public static final String EXTRA_DEVICE_LIST = "device_list";

    /**
     * Passed to startActivityForResult and matched in onActivityResult, so the list is reloaded
     * only for results coming back from the add screen.
     */
    public static final int REQUEST_CODE_ADD_TRIGGER = 0x1001;

    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.iv_add)
    ImageView addIv;
    @ViewById(R.id.btn_add)
    Button addBtn;
    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @ViewById(R.id.lv_device)
    ListView deviceLv;
    @ViewById(R.id.empty)
    LinearLayout emptyV;

    /**
     * Format string filled with one argument, the scene place name, in getView.
     */
    @StringRes(R.string.action_format_text)
    String actionStr;
    /**
     * Format string filled with two arguments in getView: the device name and the trigger text.
     */
    @StringRes(R.string.condition_format_text)
    String conditionStr;

    @SystemService
    LayoutInflater inflater;

    /**
     * Starts empty and is replaced as a whole by initData and onActivityResult, so whenever it is
     * replaced the adapter built on the old list must be replaced too.
     */
    private List<Task> taskList = new ArrayList<>();
    private MySimpleArrayAdapter adapter;
    private Map<String, DeviceInfo> deviceInfoMap;
    /**
     * Read from the "device_uid" extra in init, or 0 if absent, then used to load tasks and
     * forwarded to the add screen.
     */
    private int deviceUid;

    /**
     * Delete confirmation dialog, created anew on each long press.
     */
    private ConfirmDialog fDialog;


    public TriggerManageActivity() {
        deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here runs ahead of the AndroidAnnotations view binding that calls init, so
        // replies to the scene request sent from initData reach sceneReceiver.
        registerSceneGet();
        registerTaskGet();
    }

    @AfterViews
    public void init() {
        // 获取deviceUid
        Intent intent = this.getIntent();
        deviceUid = intent.getIntExtra("device_uid",0);
        Device device = Device.getDeviceByDeviceUId(deviceUid);
        titleTv.setText(device.deviceName);
        // Must run before the adapter is created because it replaces taskList with the loaded
        // list.
        initData();

        MyApp.getInstance().getCurrentUser();

        // ArrayAdapter keeps this same list as its backing store, so removing through the adapter
        // also removes from taskList.
        adapter = new MySimpleArrayAdapter(this, taskList);

        // The empty placeholder is visible exactly when there are no tasks to list.
        if (taskList == null || taskList.isEmpty()) {
            emptyV.setVisibility(View.VISIBLE);
        }else{
            emptyV.setVisibility(View.GONE);
        }

        addIv.setOnClickListener(this);
        addBtn.setOnClickListener(this);

        deviceLv.setAdapter(adapter);

        ivBack.setOnClickListener(this);
    }


    public void initData(){
        Serial serial = MyApp.getInstance().getSerial();
        // Replies arrive asynchronously as scene_get broadcasts handled by sceneReceiver; the task
        // load below does not wait for them.
        serial.getSences();
        taskList = Task.getAllByDeviceUid(deviceUid);
    }

    private void registerSceneGet() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.scene_get");
        registerAppReceiver(sceneReceiver, intentFilter);
    }

    private void registerTaskGet() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sjg.zhijz.task_get");
        registerAppReceiver(taskGetReceiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 (TIRAMISU) a receiver for non-system broadcasts must state whether it is
        // exported; RECEIVER_NOT_EXPORTED limits delivery to this app, and older releases lack the
        // flag, so the two-argument form is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
                // A missing id extra falls back to 0, which is then looked up and saved like any
                // other id.
                short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
                String sceneName = intent.getStringExtra("extra_scene_name");

                // Insert-or-update keyed by sceneId: a broadcast with id 3 and name "Hall#1"
                // updates row 3 if it exists or creates it otherwise.
                Scene scene = Scene.getById(sceneId);
                if (scene == null) {
                    scene = new Scene();
                }
                scene.sceneId = sceneId;
                scene.sceneName = sceneName;
                scene.save();
                // Rows re-read their Scene in getView, so this refresh shows the new or renamed
                // place.
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver taskGetReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if ("com.sjg.zhijz.task_get".equals(paramIntent.getAction())) {
                // The id travels as a short extra and is widened to int for the Task lookup.
                int taskId = paramIntent.getShortExtra("extra_task_id", (short) 0);
                String taskName = paramIntent.getStringExtra("extra_task_name");

                Task.getAll();
                // Insert-or-update keyed by taskId, the same pattern as sceneReceiver.
                Task task = Task.getById(taskId);
                if (task == null) {
                    task = new Task();
                }
                task.taskId = taskId;
                task.taskName = taskName;
                task.save();
                // The details request goes out by task name only after a 150 ms pause on the
                // receiving thread.
                SystemClock.sleep(150L);
                MyApp.getInstance().getSerial().getTaskInfo(taskName);
            }
        }
    };

    @Override
    protected void initViews() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver was registered once in onCreate and is released here.
        this.unregisterReceiver(taskGetReceiver);
        this.unregisterReceiver(sceneReceiver);
    }

    @Override
    protected void initEvents() {


    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add:
            case R.id.btn_add:
                // The add screen receives the same device uid so new triggers belong to this
                // device.
                intent.putExtra("device_uid",deviceUid);
                intent.setClass(this, TriggerAddActivity_.class);
                startActivityForResult(intent, REQUEST_CODE_ADD_TRIGGER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the list untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_TRIGGER:
                    // A fresh list object comes back from the store, so a new adapter is built on
                    // it below rather than notifying the old one.
                    taskList = Task.getAllByDeviceUid(deviceUid);
                    if (taskList == null || taskList.isEmpty()) {
                        emptyV.setVisibility(View.VISIBLE);
                    }else{
                        emptyV.setVisibility(View.GONE);
                    }
                    adapter = new MySimpleArrayAdapter(this, taskList);
                    deviceLv.setAdapter(adapter);
                    break;
            }
        }
    }

    private void addSceneTask() {
        // Sends a scene task with a fixed name and fixed arguments through the serial link.
        MyApp.getInstance().getSerial().addSenceTask("有烟时", (short) 2, (short) 2, 1);
    }

    /**
     * Returns the labels shown for a trigger value; getView uses data1 as the index into them.
     * Unmatched ids or zone types return a three-element array of nulls. For example, deviceId
     * 0x0402 with zoneType 21 gives two labels, and data1 = 1 picks the second.
     */
    private String[] getSpinnerItems(int deviceId, int zoneType) {
        String[] spinnerItems = new String[3];
        switch (deviceId) {
            case 0x0302:
                spinnerItems = new String[]{"大于20℃",
                        "大于30℃", "大于40℃"};
                break;
        }
        // The first switch sets the 0x0402 default, which this zone-type switch then refines.
        if (deviceId == 0x0402) {
            switch (zoneType) {
                case 0:
                case 13:
                    spinnerItems = new String[]{"无人", "有人"};
                    break;
                case 40:
                    spinnerItems = new String[]{"正常", "有烟雾"};
                    break;
                case 21:
                    spinnerItems = new String[]{"门磁关", "门磁开"};
                    break;
                case 42:
                    spinnerItems = new String[]{"水位正常", "水位异常"};
                    break;
                case 43:
                    spinnerItems = new String[]{"正常", "有气体泄露"};
                    break;
                case 44:
                    spinnerItems = new String[]{"正常", "有紧急情况"};
                    break;
                case -32768:
                    spinnerItems = new String[]{"正常", "有烟雾"};
                    break;
                case -32767:
                    spinnerItems = new String[]{"正常", "有气体泄露"};
                    break;
            }
        }
        return spinnerItems;
    }


    public class MySimpleArrayAdapter extends ArrayAdapter<Task> {
        /**
         * Context kept for building the confirmation dialog.
         */
        private final Context context;

        public MySimpleArrayAdapter(Context context, List<Task> taskList) {
            super(context, R.layout.item_sensor_list, taskList);
            this.context = context;
        }

        /**
         * Position captured at long press and read by the positive button handler; one field for
         * all rows, so only the last long-pressed row is deleted.
         */
        private int operatePos = 0;

        /**
         * Neutral and negative buttons only close the dialog; positive deletes the chosen task.
         */
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Serial serial = MyApp.getInstance().getSerial();
                    Task task = taskList.get(operatePos);
                    // The device copy is deleted by name first, then the local row, then the list
                    // entry through the adapter.
                    serial.deleteTask(task.taskName);
                    task.delete();
                    adapter.remove(task);
                    // After removal the placeholder follows the adapter's remaining count.
                    if (adapter.getCount()==0) {
                        emptyV.setVisibility(View.VISIBLE);
                    }else{
                        emptyV.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                    dialog.dismiss();
                    break;

            }
        };

        /**
         * Returning true consumes the long click, so the row's normal click does not also fire.
         */
        public boolean showMenuDialog(int pos) {
            operatePos = pos;
            fDialog = new ConfirmDialog(context, R.drawable.icon_alert, R.string.app_name, "确定要删除联动吗？", R.string.dialog_button_ok, listener);
            fDialog.show();
            return true;
        }

        /**
         * Temperature wins when condition1 is positive; humidity is used only otherwise, and both
         * zero give an empty string. Codes 1, 2 and 3 add less, equal or greater; any other
         * positive code adds no operator. For example, condition1 = 3 and data1 = 25 give the
         * temperature text, the greater text and "25".
         */
        public String getThermoStr(Task task) {
            String dataStr = "";
            if (task.condition1 > 0) {
                dataStr += getString(R.string.temperature);
                switch (task.condition1) {
                    case 1:
                        dataStr += getString(R.string.less);
                        break;
                    case 2:
                        dataStr += getString(R.string.equal);
                        break;
                    case 3:
                        dataStr += getString(R.string.greater);
                        break;
                }
                dataStr += task.data1;
            } else if (task.condition2 > 0) {
                dataStr += getString(R.string.humidity);
                switch (task.condition2) {
                    case 1:
                        dataStr += getString(R.string.less);
                        break;
                    case 2:
                        dataStr += getString(R.string.equal);
                        break;
                    case 3:
                        dataStr += getString(R.string.greater);
                        break;
                }
                dataStr += task.data2;
            }
            return dataStr;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so no state carries over from convertView.
            View rowView = inflater.inflate(R.layout.item_trigger_list, parent, false);

            final Task task = taskList.get(position);

            Scene scene = Scene.getById(task.sceneId);
            Device device = Device.getDeviceByDeviceUId(task.deviceUId);

            String deviceName = "";
            // Stays empty when the device is missing, so the index check below fails and the
            // trigger text stays empty.
            String[] items = new String[0];
            if (device!=null) {
                int deviceId = device.deviceId;
                int zoneType = device.zoneType;
                items = getSpinnerItems(deviceId, zoneType);
                deviceName=device.deviceName;
            }
            String triggerStr = "";
            // data1 is used as an index into the labels; negative values, values at or past the
            // array length, or a missing label leave the trigger text empty.
            if (task.data1 >= 0 && task.data1 < items.length && items[task.data1] != null) {
                triggerStr = items[task.data1];
            }

            // For this device id the label lookup is replaced by the comparison text from
            // getThermoStr.
            if (device != null && device.deviceId == 0x0302) {
                triggerStr = getThermoStr(task);
            }
            String place = "";
            if (scene!=null && scene.sceneName!=null) {
                place = scene.sceneName;
            }

            // Strip the "#..." suffix from the scene name
            if (scene!=null && scene.sceneName!=null) {
                // Only the text after the last "#" is dropped: "Hall#2" becomes "Hall", and a name
                // with no "#" is kept whole.
                int lastAt = scene.sceneName.lastIndexOf("#");
                if (lastAt >= 0 && lastAt < scene.sceneName.length()) {
                    place = scene.sceneName.substring(0, lastAt);
                }
            }



            // With a place of "Hall", actionStr's single placeholder is filled with "Hall".
            String action = String.format(actionStr, place);
            String condition = String.format(conditionStr, deviceName, triggerStr);

            View viewRoot = rowView.findViewById(R.id.view_root);
            // Long press anywhere on the row opens the delete confirmation for this position.
            viewRoot.setOnLongClickListener(view -> showMenuDialog(position));

            TriggerItem_ triggerItem = (TriggerItem_) rowView.findViewById(R.id.trigger_item);
            // Flips isAlarm between 0 and 1, stores it and resends the whole task under the same
            // name with the new flag.
            triggerItem.setOnClickListener((v) -> {
                if (task.isAlarm > 0) {
                    task.isAlarm = 0;
                } else {
                    task.isAlarm = 1;
                }
                task.save();
                TaskDeviceAction taskDeviceAction = new TaskDeviceAction();
                // The casts keep only the low bits, so a value outside the target range wraps;
                // data1 = 300, for instance, is sent as 44.
                taskDeviceAction.setDeviceId((short) task.deviceId);
                taskDeviceAction.setuId(task.deviceUId);
                taskDeviceAction.setCondition1((byte) task.condition1);
                taskDeviceAction.setData1((byte) task.data1);
                taskDeviceAction.setCondition2((byte) task.condition2);
                taskDeviceAction.setData2((byte) task.data2);
                Serial serial = MyApp.getInstance().getSerial();
                // Resending under the same task name with the new isAlarm flag is how the toggle
                // reaches the device.
                serial.addDeviceTask(task.taskName, taskDeviceAction, (short) task.sceneId, (byte) task.isAlarm, 1);
                // Re-renders so the switch reflects the flag just saved.
                notifyDataSetChanged();
            });
            triggerItem.setTexts(task.taskName, condition, action);

            // Any positive isAlarm shows the switch on; zero or negative shows it off.
            if (task.isAlarm > 0) {
                triggerItem.setSwitch(true);
            } else {
                triggerItem.setSwitch(false);
            }
            return rowView;
        }
    }
}
