/*
 * Shows the gateway's security zones in a swipe-to-delete list and keeps each zone's armed state,
 * and a global arm switch, in step with the Zigbee serial link. Requests go out through the shared
 * Serial object: the zone query, per-zone arm, global arm and zone destroy. Results come back as
 * broadcasts caught by four receivers, which are registered in init and unregistered in onDestroy.
 * Each receiver edits the shared datas list that the adapter renders, then asks for a main-thread
 * refresh. syncGlobalDefense works out the global switch again from that list, and onResume
 * re-sends the zone query each time the screen returns.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.widget.ListViewDecoration;
import com.brilevan.ucanwell.zigbee.adapter.SafeZoneListAdapter;
import com.brilevan.ucanwell.zigbee.bean.DestroySafeZoneBean;
import com.brilevan.ucanwell.zigbee.bean.SafeZoneBean;
import com.brilevan.ucanwell.zigbee.bean.SetZoneToAbleBean;
import com.brilevan.ucanwell.zigbee.listener.OnItemClickComplexListener;
import com.eltezo.zllctl.Serial;
import com.yanzhenjie.recyclerview.swipe.Closeable;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_safe_zone_list)
public class SafeZoneListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    @ViewById(R.id.recycler_view)
    SwipeMenuRecyclerView mRecyclerView;
    @ViewById(R.id.iv_open_or_close_safe)
    ImageView ivOpenOrClose;
    @ViewById(R.id.tv_empty)
    View viewEmpty;

    @ViewById(R.id.ll_content)
    View llContent;


    private SafeZoneListAdapter adapter;

    /**
     * The adapter is built on this same list, so any add, replace, remove or in-place isdefense
     * change made here is only drawn after refreshAdaper or refreshAdaperItemChange notifies the
     * adapter.
     */
    private List<SafeZoneBean> datas = new ArrayList<>();
    /**
     * Global switch state; only 0 or 1 is ever stored. It starts armed and follows the zones the
     * gateway reports; the switch icon must be kept in step with it by hand.
     */
    int isdefense = 1;
    /**
     * allDefenceChange sets this while a per-zone arm request it sent is outstanding, and clears
     * it there when no zone needed changing.
     */
    private boolean isSetGlobalDefense = false;
    private boolean isdefenseGlobal = true;

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen re-sends the zone query; the replies arrive one zone per
        // broadcast through safeZoneReceiver.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in init is unregistered here; Android throws
        // IllegalArgumentException for a receiver that was never registered, so this relies on
        // init having run.
        unregisterReceiver(safeZoneReceiver);
        unregisterReceiver(zoneToAbleCallBackReceiver);
        unregisterReceiver(reportgatedoorCallBackReceiver);
        unregisterReceiver(destroySafeZoneCallBackReceiver);
    }

    @Override
    public void onRefresh() {
        loadZoneInfo();
    }

    @Click({R.id.iv_back,R.id.ivAdd,R.id.iv_open_or_close_safe})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ivAdd:
                SafeZoneEditActivity_.intent(this).start();
                break;
            case R.id.iv_open_or_close_safe:
                // The toggle updates local state first: it flips the flag, the icon and every zone
                // in the list, then sends the new global state (1 arm, 0 disarm) without waiting
                // for a reply.
                if (isdefense == 0){
                    isdefense = 1;
                    ivOpenOrClose.setImageResource((R.drawable.switch_on));
                    chageListToDefense();
                }else {
                    isdefense = 0;
                    ivOpenOrClose.setImageResource((R.drawable.switch_off));
                    chageListToNoDefense();
                }
                Serial serial = MyApp.getInstance().getSerial();
                // The byte cast keeps the value because isdefense holds only 0 or 1.
                serial.setZONEArm((byte) isdefense);

                break;
        }

    }


    @AfterViews
    void init() {
        // Receivers are registered after the adapter exists, because every handler writes to datas
        // and refreshes the adapter.
        initRecyclerView();
        registerSafeZoneGet();
        registerZoneToAbleCallback();
        registerReportgatedoorCallback();
        registerDeatroySafeZoneCallback();

    }


    private void loadZoneInfo() {
        Serial serial = MyApp.getInstance().getSerial();
        // The request does not wait for a result; answers come back as action_safe_zone_get
        // broadcasts.
        serial.getZONEInfos();
    }


    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 如果你的RecyclerView的Item高度是固定的，增加这个配置可以提高性能。
        mRecyclerView.setHasFixedSize(true);

        adapter = new SafeZoneListAdapter(this, datas);
        adapter.setOnItemClickListener(safeZoneItemClick);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addItemDecoration(new ListViewDecoration());// 添加分割线。
        // 设置侧滑菜单创建器。
        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        // 设置侧滑菜单Item点击监听器。
        mRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
    }

    private void registerSafeZoneGet() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_safe_zone_get");
        registerLocalReceiver(safeZoneReceiver, intentFilter);
    }


    private void registerZoneToAbleCallback() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_zone_to_abel_call_back");
        registerLocalReceiver(zoneToAbleCallBackReceiver, filter);
    }

    private void registerReportgatedoorCallback(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_safe_remote_control_key");
        registerLocalReceiver(reportgatedoorCallBackReceiver,filter);
    }

    private void registerDeatroySafeZoneCallback() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_destroy_safe_zone");
        registerLocalReceiver(destroySafeZoneCallBackReceiver, filter);
    }

    /**
     * From TIRAMISU on, the flag form is used, and RECEIVER_NOT_EXPORTED keeps other apps from
     * delivering these actions; older versions take the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Flips the global flag and icon, then sends an arm request for only the first zone whose
     * state differs. Example: going from 1 to 0 with zones [0,1,1] sends setZONEToAble for the
     * second zone alone. If every zone already matches, or the list is empty, isSetGlobalDefense
     * is cleared again.
     */
    private void allDefenceChange() {
        Serial serial = MyApp.getInstance().getSerial();
        if (isdefense==0){
            isdefense=1;
            ivOpenOrClose.setImageResource(R.drawable.switch_on);
        }else {
            isdefense=0;
            ivOpenOrClose.setImageResource(R.drawable.switch_off);
        }
        isSetGlobalDefense = true;
        boolean isNeedToSetDefense = false;
        for (SafeZoneBean item:datas){
            if (item.isdefense != isdefense){
                isNeedToSetDefense = true;
                serial.setZONEToAble(item.zone, (byte) isdefense);
                break;
            }
        }
        if (!isNeedToSetDefense){
            isSetGlobalDefense = false;
        }
    }

    /**
     * 全部布防
     */
    private void chageListToDefense() {
        // Arms each zone locally and redraws only when at least one entry actually changed, so an
        // empty or already-armed list causes no refresh.
        boolean isChange = false;
        for (SafeZoneBean item:datas){
            if (item.isdefense != 1){
                item.isdefense = 1;
                isChange = true;
            }
        }
        if (isChange){
            refreshAdaper();
        }

    }

    /**
     * 全部撤防
     */
    private void chageListToNoDefense() {
        // This mirrors chageListToDefense: each zone is set to 0, and the list is redrawn only if
        // something changed.
        boolean isChange = false;
        for (SafeZoneBean item:datas){
            if (item.isdefense != 0){
                item.isdefense = 0;
                isChange = true;
            }
        }
        if (isChange){
            refreshAdaper();
        }

    }

    private BroadcastReceiver safeZoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_safe_zone_get".equals(intent.getAction())){
                // Each broadcast carries one zone. An entry with the same zone number is replaced
                // in place; otherwise the zone is appended. Example: with zones [1,3], an incoming
                // zone 3 replaces index 1, and an incoming zone 5 is added at index 2.
                SafeZoneBean safeZoneBean = (SafeZoneBean) intent.getSerializableExtra("extra_safe_zone_bean");
                for (int i=0;i<datas.size();i++){
                    SafeZoneBean item = datas.get(i);
                    if (item.zone == safeZoneBean.zone){
                        datas.set(i,safeZoneBean);
                        refreshAdaperItemChange(i);
                        syncGlobalDefense();
                        // Returning after the replace keeps the append below from adding the same
                        // zone twice.
                        return;
                    }

                }

                // The first zone to arrive after an empty state swaps the empty view for the
                // content view.
                if (llContent.getVisibility() == View.GONE){
                    llContent.setVisibility(View.VISIBLE);
                    viewEmpty.setVisibility(View.GONE);
                }

                datas.add(safeZoneBean);
                refreshAdaper();
                syncGlobalDefense();
            }
        }
    };

    /**
     * 全部布防 shows armed only while every zone in the list is armed.
     */
    private void syncGlobalDefense() {
        // Starts at armed and drops to 0 on any disarmed zone, so an empty list reads as armed.
        // Example: zones [1,0,1] give 0, and [1,1] give 1.
        isdefense = 1;
        for (SafeZoneBean item:datas){
            if (item.isdefense != 1){
                isdefense = 0;
            }
        }
        ivOpenOrClose.setImageResource(isdefense == 1 ? R.drawable.switch_on : R.drawable.switch_off);
    }


    /**
     * 防区布防、取消布防回调
     */
    private BroadcastReceiver zoneToAbleCallBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_zone_to_abel_call_back".equals(intent.getAction())){
                SetZoneToAbleBean setZoneToAbleBean = (SetZoneToAbleBean) intent.getSerializableExtra("extra_zone_to_able_call_back_bean");
                final byte ret = setZoneToAbleBean.ret;
                // Only ret == 1 is applied, and any other value changes nothing here. Then the
                // first zone with this number whose state differs takes the reported state.
                if (ret == 1){
                    for (SafeZoneBean item:datas){
                        if (item.zone == setZoneToAbleBean.zone && item.isdefense != setZoneToAbleBean.isdefense){
                            item.isdefense = setZoneToAbleBean.isdefense;
                            refreshAdaper();
                            break;
                        }
                    }
                }
            }
        }
    };


    private BroadcastReceiver reportgatedoorCallBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_safe_remote_control_key".equals(intent.getAction())){
                // Key codes: 0 disarms all zones and the switch, 1 arms only the first listed
                // zone, and 3 arms all zones and the switch. Other values are ignored. A missing
                // extra reads as 0 and so disarms everything.
                int remoteKey = intent.getIntExtra("extra_remote_control_value",0);
                switch (remoteKey){
                    case 0:
                        chageListToNoDefense();
                        if (isdefense !=0 ){
                            isdefense = 0;
                            ivOpenOrClose.setImageResource((R.drawable.switch_off));
                        }
                        break;
                    case 1:
                        // This is guarded against an empty list, and the global switch is left as
                        // it is for this key.
                        if (datas.size() > 0 && datas.get(0).isdefense != 1){
                            datas.get(0).isdefense = 1;
                            refreshAdaper();
                        }
                        break;
                    case 3:
                        chageListToDefense();
                        if (isdefense !=1 ){
                            isdefense = 1;
                            ivOpenOrClose.setImageResource((R.drawable.switch_on));
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    };


    private BroadcastReceiver destroySafeZoneCallBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_destroy_safe_zone".equals(intent.getAction())) {
                DestroySafeZoneBean destroySafeZoneBean = (DestroySafeZoneBean) intent.getSerializableExtra("extra_destroy_safe_zone_bean");
                byte ret = destroySafeZoneBean.ret;
                if (ret == 1){
                    // Removing through the iterator drops every entry with the destroyed zone
                    // number without a ConcurrentModificationException.
                    Iterator<SafeZoneBean> iterator = datas.iterator();
                    while (iterator.hasNext()){
                        SafeZoneBean item = iterator.next();
                        if (item.zone == destroySafeZoneBean.zone){
                            iterator.remove();
                        }
                    }
                    // When the last zone is removed, the empty view replaces the list instead of a
                    // redraw; otherwise the adapter is refreshed.
                    if (datas.size()==0){
                        if (llContent.getVisibility() == View.VISIBLE){
                            llContent.setVisibility(View.GONE);
                            viewEmpty.setVisibility(View.VISIBLE);
                        }
                    }else {
                        refreshAdaper();
                    }

                    ToastUtils.showToast(R.string.delete_successfully);
                }else {
                    ToastUtils.showToast(R.string.delete_fail);
                }
            }
        }
    };

    /**
     * 侧滑删除功能的创建器
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // Every row gets the same single right-side delete button with a width taken from a
            // dimension resource; viewType is not consulted.
            int width = getResources().getDimensionPixelSize(R.dimen.item_swipe);

            SwipeMenuItem deleteItem = new SwipeMenuItem(SafeZoneListActivity.this)
                    .setBackgroundColor(Color.parseColor("#f89339"))
                    .setText(R.string.delete)
                    .setTextColor(Color.WHITE)
                    .setWidth(width)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);// 添加一个按钮到右侧侧菜单。

        }
    };

    /**
     * RecyclerView的Item的Menu点击监听。
     */
    private OnSwipeMenuItemClickListener menuItemClickListener = new OnSwipeMenuItemClickListener() {
        @Override
        public void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction) {
            closeable.smoothCloseMenu();// 关闭被点击的菜单。
            // Position 0 is the delete item, the only one swipeMenuCreator adds. The row itself is
            // removed only when destroySafeZoneCallBackReceiver gets a success result.
            switch (menuPosition) {
                case 0: {
                    SafeZoneBean safeZoneBean = datas.get(adapterPosition);
                    Serial serial = MyApp.getInstance().getSerial();
                    serial.destoryZONE(safeZoneBean.zone, null);
                    break;
                }
                default:break;
            }
        }
    };

    private OnItemClickComplexListener safeZoneItemClick = new OnItemClickComplexListener() {
        @Override
        public void onItemClick(int position) {
            // The zone is passed as an extra so the edit screen opens on it; the add button starts
            // the same screen without one.
            SafeZoneBean safeZoneBean = datas.get(position);
            SafeZoneEditActivity_.intent(SafeZoneListActivity.this).extra("extra_safe_zone_bean", safeZoneBean).start();
        }

        @Override
        public void onSwitchClick(View v,int position) {
            // Flips the zone locally, redraws it and works out the global switch again before the
            // request is sent; the gateway's answer then arrives through
            // zoneToAbleCallBackReceiver.
            SafeZoneBean safeZoneBean = datas.get(position);
            Serial serial = MyApp.getInstance().getSerial();
            if (safeZoneBean.isdefense == 0) {
                safeZoneBean.isdefense = 1;
            } else {
                safeZoneBean.isdefense = 0;
            }
            refreshAdaper();
            syncGlobalDefense();
            serial.setZONEToAble(safeZoneBean.zone, safeZoneBean.isdefense);
        }
    };


    @UiThread
    void refreshAdaper() {
        adapter.notifyDataSetChanged();
    }

    /**
     * safeZoneReceiver calls this after replacing a zone in place at this position.
     */
    @UiThread
    void refreshAdaperItemChange(int position) {
        adapter.notifyDataSetChanged();
        adapter.notifyItemChanged(position);
    }

}
