/*
 * Lists the IR codes known to the serial link and lets the user add one to a scene or delete one.
 * init builds the swipe-menu RecyclerView, registers the receiver, then asks for all IR data
 * names. Each reply broadcast carries one IRDataInfo, which filter adds to datas only if its
 * IRDataId is new. Tapping a row adds that code to the scene from the starting intent for the
 * current Zigbee device, then closes the screen. Swiping and tapping delete removes the code on
 * the link and from datas.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.view.widget.ListViewDecoration;
import com.brilevan.ucanwell.zigbee.adapter.SceneIrDataListAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.eltezo.zllctl.IRDataInfo;
import com.eltezo.zllctl.Serial;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scene_ir_data_add)
public class SceneIrDataAddActivity extends BaseActivity {

    @ViewById(R.id.iv_back)
    View mVBack;
    @ViewById
    SwipeMenuRecyclerView listView;

    private SceneIrDataListAdapter adapter;
    private List<IRDataInfo> datas = new ArrayList<>();


    /**
     * Handles one IRDataInfo per broadcast, as sent in reply to getAllIRdataName.
     */
    private BroadcastReceiver irDataInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_all_ir_data_receiver".equals(intent.getAction())) {
                IRDataInfo irInfo = (IRDataInfo) intent.getSerializableExtra("extra_ir_data_info_ir");
                filter(irInfo);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(irDataInfoReceiver);
    }

    @AfterViews
    void init() {
        initRec();
        // The adapter exists before the receiver is registered, and the receiver is registered
        // before the request, so no reply is dropped or reaches a missing adapter.
        registerIrDataInfoGet();
        getIrData();
    }

    @Click(R.id.iv_back)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private void initRec() {
        SceneIrDataListAdapter.MyItemClickListener listener = this::itemClick;
        adapter = new SceneIrDataListAdapter(SceneIrDataAddActivity.this, datas);
        adapter.setListener(listener);
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setHasFixedSize(true);
        listView.setSwipeMenuCreator(swipeMenuCreator);
        listView.setSwipeMenuItemClickListener(menuItemClickListener);
        listView.addItemDecoration(new ListViewDecoration());
    }

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Builds one delete button on the right side, as wide as item_swipe and as tall as the
            // row; being the only item, it is menu position 0.
            int width = getResources().getDimensionPixelSize(R.dimen.item_swipe);

            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            SwipeMenuItem deleteItem = new SwipeMenuItem(SceneIrDataAddActivity.this)
                    .setBackgroundColor(Color.parseColor("#f89339"))
                    .setText(R.string.delete)
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(height);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    /**
     * Closes the menu first; position 0 then removes the code from the link and from datas at the
     * same adapter position, keeping the list and datas aligned.
     */
    private OnSwipeMenuItemClickListener menuItemClickListener = (closeable, adapterPosition, menuPosition, direction) -> {
        closeable.smoothCloseMenu();
        switch (menuPosition) {

            case 0: {
                Serial serial = MyApp.getInstance().getSerial();
                IRDataInfo irDataInfo = datas.get(adapterPosition);
                serial.RemoveIRDataByIRDataId(irDataInfo);
                datas.remove(adapterPosition);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    };

    private void registerIrDataInfoGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_all_ir_data_receiver");
        registerReceiver(irDataInfoReceiver, filter);
    }

    private void getIrData() {
        Serial serial = MyApp.getInstance().getSerial();
        serial.getAllIRdataName();
    }

    /**
     * Needs the starting intent to carry a Scene under extra_scene; the scene is addressed by
     * name, the device by its uid and its id narrowed to short, and the chosen code by its
     * IRDataId.
     */
    final void itemClick(View view, int position) {
        Serial serial = MyApp.getInstance().getSerial();
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        Scene mScene = (Scene) getIntent().getSerializableExtra("extra_scene");
        IRDataInfo irDataInfo = datas.get(position);
        serial.addDeviceToSence(mScene.sceneName, device.deviceUId,
                (short) device.deviceId, (byte)0,(byte)0, (byte)0,(byte)0,
                irDataInfo.IRDataId, (byte)0);
        // Closes right after sending, without waiting for any reply.
        finish();
    }

    /**
     * Runs on the UI thread, as onReceive and the delete do, so the check and the add below see
     * every earlier change to datas.
     */
    public void filter(IRDataInfo irInfo) {
        // Duplicates are found by IRDataId: a second broadcast for id 4 is dropped, so repeated
        // replies show each code once.
        boolean exist = false;
        for (IRDataInfo data : datas) {
            if (data.IRDataId == irInfo.IRDataId) {
                exist = true;
                break;
            }
        }
        if (!exist) {
            filterResult(irInfo);
        }
    }

    /**
     * With REUSE, the body runs at once when called on the UI thread and is posted there
     * otherwise.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void filterResult(IRDataInfo irInfo) {
        datas.add(irInfo);
        adapter.notifyDataSetChanged();
    }
}
