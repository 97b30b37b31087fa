/*
 * Hosts a device control page in an embedded web view and acts as its native bridge. The page
 * calls back through DtWebPageCallback to restyle the title bar, toggle shake and speech input,
 * and open the microphone. Native events are turned into JSON objects with an "action" key and
 * pushed into the page through dtNativeCallJs. Those events come from broadcast receivers for
 * device, sensor and door state, cloud callbacks for firmware and online/offline changes, a shake
 * listener, a speech recognizer, and an audio recorder whose volume drives RGBW light commands.
 * The setup steps in onCreate depend on their order, and every receiver and callback registered
 * there is released in onDestroy.
 */
package com.brilevan.ucanwell.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.device.DeviceJsonHelper;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.utils.AudioRecordTool;
import com.brilevan.ucanwell.utils.AudioToolInterFace;
import com.brilevan.ucanwell.utils.BitmapUtil;
import com.brilevan.ucanwell.utils.ColorUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.IflytekSpeechJsonParser;
import com.brilevan.ucanwell.utils.ShakeListener;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.utils.TypedValueUtils;
import com.brilevan.ucanwell.view.CustomRelativeLayout;
import com.brilevan.ucanwell.view.webview.DtWebPage;
import com.brilevan.ucanwell.view.webview.DtWebPageCallback;
import com.brilevan.ucanwell.view.webview.DtWebView;
import com.brilevan.ucanwell.zigbee.activity.TimerListActivity_;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class DeviceWebViewActivity extends BaseActivity implements
		DtWebPageCallback, CustomRelativeLayout.onSizeChangedListener,
		DTIFirmwareUpgradeCallback, DTIDeviceStateCallback, AudioToolInterFace,
		EasyPermissions.PermissionCallbacks {

	public static final String EXTRA_WEB_URL = "extra_web_url";

	/**
	 * Initial device state read by initData. initViews pushes it to the page once, as a curtain
	 * state update, one second after loading starts.
	 */
	public static final String EXTRA_DEV_STATE = "extra_dev_state";
	public static final String EXTRA_PAGE_PATH = "extra_page_path";
	public static final String EXTRA_PRODUCT_FILES_DIR = "extra_product_files_dir";
	public static final String EXTRA_KEY_SHOW_BINDING = "extra_key_show_binding";
	public static final String EXTRA_DEV_TYPE = "extra_dev_type";
	public static final String EXTRA_ANIM_TYPE = "extra_anim_type";

	// 左右动画
	private static final int ANIM_LEFT_SLIDE = 1;
	// 渐入渐出动画
	private static final int ANIM_GRADUAL_INTO = 2;

	private static final int REQUEST_CODE_RECORD_PERMISSIONS = 2;
	private CustomRelativeLayout mVTitleRoot;
	private View mVBack, mVRightTopButtonRoot;
	private TextView mVBackText, mVTitle, mVRightTopButtonText;
	private ImageView mVBackIcon, mVRightTopButtonIcon;
	private DtWebPage mDtWebPage;
	private DtWebView mDtWebView;
	private TextView on, wind, mode;
	private String mWebUrl = "";
	private String mPagePath = "";
	private String mProductFilesDir;
	private int devState = 0;
	private NetworkProgressDialog mVProgressDialog;
	private Vibrator vibrator;
	private ShakeListener mShakeListener;
	private boolean isSpeechOpening = false;
	private SpeechRecognizer mSpeechIat;
	private InitListener mSpeechInitListener;
	private RecognizerListener mSpeechRecognizerListener;
	private boolean isShowBinding = false;
	private int mAnimType = 1;
	/**
	 * Data keys the page wants refreshed on resume. initConfig fills it from the config file's
	 * refresh entry for the current page path and skips duplicates; while it is empty,
	 * refreshDeviceDataIfNeed does nothing.
	 */
	private ArrayList<String> mStateList = new ArrayList<String>();
	/**
	 * True from onResume until onPause or onStop. It decides whether an online notice is sent now
	 * or deferred.
	 */
	private boolean isResume = false;
	/**
	 * Set when an online notice arrives while the activity is not resumed. The next onResume
	 * consumes it through onlineNotice, which also clears it.
	 */
	private boolean isOnlineNoticeIfNeed = false;
	private boolean isEnableInitTitleBar = false;
	/**
	 * What value for the shake message posted by sendShakeMsg; it is also used to cancel a pending
	 * one.
	 */
	private static final int SENSOR_SHAKE = 10;

	/**
	 * Keys read from the page's title bar setting object. initTitleBar applies each key on its
	 * own.
	 */
	private static final String TITLE_BAR_TITLE_NAME = "title_name";
	private static final String TITLE_BAR_TITLE_NAME_COLOR = "title_name_color";
	private static final String TITLE_BAR_BACK_ICON = "back_icon";
	private static final String TITLE_BAR_BACK_TEXT = "back_text";
	private static final String TITLE_BAR_BACK_TEXT_COLOR = "back_text_color";
	private static final String TITLE_BAR_BACKGROUD_COLOR = "backgroud_color";
	private static final String TITLE_BAR_BACKGROUD_ICON = "backgroud_icon";
	private static final String TITLE_BAR_RIGHT_ICON = "right_icon";
	private static final String TITLE_BAR_RIGHT_TEXT = "right_text";
	private static final String TITLE_BAR_RIGHT_TEXT_COLOR = "right_text_color";

	/**
	 * Device map shared through the DeviceStateManager singleton, keyed by uid as a decimal
	 * string. The receivers look it up with "" + uid, so uid 12 becomes key "12".
	 */
	private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager
			.getInstance().getDeviceInfoMap();

	private void registerCurtainStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.device_state");
		filter.addAction("com.sjg.zhijz.sensor_report");
		// Paired with unregisterReceiver in onDestroy; the receiver stays registered for the whole
		// life of the activity.
		registerReceiver(mCurtainStateReceiver, filter);
	}

	private void registerDoorStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.zhijz.door_state");
		// This receiver also subscribes to sensor_report, but its onReceive acts only on
		// door_state.
		filter.addAction("com.sjg.zhijz.sensor_report");
		registerReceiver(mDoorStateReceiver, filter);
	}

	private BroadcastReceiver mCurtainStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The device id of the uid's entry picks the target: 0x000a goes to the lock update,
			// 0x0202 to the curtain update. Unknown uids and other ids are ignored, and missing
			// extras read as 0.
			if ("com.sjg.zhijz.device_state".equals(intent
					.getAction())) {

				int uid = intent.getIntExtra("extra_device_uid", 0);
				int state = intent.getIntExtra("extra_device_state", 0);
				Debugger.logD("Change State", uid + "state changed " + state);

				DeviceInfo dinfo = deviceInfoMap.get("" + uid);
				if (dinfo != null) {
					switch (dinfo.getDeviceId()) {
					case 0x000a:
						updateLockState(state);
						break;
					case 0x0202:
						updateCurtainState(state);
						break;
					}
				}
			} else if ("com.sjg.zhijz.sensor_report".equals(intent
					.getAction())) {

				// A sensor report matters only for device id 0x000a. Data 0 clears
				// MyApp.isLockReady and any other value sets it.
				int uid = intent.getIntExtra("extra_device_uid", 0);
				int data = intent.getIntExtra("extra_sensor_data", 0);
				Debugger.logD("data State", uid + "data changed " + data);
				DeviceInfo dinfo = deviceInfoMap.get("" + uid);

				if (dinfo != null) {
					switch (dinfo.getDeviceId()) {
					case 0x000a:
						if (data == 0) {
							MyApp.isLockReady = false;
						} else {
							MyApp.isLockReady = true;
						}
						break;
					}
				}

			}
		}
	};
	private BroadcastReceiver mDoorStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.sjg.zhijz.door_state".equals(intent.getAction())) {

				// A door state broadcast is forwarded as a lock update without looking up any
				// device.
				int state = intent.getIntExtra("extra_door_state", 0);

				updateLockState(state);

			}
		}
	};

	/**
	 * Sends {"action":"ACTION_CURTAIN_STATE_UPDATE","state":200,"result":{"state":s}} to the page.
	 * A JSON failure is only logged and nothing is sent.
	 */
	private void updateCurtainState(int state) {

		try {
			JSONObject deviceData = new JSONObject();
			deviceData.put("state", state);
			JSONObject result = new JSONObject();
			result.put("action", "ACTION_CURTAIN_STATE_UPDATE");
			result.put("state", 200);
			result.put("result", deviceData);

			mDtWebView.dtNativeCallJs(result.toString());

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same message shape as the curtain update, but the value goes under "lockstate" and the
	 * action is ACTION_LOCK_STATE_UPDATE.
	 */
	private void updateLockState(int state) {

		try {
			JSONObject deviceData = new JSONObject();
			deviceData.put("lockstate", state);
			JSONObject result = new JSONObject();
			result.put("action", "ACTION_LOCK_STATE_UPDATE");
			result.put("state", 200);
			result.put("result", deviceData);

			mDtWebView.dtNativeCallJs(result.toString());

			Debugger.logD("Door Lock:", result.toString());

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_webview);

		// Order matters here. initData sets the URL and directories that initViews loads and
		// initConfig reads, and initViews must find the views before initEvents attaches listeners
		// to them.
		initData();
		initViews();
		initEvents();
		initConfig();
		initShake();
		initSpeech();
		registerCurtainStateReceiver();
		registerDoorStateReceiver();
		// Resets the lock flag each time the page opens; only a sensor report with data 0 clears
		// it again.
		MyApp.isLockReady = true;

		// mAnimType comes from the intent, and slide is the default. Values other than 1 and 2 set
		// neither animation here.
		if (mAnimType == ANIM_LEFT_SLIDE) {
			setFinishEnterAnim(R.anim.ui_enter_left_to_right);
			setFinishExitAnim(R.anim.ui_exit_left_to_right);
		} else if (mAnimType == ANIM_GRADUAL_INTO) {
			setFinishEnterAnim(R.anim.ui_enter_fade_in);
			setFinishExitAnim(R.anim.ui_exit_fade_out);
		}

		// 固件升级回调
		DeviceManager.registerFirmwareUpgradeCallback(this);

		// 设备状态回调
		DeviceManager.registerDeviceStateCallback(this);
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {

			mWebUrl = getIntent().getStringExtra(EXTRA_WEB_URL);

			devState = getIntent().getIntExtra(EXTRA_DEV_STATE, 0);

			if (StringUtils.isEmpty(mWebUrl)) {
				// 默认打开本机产品201的产品包首页
				mWebUrl = "file://" + ProductInfoBusiness.getInstance().getProductPackDir(201)
						+ ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
			}
			// mPagePath stays null when the extra is absent. The title bar and timer button code
			// test it with StringUtils.isEmpty before using it.
			mPagePath = getIntent().getStringExtra(EXTRA_PAGE_PATH);
			mProductFilesDir = getIntent()
					.getStringExtra(EXTRA_PRODUCT_FILES_DIR);

			if (StringUtils.isEmpty(mProductFilesDir)) {
				mProductFilesDir = "mnt/sdcard";
			}
			isShowBinding = intent.getBooleanExtra(EXTRA_KEY_SHOW_BINDING,
					false);
			mAnimType = intent.getIntExtra(EXTRA_ANIM_TYPE, ANIM_LEFT_SLIDE);
		}
		Debugger.logD("DeviceWebView", "URL: "
				+ (mWebUrl == null ? "null" : mWebUrl));
	}

	@Override
	protected void initViews() {
		mVTitleRoot = (CustomRelativeLayout) findViewById(R.id.titleRoot);
		mVBack = findViewById(R.id.back);
		mVBackText = (TextView) findViewById(R.id.backText);
		mVBackIcon = (ImageView) findViewById(R.id.backIcon);
		mVTitle = (TextView) findViewById(R.id.title);

		mVRightTopButtonRoot = findViewById(R.id.right_top_button_root);
		mVRightTopButtonIcon = (ImageView) findViewById(R.id.right_top_button_icon);
		mVRightTopButtonText = (TextView) findViewById(R.id.right_top_button_text);
		mDtWebPage = (DtWebPage) findViewById(R.id.webpage);
		// The callback is set before loadUrl, so page calls made during loading already reach this
		// activity.
		mDtWebView = mDtWebPage.getWebView();
		mDtWebView.setDtWebPageCallback(this);
		mDtWebView.loadUrl(mWebUrl);


		on = (TextView) this.findViewById(R.id.on);
		wind = (TextView) this.findViewById(R.id.wind);
		mode = (TextView) this.findViewById(R.id.mode);
		// Pushes the intent's initial state one second after loading begins rather than right
		// away; the Handler runs it on the main thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				updateCurtainState(devState);
			}
		}, 1000);
		// Pages whose path ends with win.html get a black "timer" text button, and onClick sends
		// its taps to the timer list.
		if (!com.brilevan.ucanwell.utils.StringUtils.isEmpty(mPagePath)
				&& mPagePath.endsWith("win.html")) {
			mVRightTopButtonText.setText(R.string.timer);
			mVRightTopButtonText.setVisibility(View.VISIBLE);

			mVRightTopButtonText
					.setTextColor(Color.parseColor("#000000"));
		}
	}

	@Override
	protected void initEvents() {
		// Recomputes the title margins in onSizeChanged whenever the title bar is laid out again.
		mVTitleRoot.setOnSizeChangedListener(this);

		// This activity is the single click listener; onClick dispatches by view id.
		mVBack.setOnClickListener(this);
		mVRightTopButtonIcon.setOnClickListener(this);
		mVRightTopButtonText.setOnClickListener(this);

		on.setOnClickListener(this);
		wind.setOnClickListener(this);
		mode.setOnClickListener(this);

	}

	/**
	 * Applies the title bar settings, then collects the refresh keys for the current page.
	 */
	private void initConfig() {

		initTitleBar(mPagePath);

		String str = mProductFilesDir
				+ ProductInfoBusiness.getInstance().getDeviceConfigFilePath();

		JSONObject configJsonObject = DeviceJsonHelper.readJsonFile(str);
		// Expected shape: {"setting":{"refresh":{"<page path>":["key1","key2"]}}}. If any level is
		// missing, mStateList stays empty, and any exception is only logged.
		if (configJsonObject != null && !configJsonObject.isNull("setting")) {
			try {
				configJsonObject = configJsonObject.getJSONObject("setting");
				if (!configJsonObject.isNull("refresh")) {
					JSONObject refreshJsonObject = configJsonObject
							.getJSONObject("refresh");
					if (!refreshJsonObject.isNull(this.mPagePath)) {
						JSONArray stateList = refreshJsonObject
								.getJSONArray(this.mPagePath);
						int size = stateList.length();
						for (int i = 0; i < size; i++) {
							if (!mStateList.contains(stateList.get(i))) {
								mStateList.add(stateList.get(i).toString());
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void initTitleBar(String pagePath) {

		// Sets a flag; the title bar settings below run only for a non-empty page path and a
		// setting object that was found.
		isEnableInitTitleBar = true;

		if (!StringUtils.isEmpty(pagePath)) {
			String filePath = mProductFilesDir
					+ ProductInfoBusiness.getInstance().getTitleBarSettingFilePath();
			JSONObject titleBar = DeviceJsonHelper.getTitleBarSetting(filePath,
					pagePath);
			if (titleBar != null) {

				// Current device, used only when a text value is the "dt_device_name" placeholder.
				DeviceTable device = MyApp.getInstance()
						.getCurrentControlDevice();

				// 标题
				try {
					// The "dt_device_name" placeholder is replaced with the current device's name.
					// Each setting has its own try block, so a bad value only skips that one
					// setting.
					if (!titleBar.isNull(TITLE_BAR_TITLE_NAME)) {
						String title = titleBar.getString(TITLE_BAR_TITLE_NAME);
						if (title.equals("dt_device_name")) {
							mVTitle.setText(device.getDeviceName());
						} else {
							mVTitle.setText(title);
						}
					}
				} catch (Throwable e) {
				}

				// 标题字体色
				try {
					if (!titleBar.isNull(TITLE_BAR_TITLE_NAME_COLOR)) {
						String titleColor = titleBar
								.getString(TITLE_BAR_TITLE_NAME_COLOR);
						if (!StringUtils.isEmpty(titleColor)) {
							mVTitle.setTextColor(ColorUtils
									.parseColor(titleColor));
						}
					}
				} catch (Throwable e) {
				}

				// 返回箭头图标
				try {
					if (!titleBar.isNull(TITLE_BAR_BACK_ICON)) {
						String backIcon = titleBar
								.getString(TITLE_BAR_BACK_ICON);
						if (!StringUtils.isEmpty(backIcon)) {
							// A value such as "back.png, back_p.png" is split on the comma,
							// trimmed and resolved under the product files dir, giving a normal
							// and a pressed path. A single entry leaves the pressed path null.
							String[] iconsPath = backIcon.split(",");
							String normalIconPath = getProductFilesDir() + "/"
									+ iconsPath[0].trim();
							String selectedIconPath = null;
							if (iconsPath.length > 1) {
								selectedIconPath = getProductFilesDir() + "/"
										+ iconsPath[1].trim();
							}
							StateListDrawable stateListDrawable = BitmapUtil
									.getStateListDrawable(getResources(),
											normalIconPath, selectedIconPath);
							mVBackIcon.setImageDrawable(stateListDrawable);
						}
					}
				} catch (Throwable e) {
				}

				// 返回文字
				try {
					if (!titleBar.isNull(TITLE_BAR_BACK_TEXT)) {
						String backText = titleBar
								.getString(TITLE_BAR_BACK_TEXT);
						if (backText.equals("dt_device_name")) {
							mVBackText.setText(device.getDeviceName());
						} else {
							mVBackText.setText(backText);
						}
					}
				} catch (Throwable e) {
				}

				// 返回文字字体色
				try {
					if (!titleBar.isNull(TITLE_BAR_BACK_TEXT_COLOR)) {
						String backTextColor = titleBar
								.getString(TITLE_BAR_BACK_TEXT_COLOR);
						if (!StringUtils.isEmpty(backTextColor)) {
							// The color spec is split on "-" and the pieces are passed to
							// ColorUtils unchanged. onBackText, by contrast, adds "#" to each
							// piece.
							String[] colorsValue = backTextColor.split("-");
							ColorStateList colorStateList = ColorUtils
									.getColorStateList(colorsValue);
							mVBackText.setTextColor(colorStateList);
						}
					}
				} catch (Throwable e) {
				}

				// 标题背景
				try {
					if (!titleBar.isNull(TITLE_BAR_BACKGROUD_COLOR)) {
						String backgroudColor = titleBar
								.getString(TITLE_BAR_BACKGROUD_COLOR);
						if (!StringUtils.isEmpty(backgroudColor)) {
							// The color goes both to the title root and to setTitleBarBackgroud.
							int color = ColorUtils.parseColor(backgroudColor);
							mVTitleRoot.setBackgroundColor(color);
							setTitleBarBackgroud(color);
						}
					}
				} catch (Throwable e) {
				}

				// 背景图标
				try {
					// Runs after the background color, so when both keys are present the image
					// replaces the color on the title root.
					if (!titleBar.isNull(TITLE_BAR_BACKGROUD_ICON)) {
						String backgroudIcon = titleBar
								.getString(TITLE_BAR_BACKGROUD_ICON);
						String backgroudIconPath = getProductFilesDir() + "/"
								+ backgroudIcon;
						if (!StringUtils.isEmpty(backgroudIcon)) {
							Drawable backgroud = BitmapUtil
									.createFromResourceStream(getResources(),
											backgroudIconPath);
							mVTitleRoot.setBackgroundDrawable(backgroud);
							setTitleBarBackgroud(backgroud);
						}
					}
				} catch (Throwable e) {
				}

				// 右侧图标
				try {
					if (!titleBar.isNull(TITLE_BAR_RIGHT_ICON)) {
						String rightIcon = titleBar
								.getString(TITLE_BAR_RIGHT_ICON);
						if (!StringUtils.isEmpty(rightIcon)) {
							String[] iconsPath = rightIcon.split(",");
							String normalIconPath = getProductFilesDir() + "/"
									+ iconsPath[0].trim();
							String selectedIconPath = null;
							if (iconsPath.length > 1) {
								selectedIconPath = getProductFilesDir() + "/"
										+ iconsPath[1].trim();
							}
							// The right icon shows the icon view and hides the text. The right
							// text block below does the opposite and runs later, so the text wins
							// when both keys are set.
							mVRightTopButtonIcon.setVisibility(View.VISIBLE);
							mVRightTopButtonText.setVisibility(View.GONE);
							StateListDrawable stateListDrawable = BitmapUtil
									.getStateListDrawable(getResources(),
											normalIconPath, selectedIconPath);
							mVRightTopButtonIcon
									.setImageDrawable(stateListDrawable);
						}
					}
				} catch (Throwable e) {
				}

				// 右侧文字
				try {
					if (!titleBar.isNull(TITLE_BAR_RIGHT_TEXT)) {
						String rightText = titleBar
								.getString(TITLE_BAR_RIGHT_TEXT);
						mVRightTopButtonIcon.setVisibility(View.GONE);
						mVRightTopButtonText.setVisibility(View.VISIBLE);
						if (rightText.equals("dt_device_name")) {
							mVRightTopButtonText.setText(device.getDeviceName());
						} else {
							mVRightTopButtonText.setText(rightText);
						}
					}
				} catch (Throwable e) {
				}

				// 右侧文字字体色
				try {
					if (!titleBar.isNull(TITLE_BAR_RIGHT_TEXT_COLOR)) {
						String rightTextColor = titleBar
								.getString(TITLE_BAR_RIGHT_TEXT_COLOR);
						if (!StringUtils.isEmpty(rightTextColor)) {
							String[] colorsValue = rightTextColor.split("-");
							ColorStateList colorStateList = ColorUtils
									.getColorStateList(colorsValue);
							mVRightTopButtonText
									.setTextColor(colorStateList);
						}
					}
				} catch (Throwable e) {
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		// On win.html pages, opens the timer list with MyApp.mCurrentDeviceInfo. Other pages
		// receive ACTION_RIGHT_TOP_BUTTON_CLICK with empty data.
		case R.id.right_top_button_icon:
		case R.id.right_top_button_text:
			if (!com.brilevan.ucanwell.utils.StringUtils.isEmpty(mPagePath)
					&& mPagePath.endsWith("win.html")) {
				Intent intent = new Intent(DeviceWebViewActivity.this,
						TimerListActivity_.class);
				intent.putExtra("device", MyApp.mCurrentDeviceInfo);
				startActivity(intent);
			} else {
				mDtWebView.dtNativeCallJsForEmptyData(
						"ACTION_RIGHT_TOP_BUTTON_CLICK");
			}

			break;
		// These buttons build dt_jscall send_command URLs and pass them to isJsCallNative: on
		// sends DT_TURN_ON, wind sends DT_TURN_OFF, mode sends DT_QUERY.
		case R.id.on:
			mDtWebView
					.isJsCallNative("http://dt_jscall/method=send_command&action=DT_TURN_ON");
			break;
		case R.id.wind:
			mDtWebView
					.isJsCallNative("http://dt_jscall/method=send_command&action=DT_TURN_OFF");
			break;
		case R.id.mode:
			mDtWebView
					.isJsCallNative("http://dt_jscall/method=send_command&action=DT_QUERY");
			break;
		default:

			break;
		}

	}

	/**
	 * Does nothing while mStateList is empty. Access 0 sends the no-access notice (online -2), and
	 * an offline or unknown state sends the offline notice (online -1). When online, it pushes
	 * ACTION_STATE_UPDATE with the stored last data for each key; keys without data are skipped,
	 * and a failure on one key does not stop the rest.
	 */
	private void refreshDeviceDataIfNeed() {
		if (mStateList.size() >= 1) {
			DeviceTable currentDevice = MyApp.getInstance()
					.getCurrentControlDevice();
			if (currentDevice != null && currentDevice.getAccess() != 0) {
				DTDeviceState deviceState = DeviceManager
						.getDevicesState(currentDevice.getMac());
				if (deviceState != null && deviceState.isOnline()) {
					com.brilevan.ucanwell.device.DeviceInfo deviceInfo = DeviceInfoManager.getInstance()
							.getDeviceInfo(currentDevice.getMac());
					if (deviceInfo != null) {
						HashMap<String, JSONObject> deviceDataMap = deviceInfo
								.getGeneralDeviceDataMap();
						for (int i = 0; i < this.mStateList.size(); i++) {
							try {
								JSONObject deviceLastData = deviceDataMap
										.get(mStateList.get(i));
								if (deviceLastData != null) {
									JSONObject result = new JSONObject();
									result.put("action",
											"ACTION_STATE_UPDATE");
									result.put("result", deviceLastData);
									mDtWebView.dtNativeCallJs(result.toString());
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					offLineNotice();
				}
			} else {
				noAccessNotice();
			}
		}
	}

	/**
	 * Created on the main thread. It handles only SENSOR_SHAKE, which sends an empty
	 * ACTION_STATE_UPDATE, and also runs the delayed resume notice.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SENSOR_SHAKE:
				mDtWebView
						.dtNativeCallJsForEmptyData("ACTION_STATE_UPDATE");
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		if (mShakeListener != null) {
			// The shake listener is resumed here and paused in onStop, so it follows visibility
			// rather than focus.
			mShakeListener.onResume();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
		mDtWebPage.onResume();
		dtNativeCallResume();
		// A pending online notice takes the place of the data refresh on this resume.
		if (this.isOnlineNoticeIfNeed) {
			onlineNotice();
		} else {
			refreshDeviceDataIfNeed();
		}
	}

	private void dtNativeCallResume() {
		// Tells the page it has resumed, half a second after onResume.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				mDtWebView
						.dtNativeCallJsForEmptyData("ACTION_WEBVIEW_RESUME");
			}
		}, 500);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResume = false;
		mDtWebPage.onPause();
		// Ends continuous dictation when leaving the foreground; the cleared flag keeps
		// onEndOfSpeech from restarting it.
		stopSpeechListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isResume = false;
		if (mShakeListener != null) {
			mShakeListener.onPause();
		}
	}

	@Override
	protected void onDestroy() {

		// 取消固件升级回调
		DeviceManager.unregisterFirmwareUpgradeCallback(this);

		// 取消设备状态回调
		DeviceManager.unregisterDeviceStateCallback(this);

		unregisterReceiver(mCurtainStateReceiver);
		unregisterReceiver(mDoorStateReceiver);
		mDtWebPage.onDestroy();

		// Releases the recorder and its close receiver, if open, before the recognizer is
		// destroyed.
		onCloseMic();

		if (mSpeechIat != null) {
			mSpeechIat.destroy();
		}

		super.onDestroy();

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Both side margins use the wider of the back area and the right button area, plus 5 dp in
		// pixels, so the title stays centered. For example, back 120 px and right 80 px with 5 dp
		// = 15 px give 135 px on each side.
		int backWidth = mVBack.getMeasuredWidth();
		int moreWidth = mVRightTopButtonRoot.getMeasuredWidth();
		int maxWidth = Math.max(backWidth, moreWidth);
		int margin = maxWidth + TypedValueUtils.dipToPixel(this, 5);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVTitle
				.getLayoutParams();
		if (params == null) {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		params.setMargins(margin, 0, margin, 0);
		mVTitle.setLayoutParams(params);
	}

	private void initShake() {

		// Used by sendShakeMsg to vibrate for 500 ms on each detected shake.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mShakeListener = new ShakeListener(this, new ShakeListener.ShakeInterface() {
			@Override
			public void shakeDetected() {
				sendShakeMsg();
			}
		});
	}

	private void sendShakeMsg() {
		vibrator.vibrate(500);
		Message msg = new Message();
		msg.what = SENSOR_SHAKE;
		// Removing the pending message first debounces the shakes. Shakes at 0 ms and 600 ms
		// vibrate twice but deliver only one message, at 1600 ms.
		handler.removeMessages(SENSOR_SHAKE);
		handler.sendMessageDelayed(msg, 1000);
	}

	public void initSpeech() {

		mSpeechInitListener = new InitListener() {
			public void onInit(int code) {
				Debugger.logD(TAG, "SpeechRecognizer init() code = " + code);
				// A non-zero init code is reported to the page as ACTION_SPEECH_ERROR.
				if (code != 0) {
					speechError("初始化失败", code);
				}
			}
		};

		mSpeechIat = SpeechRecognizer.createRecognizer(this,
				mSpeechInitListener);

		// Sets up the cloud engine, JSON results and Mandarin Chinese, and saves the audio to a
		// .pcm file on external storage.
		mSpeechIat.setParameter("params", null);
		mSpeechIat.setParameter("engine_type", "cloud");
		mSpeechIat.setParameter("result_type", "json");
		mSpeechIat.setParameter("language", "zh_cn");
		mSpeechIat.setParameter("accent", "mandarin");
		mSpeechIat.setParameter("vad_bos", "4000");
		mSpeechIat.setParameter("vad_eos", "1000");
		mSpeechIat.setParameter("asr_ptt", "1");
		mSpeechIat.setParameter("asr_audio_path",
				Environment.getExternalStorageDirectory()
						+ "/iflytek/wavaudio.pcm");
		mSpeechIat.setParameter("asr_dwa", "0");
		mSpeechRecognizerListener = new RecognizerListener() {
			@Override
			public void onBeginOfSpeech() {

			}

			@Override
			public void onError(SpeechError error) {
				// 10118: nothing was said
				if (error.getErrorCode() != 10118) {
					speechError(error.getPlainDescription(true),
							error.getErrorCode());
				}
			}

			@Override
			public void onEndOfSpeech() {
				// Restarts listening while isSpeechOpening is set and the activity is not
				// finishing. Dictation stays continuous until stopSpeechListener clears the flag.
				if (isSpeechOpening && !isFinishing()) {
					startSpeechListener();
				}
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {

				String text = IflytekSpeechJsonParser.parseIatResult(results
						.getResultString());

				// Drops empty results and results that are only ".", "。" or "!". Every other
				// result, partial or last, is sent as ACTION_SPEECH_RECOGNIZE.
				text = text.trim();
				if (!StringUtils.isEmpty(text) && !text.equals(".")
						&& !text.equals("。") && !text.equals("!")) {
					JSONObject jsonData = new JSONObject();
					try {
						JSONObject result = new JSONObject();
						result.put("text", text);
						jsonData.put("action",
								"ACTION_SPEECH_RECOGNIZE");
						jsonData.put("result", result);
						mDtWebView.dtNativeCallJs(jsonData.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onVolumeChanged(int volume) {
				// Each volume callback is forwarded as ACTION_SPEECH_VOLUME_CHANGE with the value
				// under "size".
				JSONObject jsonData = new JSONObject();
				try {
					JSONObject result = new JSONObject();
					result.put("size", volume);
					jsonData.put("action",
							"ACTION_SPEECH_VOLUME_CHANGE");
					jsonData.put("result", result);
					mDtWebView.dtNativeCallJs(jsonData.toString());
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

			}
		};

	}

	private void startSpeechListener() {
		// The flag is set only when startListening returns 0. A non-zero return is reported as an
		// error and leaves the flag unchanged.
		int ret = mSpeechIat.startListening(mSpeechRecognizerListener);
		if (ret != 0) {
			speechError("听写失败", ret);
		} else {
			isSpeechOpening = true;
		}
	}

	/**
	 * The error code goes in the top-level "state" field and the text under result.
	 */
	private void speechError(String errorText, int errorCode) {
		JSONObject jsonData = new JSONObject();
		try {
			JSONObject result = new JSONObject();
			result.put("text", errorText);
			jsonData.put("action", "ACTION_SPEECH_ERROR");
			jsonData.put("state", errorCode);
			jsonData.put("result", result);
			mDtWebView.dtNativeCallJs(jsonData.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void stopSpeechListener() {
		// Cleared before stopping, so an end-of-speech callback that follows sees false and does
		// not restart listening.
		isSpeechOpening = false;
		mSpeechIat.stopListening();
	}

	public DtWebPage getDtWebPage() {
		return mDtWebPage;
	}

	@Override
	public void onFirmwareData(DTFirmwareUpgradeResult upgradeResult) {
		// Ignored unless the result's mac matches the current device. Result code 5 maps to
		// download 1, and any other code to 0.
		if (upgradeResult != null) {
			DeviceTable currentDevice = MyApp.getInstance()
					.getCurrentControlDevice();
			if (currentDevice != null) {
				String mac = upgradeResult.getMac();
				if (!StringUtils.isEmpty(mac)
						&& mac.equals(currentDevice.getMac())) {
					int download = 0;
					if (upgradeResult.getResult() == 5) {
						download = 1;
					}

					try {
						JSONObject data = new JSONObject();
						data.put("download", download);
						JSONObject result = new JSONObject();
						result.put("action",
								"ACTION_FIRMWARE_UPGRADE");
						result.put("result", data);
						mDtWebView.dtNativeCallJs(result.toString());
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDeviceOnlineNotice(DTDeviceState deviceState) {
		DeviceTable currentDevice = MyApp.getInstance()
				.getCurrentControlDevice();
		if (currentDevice != null && deviceState != null) {
			// For the current device, the notice is sent at once while resumed. Otherwise it is
			// deferred through isOnlineNoticeIfNeed until the next onResume.
			if (currentDevice.getMac().equals(deviceState.getMac())) {
				if (isResume) {
					onlineNotice();
				} else {
					isOnlineNoticeIfNeed = true;
				}
			}
		}
	}

	@Override
	public void onDeviceOfflineNotice(DTDeviceState deviceState) {
		DeviceTable currentDevice = MyApp.getInstance()
				.getCurrentControlDevice();
		if (currentDevice != null && deviceState != null) {
			// An offline notice is sent at once, whether or not the activity is resumed.
			if (currentDevice.getMac().equals(deviceState.getMac())) {
				offLineNotice();
			}
		}
	}

	private void onlineNotice() {
		isOnlineNoticeIfNeed = false;
		mDtWebView
				.dtNativeCallJsForEmptyData("ACTION_DEVICE_ONLINE");
	}

	private void offLineNotice() {
		try {
			JSONObject data = new JSONObject();
			JSONObject result = new JSONObject();
			// Online -1 marks the device offline; noAccessNotice uses -2, and the page tells the
			// two apart by this value.
			data.put("online", -1);
			result.put("action", "ACTION_STATE_UPDATE");
			result.put("result", data);
			mDtWebView.dtNativeCallJs(result.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void noAccessNotice() {
		try {
			JSONObject data = new JSONObject();
			JSONObject result = new JSONObject();
			data.put("online", -2);
			result.put("action", "ACTION_STATE_UPDATE");
			result.put("result", data);
			mDtWebView.dtNativeCallJs(result.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Non-null only while the microphone is open; popBroadCast follows the same lifetime.
	 */
	AudioRecordTool audioRecordTool = null;
	PopBroadCast popBroadCast;

	public void onOpenMic() {
		// Opens the microphone only after the record permission is granted, possibly after a
		// system prompt.
		requestRecordPermissions();
	}

	private void openMic() {

		// Closing any earlier recorder and receiver first means repeated opens leave exactly one
		// of each. The recorder receives this activity as its AudioToolInterFace.
		onCloseMic();
		audioRecordTool = new AudioRecordTool(this);
		audioRecordTool.startAudioRecord();

		IntentFilter filter = new IntentFilter();
		filter.addAction(RECEIVER_MIC_CLOSE);
		popBroadCast = new PopBroadCast();
		DeviceWebViewActivity.this.registerReceiver(popBroadCast, filter);

	}

	public void onCloseMic() {
		// Safe to repeat, because each field is nulled after release. It is called by the page, by
		// PopBroadCast and by onDestroy.
		if (audioRecordTool != null) {
			audioRecordTool.stop();
			audioRecordTool = null;
		}

		if (popBroadCast != null) {
			this.unregisterReceiver(popBroadCast);
			popBroadCast = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Hands the result to EasyPermissions, which dispatches to the granted/denied callbacks
		// and the annotated method.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
				grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// the @AfterPermissionGranted method opens the microphone
	}

	/**
	 * Denial leaves the microphone closed, with no message to the page.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

	}

	@AfterPermissionGranted(REQUEST_CODE_RECORD_PERMISSIONS)
	private void requestRecordPermissions() {
		String[] perms = { Manifest.permission.RECORD_AUDIO };
		// When the permission is already held, the microphone opens right away. Otherwise the
		// system prompt is shown, and after a grant the annotation calls this method again, which
		// then takes this branch.
		if (!EasyPermissions.hasPermissions(this, perms)) {
			EasyPermissions.requestPermissions(this, "音乐律动需要麦克风的权限",
					REQUEST_CODE_RECORD_PERMISSIONS, perms);
		} else {
			openMic();
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onTitleChanged(String title, String color) {
		try {
			// The title is URL-decoded as UTF-8, so "Living%20Room" becomes "Living Room". If
			// decoding fails, the raw title is used. The color arrives without "#".
			title = URLDecoder.decode(title, "UTF-8");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mVTitle.setText(title);
		mVTitle.setTextColor(ColorUtils.parseColor("#" + color));
	}

	@Override
	public boolean isFinished() {
		return isFinishing();
	}

	@Override
	public void onShowRightTopButton(String type, String textOrIconPath,
			String selectedIconPath) {
		mVRightTopButtonRoot.setVisibility(View.VISIBLE);
		// Type "1" shows an icon with a pressed image. Type "2" shows text and reuses the third
		// argument as a "-" separated color list, so "FFFFFF-999999" becomes "#FFFFFF" and
		// "#999999". Any other type only makes the root visible.
		if (type.equals("1")) {
			mVRightTopButtonIcon.setVisibility(View.VISIBLE);
			mVRightTopButtonText.setVisibility(View.GONE);
			StateListDrawable stateListDrawable = BitmapUtil
					.getStateListDrawable(getResources(), textOrIconPath,
							selectedIconPath);
			mVRightTopButtonIcon.setImageDrawable(stateListDrawable);
		} else if (type.equals("2")) {
			mVRightTopButtonIcon.setVisibility(View.GONE);
			mVRightTopButtonText.setVisibility(View.VISIBLE);
			mVRightTopButtonText.setText(textOrIconPath);
			String[] colorsValue = selectedIconPath.split("-");
			for (int i = 0; i < colorsValue.length; i++) {
				colorsValue[i] = "#" + colorsValue[i];
			}
			ColorStateList colorStateList = ColorUtils
					.getColorStateList(colorsValue);
			mVRightTopButtonText.setTextColor(colorStateList);
		}
	}

	@Override
	public void onHideRightTopButton() {
		mVRightTopButtonRoot.setVisibility(View.GONE);
	}

	@Override
	public String getProductFilesDir() {
		return mProductFilesDir;
	}

	@Override
	public String getPagePath() {
		return mPagePath;
	}

	@Override
	public void onOpenShake() {
		mShakeListener.setOpenShake(true);
	}

	@Override
	public void onCloseShake() {
		mShakeListener.setOpenShake(false);
	}

	@Override
	public void onOpenSpeech() {
		startSpeechListener();
	}

	@Override
	public void onCloseSpeech() {
		stopSpeechListener();
	}

	@Override
	public void onTitleBarBackgroud(String type, String value) {
		// Type "1" takes a hex color without "#" and type "2" an image path; other types change
		// nothing.
		if (type.equals("1")) {
			mVTitleRoot.setBackgroundColor(ColorUtils.parseColor("#" + value));
		} else if (type.equals("2")) {
			Drawable titleBarBackgroud = BitmapUtil.createFromResourceStream(
					getResources(), value);
			mVTitleRoot.setBackgroundDrawable(titleBarBackgroud);
		}
	}

	@Override
	public void onBackIcon(String normalIconPath, String selectedIconPath) {
		StateListDrawable stateListDrawable = BitmapUtil
				.getStateListDrawable(getResources(), normalIconPath,
						selectedIconPath);
		mVBackIcon.setImageDrawable(stateListDrawable);
	}

	@Override
	public void onBackText(String backText, String colors) {
		mVBackText.setText(backText);
		// Same "-" separated list as the right button text; each piece gets a "#" prefix before
		// building the state colors.
		String[] colorsValue = colors.split("-");
		for (int i = 0; i < colorsValue.length; i++) {
			colorsValue[i] = "#" + colorsValue[i];
		}
		ColorStateList colorStateList = ColorUtils
				.getColorStateList(colorsValue);
		mVBackText.setTextColor(colorStateList);
	}

	@Override
	public void setFinishAnim(String finishAnim) {
		int enterAnim = R.anim.ui_enter_left_to_right;
		int exitAnim = R.anim.ui_exit_left_to_right;
		// "2" selects the fade animations; any other value falls back to the slide pair.
		if (finishAnim.equals("2")) {
			enterAnim = R.anim.ui_enter_fade_in;
			exitAnim = R.anim.ui_exit_fade_out;
		}
		setFinishEnterAnim(enterAnim);
		setFinishExitAnim(exitAnim);
	}

	// if h5 setting page show bind button
	@Override
	public boolean showBind() {
		return isShowBinding;
	}

	/**
	 * Seven "r,g,b" colors indexed by level - 1, from level 1 to level 7.
	 */
	String[] mColorArrayHigh = { "128,0,255", "0,0,255", "0,255,255",
			"0,255,0", "255,255,0", "255,128,0", "255,0,0" };
	/**
	 * Broadcast action that closes the microphone through PopBroadCast.
	 */
	public static final String RECEIVER_MIC_CLOSE = "receiver_mic_close";

	@Override
	public void notifyVoiceDB(double volume) {
		int level = 1;
		String cmd = "";

		// Called with the recorder's volume. Between 50 and 100 (exclusive), the level rises by
		// one per 5 units above 55, capped at 7. For example, 62 gives level 3, color "0,255,255"
		// and w = (int)(3 * 12.8) = 38.
		if (volume > 50 && volume < 100) {

			h5UISetMIC(volume);

			if (volume > 55 && volume <= 60) {
				level = 2;
			} else if (volume > 60 && volume <= 65) {
				level = 3;
			} else if (volume > 65 && volume <= 70) {
				level = 4;
			} else if (volume > 70 && volume <= 75) {
				level = 5;
			} else if (volume > 75 && volume <= 80) {
				level = 6;
			} else if (volume > 80) {
				level = 7;
			}
			// Level 1 yields w 12 and level 7 yields w 89, because the float product is truncated.
			String[] rgbSplis = mColorArrayHigh[level - 1].split(",");
			cmd = String
					.format("http://dt_jscall/method=send_command&action=DT_RGBW&r=%s&g=%s&b=%s&w=%s&retain=0",
							rgbSplis[0], rgbSplis[1], rgbSplis[2],
							(int) (level * 12.8f));
			mDtWebView.isJsCallNative(cmd);
		} else if (volume < 50) {

			// Below 50, the mic display is reset to 0 and the first color is sent with w 12.
			// Exactly 50, or 100 and above, sends nothing and logs level 1 with an empty cmd.
			h5UISetMIC(0);

			String[] rgbSplis = mColorArrayHigh[0].split(",");
			cmd = String
					.format("http://dt_jscall/method=send_command&action=DT_RGBW&r=%s&g=%s&b=%s&w=%s&retain=0",
							rgbSplis[0], rgbSplis[1], rgbSplis[2], 12);
			mDtWebView.isJsCallNative(cmd);
		}
		System.out.println("notifyVoiceDB level=" + level + "; cmd" + cmd);
	}

	void h5UISetMIC(double volume) {

		JSONObject jsonData = new JSONObject();
		JSONObject result = new JSONObject();
		try {

			jsonData.put("action",
					"ACTION_MICROPHONE");
			// The page value is 70 plus the volume, so 62 sends 132 and the reset call sends 70.
			// The message is still sent if building the JSON fails.
			result.put("music", 70 + volume);
			jsonData.put("result", result);

		} catch (Throwable e) {
			e.printStackTrace();
		}
		mDtWebView.dtNativeCallJs(jsonData.toString());

	}

	/**
	 * Registered by openMic and unregistered by onCloseMic; RECEIVER_MIC_CLOSE is the only action
	 * it reacts to.
	 */
	class PopBroadCast extends BroadcastReceiver {
		public PopBroadCast() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RECEIVER_MIC_CLOSE.equals(action)) {
				onCloseMic();

			}
		}
	}

}
