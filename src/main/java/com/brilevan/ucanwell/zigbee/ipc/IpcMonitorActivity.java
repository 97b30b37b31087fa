/*
 * Runs a live video call to the camera contact passed in the launching intent, shown full screen
 * in landscape, with controls for picture quality, arming, screenshots, push-to-talk and speaker
 * volume. init registers mReceiver before startMonitor places the call. It then sets up the video
 * view and requests the camera's settings and arming state. Answers and call events arrive as
 * broadcasts that update isVideoOk, the viewer count and defenceState. Leaving while video is
 * ready first lists the screenshot folder, then captures a frame; onCaptureScreenResult finds the
 * new file, copies it to a per-contact jpg and finishes the activity.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.jw.AppConfig;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.P2PConnect;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.p2p.core.BaseMonitorActivity;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;

import java.io.File;
import java.io.FileFilter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_ipc_monitor)
@Fullscreen
@WindowFeature({ Window.FEATURE_NO_TITLE, Window.FEATURE_INDETERMINATE_PROGRESS })
public class IpcMonitorActivity extends BaseMonitorActivity implements View.OnClickListener {
	private static final String TAG = IpcMonitorActivity.class.getSimpleName();
	// All five strings are filled in startMonitor. callId and contactId hold the contact's id, and
	// pwd and password hold the EntryPassword form of its userPassword, which the later P2P
	// requests send.
	private String callId;
	private String callPwd;
	private String pwd;
	private String contactId;
	private String password;

	private Contact contact;

	@ViewById(R.id.tv_quality)
	TextView qualityTv;

	@ViewById(R.id.tv_watched_num)
	TextView watchedTv;

	@ViewById(R.id.iv_back)
	ImageView backIv;

	@ViewById(R.id.iv_lock)
	ImageView lockIv;

	@ViewById(R.id.iv_photo)
	ImageView photoIv;

	@ViewById(R.id.iv_mic)
	ImageView micIv;

	@ViewById(R.id.iv_sound)
	ImageView soundIv;

	@ViewById(R.id.root)
	View rootV;
	
	@ViewById(R.id.container)
	View containerV;

	int screenWidth;
	int screenHeigh;

	@SystemService
	AudioManager mAudioManager;

	@Pref
	DHomePrefs_ prefs;

	@ViewById(R.id.voice_state)
	ImageView voiceStateIv;

	@ViewById(R.id.layout_voice_state)
	View voiceStateV;

	@ViewById(R.id.pview)
	P2PView p2PView;

	private int screenOrientation;
	private Boolean isFullScreen = false;

	private int current_video_mode;
	PopupWindow popupWindowQualities;
	private NetworkProgressDialog mVProgressDialog;


	int mMaxVolume;
	// Only operateSound uses mCurrentVolume; it starts at 0 and is raised to at least 70 when
	// sound is turned back on.
	int mCurrentVolume;
	// When false, setDefence shows the insufficient-permissions message and sends nothing.
	private boolean isPermission = true;
	// True while operateSound has set the music stream to volume 0.
	private boolean mIsCloseVoice = false;
	// Flipped by the mic branch of onClick: false routes the next click to speak, true routes it
	// to noSpeak.
	private boolean isSpeak = false;
	// -1 until the first RET_GET_REMOTE_DEFENCE for this camera arrives; while it is -1,
	// setDefence sends nothing.
	private int defenceState = -1;
	private ConfirmDialog fDialog;
	// Set by P2P_READY and cleared by P2P_REJECT; it decides whether leaving captures a last frame
	// or finishes at once.
	private boolean isVideoOk = false;
	// Makes the next onCaptureScreenResult save the frame for this contact and finish, instead of
	// showing a toast.
	private boolean isLastScreenPhoto = false;
	// Screenshot folder listing taken just before the leaving capture; onCaptureScreenResult
	// compares against it to find the new file.
	private File[] screenPhotoFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Stores the default display's size in pixels into screenWidth and screenHeigh.
	public void getScreenWithHeigh() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeigh = dm.heightPixels;
	}

	// Format string that takes the number of people watching as its argument.
	@StringRes(R.string.watched_num)
	String watchedNumStr;

	// Setup after the injected views are bound. The call is placed before the P2P requests at the
	// end, because startMonitor is what fills callId and password for them.
	@AfterViews
	public void init() {
		contact = (Contact) getIntent().getSerializableExtra("contact");
		// Registered before the call starts, so the call's accept and ready broadcasts are not
		// missed.
		regFilter();
		popupWindowQualities = popupWindowQualities();
		backIv.setOnClickListener(this);
		qualityTv.setOnClickListener(this);
		lockIv.setOnClickListener(this);
		photoIv.setOnClickListener(this);
		micIv.setOnClickListener(this);
		soundIv.setOnClickListener(this);

		// Push-to-talk: holding the mic shows the voice indicator and unmutes, and releasing hides
		// it and mutes again. Because down and up are consumed here, a finger tap does not reach
		// onClick; the iv_mic branch there runs through performClick, as micClicked does.
		micIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					voiceStateV.setVisibility(View.VISIBLE);
					setMute(false);
					return true;
				case MotionEvent.ACTION_UP:
					voiceStateV.setVisibility(View.GONE);
					setMute(true);
					return true;
				default:
					break;
				}
				return false;
			}
		});

		startMonitor();
		// The base class draws into pView, so it must be set before initP2PView and fullScreen use
		// it.
		pView = p2PView;

		initP2PView(7, 1);

		screenOrientation = 2;

		IpcMonitorActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// isFullScreen is per instance, so fullScreen() runs once for each new view.
		if (!isFullScreen) {
			pView.fullScreen();
			isFullScreen = true;
		}

		// Starts in the same muted state the mic button returns to on release.
		setMute(true);

		P2PHandler.getInstance().openAudioAndStartPlaying(1);
		current_video_mode = P2PConnect.getMode();
		// Replies come back as broadcasts; the arming state is handled in mReceiver under
		// RET_GET_REMOTE_DEFENCE.
		P2PHandler.getInstance().getNpcSettings(callId, password);
		P2PHandler.getInstance().getDefenceStates(callId, password);

		// Fills in the viewer count known at start; P2P_MONITOR_NUMBER_CHANGE refreshes it later.
		watchedTv.setText(String.format(watchedNumStr, P2PConnect.getNumber()));

	}

	// Shows the locked icon for state 1 and the unlocked icon for any other value, including -1.
	private void changeDefence(int defencestate) {
		if (defencestate == 1) {
			lockIv.setImageResource(R.drawable.cam_btn_lock);
		} else {
			lockIv.setImageResource(R.drawable.cam_btn_unlock);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the call, then drops the receiver that init registered.
		P2PHandler.getInstance().reject();
		this.unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the system does not close the screen; saveLastPhoto decides when to
		// finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveLastPhoto();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// If video is playing, the finish is deferred to onCaptureScreenResult, after the last frame
	// is saved. Otherwise there is no frame to keep, so it finishes at once.
	private void saveLastPhoto() {
		if (isVideoOk) {
			isLastScreenPhoto = true;
			screenPhotoFiles = getScreenPhotoFiles();
			captureScreen(-1);
		} else {
			this.finish();
		}
	}

	// Lists the files ending in ".jpg" (case-sensitive) in the "screenshot" folder on external
	// storage. File.listFiles returns null when that folder does not exist, and callers check for
	// this.
	private File[] getScreenPhotoFiles() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/screenshot";
		File file = new File(path);
		FileFilter filter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".jpg");
			}
		};
		return file.listFiles(filter);
	}

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.sjg.yyt.P2P_ACCEPT")) {

				int[] type = intent.getIntArrayExtra("type");
				// The first two ints of the extra go into P2PView's static fields, so the array
				// must have at least two elements.
				P2PView.type = type[0];
				P2PView.scale = type[1];
				P2PHandler.getInstance().openAudioAndStartPlaying(1);
			}
			else if (intent.getAction().equals("com.sjg.yyt.P2P_READY")) {
				Log.d(TAG, "监控准备,开始监控");
				isVideoOk = true;
				// Video is now usable, so leaving will capture a last frame from here on.
				pView.sendStartBrod();
			} else if (intent.getAction().equals("com.sjg.yyt.P2P_REJECT")) {
				Log.d(TAG, "监控挂断");
				isVideoOk = false;
			} else if (intent.getAction().equals("com.sjg.yyt.P2P_MONITOR_NUMBER_CHANGE")) {
				Log.d(TAG, "监控人数改变");
				// The extra is only checked for presence. The text shows P2PConnect.getNumber(),
				// so a missing "number" (-1) skips the refresh.
				int number = intent.getIntExtra("number", -1);
				if (number != -1) {
					watchedTv.setText(String.format(watchedNumStr, P2PConnect.getNumber()));
				}
			}
			else if (intent.getAction().equals("com.sjg.yyt.RET_GET_REMOTE_DEFENCE")) {
				int state = intent.getIntExtra("state", -1);
				String contactId = intent.getStringExtra("contactId");
				Log.e("dxsdefence", "GET_REMOTE_DEFENCEstate-->" + state);
				// Replies for other cameras are ignored. For this one, state 1 means locked, and
				// any other value, including a missing -1, is stored as 0 and shown unlocked.
				if (contactId.equals(callId)) {
					if (state == 1) {
						defenceState = 1;
						lockIv.setImageResource(R.drawable.cam_btn_lock);
					} else {
						defenceState = 0;
						lockIv.setImageResource(R.drawable.cam_btn_unlock);
					}
				}
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_REMOTE_DEFENCE")) {
				// A result of 0 flips the stored state, so 1 becomes 0 and the icon shows
				// unlocked. From -1 or 0 it becomes 1. Any other result leaves the state and icon
				// as they were.
				int result = intent.getIntExtra("state", -1);
				if (result == 0) {
					if (defenceState == 1) {
						defenceState = 0;
					} else {
						defenceState = 1;
					}
					changeDefence(defenceState);
				}
			}
		}
	};


	@Override
	protected void onGoBack() {

	}

	@Override
	protected void onGoFront() {

	}

	@Override
	protected void onExit() {

	}

	@Override
	protected void onP2PViewSingleTap() {
	}

	@Override
	protected void onP2PViewFilling() {
	}

	// Window flags let the video show over the lock screen, wake the display and keep it on while
	// watching.
	public void startMonitor() {
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// The push message is the local three-part id followed by a fixed text, and it is sent
		// with the call.
		String push_mesg = NpcCommon.mThreeNum + ":" + "Ipc calling";
		String ipAddress = FList.getInstance().getCompleteIPAddress(contact.contactId);
		if (contact != null) {
			callId = contact.contactId;
			callPwd = contact.userPassword;
			// The call uses the EntryPassword form of the stored password rather than the raw one.
			pwd = P2PHandler.getInstance().EntryPassword(callPwd);
			contactId = callId;
			password = pwd;
			// The caller's login id comes from the shared preferences.
			String gwellLoginId = prefs.gwellLoginId().get();
			P2PHandler.getInstance().call(gwellLoginId, password, true, 1, callId, ipAddress, push_mesg,
					AppConfig.VideoMode, callId);
		}
	}

	// Asks the camera for the opposite of defenceState: 1 sends 0, and 0 sends 1. The icon changes
	// to the selector image until RET_SET_REMOTE_DEFENCE reports the outcome.
	public void setDefence() {
		if (!isPermission) {
			T.showShort(this, R.string.insufficient_permissions);
		} else {
			if (defenceState == 1) {
				P2PHandler.getInstance().setRemoteDefence(contact.getContactId(), password, 0);
				lockIv.setImageResource(R.drawable.selector_cam_lock);
			} else if (defenceState == 0) {
				P2PHandler.getInstance().setRemoteDefence(contact.getContactId(), password, 1);
				lockIv.setImageResource(R.drawable.selector_cam_lock);
			}
		}
	}

	// The six actions listed here are the ones mReceiver handles.
	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.yyt.P2P_ACCEPT");
		filter.addAction("com.sjg.yyt.P2P_READY");
		filter.addAction("com.sjg.yyt.P2P_REJECT");
		filter.addAction("com.sjg.yyt.P2P_MONITOR_NUMBER_CHANGE");
		filter.addAction("com.sjg.yyt.RET_SET_REMOTE_DEFENCE");
		filter.addAction("com.sjg.yyt.RET_GET_REMOTE_DEFENCE");
		registerReceiver(mReceiver, filter);
	}

	// Toggles the music stream between 0 and mCurrentVolume. With mCurrentVolume at its initial 0,
	// turning sound on raises it to 70 and sets the stream to 70.
	public void operateSound() {
		if (mIsCloseVoice) {
			mIsCloseVoice = false;
			soundIv.setImageResource(R.drawable.selector_cam_sound_on);
			if (mCurrentVolume < 70) {
				mCurrentVolume = 70;
			}
			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
			}
		} else {
			mIsCloseVoice = true;
			soundIv.setImageResource(R.drawable.selector_cam_sound_off);

			if (mAudioManager != null) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		}
	}

	private void speak() {
		setMute(false);
		isSpeak = true;
		Log.e("leleSpeak", "speak--" + isSpeak);
	}

	// After muting, clickVoice is scheduled to act the first time the mic is turned off.
	private void noSpeak() {
		setMute(true);
		isSpeak = false;
		clickVoice();
	}

	@UiThread
	public void micClicked() {
		micIv.performClick();
	}

	// Runs off the UI thread and waits 500 ms. On the first call only, it clicks the mic through
	// micClicked. Trace: first click, speak, isSpeak true; second click, noSpeak, isSpeak false;
	// 500 ms later the click runs speak again. Later noSpeak calls leave it off.
	@Background
	public void clickVoice() {
		SystemClock.sleep(500);
		if (isFirstMute) {
			micClicked();
			isFirstMute = false;
		}
	}

	private boolean isFirstMute = true;

	// Each row is a new white, 18-size TextView with 10 px padding. The click listener relies on
	// this, reading the label by casting the row to TextView.
	private ArrayAdapter<String> qualitiesAdapter(String[] qualitiesArray) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				qualitiesArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String item = getItem(position);
				TextView listItem = new TextView(IpcMonitorActivity.this);

				listItem.setText(item);
				listItem.setTextSize(18);
				listItem.setPadding(10, 10, 10, 10);
				listItem.setTextColor(Color.WHITE);
				return listItem;
			}
		};
		return adapter;
	}

	// Builds the quality menu once in init. It holds three labels in a 250 px wide, focusable
	// popup whose height follows its content.
	public PopupWindow popupWindowQualities() {

		PopupWindow popupWindow = new PopupWindow(this);

		ListView listViewQualities = new ListView(this);
		final String[] qualities = { "普通", "标清", "高清" };
		listViewQualities.setAdapter(qualitiesAdapter(qualities));
		listViewQualities.setOnItemClickListener(new DogsDropdownOnItemClickListener());
		popupWindow.setFocusable(true);
		popupWindow.setWidth(250);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listViewQualities);
		return popupWindow;
	}

	// Maps the tapped label to a video mode: the first label sends 6, the second 5 and the third
	// 7. The label is then shown on the quality button. An unmatched label sends nothing but is
	// still shown.
	public class DogsDropdownOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			Context mContext = v.getContext();
			// The row's context is cast to the activity, so the list must be built with this
			// activity as its context, as popupWindowQualities does.
			IpcMonitorActivity activity = ((IpcMonitorActivity) mContext);
			Animation fadeInAnimation = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);

			fadeInAnimation.setDuration(10);
			v.startAnimation(fadeInAnimation);

			activity.popupWindowQualities.dismiss();
			String selectedItemText = ((TextView) v).getText().toString();

			switch (selectedItemText) {
			case "普通":
				P2PHandler.getInstance().setVideoMode(6);
				break;
			case "标清":
				P2PHandler.getInstance().setVideoMode(5);
				break;
			case "高清":
				P2PHandler.getInstance().setVideoMode(7);
				break;
			}
			activity.qualityTv.setText(selectedItemText);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			saveLastPhoto();
			break;
		case R.id.iv_lock:
			setDefence();
			break;
		case R.id.tv_quality:
			// Places the popup at the button's screen position, shifted up by the popup's height
			// value.
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			popupWindowQualities.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
					location[1] - popupWindowQualities.getHeight());
			break;
		case R.id.iv_photo:
			captureScreen(-1);
			break;
		case R.id.iv_mic:
			if (!isSpeak) {
				speak();
			} else {
				noSpeak();
			}
			break;
		case R.id.iv_sound:
			operateSound();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onVideoPTS(long videoPTS) {
		
	}

	// In leaving mode, the saved frame is the file that is new since the listing. Trace: before
	// [a.jpg], after [a.jpg, b.jpg], so b.jpg is saved. If the folder was empty before, the first
	// file listed is taken. The activity finishes whether or not a file was saved.
	@Override
	protected void onCaptureScreenResult(boolean isSuccess, int prePoint) {
		if (isLastScreenPhoto) {
			File[] newFiles = getScreenPhotoFiles();
			// No jpg found after capturing, so nothing is saved and the screen closes.
			if (newFiles == null || newFiles.length == 0) {
				this.finish();
			} else {
				if (screenPhotoFiles == null || screenPhotoFiles.length == 0) {
					saveLastScreenPhoto(newFiles[0]);
				} else {
					// the new capture is the file that was not there before capturing
					for (File newF : newFiles) {
						boolean hasRepeat = false;
						for (File oldF : screenPhotoFiles) {
							if (newF.getAbsolutePath().equals(oldF.getAbsolutePath())) {
								hasRepeat = true;
								break;
							}
						}
						if (!hasRepeat) {
							saveLastScreenPhoto(newF);
							break;
						}
					}
				}
				this.finish();
			}
		} else {
			// A capture from the photo button reports success or failure in a toast.
			if (isSuccess) {
				ToastUtils.showToast("截图成功，默认保存路径为SD下面的screenshot");
			} else {
				ToastUtils.showToast("截图失败");
			}
		}
	}
	
	// Copies the frame to "<contactId>.jpg" in the app's camera folder, replacing any earlier copy
	// so each contact keeps one last photo. It then deletes the source from the screenshot folder.
	private void saveLastScreenPhoto(File srcFile) {
		File file = FileUtil.createFileDir("/ucanwell/camera");
		File targetPhotoPath = new File(file.getAbsolutePath() + File.separator + contact.contactId + ".jpg");
		if (targetPhotoPath.exists()) {
			targetPhotoPath.delete();
		}
		FileUtil.copyFile(srcFile, targetPhotoPath);
		srcFile.delete();
		System.out.println("lastScreenPhoto ok path = " + targetPhotoPath.getAbsolutePath());
	}
	
	@Override
	public int getActivityInfo_2() {
		return 0;
	}
}
