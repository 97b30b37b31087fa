/*
 * Shows the gateway's scenes in a pull-to-refresh grid, backed by the Scene table and kept in step
 * with the gateway through Serial. Scenes are requested in onCreate and onResume, and answers
 * arrive as broadcasts. Each scene_get broadcast upserts one scene, adds it to the list if its id
 * is new, and asks for that scene's details. A scene_detail_get broadcast fills in those details
 * and ends a running refresh. A pull-down wipes the table and list, sets the refresh flag and arms
 * a 6-second timeout on the handler. If no detail arrives in time, the handler stops the refresh
 * and shows a toast. A long press opens the edit/delete menu, and a delete must be confirmed
 * first.
 */
package com.brilevan.ucanwell.zigbee.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.ui.BaseFragment;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.zigbee.activity.SceneAddActivity_;
import com.brilevan.ucanwell.zigbee.activity.SceneEditActivity_;
import com.brilevan.ucanwell.zigbee.activity.SceneSettingActivity_;
import com.brilevan.ucanwell.zigbee.adapter.SceneModeAdapter;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.view.ZjzPullToRefreshGridView;
import com.eltezo.zllctl.Serial;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 智能场景
 */
public class SceneFragment extends BaseFragment implements View.OnClickListener, PullDownListView.OnPullDownListener {
	private static final String TAG = "SceneFragment";
	// 添加场景请求码
	private static final int REQUEST_CODE_ADD_SCENE = 0x100;
	// 编辑场景请求码
	public static final int REQUEST_SCENE_EDIT = REQUEST_CODE_ADD_SCENE + 1;
	//刷新超时消息
	private static final int MSG_WHAT_REFRESH_TIMEOUT = 0x101;
	/**
	 * Refresh timeout in milliseconds.
	 */
	private static final int MSG_DELAY_REFRESH_TIMEOUT = 6000;

	private GridView sceneGrid;
	/** 场景列表 */
	private List<Scene> sceneList;
	/** 场景适配器 */
	private SceneModeAdapter adapter;
	/** 添加场景按钮 */
	private ImageView addV;
	/** 当页面数据为空时显示的视图 */
	private LinearLayout emptyV;

	/** 场景菜单弹窗 */
	private ChoiceListDialog menuDialog;
	/** 菜单项列表 */
	private ArrayList<String> menuList = new ArrayList<String>();
	/** 选择编辑/删除菜单时选中的场景位置 */
	private int operatePos = 0;

	/**
	 * Confirmation dialog shown before a scene is deleted.
	 */
	private ConfirmDialog fDialog;

	private ChoiceListDialog mMenuDialog;
	private ZjzPullToRefreshGridView pullToRefreshGridView;

	// 接受场景BroadcastReceiver
	private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
				// A missing id extra falls back to 0.
				short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
				String sceneName = intent.getStringExtra("extra_scene_name");
				// 根据场景ID尝试读取场景
				Scene scene = Scene.getById(sceneId);
				// 新建场景
				if (scene == null) {
					scene = new Scene();
				}
				scene.sceneId = sceneId;
				scene.sceneName = sceneName;
				scene.save();

				if (sceneList == null) {
					sceneList = new ArrayList<Scene>();
				}
				// 查找场景是否已经存在于列表中
				Boolean notContained = true;
				// Deduplicates by sceneId. For example, if the list already holds id 3 and a
				// broadcast for id 3 arrives with a new name, the database row is renamed but no
				// second grid entry is added.
				for (Scene one : sceneList) {
					if (one.sceneId == scene.sceneId) {
						notContained = false;
					}
				}
				if (notContained) {
					sceneList.add(scene);
				}

				adapter.setSceneList(sceneList);
				adapter.notifyDataSetChanged();

				// 实时获取场景详细信息
				Serial serial = MyApp.getInstance().getSerial();
				// Each received scene triggers a detail request, and the answer comes back through
				// sceneDetailReceiver.
				serial.getSenceDetails((short) scene.sceneId, scene.sceneName);

