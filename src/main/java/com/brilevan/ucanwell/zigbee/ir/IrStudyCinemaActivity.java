/*
 * Lets the user teach infrared codes for the buttons of a remote-control screen and save them as a
 * device. Tapping a button stores its key code and name in mKey and mKeyName, puts the serial link
 * into learning mode, and shows a countdown dialog backed by a 20-second timer. The learned signal
 * arrives as two broadcasts: a 64-byte package held in mFirstPackageIRdata, then a 48-byte package
 * appended to it. Once both arrive, the data is converted and stored as a key on mDevice, and the
 * test screen opens for that key. Saving asks for a name, adds the device to the current group and
 * persists the global page.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.CountDownTimerDialog;
import com.brilevan.ucanwell.dialog.InputDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETKey;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_ir_study_cinema_device)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class IrStudyCinemaActivity extends BaseActivity {
	/**
	 * Broadcasts carrying learned data must use exactly this action string, because the receiver
	 * filters on it.
	 */
	public static final String ACTION_IR_STUDY_DATA_RSP = "com.demo.ir.StepStudyDVDActivity.ir_study_rsp";

	@ViewById(R.id.up)
	CheckedTextView upIv;
	@ViewById(R.id.left)
	CheckedTextView leftIv;
	@ViewById(R.id.right)
	CheckedTextView rightIv;
	@ViewById(R.id.down)
	CheckedTextView downIv;
	@ViewById(R.id.power)
	CheckedTextView powerIv;
	@ViewById(R.id.sys)
	CheckedTextView sysIv;
	@ViewById(R.id.cinema_title)
	CheckedTextView cinemaTitleIv;
	@ViewById(R.id.del)
	CheckedTextView delIv;
	@ViewById(R.id.cinema_menu)
	CheckedTextView cinemaMenuIv;
	@ViewById(R.id.ok)
	CheckedTextView okIv;
	@ViewById(R.id.cinema_back)
	CheckedTextView cinemaBackIv;
	@ViewById(R.id.play)
	CheckedTextView playIv;
	@ViewById(R.id.pause)
	CheckedTextView pauseIv;
	@ViewById(R.id.sound)
	CheckedTextView soundIv;
	@ViewById(R.id.pre)
	CheckedTextView preIv;
	@ViewById(R.id.next)
	CheckedTextView nextIv;
	@ViewById(R.id.rewind)
	CheckedTextView rewindIv;
	@ViewById(R.id.forward)
	CheckedTextView forwardIv;
	@ViewById(R.id.stop)
	CheckedTextView stopIv;

	@ViewById(R.id.title)
	TextView titleTv;
	@ViewById(R.id.back)	
	View backV;
	@ViewById(R.id.tv_save)
	TextView saveTv;
	
	/**
	 * Taken from ETGlobal.mCurrentGroup in initDatas; save adds the finished device to it.
	 */
	protected ETGroup mGroup;
	@StringRes(R.string.str_study_info)
	String studyInfoStr;

	/**
	 * Created once in initDatas to run for 20000 ms with 1000 ms ticks. work shows it, and either
	 * the timer or the second data package closes it.
	 */
	private CountDownTimerDialog mAlertDialog;
	/**
	 * Replaced on every work call so only one pending dismiss exists; cancelled when the data
	 * completes or the activity is destroyed.
	 */
	private Timer mTimer;
	/**
	 * Set by onClick before work, and read by the receiver when the second package arrives, so it
	 * names the key being learned.
	 */
	private int mKey;
	private String mKeyName;
	/**
	 * Reuses ETGlobal.mCurrentDevice when one is set, so keys learned earlier stay on the same
	 * device.
	 */
	private ETDevice mDevice;
	/**
	 * Keeps the first package across broadcasts until the second one arrives.
	 */
	private byte[] mFirstPackageIRdata = new byte[64];

	@AfterViews
	public void init() {
		// Registered here and unregistered in onDestroy.
		registerBroadcast();

		backV.setOnClickListener(this);
		saveTv.setOnClickListener(this);
		titleTv.setText("家庭影院学习");

		// This runs during creation, before onResume, so mDevice is already set when initKeys
		// reads it.
		initDatas();
	}

	private void registerBroadcast() {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ACTION_IR_STUDY_DATA_RSP);
		registerReceiver(mReceiver, mIntentFilter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context,
				android.content.Intent intent) {
			if (intent.getAction().equals(ACTION_IR_STUDY_DATA_RSP)) {
				int i;
				// 112 bytes is the first package (64) plus the second (48).
				byte[] mIRdata = new byte[112];
				int Len1 = 64;
				int Len2 = 48;
				// The reported length chooses the branch; any value other than 64 or 48 is
				// ignored.
				int curlen = intent.getIntExtra("KeyIRcurlength", 0);
				byte[] buf = intent.getByteArrayExtra("KeyIRdata");
				if (buf == null) {
					return;
				}

				/* First time,receive the first package data */
				if (curlen == Len1) {
					// Cleared first so a first package shorter than 64 bytes leaves zeros in the
					// tail, not bytes from an older learn.
					for (i = 0; i < mFirstPackageIRdata.length; i++) {
						mFirstPackageIRdata[i] = 0;
					}
					for (i = 0; i < buf.length && i < mFirstPackageIRdata.length; i++) {
						mFirstPackageIRdata[i] = buf[i];
					}
				}
				/* Second time,receive the second package data */
				else if (curlen == Len2) {

					// Bytes 0 to 63 come from the buffered first package.
					for (int j = 0; j < mFirstPackageIRdata.length; j++) {
						mIRdata[j] = mFirstPackageIRdata[j];
					}

					// Second-package bytes start at index 64, and the bound on 112 caps them at 48
					// bytes.
					for (i = 0; i < buf.length && Len1 + i < mIRdata.length; i++) {
						mIRdata[Len1 + i] = buf[i];
					}

					// The dialog and timer stop before the timeout check, so both end whether or
					// not the learn succeeded.
					dismissDialog();
					cancelTimer();
					// If the first two bytes are both zero, a toast is shown and nothing is
					// stored.
					if (isStudyTimeOut(mIRdata[0], mIRdata[1]))
						return;
					else {
						// An existing key with this code is reused, so learning a button again
						// overwrites its value instead of adding a duplicate.
						ETKey key = mDevice.Found(mKey);
						if (key == null) {
							key = new ETKey();
							mDevice.AddKey(key);
						}
						// The raw 112 bytes go through the serial helper, and its result is what
						// gets stored as the key value.
						byte[] kbytes = MyApp.getInstance().getSerial().IRlearndatainout(mIRdata);
						key.SetKey(mKey);
						key.SetKeyName(mKeyName);
						key.SetKeyValue(kbytes);

						// Published globally because the test activity reads the key back from
						// ETGlobal.mCurrentDevice.
						ETGlobal.mCurrentDevice = mDevice;
						Intent intent1 = new Intent();
						intent1.setClass(IrStudyCinemaActivity.this,
								IrStudyTestActivity_.class);
						intent1.putExtra("key", mKey);
						// This is the same device type that initDatas sets on mDevice.
						intent1.putExtra("type",0x02000002);
						startActivity(intent1);
					}
				}
			}
		}
	};

	private void initDatas() {
		mGroup = ETGlobal.mCurrentGroup;
		mAlertDialog = new CountDownTimerDialog();
		mAlertDialog.createAlertDialog(this, studyInfoStr, 20000, 1000);

		if (ETGlobal.mCurrentDevice == null) {
			mDevice = new ETDevice();
		} else {
			mDevice = ETGlobal.mCurrentDevice;
		}
		// Type, state and resource are set every time, which overwrites any values a reused device
		// had.
		mDevice.SetDeviceType(0x02000002);
		mDevice.SetDeviceState(0x03000002);
		mDevice.SetDeviceRes(0x01);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running this on each resume refreshes the checked marks after the test screen marks a
		// key as used.
		initKeys();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		cancelTimer();
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	/**
	 * Each code here must match the code onClick assigns to the same view. For example, power uses
	 * 24587 in both, or its check mark would track a different key.
	 */
	private void initKeys() {
		ETKey key = mDevice
				.Found(24587);
		setKeyIsUse(key, powerIv);
		key = mDevice
				.Found(24609);
		setKeyIsUse(key, delIv);
		key = mDevice
				.Found(24605);
		setKeyIsUse(key, pauseIv);
		key = mDevice
				.Found(24593);
		setKeyIsUse(key, playIv);
		key = mDevice
				.Found(24589);
		setKeyIsUse(key, soundIv);
		key = mDevice
				.Found(24597);
		setKeyIsUse(key, preIv);
		key = mDevice
				.Found(24601);
		setKeyIsUse(key, nextIv);
		key = mDevice
				.Found(24595);
		setKeyIsUse(key, forwardIv);
		key = mDevice
				.Found(24599);
		setKeyIsUse(key, stopIv);
		key = mDevice
				.Found(24591);
		setKeyIsUse(key, rewindIv);

		key = mDevice
				.Found(24611);
		setKeyIsUse(key, cinemaMenuIv);
		key = mDevice
				.Found(24607);
		setKeyIsUse(key, cinemaTitleIv);
		key = mDevice
				.Found(24603);
		setKeyIsUse(key, sysIv);
		key = mDevice
				.Found(24581);
		setKeyIsUse(key, okIv);
		key = mDevice
				.Found(24613);
		setKeyIsUse(key, cinemaBackIv);

		key = mDevice
				.Found(24579);
		setKeyIsUse(key, upIv);
		key = mDevice
				.Found(24583);
		setKeyIsUse(key, downIv);
		key = mDevice
				.Found(24577);
		setKeyIsUse(key, leftIv);
		key = mDevice
				.Found(24585);
		setKeyIsUse(key, rightIv);
	}

	/**
	 * It only ever checks a view and never unchecks one. Every button, used or not, gets this
	 * activity as its click listener.
	 */
	protected void setKeyIsUse(ETKey key, View view) {
		if (key != null) {
			if (key.isUsed()) {
				((CheckedTextView) view).setChecked(true);
			}
		}
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.up:
			mKey = 24579;
			mKeyName = getString(R.string.str_dir_up);
			work();
			break;
		case R.id.left:
			mKey = 24577;
			mKeyName = getString(R.string.str_dir_left);
			work();
			break;
		case R.id.right:
			mKey = 24585;
			mKeyName = getString(R.string.str_dir_right);
			work();
			break;
		case R.id.back:
			// Clearing the global device means the next study screen starts with a new device.
			ETGlobal.mCurrentDevice = null;
			this.finish();
			break;
		case R.id.tv_save:
			save(mDevice);
			break;
		case R.id.stop:
			mKey = 24599;
			mKeyName = getString(R.string.str_media_stop);
			work();
			break;
		case R.id.power:
			mKey = 24587;
			mKeyName = getString(R.string.str_other_power);
			work();
			break;
		case R.id.sys:
			mKey = 24603;
			mKeyName = getString(R.string.str_other_standard);
			work();
			break;
		case R.id.cinema_title:
			mKey = 24607;
			mKeyName = getString(R.string.str_other_title);
			work();
			break;
		case R.id.del:
			mKey = 24609;
			mKeyName = getString(R.string.str_other_oc);
			work();
			break;
		case R.id.cinema_menu:
			mKey = 24611;
			mKeyName = getString(R.string.str_other_menu);
			work();
			break;
		case R.id.ok:
			mKey = 24581;
			mKeyName = getString(R.string.str_other_ok);
			work();
			break;
		case R.id.down:
			mKey = 24583;
			mKeyName = getString(R.string.str_dir_down);
			work();
			break;
		case R.id.cinema_back:
			mKey = 24613;
			mKeyName = getString(R.string.str_other_back);
			work();
			break;
		case R.id.play:
			mKey = 24593;
			mKeyName = getString(R.string.str_media_play);
			work();
			break;
		case R.id.pause:
			mKey = 24605;
			mKeyName = getString(R.string.str_media_pause);
			work();
			break;
		case R.id.sound:
			mKey = 24589;
			mKeyName = getString(R.string.str_other_mute);
			work();
			break;
		case R.id.pre:
			mKey = 24597;
			mKeyName = getString(R.string.str_media_front);
			work();
			break;
		case R.id.next:
			mKey = 24601;
			mKeyName = getString(R.string.str_media_next);
			work();
			break;
		case R.id.rewind:
			mKey = 24591;
			mKeyName = getString(R.string.str_media_fb);
			work();
			break;
		case R.id.forward:
			mKey = 24595;
			mKeyName = getString(R.string.str_media_ff);
			work();
			break;
		default:
			break;
		}
	}

	protected void dismissDialog() {
		mAlertDialog.dismiss();
	}

	protected void cancelTimer() {
		if (mTimer != null)
			mTimer.cancel();
	}

	/**
	 * Learning mode is requested only when device info exists, but the dialog and timer start
	 * either way. The old timer is cancelled first so its pending dismiss cannot close the new
	 * dialog early.
	 */
	protected void work() {
		if (MyApp.mCurrentDeviceInfo != null) {
			MyApp.getInstance().getSerial().IRStudy(MyApp.mCurrentDeviceInfo);
		}
		cancelTimer();
		mTimer = new Timer();
		// Dismisses after 20000 ms, the same length as the dialog's countdown.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				dismissDialog();
			}
		}, 20000);
		mAlertDialog.show();
	}

	/** The study has timed out when the first two data bytes are both zero. */
	protected boolean isStudyTimeOut(byte data1, byte data2) {
		boolean istimeout;
		istimeout = (data1 == 0) & (data2 == 0);
		if (istimeout) {
			// The receiver calls this from onReceive, which runs on the main thread, so this
			// Handler posts the toast there.
			android.os.Handler handler = new android.os.Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					ToastUtils.showToast("学习超时");
				}
			});

		}
		return istimeout;
	}
	
	
	/**
	 * The name entered in the dialog becomes the device name. On confirm, the device joins mGroup,
	 * the group gets the current Zigbee device's UId, the global page is saved, and both the
	 * dialog and the activity close.
	 */
	protected void save(final ETDevice device) {
		InputDialog inputDialog = new InputDialog();
		final android.app.AlertDialog alertDialog = inputDialog
				.createAlertDialog(this, "设置名字");
		alertDialog.show();
		inputDialog
				.setDialogInterface(new InputDialog.DialogInterface() {

					@Override
					public void setOnPositiveButtonListener(String name) {
						// An empty name only shows a toast and leaves the dialog open.
						if (name.length() < 1)
							ToastUtils.showToast("设备名字错误");
						else {
							device.SetDeviceName(name.toString());
							mGroup.AddDevice(device);
							mGroup.SetUid(MyApp.getInstance()
									.getCurrentZigbeeDevice().deviceUId);
							ETGlobal.mPage.save();
							alertDialog.dismiss();
							IrStudyCinemaActivity.this.finish();
						}
					}

					@Override
					public void setOnNegativeButtonListener() {
						alertDialog.dismiss();
					}
				});
	}
}
