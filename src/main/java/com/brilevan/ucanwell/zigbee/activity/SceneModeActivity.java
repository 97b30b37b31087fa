/*
 * Shows the locally stored scenes in a pull-to-refresh grid and keeps them in step with the serial
 * link. Creation closes the screen when there is no user or the uid is 0. Otherwise it registers
 * two receivers, asks the link for its scenes and builds the views. Each scene reply inserts or
 * updates a Scene record, reloads the grid and requests that scene's details. The detail reply
 * stores the member arrays on the saved record and ends a pull-down refresh that is in progress.
 * Tapping a scene runs it, a long press asks to delete it, and the add button opens
 * SceneAddActivity_ for a result.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.view.PullDownListView;
import com.brilevan.ucanwell.zigbee.adapter.SceneModeAdapter;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.brilevan.ucanwell.zigbee.view.ZjzPullToRefreshGridView;
import com.eltezo.zllctl.Serial;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class SceneModeActivity extends BaseActivity  implements View.OnClickListener, PullDownListView.OnPullDownListener {

	/**
	 * Ties the result in onActivityResult to the add screen.
	 */
	private static final int REQUEST_CODE_ADD_SCENE = 0x0100;
	private View mVRoot;
	private View leftMenu;
	private View addV;
	private GridView sceneGrid;
    private ZjzPullToRefreshGridView pullToRefreshGridView;
	private List<Scene> sceneList;
	private SceneModeAdapter adapter;
	private ArrayList<String> mMenuList = new ArrayList<String>();
	private ChoiceListDialog mMenuDialog;

	private LinearLayout emptyV;
	/**
	 * Holds the long-pressed position until the user confirms the delete.
	 */
	private int operatePos = 0;
	private ConfirmDialog fDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UserTable user = MyApp.getInstance().getCurrentUser();
        if (user == null || Integer.valueOf(user.getUid()) == 0) {
            finish();
            return;
        }
        // The receivers are registered before getSences so that replies are not lost. They run on
        // the main thread, so replies are handled only after onCreate returns and initViews has
        // built the adapter.
        registerSceneGet();
		registerSceneDetailGet();
		Serial serial = MyApp.getInstance().getSerial();
		serial.getSences();
		initViews();
	}

	@Override
	protected void initViews() {
        setContentView(R.layout.home_scene_mode);
		mMenuList.clear();
		mMenuList.add("删除");
		mVRoot = findViewById(R.id.root);
		leftMenu = findViewById(R.id.leftMenu);
		leftMenu.setOnClickListener(this);
		addV = findViewById(R.id.ivAdd);
        pullToRefreshGridView = (ZjzPullToRefreshGridView)findViewById(R.id.gv_scene);
		sceneGrid = pullToRefreshGridView.getRefreshableView();
        pullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		adapter = new SceneModeAdapter(this);
		sceneGrid.setAdapter(adapter);

		// Scenes already in the local store show at once, before any reply comes from the link.
		sceneList = Scene.getAll();
		adapter.setSceneList(sceneList);
		adapter.notifyDataSetChanged();

		addV.setOnClickListener(this);
		sceneGrid.setOnItemClickListener(sceneClickListener);
		sceneGrid.setOnItemLongClickListener(sceneLongClickListener);

        pullToRefreshGridView.setOnRefreshListener(onRefreshListener);
	}

    PullToRefreshBase.OnRefreshListener2 onRefreshListener = new PullToRefreshBase.OnRefreshListener2<GridView>(){

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            // Only pulling from the start is enabled, so only this callback does anything.
            onRefresh();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

        }
    };

	@Override
	protected void initEvents() {
	}

	AdapterView.OnItemClickListener sceneClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Serial serial = MyApp.getInstance().getSerial();
			Scene scene = sceneList.get(position);
			// The tapped item is marked in the adapter, and the scene id is narrowed to short for
			// the link.
			adapter.checkItemAt(position);
			serial.setSence((short)scene.sceneId);
		}
	};

	AdapterView.OnItemLongClickListener sceneLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Scene scene = sceneList.get(position);
			showMenuDialog(position);
			// Returning true consumes the long press, so the tap handler does not also run the
			// scene.
			return true;
		}
	};

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
                // 取消
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    dialog.dismiss();
                    break;
                // 确认删除
                case DialogInterface.BUTTON_POSITIVE:
                    deleteScene(operatePos);
                    dialog.dismiss();
                    break;
			}
		}
	};

	public void onDestroy() {
		super.onDestroy();
		// adapter is null only when onCreate finished early, before either receiver was
		// registered, so this check avoids unregistering receivers that were never added.
		if (adapter != null) {
			unregisterReceiver(sceneReceiver);
			unregisterReceiver(sceneDetailReceiver);
		}
	}

	public void showMenuDialog(int pos) {
		operatePos = pos;
		fDialog = new ConfirmDialog(this, R.drawable.icon_alert, R.string.app_name, "确定要删除情景吗？", R.string.dialog_button_ok, listener);
        fDialog.show();
	}

	/**
	 * Deletes each stored record first, then empties the in-memory list.
	 */
	public void clearScene() {
		for (Scene scene : sceneList) {
			scene.delete();
		}
		sceneList.clear();
	}

	public void editScene(int pos) {
		Scene scene = sceneList.get(pos);
		Intent intent = new Intent(this, SceneSettingActivity_.class);
		// SceneSettingActivity_ receives only the scene id, under the key "scene".
		intent.putExtra("scene", scene.sceneId);
		startActivity(intent);
	}

	/**
	 * The link is told to delete the scene by name, and then the scene is removed from the list
	 * and from the local store before the grid is redrawn.
	 */
	public void deleteScene(int pos) {
		Scene scene = sceneList.get(pos);
		Serial serial = MyApp.getInstance().getSerial();
		serial.deleteSence(scene.sceneName);

		sceneList.remove(pos);
		scene.delete();
		adapter.notifyDataSetChanged();
	}

	private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_get".equals(intent.getAction())) {
				// A missing id extra defaults to 0.
				short sceneId = intent.getShortExtra("extra_scene_id", (short)0);
				String sceneName = intent.getStringExtra("extra_scene_name");
				Scene scene = Scene.getById(sceneId);
				// This is an upsert: an unknown id creates a new record and a known one has its
				// name overwritten.
				if (scene == null) {
					scene = new Scene();
				}
				scene.sceneId = sceneId;
				scene.sceneName = sceneName;
				scene.save();
				// The whole list is reloaded from the store, so the grid order follows
				// Scene.getAll rather than the order of the replies.
				sceneList = Scene.getAll();
				adapter.setSceneList(sceneList);
				adapter.notifyDataSetChanged();
				Serial serial = MyApp.getInstance().getSerial();
				// Each scene reply triggers its own detail request, which sceneDetailReceiver
				// handles below.
				serial.getSenceDetails((short)scene.sceneId, scene.sceneName);
				Debugger.logD(TAG, "SceneId:" + scene.sceneId + "- SceneName:" + scene.sceneName);
			}
		}

	};

	private BroadcastReceiver sceneDetailReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.scene_detail_get".equals(intent.getAction())) {
				short sceneId = intent.getShortExtra("extra_scene_id", (short)0);
				Scene scene = Scene.getById(sceneId);
				// Details for an id with no stored record are dropped.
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
					// The refresh ends on the first detail reply after a pull-down, not after
					// every scene has reported.
					if (refresh) {
						refresh = false;
                        pullToRefreshGridView.onRefreshComplete();
                    }
				}
			}
		}
	};

	private void registerSceneGet() {
		//注册广播接收
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.scene_get");
		registerReceiver(sceneReceiver, filter);
	}

	private void registerSceneDetailGet() {
		//注册广播接收
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.scene_detail_get");
		registerReceiver(sceneDetailReceiver, filter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAdd: {
			Intent addIntent = new Intent(this, SceneAddActivity_.class);
			startActivityForResult(addIntent, REQUEST_CODE_ADD_SCENE);
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave the grid as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_ADD_SCENE) {
				sceneList = Scene.getAll();
				adapter.setSceneList(sceneList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Set by onRefresh and cleared by sceneDetailReceiver, so the spinner stops only for a refresh
	 * the user started.
	 */
	Boolean refresh = false;

	@Override
	public void onRefresh() {
	    Serial serial = MyApp.getInstance().getSerial();
		refresh = true;
	    serial.getSences();
	}

	@Override
	public void onLoadMore() {

	}
}