				Debugger.logD(TAG, "SceneId:" + scene.sceneId + "- SceneName:" + scene.sceneName);
			}
		}
	};

	// 接受场景详细信息BroadcastReceiver
	private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_detail_get".equals(intent.getAction())) {
				short sceneId = intent.getShortExtra("extra_scene_id", (short) 0);
				Scene scene = Scene.getById(sceneId);
				// Details are dropped for ids with no saved row, so they only take effect after
				// the matching scene_get has saved the scene.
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

					// stopRefresh clears the flag, so only the first detail reply after a
					// pull-down ends the refresh and cancels the timeout.
					if (refresh) {
						removeRefreshTimeoutCheck();
						stopRefresh();
					}
				}
			}

		}
	};

	PullToRefreshBase.OnRefreshListener2<GridView> onRefreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>() {

		@Override
		public void onPullDownToRefresh(final PullToRefreshBase<GridView> refreshView) {
			onRefresh();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

		}
	};

	/**
	 * The handler holds the fragment through a WeakReference, so a pending timeout message does
	 * not keep a destroyed fragment alive.
	 */
	private MyHandler mHandler = new MyHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化菜单列表（场景编辑/场景删除）
		menuList.clear();
		menuList.add("编辑场景");
		menuList.add("删除场景");

		// Receivers are registered in onCreate rather than with the view, so replies keep arriving
		// while the view is rebuilt; onDestroy unregisters them.
		registerSceneGet();
		registerSceneDetailGet();
		Serial serial = MyApp.getInstance().getSerial();
		UserTable currentUser = MyApp.getInstance().getCurrentUser();

		// Scenes are requested only while a user is logged in.
		if (currentUser != null) {
			serial.getSences();

		}

	}

	@Override
	public void onResume() {
		super.onResume();

		UserTable currentUser = MyApp.getInstance().getCurrentUser();
		Serial serial = MyApp.getInstance().getSerial();

		if (currentUser != null) {
			serial.getSences();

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
		// Reuses the cached view and detaches it from any old parent, because a View cannot have
		// two parents.
		if (mContent != null) {
			ViewGroup parent = (ViewGroup) mContent.getParent();
			if (parent != null) {
				parent.removeView(mContent);
			}
		} else {
			mContent = inflater.inflate(R.layout.home_scene_mode, container, false);
		}
		int emptyTitleBarHeight = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
		onUpdateTitleBarEmptyView(emptyTitleBarHeight);

		pullToRefreshGridView = (ZjzPullToRefreshGridView) mContent.findViewById(R.id.gv_scene);
		addV = (ImageView) mContent.findViewById(R.id.ivAdd);
		addV.setOnClickListener(this);

		sceneGrid = pullToRefreshGridView.getRefreshableView();
		// Only pulling from the top is enabled, so onPullUpToRefresh is never reached.
		pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		adapter = new SceneModeAdapter(getActivity());
		sceneGrid.setAdapter(adapter);
		// The grid first shows the saved scenes, and broadcasts then add or update entries.
		sceneList = Scene.getAll();
		adapter.setSceneList(sceneList);
		adapter.notifyDataSetChanged();

		sceneGrid.setOnItemClickListener(sceneClickListener);
		sceneGrid.setOnItemLongClickListener(sceneLongClickListener);

		pullToRefreshGridView.setOnRefreshListener(onRefreshListener);
		return mContent;
	}

	private void startRefreshTimeoutCheck() {
		// Removing first means a repeated pull restarts the 6-second window instead of queuing
		// several timeouts.
		mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);
		mHandler.sendEmptyMessageDelayed(MSG_WHAT_REFRESH_TIMEOUT, MSG_DELAY_REFRESH_TIMEOUT);
	}

	private void removeRefreshTimeoutCheck() {
		mHandler.removeMessages(MSG_WHAT_REFRESH_TIMEOUT);

	}

	public void stopRefresh() {
		refresh = false;
		pullToRefreshGridView.onRefreshComplete();
	}

	/**
	 * 场景点击事件：应用该场景
	 */
	AdapterView.OnItemClickListener sceneClickListener = (parent, view, position, id) -> {
		// Marks the tapped item as checked, then asks the adapter to run that scene.
		adapter.checkItemAt(position);
		adapter.playScene(sceneList.get(position));
	};

	/**
	 * 场景长按事件：弹出编辑和删除菜单
	 */
	AdapterView.OnItemLongClickListener sceneLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final int pos = position;
			Scene scene = sceneList.get(position);
			// 展示场景菜单
			showMenuDialog(pos);
			// Returning true consumes the long press, so the normal click (playing the scene) does
			// not also fire.
			return true;
		}
	};

	/** 对话框点击事件监听 */
	DialogInterface.OnClickListener listener = (dialog, which) -> {
		// Only the positive button deletes, and it acts on operatePos, which showMenuDialog saved
		// when the menu opened.
		switch (which) {
			case DialogInterface.BUTTON_NEUTRAL:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				deleteScene(operatePos);
				dialog.dismiss();
				break;

			default:
				break;
		}
	};

	/**
	 * 弹出菜单
	 *
	 * @param pos 点击的场景位置
	 */
	public void showMenuDialog(int pos) {
		// The position is saved because the menu and confirm callbacks run later and read
		// operatePos rather than a captured value.
		operatePos = pos;
		// Cancels any open menu so that two menus never stack.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.cancel();
		}
		menuDialog = new ChoiceListDialog(getActivity(), menuList, (parent, view, position, id) -> {
			switch (position) {
				case 0:// 编辑
					// Opens the edit screen with the scene's id, looked up through the saved
					// position.
					SceneEditActivity_.intent(SceneFragment.this.getActivity()).sceneId(sceneList.get(operatePos).sceneId).start();

					break;
				case 1:// 删除
					showDeleteDialog();
					break;
				default:
					break;
			}

		});
		menuDialog.show();
	}

	/**
	 * True from a pull-down until the first detail reply or the timeout.
	 */
	Boolean refresh = false;

	public void showDeleteDialog() {
		fDialog = new ConfirmDialog(getActivity(), R.drawable.icon_alert, R.string.app_name, "确定要删除情景吗？",
				R.string.dialog_button_ok, listener);

		fDialog.show();
	}

	/**
	 * 清空场景列表
	 */
	public void clearScene() {
		// Deletes every row for the listed scenes and then empties the list itself.
		for (Scene scene : sceneList) {
			scene.delete();
		}
		sceneList.clear();
	}

	/**
	 * 编辑场景
	 */
	public void editScene(int pos) {
		Scene scene = sceneList.get(pos);
		Intent intent = new Intent(getActivity(), SceneSettingActivity_.class);
		intent.putExtra("scene", scene.sceneId);
		startActivity(intent);
	}

	/**
	 * 删除场景
	 */
	public void deleteScene(int pos) {
		Scene scene = sceneList.get(pos);
		Serial serial = MyApp.getInstance().getSerial();
		// The gateway is told to delete the scene by name, and then the list entry and database
		// row are removed.
		serial.deleteSence(scene.sceneName);

		sceneList.remove(pos);
		scene.delete();
		// If the deleted scene was the checked one, the checked mark is reset to -1 (none).
		if (pos == adapter.getCheckedPosition()) {
			adapter.checkItemAt(-1);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivAdd:
				// 添加场景，启动场景添加页面
				Intent addIntent = new Intent(getActivity(), SceneAddActivity_.class);
				startActivityForResult(addIntent, REQUEST_CODE_ADD_SCENE);
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, and either request code reloads the list from the
		// database.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_ADD_SCENE) {
				sceneList = Scene.getAll();
				adapter.setSceneList(sceneList);
				adapter.notifyDataSetChanged();
			}
			if (requestCode == REQUEST_SCENE_EDIT) {
				sceneList = Scene.getAll();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onRefresh() {
		Serial serial = MyApp.getInstance().getSerial();
		// Wipes every Scene row so the table is rebuilt only from the scene_get replies to the
		// request below.
		new Delete().from(Scene.class).execute();
		refresh = true;
		startRefreshTimeoutCheck();
		// The list is null until the view has been created, so a refresh before that only clears
		// the database.
		if (sceneList != null) {
			sceneList.clear();
			adapter.setSceneList(sceneList);
			adapter.notifyDataSetChanged();
		}
		serial.getSences();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registrations made in onCreate.
		getActivity().unregisterReceiver(sceneReceiver);
		getActivity().unregisterReceiver(sceneDetailReceiver);
	}

	private static class MyHandler extends Handler {

		private WeakReference<SceneFragment> fragment;

		public MyHandler(SceneFragment fragment) {
			this.fragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_REFRESH_TIMEOUT:
				// The fragment may already be collected, and then the timeout does nothing.
				if (fragment.get() != null) {
					fragment.get().stopRefresh();
					ToastUtils.showToast("无法获取到情景数据");
				}
				break;
			}
		}
	}
}
