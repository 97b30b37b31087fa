/*
 * Lists the door lock message records handed over by DoorLockActivity and lets the user delete
 * them. The list is filled once from the extra_door_msg_record extra. Clean asks the cloud service
 * to delete the records for the current Zigbee device's UID, and the local list is emptied only
 * when the server answers errcode 0.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.GetSensorMsg;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_door_lock_log)
public class DoorLockLogActivity extends BaseActivity {

    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @ViewById(R.id.listView)
    ListView lvLog;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    UCanWellService service = ServiceGenerator.createService(UCanWellService.class);

    private List<GetSensorMsg.DataBean> datas = new ArrayList<>();
    /**
     * The adapter reads datas directly, so notifyDataSetChanged must follow any change to it.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public GetSensorMsg.DataBean getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows keep their ViewHolder in the view tag, so the TextView lookup runs
            // once per row view.
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(DoorLockLogActivity.this, R.layout.item_sensor_log, null);
                holder.msg = (TextView) view.findViewById(R.id.tv_msg);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();
            GetSensorMsg.DataBean dataBean = datas.get(i);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.format(Integer.parseInt(dataBean.getCtime()) * 1000);
            // Only the record content is shown in each row.
            holder.msg.setText(dataBean.getContent());
            return view;
        }
    };

    @AfterViews
    public void init() {
        ArrayList<GetSensorMsg.DataBean> extraData = (ArrayList<GetSensorMsg.DataBean>) getIntent().getSerializableExtra("extra_door_msg_record");
        // A missing or empty extra leaves the list empty.
        if (extraData != null && extraData.size() > 0)
            datas.addAll(extraData);
        lvLog.setAdapter(adapter);
    }

    @Override
    @Click({R.id.iv_back, R.id.clean})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.clean:
                cleanLog();
                break;
        }
    }

    private void cleanLog() {
        // With no records there is nothing to delete, so no request is sent.
        if (datas == null || datas.size() == 0) return;
        Device current = MyApp.getInstance().getCurrentZigbeeDevice();
        addNetSubscription(service.delSensorMsg(ParamsHelper.sensorMsgParams(current.deviceUId + ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> cleanResult(result),
                        error -> netError(error)));
    }

    /**
     * Runs on the main thread through observeOn in cleanLog, so it can update the adapter; on
     * failure the records stay and errmsg is shown.
     */
    final void cleanResult(BaseResult result) {
        if (result.getErrcode() == 0) {
            datas.clear();
            adapter.notifyDataSetChanged();
        } else
            ToastUtils.showToast(result.getErrmsg());
    }

    class ViewHolder {
        TextView msg;
    }

}
