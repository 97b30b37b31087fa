/*
 * Lets the user create a safe zone from a chosen set of tasks, or rename an existing zone and edit
 * its tasks, by sending commands through the shared Serial object. Setup registers two broadcast
 * receivers before reading the launch intent. A zone passed in the intent switches the screen to
 * edit mode and requests that zone's details. When the detail broadcast arrives, the task list is
 * fetched; without a zone the task list is fetched at once. Each task broadcast adds at most one
 * row to the list that the adapter shows, and the save button or row switches then send create,
 * rename or remove commands.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.widget.ListViewDecoration;
import com.brilevan.ucanwell.zigbee.adapter.SafeZoneEditAdapter;
import com.brilevan.ucanwell.zigbee.bean.SafeZoneBean;
import com.brilevan.ucanwell.zigbee.listener.OnItemClickComplexListener;
import com.brilevan.ucanwell.zigbee.utils.NickTextWatcher;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskInfo;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_safe_zone_edit)
public class SafeZoneEditActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {


    @ViewById(R.id.recycler_view)
    SwipeMenuRecyclerView mRecyclerView;
    @ViewById(R.id.swipe_refresh_layout)
    SwipeRefreshLayout refreshLayout;
    @ViewById(R.id.et_safe_zone_name)
    EditText etName;
    @ViewById(R.id.title)
    TextView tvTitle;

    private SafeZoneEditAdapter adapter;

    /**
     * The same list instance is handed to the adapter, so adding to it or changing a row's check
     * flag followed by notifyDataSetChanged is what updates the screen.
     */
    private List<TaskInfo> taskInfoDatas = new ArrayList<>();

    /**
     * Filled only from the detail broadcast; it supplies the task ids used to pre-check rows and
     * stays null in create mode.
     */
    private SafeZoneBean detailSafeZoneBean;
    /**
     * Read from the launch intent; non-null means edit mode, which changes what save and the row
     * switches send.
     */
    private SafeZoneBean safeZoneBean;

    /**
     * Stores the zone details first and only then starts the task fetch, so rows that arrive
     * afterwards can be pre-checked against the zone's task ids.
     */
    private BroadcastReceiver safeZoneDetailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_safe_zone_detail_get".equals(intent.getAction())) {
                detailSafeZoneBean = (SafeZoneBean) intent.getSerializableExtra("extra_safe_zone_bean");
                SafeZoneEditActivity.this.onRefresh();

            }
        }
    };
    /**
     * Builds one row per broadcast from its name, type and id extras, which default to null, 0 and
     * 0 when absent.
     */
    private BroadcastReceiver taskInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.task_get".equals(intent.getAction())) {
                // Any task broadcast ends the pull-to-refresh spinner.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                String taskName = intent.getStringExtra("extra_task_name");
                byte taskType = intent.getByteExtra("extra_task_type", (byte) 0);
                short taskid = intent.getShortExtra("extra_task_id", (short) 0);

                // ignore tasks that are already listed
                boolean exist = false;
                // Rows are matched by id only, so a repeated broadcast keeps the first row and its
                // check state unchanged.
                for (TaskInfo taskInfoData : taskInfoDatas) {
                    if (taskInfoData.getTaskId() == taskid) {
                        exist = true;
                        break;
                    }
                }
                if (exist) {
                    return;
                }
                TaskInfo taskInfo = new TaskInfo();
                // pre-check tasks that already belong to the zone
                if (detailSafeZoneBean != null) {
                    byte[] taskId = detailSafeZoneBean.taskId;
                    for (byte b : taskId) {
                        // The mask reads the zone's stored byte as unsigned, so a stored byte of
                        // -56 matches task id 200.
                        if ((b & 0xff) == taskid) {
                            taskInfo.setCheck(true);
                            break;
                        }
                    }
                }
                taskInfo.setTaskId(taskid);
                taskInfo.setTaskType(taskType);
                taskInfo.setTaskName(taskName);
                taskInfoDatas.add(taskInfo);
                // This uses the adapter created in initRecyclerView, so that must run before any
                // task broadcast is handled.
                adapter.notifyDataSetChanged();
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(taskInfoReceiver);
        unregisterReceiver(safeZoneDetailReceiver);
    }

    @Click({R.id.iv_back, R.id.tvSave})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tvSave:
                // Edit mode saves only a name change; task membership in that mode is sent one
                // switch at a time in onSwitchClick.
                if (safeZoneBean != null) {
                    changeSafeZoneName();
                } else {
                    saveSafeZone();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Used both by pull-to-refresh and directly; this only asks for tasks, and the rows arrive
        // later through taskInfoReceiver.
        Serial serial = MyApp.getInstance().getSerial();
        serial.getTasks();
    }

    @AfterViews
    void init() {
        initRecyclerView();
        refreshLayout.setOnRefreshListener(this);
        etName.addTextChangedListener(new NickTextWatcher(etName));
        // Both receivers are registered before initIntentData sends its first request, so replies
        // to that request have a listener.
        registerSafeZoneDetailGet();
        registerTaskInfoGet();
        initIntentData();
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        adapter = new SafeZoneEditAdapter(this, taskInfoDatas);
        adapter.setOnItemClickListener(safeZoneItemClick);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new ListViewDecoration());
    }

    private void registerSafeZoneDetailGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_safe_zone_detail_get");
        registerReceiver(safeZoneDetailReceiver, filter);
    }

    private void saveSafeZone() {
        String name = etName.getText().toString().trim();
        // The name is trimmed first, so a name made only of spaces counts as empty.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.input_empty);
        } else {
            Serial serial = MyApp.getInstance().getSerial();
            List<TaskInfo> saveTaskInfoDatas = new ArrayList<>();
            for (TaskInfo taskInfoData : taskInfoDatas) {
                if (taskInfoData.isCheck()) {
                    saveTaskInfoDatas.add(taskInfoData);
                }
            }
            // A zone is never created without at least one checked task.
            if (saveTaskInfoDatas.size() == 0) {
                ToastUtils.showToast(R.string.please_select_task);
                return;
            }
            // The name is sent as bytes in the platform default charset, and the screen closes
            // right after the command is sent.
            serial.createZONE(name.getBytes(), (byte) 1, saveTaskInfoDatas);
            finish();
        }
    }

    private void changeSafeZoneName() {
        String name = etName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.input_empty);
        } else {
            // Comparison is with the trimmed text, so adding only leading or trailing spaces
            // counts as no change.
            if (name.equals(safeZoneBean.zoneName)) {
                ToastUtils.showToast(R.string.name_not_change);
            } else {
                Serial serial = MyApp.getInstance().getSerial();
                serial.changeZONEName(safeZoneBean.zone, name.getBytes());
                finish();
            }

        }
    }

    private void registerTaskInfoGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.task_get");
        registerReceiver(taskInfoReceiver, filter);
    }

    private OnItemClickComplexListener safeZoneItemClick = new OnItemClickComplexListener() {
        @Override
        public void onItemClick(int position) {

        }

        @Override
        public void onSwitchClick(View v, int position) {
            // The check flag flips before anything is sent, so the branch below sees the new
            // state.
            TaskInfo taskInfo = taskInfoDatas.get(position);
            taskInfo.setCheck(!taskInfo.isCheck());
            adapter.notifyDataSetChanged();
            if (safeZoneBean != null) {
                // In create mode only the local flag changes and nothing is sent until save.
                if (taskInfo.isCheck()) {
                    Serial serial = MyApp.getInstance().getSerial();
                    List<TaskInfo> saveTaskInfoDatas = new ArrayList<>();
                    for (TaskInfo taskInfoData : taskInfoDatas) {
                        if (taskInfoData.isCheck()) {
                            saveTaskInfoDatas.add(taskInfoData);
                        }
                    }
                    // Re-sends the zone's current name together with every checked task, not only
                    // the one just switched on.
                    serial.createZONE(safeZoneBean.zoneName.getBytes(), (byte) 1, saveTaskInfoDatas);

                } else {
                    Serial serial = MyApp.getInstance().getSerial();
                    // The short task id is cast to a byte, which keeps only its low 8 bits,
                    // matching the single-byte ids read from the zone details.
                    serial.destoryZONE(safeZoneBean.zone, new byte[]{(byte) taskInfo.getTaskId()});
                }
            }

        }
    };

    private void initIntentData() {
        // The same extra key is read from the detail broadcast in safeZoneDetailReceiver.
        safeZoneBean = (SafeZoneBean) getIntent().getSerializableExtra("extra_safe_zone_bean");
        if (safeZoneBean != null) {
            Serial serial = MyApp.getInstance().getSerial();
            serial.getZONEDetails(safeZoneBean.zone);
            tvTitle.setText(R.string.edit_safe_zone);
            etName.setText(safeZoneBean.zoneName);
        } else {
            // In create mode there are no zone details to wait for, so tasks are requested at once
            // and no row is pre-checked.
            onRefresh();
        }
    }
}
