/*
 * Shows the gateway's scenes in a three-column grid, lets the user run one by tapping it, edit or
 * delete it from a long-press menu, and switch every device on or off. The UI never adds tiles
 * itself: onCreate, onResume, both refresh paths and a returned activity result ask the serial
 * link for scenes, and only the scene_get receiver appends to sceneList, which the adapter shares.
 * Editing takes two steps: the menu sets enterScene and requests details, then the
 * scene_detail_get receiver stores them and opens the editor. A delayed handler message stops the
 * refresh spinner if no scene arrives within six seconds.
 */
package com.brilevan.ucanwell.zigbee.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.ui.BaseFragment;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.zigbee.activity.SceneAddActivity;
import com.brilevan.ucanwell.zigbee.activity.SceneAddActivity_;
import com.brilevan.ucanwell.zigbee.activity.SceneEditActivity_;
import com.brilevan.ucanwell.zigbee.activity.SceneSettingActivity_;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.view.DividerGridItemDecoration;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SceneFragment1 extends BaseFragment implements View.OnClickListener, PullDownListView.OnPullDownListener {
    private static final String TAG = "SceneFragment";

    private RecyclerView sceneRv;
    private ImageView addV;
    private LinearLayout emptyV;
    private ChoiceListDialog mMenuDialog;

    private SceneQuickAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This same list object is handed to the adapter in onCreateView, so clearing or appending
     * here changes the grid once notifyDataSetChanged is called.
     */
    private List<Scene> sceneList = new ArrayList<>();
    /**
     * Order matters: showMenuDialog's switch treats position 0 as edit and 1 as delete.
     */
    private ArrayList<String> menuList = new ArrayList<>();
    private ChoiceListDialog menuDialog;
    private ConfirmDialog fDialog;
    private ProgressDialog prg;
    /**
     * Position of the last long-pressed tile; the delete confirmation reads it when the positive
     * button is pressed.
     */
    private int operatePos = 0;
    private View lineAboveList;//列表上面一条线，在第一次进入，列表没场景时，隐藏。


    /**
     * Stores each announced scene and appends it to the grid unless a tile with the same sceneId
     * is already there. For example, with ids 1 and 2 listed, a broadcast for id 2 updates the
     * stored row, but the list stays at two entries. Any arriving scene also ends a running
     * pull-to-refresh and cancels its timeout.
     */
    private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
                // A missing extra yields id 0.
                short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
                String sceneName = intent.getStringExtra("extra_scene_name");
                // An existing scene object is updated in place; a new one is made only when the
                // lookup finds none.
                Scene scene = Scene.getById(sceneId);
                if (scene == null) {
                    scene = new Scene();
                }
                scene.sceneId = sceneId;
                scene.sceneName = sceneName;
                scene.save();
                if (sceneList == null) {
                    sceneList = new ArrayList<>();

                }
                boolean notContained = true;

                // The loop has no break, so the whole list is scanned even after a match.
                for (Scene s : sceneList) {
                    if (s.sceneId == scene.sceneId) {
                        notContained = false;
                    }
                }
                if (notContained) {
                    sceneList.add(scene);
                    lineAboveList.setVisibility(View.VISIBLE);
                }

                // The spinner stops on the first scene that arrives, not after the last one.
                if (swipeRefreshLayout != null) {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        removeRefreshTimeoutCheck();
                    }
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Copies the device list and per-device data into a scene that is already stored, so details
     * for an id that scene_get never saved are dropped.
     */
    private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sjg.zhijz.scene_detail_get".equals(intent.getAction())) {
                short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
                Scene scene = Scene.getById(sceneId);
                if (scene != null) {
                    scene.deviceNum = intent.getIntExtra("extra_scene_dev_num", 0);
                    scene.uids = intent.getIntArrayExtra("extra_scene_dev_uids");
                    scene.deviceIds = intent.getShortArrayExtra("extra_scene_dev_dids");
                    scene.data1 = intent.getByteArrayExtra("extra_scene_data1");
                    scene.data2 = intent.getByteArrayExtra("extra_scene_data2");
                    scene.data3 = intent.getByteArrayExtra("extra_scene_data3");
                    scene.data4 = intent.getByteArrayExtra("extra_scene_data4");
                    scene.IRID = intent.getByteArrayExtra("extra_scene_irid");
                    scene.delays = intent.getByteArrayExtra("extra_scene_delay");

                    scene.save();
                    // Open the editor once the details requested from the menu have arrived
                    if (enterScene) {
                        // Clearing the flag before starting the editor means a later details
                        // broadcast does not open it a second time.
                        enterScene = false;
                        SceneEditActivity_.intent(getActivity()).sceneId(sceneId).start();
                    }
                }
            }
        }
    };
    /**
     * is records whether the last swipe refresh had gateway credentials; isempty is true without a
     * user or credentials and controls the empty view in onResume.
     */
    boolean is = false;
    boolean isempty = false;
    private Button btnAdd;
    private LinearLayout linearLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuList.clear();
        menuList.add("编辑场景");
        menuList.add("删除场景");

        // Receivers are registered before getSences is called, so a reply to that request has
        // somewhere to go.
        registerSceneGet();
        registerSceneDetailGet();

        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        Serial serial = MyApp.getInstance().getSerial();

        if (currentUser != null && (!TextUtils.isEmpty(MyApp.gatewayUser)) && (!TextUtils.isEmpty(MyApp.gatewayPwd))) {
            // After this delete, the table holds only scenes reported since the request.
            new Delete().from(Scene.class).execute();
            serial.getSences();

            isempty = false;

        } else {
            isempty = true;
        }
    }

    private void registerSceneGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.scene_get");
        registerLocalReceiver(sceneReceiver, filter);
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions. The flag exists
        // from API 33, so older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private void registerSceneDetailGet() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sjg.zhijz.scene_detail_get");
        registerLocalReceiver(sceneDetailReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tiles are dropped each time the view is created; the receivers refill them.
        sceneList.clear();
        boolean firstCreate = mContent == null;
        if (mContent != null) {
            // A view can have only one parent, so the reused layout must be detached from its old
            // container before the framework adds it to the new one.
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.home_scene_mode1, container, false);
            // The column count 3 matches the GridLayoutManager span count below.
            DividerGridItemDecoration itemDecoration = new DividerGridItemDecoration(getActivity(), 3);
            ((RecyclerView) mContent.findViewById(R.id.rv_scene)).addItemDecoration(itemDecoration);

            lineAboveList = mContent.findViewById(R.id.line_above_list);
            adapter = new SceneQuickAdapter(sceneList);
        }
        linearLayout = (LinearLayout) mContent.findViewById(R.id.empty);

        btnAdd = (Button) mContent.findViewById(R.id.btn_add);
        // Performs the same credential check as the ivAdd case in onClick.
        btnAdd.setOnClickListener(view -> {
            if (!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)) {
                Intent addIntent = new Intent(getActivity(), SceneAddActivity_.class);
                startActivityForResult(addIntent, REQUEST_CODE_ADD_SCENE);

            } else {
                ToastUtils.showToast("请登录网关");
            }
        });

        int height = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(height);

        swipeRefreshLayout = (SwipeRefreshLayout) mContent.findViewById(R.id.swipe_refresh_layout);
        sceneRv = (RecyclerView) mContent.findViewById(R.id.rv_scene);
        addV = (ImageView) mContent.findViewById(R.id.ivAdd);
        addV.setOnClickListener(this);
        View headerV = mContent.findViewById(R.id.head_scene);
        TextView allOnTv = (TextView) mContent.findViewById(R.id.tv_all_on);
        TextView allOffTv = (TextView) mContent.findViewById(R.id.tv_all_off);

        // The all-on and all-off header is shown only when gateway credentials are set.
        if (!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)) {
            headerV.setVisibility(View.VISIBLE);
        } else {
            headerV.setVisibility(View.GONE);
        }
        allOnTv.setOnClickListener(this);
        allOffTv.setOnClickListener(this);
        sceneRv.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        sceneRv.setLayoutManager(layoutManager);
        sceneRv.setAdapter(adapter);// 设置adapter


        // The timeout starts first, so the spinner stops after six seconds even without
        // credentials or an answer. Unlike onRefresh, this path leaves sceneList as is; the
        // receiver's id check stops returning scenes from being added twice.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            startRefreshTimeoutCheck();
            Serial serial = MyApp.getInstance().getSerial();

            if (!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)) {

                new Delete().from(Scene.class).execute();
                serial.getSences();

                is = true;
            } else {
                is = false;
            }

        });

        // Touch listeners are attached only with the first layout, so a reused RecyclerView does
        // not get duplicate listeners that would fire a scene twice.
        if (firstCreate) {
            sceneRv.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void SimpleOnItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                    // Highlights the tapped tile, then sends the run command for the scene at that
                    // position.
                    adapter.checkItemAt(position);
                    adapter.playScene(sceneList.get(position));
                }
            });
            sceneRv.addOnItemTouchListener(new OnItemLongClickListener() {
                @Override
                public void SimpleOnItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                    showMenuDialog(position);

                }
            });
        }

        return mContent;

    }

    @Override
    public void onResume() {
        super.onResume();
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        Serial serial = MyApp.getInstance().getSerial();

        sceneList.clear();
        adapter.notifyDataSetChanged();
        if (currentUser != null &&
                (!TextUtils.isEmpty(MyApp.gatewayUser)) &&
                (!TextUtils.isEmpty(MyApp.gatewayPwd))) {
            new Delete().from(Scene.class).execute();
            serial.getSences();

            isempty = false;


        } else {
            isempty = true;
        }
        if (isempty) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    private static final int MSG_WHAT_REFRESH_TIMEOUT = 0x101;
    /**
     * Six seconds, in milliseconds.
     */
    private static final int MSG_DELAY_REFRESH_TIMEOUT = 1000 * 6;

    /**
     * 启动检查刷新是否超时的消息机制, 超时后需要手动关闭刷新
     */
    private void startRefreshTimeoutCheck() {
        // Removing any pending message first restarts the window, so refreshes at 0 s and 4 s stop
        // the spinner at 10 s, not at 6 s.
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_TIMEOUT, MSG_DELAY_REFRESH_TIMEOUT);
    }

    /**
     * 取消检查刷新是否超时的消息机制
     */
    private void removeRefreshTimeoutCheck() {
        mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
    }

    /**
     * Run by the handler on timeout; besides stopping the spinner, it hides the line above the
     * grid when no scene has arrived.
     */
    public void stopRefresh() {
        if (swipeRefreshLayout != null) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
        if (sceneList == null || sceneList.isEmpty()) {
            if (lineAboveList != null) {
                lineAboveList.setVisibility(View.GONE);
            }
        } else {
            lineAboveList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing for a position past the end of the list. Any menu still showing is cancelled,
     * so only one is open, and the scene is captured now for the edit choice.
     */
    public void showMenuDialog(int pos) {
        operatePos = pos;

        if (sceneList.size() > pos) {
            Scene scene = sceneList.get(pos);
            if (menuDialog != null && menuDialog.isShowing()) {
                menuDialog.cancel();
            }
            menuDialog = new ChoiceListDialog(getActivity(), menuList, (parent, view, position, id) -> {

                switch (position) {
                    case 0:
                        // Request the scene details; the editor opens when they arrive
                        enterScene = true;
                        Serial serial = MyApp.getInstance().getSerial();
                        // The id is narrowed to short for the serial call; the editor is opened
                        // later by sceneDetailReceiver.
                        serial.getSenceDetails((short) scene.sceneId, scene.sceneName);
                        break;
                    case 1:
                        showDeleteDialog();
                        break;
                    default:
                        break;
                }
            });
            menuDialog.show();
        }
    }

    /**
     * Inner class, so convert can read the fragment's sceneList to find the highlighted scene;
     * checkedPosition -1 means no tile is highlighted.
     */
    public class SceneQuickAdapter extends BaseQuickAdapter<Scene> {

        public SceneQuickAdapter(List<Scene> sceneList) {
            super(R.layout.item_scene_grid, sceneList);
        }


        private int checkedPosition = -1;

        @Override
        protected void convert(BaseViewHolder helper, Scene scene) {

            // The scene name is stored as "<name>#<image number>"
            int index = scene.sceneName.lastIndexOf("#");
            String sName = scene.sceneName;
            if (index >= 0 && index < scene.sceneName.length()) {
                sName = scene.sceneName.substring(0, index);
            }
            int sceneImgNo = 0;
            if (index >= 0 && index < scene.sceneName.length()) {
                try {
                    sceneImgNo = Integer.valueOf(scene.sceneName.substring(index + 1));
                } catch (NumberFormatException e) {
                    sceneImgNo = 0;
                }
            }

            // The modulo wraps numbers beyond the image table and abs turns negative remainders
            // positive: with N images, N+1 maps to 1, and -2 maps to 2 when N is greater than 2.
            sceneImgNo = Math.abs(sceneImgNo % SceneAddActivity.sceneImg.length);
            helper.setText(R.id.tv_scene_name, sName)
                    .setImageResource(
                            R.id.iv_scene,
                            SceneAddActivity.sceneImg[sceneImgNo]);

            // The range check guards against a highlight position left over after the list shrank;
            // matching is by sceneId, so only the tile at that position is checked.
            if (checkedPosition >= 0 && checkedPosition < sceneList.size()) {
                if (scene.sceneId == sceneList.get(checkedPosition).sceneId) {
                    helper.setChecked(R.id.check_secene, true);

                } else {
                    helper.setChecked(R.id.check_secene, false);
                }
            } else {
                helper.setChecked(R.id.check_secene, false);

            }
        }

        public void checkItemAt(int pos) {
            checkedPosition = pos;
            notifyDataSetChanged();
        }

        /**
         * The run command is sent on a new thread, off the main thread; the success toast is shown
         * at once without waiting for the call to finish.
         */
        public void playScene(Scene scene) {

            new Thread(() -> {
                Serial serial = MyApp.getInstance().getSerial();
                serial.setSence((short) scene.sceneId);
            }).start();

            ToastUtils.showToast("执行成功!");

        }


        public int getCheckedPosition() {
            return checkedPosition;
        }
    }

    /**
     * The buttons are handled by the listener field, which deletes the scene at operatePos on
     * confirmation.
     */
    public void showDeleteDialog() {
        fDialog = new ConfirmDialog(getActivity(), R.drawable.icon_alert, R.string.app_name,
                "确定要删除情景吗？", R.string.dialog_button_ok, listener);
        fDialog.show();
    }

    /**
     * Removes each listed scene from the database and then the list; the adapter is not notified
     * here.
     */
    public void clearScene() {
        for (Scene scene : sceneList) {
            scene.delete();
        }

        sceneList.clear();
    }

    /**
     * Opens the settings screen for the scene at pos, passing its sceneId under the "scene" extra.
     */
    public void editScene(int pos) {
        Scene scene = sceneList.get(pos);
        Intent intent = new Intent(getActivity(), SceneSettingActivity_.class);
        intent.putExtra("scene", scene.sceneId);
        startActivity(intent);

    }

    public void deleteSceneProgress(int pos) {
        // The indeterminate, non-cancelable progress dialog stays up until deleteResult cancels
        // it.
        prg = ProgressDialog.show(getActivity(), "", "正在删除...", true, false);
        prg.show();
        deleteScene(pos);
    }

    /**
     * On a worker thread, reads the scene at pos, asks the gateway to delete it by name, then
     * hands the same scene to deleteResult.
     */
    public void deleteScene(final int pos) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Scene scene = sceneList.get(pos);
                Serial serial = MyApp.getInstance().getSerial();
                serial.deleteSence(scene.sceneName);
                deleteResult(scene, pos);
            }
        }).start();
    }

    /**
     * Runs on the UI thread. The scene is removed by object, not by index. The highlight is
     * shifted so it stays on the same scene: with tile 4 checked, deleting 2 moves it to 3,
     * deleting 4 clears it, and deleting 5 leaves it alone.
     */
    public void deleteResult(final Scene scene, final int pos) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneList.remove(scene);
                scene.delete();
                if (pos == adapter.getCheckedPosition()) {
                    adapter.checkItemAt(-1);
                } else if (pos < adapter.getCheckedPosition()) {
                    adapter.checkItemAt(adapter.getCheckedPosition() - 1);
                }
                if (sceneList == null || sceneList.isEmpty()) {
                    if (lineAboveList != null) {
                        lineAboveList.setVisibility(View.GONE);
                    }
                } else {
                    lineAboveList.setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                if (prg != null) {
                    prg.cancel();
                    prg = null;
                }
            }
        });
    }

    private static final int REQUEST_CODE_ADD_SCENE = 0x100;

    @Override
    public void onClick(View view) {
        // The same DeviceInfo with this fixed uid is sent for both all-on (state 1) and all-off
        // (state 0).
        DeviceInfo devinfo = new DeviceInfo();
        devinfo.setUId(Integer.valueOf(0x00FFFFFF));
        Serial serial = MyApp.getInstance().getSerial();

        switch (view.getId()) {
            case R.id.ivAdd:
                if (!TextUtils.isEmpty(MyApp.gatewayUser) && !TextUtils.isEmpty(MyApp.gatewayPwd)) {
                    Intent addIntent = new Intent(getActivity(), SceneAddActivity_.class);
                    startActivityForResult(addIntent, REQUEST_CODE_ADD_SCENE);

                } else {
                    ToastUtils.showToast("请登录网关");
                }
                break;
            case R.id.tv_all_on:
                serial.setDeviceState(devinfo, 1);
                // The toast is shown right after the call, whatever the result.
                ToastUtils.showToast("执行成功！");
                break;
            case R.id.tv_all_off:
                serial.setDeviceState(devinfo, 0);
                ToastUtils.showToast("执行成功！");
                break;
            default:
                break;
        }
    }

    /**
     * Only the positive button deletes, acting on operatePos from the last long press; neutral and
     * negative just close the dialog.
     */
    DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                dialogInterface.dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialogInterface.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                deleteSceneProgress(operatePos);
                dialogInterface.dismiss();
                break;
            default:
                break;
        }
    };

    public static final int REQUEST_SCENE_EDIT = 0x101;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (sceneList == null || sceneList.isEmpty()) {
                if (lineAboveList != null) {
                    lineAboveList.setVisibility(View.GONE);
                }
            } else {
                lineAboveList.setVisibility(View.VISIBLE);
            }

            if (requestCode == REQUEST_CODE_ADD_SCENE) {
                adapter.notifyDataSetChanged();
            }
            if (requestCode == REQUEST_SCENE_EDIT) {
                adapter.notifyDataSetChanged();
            }
            Serial serial = MyApp.getInstance().getSerial();
            serial.getSences();

        }
    }


    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRefresh() {
        Serial serial = MyApp.getInstance().getSerial();


        new Delete().from(Scene.class).execute();

        refresh = true;
        startRefreshTimeoutCheck();
        if (sceneList != null) {
            sceneList.clear();
            adapter.notifyDataSetChanged();

        }
        new Delete().from(Scene.class).execute();

        serial.getSences();

    }

    Boolean refresh = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(sceneReceiver);
        getActivity().unregisterReceiver(sceneDetailReceiver);
    }

    /**
     * Set by the edit menu item and cleared by sceneDetailReceiver once it opens the editor.
     */
    private Boolean enterScene = false;

    /**
     * Static, with a weak reference, so a pending timeout message does not keep the fragment
     * alive; the message is ignored if the fragment is gone.
     */
    private static class MyHandler extends Handler {

        private WeakReference<SceneFragment1> fragment;

        public MyHandler(SceneFragment1 fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REFRESH_TIMEOUT:
                    if (fragment.get() != null) {
                        fragment.get().stopRefresh();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment, so stopRefresh runs on that thread.
     */
    private MyHandler mHandler = new MyHandler(this);
}
