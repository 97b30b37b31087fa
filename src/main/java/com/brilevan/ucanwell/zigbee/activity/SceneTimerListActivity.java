/*
 * Shows the timer tasks of one scene, which come from the serial controller through broadcasts.
 * Each resume asks for the task list. Each task-name broadcast queues the name and restarts a
 * handler chain that sends one detail query per name, 50 ms apart. Detail broadcasts for this
 * scene either replace the row with the same task name or add a new one. A progress dialog is
 * closed after three seconds, which then shows the empty view if no rows arrived, and a long press
 * offers deletion.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.SceneTimerListAdapter;
import com.brilevan.ucanwell.zigbee.bean.SceneTimeListBean;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;
import com.eltezo.zllctl.TaskTimerAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 情景定时列表
 */
@EActivity(R.layout.activity_scene_timer_list)
public class SceneTimerListActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {

	/**
	 * Milliseconds between detail queries, and also the quiet time after the latest task-name
	 * broadcast before the first query goes out.
	 */
	public static final int DELAY_TIME = 50;
	public static final String EXTRA_SCENE_TIMER_FLAG = "EXTRA_SCENE_TIMER_FLAG";
	/**
	 * Extra key for the DeviceInfo that is received here and passed on to the add screen.
	 */
	public static final String KEY_DEVICE = "device";
	public static final int WHAT_SEND_DELAY = 1;

	/**
	 * Rows backing the adapter: one per task name, only for tasks whose scene id matches sceneId.
	 */
	private List<SceneTimeListBean> datas = new ArrayList<>();

	@ViewById(R.id.lv_timers)
	ListView timersLv;
	@ViewById(R.id.iv_add)
	ImageView addIv;

	@ViewById(R.id.btn_add)
	Button btnAdd;

	@ViewById
	ImageView iv_back;

	@ViewById
	LinearLayout empty;

	private ChoiceListDialog menuDialog;

	private ArrayList<String> menuList = new ArrayList<String>();

	private int REQUEST_CODE_ADD = 100;

	/**
	 * Scene whose timers are listed; read from "extra_scene_id" in init (default 0) and compared
	 * against every detail broadcast.
	 */
	private int sceneId;
	private DeviceInfo device;

	private MyHandler myHandler;
	/**
	 * FIFO of task names still waiting for a detail query; filled by timerGetReceiver and emptied
	 * from the head by MyHandler.
	 */
	private LinkedList<String> queryTaskNames = new LinkedList<String>();

