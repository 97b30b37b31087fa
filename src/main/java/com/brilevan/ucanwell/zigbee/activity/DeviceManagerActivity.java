/*
 * Zigbee device list screen: signs the user in to a gateway and keeps a grid of that user's
 * devices in step with the local database and with the gateway's broadcasts. A gateway is reached
 * in one of four ways: LAN discovery, a scanned code, typed credentials, or credentials shared
 * through the server. Each login path then asks the gateway Serial for devices, groups and scenes,
 * and the answers come back as broadcasts that the receivers here turn into Device, Room and
 * AlarmMessage rows. UI work from background callbacks is routed through runOnUiThread or
 * MyHandler. The isBackgroundScanning flag decides whether newly discovered devices are saved and
 * whether progress and timeout feedback is shown.
 */
package com.brilevan.ucanwell.zigbee.activity;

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
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.activeandroid.query.Delete;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.dialog.ConfirmDialogWithoutTitle;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.dialog.LoginDialog;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostGetBindingDevice;
import com.brilevan.ucanwell.net.http.PostGetShare;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.DeviceManagerAdapter;
import com.brilevan.ucanwell.zigbee.db.AlarmMessage;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.db.ShareUser;
import com.brilevan.ucanwell.zigbee.view.ZjzPullToRefreshGridView;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DeviceManagerActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request code for DeviceJoinNetActivity. It has the same value as WHAT_SHOW_INPUTMETHOD, but
	 * the two never meet: one goes to onActivityResult and the other to MyHandler.
	 */
	private static final int REQUEST_CODE_ADD_DEVICE = 0x100;

	private static final int WHAT_SHOW_INPUTMETHOD = 0x100;
	private static final int WHAT_SCROLL_BOTTOM = 0x101;
	private static final int DELAY_SCROLL_BOTTOM = 500;
	/**
	 * 1024 * 12 = 12288 ms. This is how long getGatewayDevice waits for a first discovered device
	 * before MyHandler shows the "not found" toast.
	 */
	private static final int DELAY_GET_DEVICES = 1024 * 12;

	/**
	 * Bundle keys that carry the parallel IP and snid arrays from the LAN discovery callback to
	 * showGatewayListDialog.
	 */
	private static final String INTER_KEY_IPS = "inter_ips";
	private static final String INTER_KEY_SNIDS = "inter_snids";

	private static final int MSG_CONNECT_LAN_BY_IP = 0x102;// 根据ip连接
	/**
	 * Despite the name, this message is the discovery timeout. handleMessage answers it with
	 * showNotFoundDevice, and addDevice cancels it.
	 */
	private static final int MSG_GET_DEVICES = 0x103;// 获取设备
	private static final int MSG_DELETE_DEVICES_DONE = 0x104;// 删除设备

	private View mVLeftMenu;
	private View mVAdd;
	private View mvUnbind;
	private ZjzPullToRefreshGridView mVPullToRefreshGridView;
	private GridView mVDeviceList;
	private LinearLayout mVEmptyView;
	private EditText mVDeviceName;
	private NetworkProgressDialog mVProgressDialog;
	private View mVRoot;
	private LinearLayout mLoadingView;

	private View mVAddLan;
	private View mVAddScan;
	private View mvAddManually;
	private View mVAddShare;

	private View mVDeviceEdit;
	private ConfirmDialog fDialog;
	private LoginDialog loginDialog;
	private DeviceNameEditDialog editDialog;
	private ProgressDialog prg;
	private boolean isResume = false;

	private DeviceManagerAdapter mAdapter;

	private List<Device> mDeviceList;
	private Device mCurrentEditDevice;
	private Device mCurrentDeletedDevice;

	/**
	 * Map taken from DeviceStateManager when the activity is constructed. Live DeviceInfo objects
	 * are keyed by the decimal string of the device uid, e.g. "" + uid.
	 */
	private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager
			.getInstance().getDeviceInfoMap();

	private ChoiceListDialog mGatewayListDialog;

	// 标示是否扫描到设备后自动添加后台，true自动添加，false不添加且第一次弹出进度框
	private boolean isBackgroundScanning = false;
	// 设备弹出菜单 和菜单list
	private ChoiceListDialog mMenuDialog;
	private ArrayList<String> mMenuList = new ArrayList<String>();

	/**
	 * Unbind confirmation handler. -1 is DialogInterface.BUTTON_POSITIVE, so only the OK button
	 * clears local data; any other button just closes the dialog.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		// 事件处理
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
			case -1:
				unbindGateway();
				dialog.dismiss();
				break;
			default:
				// 点击 "No" button 后的操作
				dialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Error side of the share request. It always closes the progress dialog first, then picks a
	 * toast by Volley error type. A null error gives no toast.
	 */
	Response.ErrorListener shareErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (DeviceManagerActivity.this.prg != null) {
				DeviceManagerActivity.this.prg.dismiss();
			}
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast("网络异常，请检查网络是否可用");
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast("请求超时，请检查网络是否可用");
			} else if (error != null) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		}
	};

	/**
	 * Success side of the share request. errcode 0 means data holds AES-encoded username and
	 * password, which are decoded and passed to onShareResponse for confirmation. Any other code
	 * shows the server's errmsg.
	 */
	Response.Listener<JSONObject> sharelistener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response == null) {
				ToastUtils.showToast("网络繁忙，请稍后再试(10000)");
				if (DeviceManagerActivity.this.prg != null) {
					DeviceManagerActivity.this.prg.dismiss();
				}
			} else {
				try {
					// 获取用户详细信息
					int errorCode = (Integer) response.get("errcode");
					String errorMsg = (String) response.get("errmsg");
					if (errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						String username = data.getString("username");
						username=AES256Cipher.AES_Decode(username);
						String password = data.getString("password");
						password=AES256Cipher.AES_Decode(password);
				
						long ctime = data.getLong("ctime");
						String nickname = data.getString("nickname");
						ToastUtils.showToast("发现一个"+nickname+"分享的主控!");
						onShareResponse(username, password, ctime);
						if (DeviceManagerActivity.this.prg != null) {
							DeviceManagerActivity.this.prg.dismiss();
						}
					} else {
						if (DeviceManagerActivity.this.prg != null) {
							DeviceManagerActivity.this.prg.dismiss();
						}
						ToastUtils.showToast(errorMsg);
					}
				} catch (Throwable e) {
					ToastUtils.showToast("获取分享主控失败!");
					if (DeviceManagerActivity.this.prg != null) {
						DeviceManagerActivity.this.prg.dismiss();
					}
				}
			}
		}

	};

	private MyHandler mHandler = new MyHandler(this);

	/**
	 * Result of the binding-device request. Whether the response is null or not, the grid is
	 * rebuilt from the local database through loadDevices and the pull-to-refresh spinner is
	 * stopped. Only the toast differs between the two cases.
	 */
	private Response.Listener<JSONObject> mGetBindingDeviceListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Once the activity is finishing, only the spinner is stopped, so no views or database
			// reload are touched.
			if (isFinishing()) {
				mVPullToRefreshGridView.onRefreshComplete();
				return;
			}

			Integer.valueOf(MyApp.getInstance().getCurrentUser().getUid()).intValue();
			if (response == null) {
				ToastUtils.showToast("刷新失败(10001)");
				loadDevices();
				mVPullToRefreshGridView.onRefreshComplete();
			} else {
				loadDevices();
				mVPullToRefreshGridView.onRefreshComplete();

			}
		}
	};

	/**
	 * Network failure on the binding request. Connection and timeout errors share one message and
	 * everything else gets a generic one. In every case local devices are still reloaded and the
	 * spinner stopped.
	 */
	private Response.ErrorListener mGetBindingDeviceErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			String msg = "刷新失败,网络繁忙,请稍候再试";

			if (error instanceof NoConnectionError) {
				msg = "刷新失败，请检查网络是否可用";

			} else if (error instanceof TimeoutError) {
				msg = "刷新失败，请检查网络是否可用";
			}
			ToastUtils.showToast(msg);
			loadDevices();
			mVPullToRefreshGridView.onRefreshComplete();
		}
	};
	/**
	 * Raw text returned by the scan screen (request 513). onActivityResult parses it into gateway
	 * credentials.
	 */
	String mainControlId = "";
	/**
	 * Set by a pull-to-refresh. The device_discover branch clears it and stops the refresh spinner
	 * when a device already in the database is rediscovered.
	 */
	Boolean refreshed=false;

	/**
	 * Pull-to-refresh entry point. The request is sent to the gateway; completion comes back
	 * asynchronously as device_discover broadcasts, not as a return value.
	 */
	public void getDevices() {
		refreshed=true;
		MyApp.getInstance().getSerial().getDevices();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserTable currentUser = MyApp.getInstance().getCurrentUser();
		if (currentUser == null
				|| currentUser.getUid().equals("0")) {
			finish();
			return;
		}
		setContentView(R.layout.activity_zigbee_device_manager);

		// Order matters. initViews must run before initData, which attaches the adapter to
		// mVDeviceList. loadDevices needs both the views and the adapter. The receivers are
		// registered before events so broadcasts from the LAN login that loadDevices may start are
		// not missed.
		initViews();
		initData();
		loadDevices();
		registerGatewayReceive();
		registerSensorReceive();
		registerGroupDiscovery();
		registerGroupMemberDiscovery();
		initEvents();

	}

	@Override
	protected void initViews() {
		mVRoot = this.findViewById(R.id.root);
		mVLeftMenu = this.findViewById(R.id.leftMenu);
		mVAdd = this.findViewById(R.id.ivAdd);
		mvUnbind = this.findViewById(R.id.tv_unbind);
		mvUnbind.setOnClickListener(this);
		mVPullToRefreshGridView = (ZjzPullToRefreshGridView) this
				.findViewById(R.id.deviceList);
		// The grid inside the pull-to-refresh wrapper. The adapter and scroll selection are
		// applied to this view, not to the wrapper.
		mVDeviceList = mVPullToRefreshGridView.getRefreshableView();

		// Inflated but never attached. Its EditText serves as mVDeviceName until editDevice
		// replaces it with the rename dialog's field.
		mVDeviceEdit = LayoutInflater.from(this).inflate(
				R.layout.layout_device_added, null);
		mVDeviceName = (EditText) mVDeviceEdit.findViewById(R.id.name);

		mVEmptyView = (LinearLayout) this.findViewById(R.id.empty);
		mVAddLan = mVEmptyView.findViewById(R.id.add_lan);
		mVAddScan = mVEmptyView.findViewById(R.id.scan);
		mvAddManually = mVEmptyView.findViewById(R.id.add_manually);
		mVAddShare = mVEmptyView.findViewById(R.id.add_share);
		mLoadingView = (LinearLayout) this.findViewById(R.id.loading);

		// The loading view stands in while the grid is empty. loadDevices and addDevice hide it
		// once data is present.
		mVPullToRefreshGridView.setEmptyView(mLoadingView);
		// Only pull-down refresh is enabled, so onPullUpToRefresh below never fires.
		mVPullToRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	protected void initEvents() {
		mVLeftMenu.setOnClickListener(this);
		mVAdd.setOnClickListener(this);
		mVAddLan.setOnClickListener(this);
		mVAddScan.setOnClickListener(this);
		mvAddManually.setOnClickListener(this);
		mVAddShare.setOnClickListener(this);
		mVPullToRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						getDevices();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
					}
				});
	}

	/**
	 * Clears every local trace of the gateway: each listed Device row, all AlarmMessage and
	 * ShareUser rows, the live state map and the in-memory list. It then shows the empty "add
	 * gateway" panel. isBackgroundScanning is left true, so devices found by the next login are
	 * saved automatically.
	 */
	public void unbindGateway() {
		for (Device t : mDeviceList) {
			t.delete();
		}
		new Delete().from(AlarmMessage.class).execute();
		new Delete().from(ShareUser.class).execute();
		mDeviceInfoMap.clear();
		mDeviceList.clear();
		mAdapter.notifyDataSetChanged();
		mVPullToRefreshGridView.setVisibility(View.GONE);
		mVEmptyView.setVisibility(View.VISIBLE);
		isBackgroundScanning = true;
		mvUnbind.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAdd:
			add();
			break;

		case R.id.scan:
			openLanMainControlScan();
			break;

		case R.id.add_lan:
			// Manual LAN search is the only path that clears isBackgroundScanning. This makes
			// addLan show a progress dialog and getGatewayDevice arm the discovery timeout.
			isBackgroundScanning = false;
			addLan();
			break;
		case R.id.tv_unbind:
			fDialog = new ConfirmDialog(this, R.drawable.icon_alert,
					R.string.app_name, "确定要解绑网关吗？",
					R.string.dialog_button_ok, listener);
			fDialog.show();
			break;
		case R.id.add_manually:
			addManually();
			break;

		case R.id.add_share:
			getShare();
			break;
		}
	}

	/**
	 * The login dialog is built once and reused. On OK it starts a WAN login with the typed
	 * credentials and background saving enabled. Both buttons hide the keyboard.
	 */
	private void addManually() {
		if (loginDialog == null) {
			loginDialog = new LoginDialog(this, R.string.add_gateway_manually,
					R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								EditText usernameEt = loginDialog.getUserName();
								String username = usernameEt.getText()
										.toString();
								EditText passwordEt = loginDialog
										.getPassword();
								String password = passwordEt.getText()
										.toString();

								isBackgroundScanning = true;
								WANByUserPwd(username, password);

								InputMethodUtils.showOrHideInputMethod(
										DeviceManagerActivity.this,
										usernameEt, false);
							}
						}
					});
			loginDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText userNameEt = loginDialog.getUserName();
							InputMethodUtils.showOrHideInputMethod(
									DeviceManagerActivity.this, userNameEt,
									false);
							EditText passwordEt = loginDialog.getPassword();
							InputMethodUtils.showOrHideInputMethod(
									DeviceManagerActivity.this, passwordEt,
									false);
						}
					});
		}

		loginDialog.show();
	}

	private void add() {
		Intent intent = new Intent(this, DeviceJoinNetActivity.class);
		this.startActivityForResult(intent, REQUEST_CODE_ADD_DEVICE);
	}

	/**
	 * Asks the server whether another user has shared a gateway with the current user. The
	 * cancelable progress dialog stays up until sharelistener or shareErrorListener dismisses it.
	 */
	private void getShare() {
		UserTable currentUser = (UserTable) MyApp.getInstance()
				.getCurrentUser();
		PostGetShare postGetShare = new PostGetShare(this, ""
				+ currentUser.getUid(), currentUser.getToken());
		postGetShare.setListener(sharelistener);
		postGetShare.setErrorListener(shareErrorListener);
		this.prg = ProgressDialog.show(this, "", "正在获取分享的主控...", true, true);
		postGetShare.execute();
	}

	/**
	 * Asks the user to confirm before connecting to a shared gateway. Only the positive button
	 * starts the WAN login, with background saving on so discovered devices are stored. ctime is
	 * received but not used here.
	 */
	public void onShareResponse(final String username, final String password,
			long ctime) {
		String content = getResources().getString(
				R.string.connect_to_shared_tip);
		ConfirmDialogWithoutTitle dialog = new ConfirmDialogWithoutTitle(this,
				0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							DeviceManagerActivity.this.isBackgroundScanning = true;
							WANByUserPwd(username, password);
						}
					}
				});
		dialog.setContent(content);
		dialog.show();
	}

	/**
	 * Opens the scanner. Its result arrives in onActivityResult under request code 513.
	 */
	private void openLanMainControlScan() {
		Intent intent = new Intent(this, com.brilevan.ucanwell.ui.ScanActivity_.class);
		this.startActivityForResult(intent, 513);
	}

	/**
	 * LAN gateway search. onSuccess goes straight to fetching devices. OnResult hands the
	 * candidate IP and snid arrays to mHandler, which shows a picker. Timeout and failure both end
	 * in the same "not found on LAN" toast.
	 */
	private void addLan() {
		// 已经在扫后台描设备了
		if (!isBackgroundScanning) {
			prg = ProgressDialog.show(this, "", "正在查找网关...", true, true);
		}

		LoginSelf.LANLogin(new LoginSelf.OnLANActionListener() {
			@Override
			public void onTimeOut() {
				showTipsTimeOut();
			}

			@Override
			public void onSuccess() {
				getGatewayDevice();
			}

			@Override
			public void onFailure() {
				showTipsFail();
			}

			@Override
			public void OnResult(String[] ip, String[] snid) {
				Bundle bundle = new Bundle();
				bundle.putStringArray(INTER_KEY_IPS, ip);
				bundle.putStringArray(INTER_KEY_SNIDS, snid);

				SharedPreferencesUtils
						.getGatewaySnid(DeviceManagerActivity.this);
				// Sent as a Message so showGatewayListDialog runs in MyHandler.handleMessage on
				// the handler's looper, whatever thread delivered OnResult.
				Message msg = new Message();
				msg.obj = bundle;
				msg.what = MSG_CONNECT_LAN_BY_IP;
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * WAN login with a user name and password. On success it queries devices, then groups, then
	 * scenes, with a 150 ms pause between requests. It then stores the credentials in MyApp's
	 * static fields. The replies arrive as broadcasts handled by the receivers below.
	 */
	private void WANByUserPwd(String user, String pwd) {
		final String user1 = user;
		final String password = pwd;
		LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {

			@Override
			public void OnUserError() {
				Debugger.logD("Application", "WANLogin UserError");
				ToastUtils.showToast("登录网关超时，请检查网络和网关设置！");
			}

			@Override
			public void onSuccess() {
				Debugger.logD("Application", "WANLogin Success");
				Serial serial = MyApp.getInstance().getSerial();
				serial.getDevices();
				SystemClock.sleep(150);
				serial.getGroups();
				SystemClock.sleep(150);
				mHandler.post(new Runnable() {
					public void run() {
					}
				});

				serial.getSences();
				SystemClock.sleep(150);
				mHandler.post(new Runnable() {
					public void run() {
					}
				});

				MyApp.gatewayUser = user1;
				MyApp.gatewayPwd = password;
			}

			@Override
			public void onTimeOut() {
				Debugger.logD("Application", "WANLogin TimeOut");
				ToastUtils.showToast("登录网关超时，请检查网络和网关设置！");
			}

			@Override
			public void onFailure() {
				Debugger.logD("Application", "WANLogin Failure");
				ToastUtils.showToast("登录网关失败，请检查用户名和密码是否正确！");
			}
		});
	}

	/**
	 * Logs in to the gateway the user picked from the LAN list. Any earlier progress dialog is
	 * replaced on the UI thread. Background saving is turned on first, so devices reported after
	 * this login are stored.
	 */
	private void LANByIpLogin(String ip, String snid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (prg != null) {
					prg.dismiss();
				}
				prg = ProgressDialog.show(DeviceManagerActivity.this, "",
						"正在查找网关...", true, true);
			}
		});
		isBackgroundScanning = true;
		LoginSelf.LANByIpLogin(ip, snid, new LoginSelf.OnLoginActionListener() {
			@Override
			public void onTimeOut() {
				showTipsTimeOut();
			}

			@Override
			public void onSuccess() {
				// prg is dismissed through mHandler because this callback's thread is not
				// guaranteed to be the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						if (prg != null) {
							prg.dismiss();
						}
					}
				});
				Serial serial = MyApp.getInstance().getSerial();
				serial.getDevices();
				SystemClock.sleep(150);
				serial.getGroups();
				SystemClock.sleep(150);
				serial.getSences();
				SystemClock.sleep(150);
			}

			@Override
			public void onFailure() {
				showTipsFail();
			}
		});

	}

	/**
	 * Timeout and failure share one message. Both dismiss the progress dialog on the UI thread
	 * before the toast.
	 */
	private void showTipsTimeOut() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (prg != null) {
					prg.dismiss();
				}
				ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
			}
		});
	}

	private void showTipsFail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (prg != null) {
					prg.dismiss();
				}
				ToastUtils.showToast("未找到局域网内的主控，请检查手机和主控是否在同一个局域网");
			}
		});
	}

	/**
	 * Requests devices, groups and scenes from the Serial. The first call after a manual LAN
	 * search (isBackgroundScanning false) also arms the 12288 ms not-found timeout. Because the
	 * flag is then set to true, later calls arm nothing.
	 */
	private void getGatewayDevice() {
		if (!isBackgroundScanning) {
			mHandler.removeMessages(MSG_GET_DEVICES);
			mHandler.sendEmptyMessageDelayed(MSG_GET_DEVICES,
					DELAY_GET_DEVICES);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mVProgressDialog != null) {
						mVProgressDialog.setProgressText("正在获取设备...");
					}
				}
			});
		}

		isBackgroundScanning = true;

		Serial serial = MyApp.getInstance().getSerial();
		serial.getDevices();
		serial.getGroups();
		serial.getSences();
	}

	/**
	 * The adapter gets this activity twice, once as the Context and once as the object it works
	 * with. The two menu labels are added in the order showMenuDialog relies on: 0 renames, 1
	 * deletes.
	 */
	private void initData() {

		mAdapter = new DeviceManagerAdapter(this, this);

		mVDeviceList.setAdapter(mAdapter);

		mMenuList.add("重命名");
		mMenuList.add("删除");
	}

	@Override
	public void onResume() {
		isResume = true;
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		isResume = false;
		super.onStop();
	}

	/**
	 * Saves a newly discovered device and shows it. Any pending not-found timeout is cancelled
	 * first, because a device has arrived. The database row is created or updated for this user
	 * and device uid, so a rediscovery updates the existing row instead of duplicating it.
	 */
	private void addDevice(final DeviceInfo deviceInfo) {
		if (isFinishing()) {
			return;
		}

		if (prg != null) {
			prg.dismiss();
		}

		mHandler.removeMessages(MSG_GET_DEVICES);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UserTable currentUser = MyApp.getInstance().getCurrentUser();
				Device device = Device.getDeviceByUId(Integer.valueOf(currentUser.getUid()), deviceInfo.getUId());
				if (device == null) {
					device = new Device();
				}
				device.deviceName = deviceInfo.getDeviceName();
				device.uId = Integer.valueOf(currentUser.getUid());
				device.deviceUId = deviceInfo.getUId();
				device.deviceId = deviceInfo.getDeviceId();
				device.zoneType = deviceInfo.zoneType;
				// controlType comes from the first capability flag equal to 1, in this order. For
				// example, a device with hasSwitchable 0 and hasSensor 1 gets 2, even if
				// hasDimmable is also 1. If no flag is 1, a reused row keeps its old controlType.
				if (deviceInfo.hasSwitchable == 1)
					device.controlType = 1;
				else if (deviceInfo.hasSensor == 1)
					device.controlType = 2;
				else if (deviceInfo.hasColourable == 1)
					device.controlType = 3;
				else if (deviceInfo.hasDimmable == 1)
					device.controlType = 4;
				else if (deviceInfo.hasThermometer == 1)
					device.controlType = 5;
				else if (deviceInfo.hasPowerUsage == 1)
					device.controlType = 6;
				device.save();

				if (mDeviceList == null) {
					mDeviceList = new ArrayList<Device>();
				}

				mDeviceList.add(device);
				if (mDeviceList.size() < 1) {
					mVPullToRefreshGridView.setVisibility(View.GONE);
					mVEmptyView.setVisibility(View.VISIBLE);
					mvUnbind.setVisibility(View.GONE);
				} else {
					mVPullToRefreshGridView.setVisibility(View.VISIBLE);
					mVEmptyView.setVisibility(View.GONE);
					mvUnbind.setVisibility(View.VISIBLE);
				}
				mAdapter.setDeviceList(mDeviceList);
				mAdapter.notifyDataSetChanged();
				// The scroll is delayed 500 ms so the adapter has laid out the new item before the
				// grid jumps to it.
				mHandler.sendEmptyMessageDelayed(WHAT_SCROLL_BOTTOM,
						DELAY_SCROLL_BOTTOM);
				mLoadingView.setVisibility(View.GONE);
				MyApp.getInstance().setCurrentZigbeeDevice(device);
			}
		});

	}

	private void openLockControlWebview(DeviceTable lockDevice) {
		String productFileDir = ProductInfoBusiness.getInstance()
				.getProductPackDir(lockDevice.getType());
		String webUrl = "file://" + productFileDir
				+ ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
		ActivityShowUtils.showDeviceWebViewActivity(this, webUrl,
				productFileDir, false);
	}

	/**
	 * Posted 300 ms after the rename dialog opens. It passes true to showOrHideInputMethod for the
	 * dialog's name field.
	 */
	public void hideInputMethod() {
		InputMethodUtils.showOrHideInputMethod(this, mVDeviceName, true);
	}

	/**
	 * Selects the last item, index count - 1. With an empty adapter it does nothing, since index
	 * -1 would be invalid.
	 */
	public void scrollToBottom() {
		if (mAdapter.getCount() > 0) {
			mVDeviceList.setSelection(mAdapter.getCount() - 1);
		}
	}

	/**
	 * msg.obj must be the Bundle built in addLan. The two arrays are parallel: position i in the
	 * IP list pairs with snid i. A missing array is treated as a failed search.
	 */
	public void showGatewayListDialog(Message msg) {
		Bundle inter = new Bundle();
		inter = (Bundle) msg.obj;
		String[] ips = inter.getStringArray(INTER_KEY_IPS);
		String[] snids = inter.getStringArray(INTER_KEY_SNIDS);

		if (ips == null || snids == null) {
			showTipsFail();
			return;
		}

		// Only one gateway picker is open at a time. A new search result replaces a visible one.
		if (mGatewayListDialog != null && mGatewayListDialog.isShowing()) {
			mGatewayListDialog.cancel();
			mGatewayListDialog = null;
		}
		ArrayList<String> ipList = new ArrayList<String>();
		for (String string : ips) {
			ipList.add(string);
		}
		final ArrayList<String> snidList = new ArrayList<String>();
		for (String str : snids) {
			snidList.add(str);
		}

		mGatewayListDialog = new ChoiceListDialog(DeviceManagerActivity.this,
				ipList, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String ip = (String) parent.getItemAtPosition(position);
						// Guards against the snid array being shorter than the IP array. With ips
						// {a,b,c} and snids {x,y}, tapping c does nothing. An empty ip or snid is
						// also ignored.
						if (position < snidList.size()) {
							String snid = snidList.get(position);
							if (TextUtils.isEmpty(ip)
									|| TextUtils.isEmpty(snid)) {
								return;
							}
							LANByIpLogin(ip, snid);
						}
					}
				});
		mGatewayListDialog.setTitle("请选择网关");
		mGatewayListDialog.show();
	}

	/**
	 * Runs when the 12288 ms discovery timeout fires with no device added.
	 */
	public void showNotFoundDevice() {
		if (prg != null) {
			prg.dismiss();
		}
		ToastUtils.showToast("未找到设备");
	}

	/**
	 * Runs after the background delete thread finishes. It closes the "please wait" dialog and
	 * redraws the grid from the already trimmed list.
	 */
	public void deleteDone() {
		if (prg != null) {
			prg.dismiss();
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the binding-device request with the user's uid and token. Both outcomes end in
	 * loadDevices through the listeners above.
	 */
	private void postGetBindingDevice() {
		UserTable currentUser = MyApp.getInstance().getCurrentUser();
		PostGetBindingDevice postDeviceBinding = new PostGetBindingDevice(
				currentUser.getUid(), currentUser.getToken());
		postDeviceBinding.setErrorListener(mGetBindingDeviceErrorListener);
		postDeviceBinding.setListener(mGetBindingDeviceListener);
		postDeviceBinding.execute();
	}

	/**
	 * Rebuilds mDeviceList in place from the database rows for the current user. The list object
	 * stays the same one handed to the adapter and to MyApp. A null query result leaves the
	 * previous contents untouched.
	 */
	private void loadDevices() {
		UserTable currentUser = (UserTable) MyApp.getInstance()
				.getCurrentUser();
		if (currentUser == null
				|| currentUser.getUid().equals("0")) {
			finish();
			return;
		}

		if (mDeviceList == null) {
			mDeviceList = new ArrayList<Device>();
		}

		List<Device> list = Device.getAllByUId(Integer.valueOf(currentUser.getUid()));
		if (list != null) {
			mDeviceList.clear();
			mDeviceList.addAll(list);
		}

		if (mDeviceList.size() < 1) {
			mVPullToRefreshGridView.setVisibility(View.GONE);
			mVEmptyView.setVisibility(View.VISIBLE);
			mvUnbind.setVisibility(View.GONE);
		} else {
			mVPullToRefreshGridView.setVisibility(View.VISIBLE);
			mVEmptyView.setVisibility(View.GONE);
			mvUnbind.setVisibility(View.VISIBLE);
		}
		mAdapter.setDeviceList(mDeviceList);
		mAdapter.notifyDataSetChanged();
		mLoadingView.setVisibility(View.GONE);
		MyApp.getInstance().setZigbeeDeviceList(mDeviceList);

		// When devices are already stored, a silent LAN login starts. isBackgroundScanning is set
		// to true first, so addLan shows no progress dialog and live states come back as
		// broadcasts.
		if (mDeviceList.size() > 0) {
			isBackgroundScanning = true;
			addLan();
		}

	}

	@Override
	public void onDestroy() {
		// mAdapter is only set when onCreate got past its early finish. Without this guard,
		// unregistering receivers that were never registered would throw IllegalArgumentException.
		if (mAdapter != null) {
			unregisterGatewayReceive();
			unregisterSensorReceive();
			unregisterReceiver(groupDiscoverReceiver);
			unregisterReceiver(groupMemberReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Returning from the add-device screen with RESULT_OK reloads the list from the
			// database. Other result codes change nothing.
			case REQUEST_CODE_ADD_DEVICE:
				loadDevices();
				break;
			case 513:
				mainControlId = data.getStringExtra("id");

				// 扫描内容格式：...GT<用户名>pass<密码>
				int id = mainControlId.indexOf("GT");
				int pass = mainControlId.indexOf("pass");
				// The scanned text must contain "GT" and then "pass". For "xxGTabcpass123", "GT"
				// is at 2 and "pass" at 7, so user = substring(4, 7) = "abc" and pwd =
				// substring(11) = "123". A scan without them in that order is ignored.
				if (id < 0 || pass < id + 2) {
					break;
				}
				String user = mainControlId.substring(id + 2, pass);
				String pwd = mainControlId.substring(pass + 4);

				isBackgroundScanning = true;
				WANByUserPwd(user, pwd);
				break;
			}
		}
	}

	/**
	 * Opens the rename dialog for one device. The dialog and its listeners are built once. On
	 * first build mVDeviceName is switched to the dialog's EditText, which changeDevice later
	 * reads.
	 */
	public void editDevice(Device lockDevice) {
		mCurrentEditDevice = lockDevice;
		if (editDialog == null) {
			editDialog = new DeviceNameEditDialog(this,
					R.string.change_device_name, R.string.dialog_button_ok,
					R.string.input_device_name_please,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								changeDevice();
								InputMethodUtils.showOrHideInputMethod(
										DeviceManagerActivity.this,
										mVDeviceName, false);
							}
						}
					});
			mVDeviceName = editDialog.getEditText();
			editDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							InputMethodUtils.showOrHideInputMethod(
									DeviceManagerActivity.this, mVDeviceName,
									false);

						}
					});
			// Keeps the OK button enabled only while the name is non-empty. For example, clearing
			// the field to "" disables it.
			mVDeviceName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					if (editDialog != null) {
						if (s.toString().length() > 0) {
							editDialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(true);
						} else {
							editDialog.getButton(DialogInterface.BUTTON_POSITIVE)
							.setEnabled(false);
						}
					}
				}
			});
		}

		// The field is prefilled with the current name and the cursor is placed at its end, so the
		// user can append or delete from there.
		mVDeviceName.setText(lockDevice.deviceName);
		Editable etext = mVDeviceName.getText();
		Selection.setSelection(etext, etext.length());
		editDialog.show();

		mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUTMETHOD, 300);
	}

	/**
	 * The rename needs the device's live DeviceInfo, looked up by the string form of deviceUId. An
	 * offline device is refused with a toast. The gateway gets the new name as bytes in the
	 * platform's default charset, and the name is then saved locally.
	 */
	private void changeDevice() {
		String deviceName = mVDeviceName.getText().toString();
		if (TextUtils.isEmpty(deviceName)) {
			ToastUtils.showToast(R.string.input_device_name_please);
			return;
		}

		DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(
				"" + mCurrentEditDevice.deviceUId);
		if (deviceInfo == null) {
			ToastUtils.showToast("设备不在线");
			return;
		}

		MyApp.getInstance().getSerial()
				.ChangeDeviceName(deviceInfo, deviceName.getBytes());

		mCurrentEditDevice.deviceName = deviceName;
		mCurrentEditDevice.save();

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for confirmation and deletes only on the positive button.
	 */
	public void deleteDevice(final Device dev) {
		String content = getResources().getString(R.string.delete_device_fip);
		ConfirmDialogWithoutTitle dialog = new ConfirmDialogWithoutTitle(this,
				0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							delete(dev);
						}
					}
				});
		dialog.setContent(content);
		dialog.show();
	}

	/**
	 * The item is taken out of the in-memory list and the grid redrawn at once. The database
	 * delete, the gateway delete and the state cleanup run on a new thread.
	 * MSG_DELETE_DEVICES_DONE then returns control to the UI thread to close the progress dialog.
	 */
	private void delete(final Device dev) {
		prg = ProgressDialog.show(this, "", "请稍后...", true, true);
		mDeviceList.remove(dev);
		Thread tDelete = new Thread(new Runnable() {
			@Override
			public void run() {
				mCurrentDeletedDevice = dev;
				// The gateway delete is addressed by uid only, so a fresh DeviceInfo carrying just
				// that uid is enough.
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setUId(dev.deviceUId);
				dev.delete();
				MyApp.getInstance().getSerial().deleteDevice(deviceInfo);

				// 删除设备状态
				DeviceStateManager.getInstance().removeDevicesState(dev.mac);
				mHandler.sendEmptyMessage(MSG_DELETE_DEVICES_DONE);
			}
		});
		tDelete.start();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Listens for gateway version, device discovery and device state broadcasts. All three are
	 * handled by mReceiver.
	 */
	private void registerGatewayReceive() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.ver");
		filter.addAction("com.sjg.zhijz.device_discover");
		filter.addAction("com.sjg.zhijz.device_state");
		registerAppReceiver(mReceiver, filter);
	}

	/**
	 * On Android 13 (TIRAMISU) and later the receivers are registered with RECEIVER_NOT_EXPORTED,
	 * so broadcasts from other apps are not delivered to them. Earlier versions use the plain
	 * overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	private void unregisterGatewayReceive() {
		unregisterReceiver(mReceiver);
	}

	private void registerSensorReceive() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.sensor_report");
		registerAppReceiver(sensorReceiver, filter);
	}

	private void unregisterSensorReceive() {
		unregisterReceiver(sensorReceiver);
	}

	private void registerGroupDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.group_discover");
		registerAppReceiver(groupDiscoverReceiver, filter);
	}

	private void registerGroupMemberDiscovery() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.group_member_get");
		registerAppReceiver(groupMemberReceiver, filter);
	}

	/**
	 * Updates a sensor reading in the live map. The grid is redrawn only when the value actually
	 * changed, and only for devices already in the map.
	 */
	private BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if ("com.sjg.zhijz.sensor_report".equals(action)) {
				int uid = intent.getIntExtra("extra_device_uid", 0);
				int sensorData = intent
						.getIntExtra("extra_sensor_data", 0);
				Device device = Device.getDeviceByDeviceUId(uid);
				if (device != null) {
					Debugger.logD("Sensor data", device.deviceName
							+ " sensor changed " + sensorData);
				}

				DeviceInfo dinfo = mDeviceInfoMap.get("" + uid);
				if (dinfo != null && dinfo.getSensordata() != sensorData) {
					dinfo.setSensordata(sensorData);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Creates or updates a Room for each group the gateway reports, keyed by group id. It then
	 * asks for that group's members, which come back as group_member_get and are handled by
	 * groupMemberReceiver.
	 */
	private BroadcastReceiver groupDiscoverReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if ("com.sjg.zhijz.group_discover".equals(action)) {
				GroupInfo group = (GroupInfo) intent
						.getSerializableExtra("extra_group_info");

				Room room = Room.getById(group.getGroupId());
				if (room == null) {
					room = new Room();
				}
				room.setWithGroup(group);
				room.save();

				MyApp.getInstance()
						.getSerial()
						.getGroupMember(group.getGroupId(), null);
				Debugger.logD(TAG, group.getGroupName());
			}
		}
	};

	/**
	 * Stores a group's member uids on its Room and stamps the group id on every matching stored
	 * Device. A missing group id extra defaults to 0. Nothing is saved when the room or the member
	 * array is missing.
	 */
	private BroadcastReceiver groupMemberReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if ("com.sjg.zhijz.group_member_get".equals(action)) {
				short groupId = intent.getShortExtra("extra_group_id",
						(short) 0);
				Room room = Room.getById(groupId);
				int[] members = intent
						.getIntArrayExtra("extra_group_info");
				if (room != null && members != null) {
					room.members = members;
					room.save();
					for (int uid : members) {
						Device d = Device.getDeviceByDeviceUId(uid);
						if (d != null) {
							d.groupId = groupId;
							d.save();
						}
					}
				}

				Debugger.logD(TAG, "#" + (members != null ? members.length : 0));
			}
		}
	};

	/**
	 * Central gateway receiver. device_discover adds devices to the live map and to the database.
	 * device_state updates live states and logs alarms. The version value is read and discarded.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {

			String action = intent.getAction();
			if ("com.sjg.zhijz.ver".equals(action)) {
				intent.getStringExtra("extra_ver");

			} else if ("com.sjg.zhijz.device_discover".equals(action)) {
				DeviceInfo dinfo = (DeviceInfo) intent
						.getSerializableExtra("extra_device_info");
				short deviceId = dinfo.getDeviceId();
				Debugger.logD("device", deviceId + "->" + dinfo.getDeviceName());

				mVDeviceList.setVisibility(View.VISIBLE);
				mVEmptyView.setVisibility(View.GONE);

				// Only device ids in this list are tracked. A discovery with any other id is
				// logged below but not added to the map or saved.
				if (deviceId == 0x0002 || deviceId == 0x0004
						|| deviceId == 0x0009 || deviceId == 0x0161
						|| deviceId == 0x0101 || deviceId == 0x0106
						|| deviceId == 0x0210 || deviceId == 0x0220
						|| deviceId == 0x0302 || deviceId == 0x0402
						|| deviceId == 0x0202 || deviceId == 0x000a) {

					int key = dinfo.getUId();
					boolean hasDevice = false;

					if (mDeviceInfoMap.get(key) != null) {
						hasDevice = true;
					}

					if (!hasDevice) {
						// The map key is the string form of the uid, matching the lookups in
						// sensorReceiver and in the device_state branch.
						mDeviceInfoMap.put("" + key, dinfo);

						// Saving happens only while background saving is enabled. An unknown
						// device is added through addDevice. A device already in the database just
						// triggers a redraw, and ends a pull-to-refresh that getDevices started.
						if (isBackgroundScanning) {
							UserTable currentUser = MyApp.getInstance()
									.getCurrentUser();
							Device device = Device.getDeviceByUId(Integer.valueOf(currentUser.getUid()), key);

							if (device == null) {
								addDevice(dinfo);
							} else {
								mAdapter.notifyDataSetChanged();
								if(refreshed)
								{
									refreshed=false;
									mVPullToRefreshGridView.onRefreshComplete();
								}
							}
						}

					}
				}
				System.out.println(String.format(
						"hasDevice, name=%s, state=%d,status=%d,number=%d",
						dinfo.getDeviceName(), dinfo.getDeviceState(),
						dinfo.getDeviceStatus(), mDeviceInfoMap.size()));

			}

			else if ("com.sjg.zhijz.device_state".equals(action)) {
				// State changes are applied only for devices stored locally and present in the
				// live map. A missing uid extra defaults to 0.
				int uid = intent.getIntExtra("extra_device_uid", 0);
				Device d = Device.getDeviceByDeviceUId(uid);
				int state = intent.getIntExtra("extra_device_state", 0);
				if (d != null) {
					Debugger.logD("Change State", d.deviceName
							+ " state changed " + state);
					mAdapter.notifyDataSetChanged();
					DeviceInfo dinfo = mDeviceInfoMap.get("" + uid);
					if (dinfo != null) {
						dinfo.setDeviceState((byte) state);

						// 添加报警消息记录
						if (dinfo.getDeviceId() == 0x0402) {
							AlarmMessage message = new AlarmMessage();
							switch (dinfo.zoneType) {
							case 0:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case 0x000d:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case 0x0015:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case 0x002a:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case 0x002c:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case (short) 0x8000:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case (short) 0x8001:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							case 0x312b:
								message.deviceUid = dinfo.getUId();
								message.state = dinfo.getDeviceState();
								message.time = System.currentTimeMillis();
								break;
							default:
								return;
							}
							message.save();
						}

					}
				}
			}
		}
	};

	/**
	 * Toggles a device's on/off state: a current state of 0x01 sends 0x00, and anything else sends
	 * 0x01. A missing DeviceInfo only shows a toast.
	 */
	private void switchAction(Device deviceTable) {
		int state = 0;
		DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(
				"" + deviceTable.uId);
		if (deviceInfo == null) {
			ToastUtils.showToast("deviceInfo is null");
			return;
		}

		if (deviceInfo.getDeviceState() == 0x01) {
			state = 0x00;
		} else {
			state = 0x01;
		}

		MyApp.getInstance().getSerial().setDeviceState(deviceInfo, state);
	}

	/**
	 * Replaces any menu that is still showing. The item positions follow mMenuList: 0 opens the
	 * rename dialog and 1 the delete confirmation.
	 */
	public void showMenuDialog(final Device device) {
		if (mMenuDialog != null && mMenuDialog.isShowing()) {
			mMenuDialog.cancel();
		}

		mMenuDialog = new ChoiceListDialog(this, mMenuList,
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:
							editDevice(device);
							break;

						case 1:
							deleteDevice(device);
							break;

						default:
							break;
						}
					}
				});
		mMenuDialog.show();
	}

	/**
	 * Holds the activity only weakly, so delayed messages such as the 12288 ms timeout do not keep
	 * a destroyed activity alive.
	 */
	static class MyHandler extends Handler {
		public WeakReference<DeviceManagerActivity> mTarget;

		public MyHandler(DeviceManagerActivity t) {
			mTarget = new WeakReference<DeviceManagerActivity>(t);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once the activity has been collected or is finishing, so no
			// dialog or view is touched after it closes.
			if (mTarget.get() != null && !mTarget.get().isFinishing()) {
				if (msg.what == WHAT_SHOW_INPUTMETHOD) {
					mTarget.get().hideInputMethod();
				} else if (msg.what == WHAT_SCROLL_BOTTOM) {
					mTarget.get().scrollToBottom();
				} else if (msg.what == MSG_CONNECT_LAN_BY_IP) {
					mTarget.get().showGatewayListDialog(msg);
				} else if (msg.what == MSG_GET_DEVICES) {
					mTarget.get().showNotFoundDevice();
				} else if (msg.what == MSG_DELETE_DEVICES_DONE) {
					mTarget.get().deleteDone();
				}
			}
		}
	}

}
