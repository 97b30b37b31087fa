/*
 * Lists the infrared codes that belong to one scene on the current Zigbee device. On each resume
 * the list is emptied and the serial link is asked for the details of the scene whose id came in
 * the intent. sceneDetailReceiver turns the reply into mScene and then asks for all IR data names.
 * irDataInfoReceiver adds a reply only when a member slot of mScene pairs this device's uid with
 * that IR id, and skips ids already shown. Swiping an item offers a delete action that removes the
 * member on the device and then asks for the details again.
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
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scene_ir_data_list)
public class SceneIrDataListActivity extends BaseActivity {
    @ViewById(R.id.listView)
    SwipeMenuRecyclerView listView;
    @ViewById(R.id.iv_back)
    View mVBack;

    private SceneIrDataListAdapter adapter;
    /**
     * The adapter is built on this very list, so every change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<IRDataInfo> datas = new ArrayList<>();
    private List<IRDataInfo> totalDatas = new ArrayList<>();
    /**
     * Stays null until the first detail broadcast arrives; the receivers and the add button check
     * it before use.
     */
    private Scene mScene;
    private BroadcastReceiver irDataInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_all_ir_data_receiver".equals(intent.getAction())) {
                IRDataInfo irInfo = (IRDataInfo) intent.getSerializableExtra("extra_ir_data_info_ir");
                if (irInfo == null || mScene == null || mScene.uids == null || mScene.IRID == null) {
                    return;
                }
                // Stops at the shorter of the two arrays, so mismatched lengths cannot index past
                // either one; with 3 uids and 2 IR ids only slots 0 and 1 are checked.
                for (int i = 0; i < mScene.uids.length && i < mScene.IRID.length; i++) {
                    // deviceUid is set in getSceneDetail from the current Zigbee device.
                    if (mScene.uids[i] == deviceUid) {
                        if (irInfo.IRDataId == mScene.IRID[i]) {
                            // The same IR record can arrive again after a repeat request, for
                            // example after a delete, so ids already listed are not added twice.
                            boolean exist = false;
                            for(IRDataInfo data : datas){
                               if(data.IRDataId == irInfo.IRDataId){
                                   exist = true;
                                   break;
                               }
                            }

                            if(!exist){
                                datas.add(irInfo);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered once from init, before any request is sent, so no reply is missed.
     */
    private void registerIrDataInfoGet() {
        // 注册广播接收
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_all_ir_data_receiver");
        registerReceiver(irDataInfoReceiver, filter);
    }

    /**
     * The results come back as broadcasts handled by irDataInfoReceiver.
     */
    private void getIrData() {
        Serial serial = MyApp.getInstance().getSerial();
        serial.getAllIRdataName();
    }

    /**
     * Kept here so that sceneDetailReceiver can give mScene a name; the detail broadcast is not
     * read for one.
     */
    private String sceneName;
    private int deviceUid;

    /**
     * deviceUid is set before the scene lookup. A missing id extra defaults to 0, and an unknown
     * id sends no request, so the list stays empty.
     */
    private void getSceneDetail() {
        Serial serial = MyApp.getInstance().getSerial();
        int sceneId =  getIntent().getIntExtra("extra_scene_id", 0);
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        deviceUid = device.deviceUId;
        Scene scene = Scene.getById(sceneId);
        if (scene != null) {
            sceneName = scene.sceneName;
            serial.getSenceDetails((short) scene.sceneId, scene.sceneName);
        }

    }

    /**
     * Replaces mScene with a new Scene on each reply, then chains into getIrData, so IR records
     * are always matched against the latest member arrays.
     */
    private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.sjg.zhijz.scene_detail_get".equals(intent.getAction())) {

                // The arrays are read straight from the extras; any that are missing come back
                // null, and irDataInfoReceiver then ignores all IR data.
                mScene = new Scene();

                    mScene.deviceNum = intent.getIntExtra("extra_scene_dev_num", 0);
                    mScene.uids = intent.getIntArrayExtra("extra_scene_dev_uids");
                    mScene.deviceIds = intent.getShortArrayExtra("extra_scene_dev_dids");
                    mScene.data1 = intent.getByteArrayExtra("extra_scene_data1");
                    mScene.data2 = intent.getByteArrayExtra("extra_scene_data2");
                    mScene.data3 = intent.getByteArrayExtra("extra_scene_data3");
                    mScene.data4 = intent.getByteArrayExtra("extra_scene_data4");
                    mScene.IRID = intent.getByteArrayExtra("extra_scene_irid");
                    mScene.delays = intent.getByteArrayExtra("extra_scene_delay");
                mScene.sceneName = sceneName;
                    getIrData();

            }
        }
    };

    private void registerSceneDetailGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.scene_detail_get");
        registerReceiver(sceneDetailReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is cleared before the new request, so coming back from the add screen rebuilds
        // it without stale entries. The adapter already exists here because init runs while the
        // views are bound during creation.
        datas.clear();
        adapter.notifyDataSetChanged();
        getSceneDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in init, so each is unregistered exactly once here.
        unregisterReceiver(irDataInfoReceiver);
        unregisterReceiver(sceneDetailReceiver);
    }

    @AfterViews
    void init(){
        initRec();
        registerIrDataInfoGet();
        registerSceneDetailGet();
    }

    @Click({R.id.iv_back,R.id.iv_right})
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:{
                finish();
                break;
            }
            case R.id.iv_right:{
                // The add screen adds the picked code to this scene, so it opens only once the
                // scene's detail has arrived.
                if (mScene != null) {
                    SceneIrDataAddActivity_.intent(this)
                            .extra("extra_scene",mScene)
                            .start();
                }

                break;
            }
        }
    }

    private void initRec(){
        adapter = new SceneIrDataListAdapter(this,datas);
        // The list item click is wired to itemClick, which takes no action.
        adapter.setListener((view,postion) -> itemClick(view,postion));

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));

        // 为SwipeRecyclerView的Item创建菜单：
        // 菜单创建器：在Item要创建菜单的时候调用。
        listView.setHasFixedSize(true);
        // The creator adds one delete item to the right side of every row.
        listView.setSwipeMenuCreator(swipeMenuCreator);

        // 菜单点击监听。
        listView.setSwipeMenuItemClickListener(menuItemClickListener);
        listView.addItemDecoration(new ListViewDecoration());// 添加分割线。
    }

    final void itemClick(View view,int postion){

    }

    // 菜单创建器。
    private SwipeMenuCreator swipeMenuCreator = (swipeLeftMenu, swipeRightMenu, viewType) -> {

        // Each menu item is as wide as the item_swipe dimension and as tall as its row.
        int width = getResources().getDimensionPixelSize(R.dimen.item_swipe);
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        SwipeMenuItem deleteItem = new SwipeMenuItem(this)
                        .setBackgroundColor(Color.parseColor("#f89339"))
                        // 背景颜色。
                        .setText(R.string.delete) // 文字。
                        .setTextColor(Color.WHITE) // 文字颜色。
                        .setWidth(width).setHeight(height);
        // 在Item右侧添加一个菜单。
        swipeRightMenu.addMenuItem(deleteItem);

    };



    /**
     * 菜单点击监听。
     */
    private OnSwipeMenuItemClickListener menuItemClickListener = (closeable, adapterPosition, menuPosition, direction) -> {
        // The menu is closed first, so the row is not left open while the list changes under it.
        closeable.smoothCloseMenu();//关闭菜单
        switch (menuPosition){
            // Position 0 is the only menu item, the delete action.
            case 0:{
                Device device = MyApp.getInstance().getCurrentZigbeeDevice();
                Serial serial = MyApp.getInstance().getSerial();

                // The item is read before it is removed. The device is sent the scene name, this
                // device's uid and the IR id.
                IRDataInfo irDataInfo = datas.get(adapterPosition);
                serial.deleteSenceMember(mScene.sceneName,device.deviceUId, irDataInfo.IRDataId);
                datas.remove(adapterPosition);
                adapter.notifyDataSetChanged();
                // The details are requested again so that mScene reflects the removal; the
                // duplicate check keeps the IR replies that follow from adding entries twice.
                getSceneDetail();
                break;
            }
        }
    };
}