	/**
	 * Holds the activity weakly so pending delayed messages do not keep a finished activity
	 * reachable; messages that arrive after it is gone are ignored.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<SceneTimerListActivity> parentActivity;

		public MyHandler(SceneTimerListActivity activity) {
			parentActivity = new WeakReference<SceneTimerListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SceneTimerListActivity activity = parentActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case WHAT_SEND_DELAY: {// 逐个发送获取定时任务详情命令
					// A message is only posted after a name was added or while names remain, so
					// the queue is not empty here.
					String name = activity.queryTaskNames.getFirst();
					Serial serial = MyApp.getInstance().getSerial();
					serial.getTaskInfo(name);
					activity.queryTaskNames.removeFirst();
					// The chain stops by itself once the queue drains; for example, three queued
					// names are queried at 50, 100 and 150 ms.
					if (!activity.queryTaskNames.isEmpty())
						sendEmptyMessageDelayed(WHAT_SEND_DELAY, DELAY_TIME);
				}
					break;
				default:
					break;
				}
			}
		}
	}

	ProgressDialog pgd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (pgd != null)
			pgd.dismiss();
		// Indeterminate and not cancelable; it is closed by the three-second thread started in
		// init, or in onDestroy.
		pgd = ProgressDialog.show(this, "", "获取定时信息中...", true, false);
		// Both receivers live from here until onDestroy, so replies are still handled while the
		// screen is paused.
		registerTimerGet();
		registerTimerDetailGet();

		menuList.add("删除定时");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, including back from the add screen, so new timers
		// show up; replies arrive through timerGetReceiver.
		initData();
	}

	private void initData() {
		Serial serial = MyApp.getInstance().getSerial();
		serial.getTasks();
	}

	private void registerTimerGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.task_get");
		registerAppReceiver(timerGetReceiver, filter);
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so only broadcasts from
	 * inside the app reach it; older versions have no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private BroadcastReceiver timerGetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.task_get".equals(intent.getAction())) {
				byte taskType = intent.getByteExtra(
						"extra_task_type", (byte) 0);
				String taskName = intent.getStringExtra(
						"extra_task_name");
				short actionId = intent.getShortExtra(
						"extra_task_id", (short) 0);

				queryTaskNames.add(taskName);

				// Cancelling and re-posting means a burst of names waits until 50 ms after the
				// last one, and only one chain of queries runs at a time.
				myHandler.removeMessages(WHAT_SEND_DELAY);
				myHandler.sendEmptyMessageDelayed(WHAT_SEND_DELAY, DELAY_TIME);
			}
		}
	};

	private BroadcastReceiver timerDetailGetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_timer_task_detail_get".equals(intent.getAction())) {
				String taskName = intent
						.getStringExtra("extra_task_name");
				TaskTimerAction task = (TaskTimerAction) intent
						.getSerializableExtra("extra_task_timer_action");
				short sceneId = intent.getShortExtra(
						"extra_task_scene_id1", (short) 0);
				SceneTimeListBean bean = new SceneTimeListBean(taskName, task,
						sceneId);
				// The short scene id widens to int for this comparison; tasks of other scenes are
				// dropped.
				if (SceneTimerListActivity.this.sceneId == sceneId) {
					boolean isExists = false;
					// A match on task name replaces the row, so a refetch after onResume updates
					// rows instead of duplicating them.
					for (int i = 0; i < datas.size(); i++) {
						if (datas.get(i).getTaskName()
								.equals(bean.getTaskName())) {
							isExists = true;
							datas.set(i, bean);
							adapter.notifyDataSetChanged();
							break;
						}
					}

					if (!isExists) {
						datas.add(bean);
						// Hides the placeholder as soon as the first row arrives.
						if (empty.getVisibility() == View.VISIBLE)
							empty.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
					}
				}

			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(timerGetReceiver);
		unregisterReceiver(timerDetailGetReceiver);
		if (pgd != null)
			pgd.dismiss();
		super.onDestroy();
	};

	private void registerTimerDetailGet() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_timer_task_detail_get");
		registerAppReceiver(timerDetailGetReceiver, filter);
	}

	private SceneTimerListAdapter adapter;

	@AfterViews
	public void init() {
		myHandler = new MyHandler(this);
		sceneId = getIntent().getIntExtra("extra_scene_id",
				0);
		device = (DeviceInfo) getIntent()
				.getSerializableExtra(KEY_DEVICE);
		initViews();
		initEvents();
		// Sleeps three seconds off the main thread, then switches back to the UI thread before
		// touching any views.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SystemClock.sleep(3000);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// If the dialog is already gone, for example after onDestroy, nothing else
						// is done.
						if (!pgd.isShowing())
							return;
						pgd.dismiss();
						// The empty view only appears after the wait, so it does not flash while
						// replies are still coming in.
						if (datas.size() <= 0) {
							empty.setVisibility(View.VISIBLE);
							pgd.dismiss();
						}
					}
				});
			}
		}).start();
	}

	@Override
	protected void initViews() {
		boolean isNew = getIntent().getBooleanExtra(EXTRA_SCENE_TIMER_FLAG,
				false);
		// Created once around the same datas list, so changing datas and calling
		// notifyDataSetChanged is enough to refresh the list.
		if (adapter == null) {
			adapter = new SceneTimerListAdapter(datas,
					this);
			timersLv.setAdapter(adapter);
			timersLv.setOnItemLongClickListener(this);

		}

	}

	@Override
	protected void initEvents() {
		// All three views send their clicks to onClick below.
		iv_back.setOnClickListener(this);
		addIv.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_add:
		// Both add controls open the add screen with the device and scene id; a new timer appears
		// through the refresh in onResume.
		case R.id.btn_add: {
			Intent intent = new Intent(this,
					SceneTimerAddActivity_.class);
			intent.putExtra(SceneTimerListActivity.KEY_DEVICE, device);
			intent.putExtra("extra_scene_id", sceneId);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_ADD) {
			if (resultCode == Activity.RESULT_OK) {
				Serial serial = MyApp.getInstance().getSerial();
				serial.getTimers();

				empty.setVisibility(View.GONE);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private SceneTimeListBean deleteTimer;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		// Kept for the menu callback, which only receives the menu position.
		deleteTimer = datas.get(position);
		showMenuDialog();
		return true;
	}

	public void showMenuDialog() {
		// Closes any menu that is still open, so only one is ever shown.
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.cancel();
		}

		menuDialog = new ChoiceListDialog(this, menuList,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int pos, long id) {
						switch (pos) {
						// Position 0 is the single delete entry added to menuList in onCreate.
						case 0:
							Serial serial = MyApp.getInstance().getSerial();
							// The task is deleted by name and the row is removed right away,
							// without waiting for a reply.
							serial.deleteTask(deleteTimer.getTaskName());

							datas.remove(deleteTimer);
							adapter.notifyDataSetChanged();
							// Shows the placeholder again when the last row is deleted.
							if (datas.size() == 0
									&& empty.getVisibility() == View.GONE) {
								empty.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
						}
					}

				});
		menuDialog.show();
	}
}
