/*
 * Shows and changes a paired camera's video format (PAL or NTSC), volume and image flip over the
 * P2PHandler link. init reads the Contact from the intent, picks the device address, registers the
 * receiver and asks for the current settings. The device answers through broadcasts, and mReceiver
 * moves the radio buttons, seek bar and flip toggle to match. User changes are sent from
 * background methods, and the requested value is kept in a field so that a result broadcast can
 * apply it or a failed request can be sent again.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 
 * @Description 摄像头参数设置
 * 
 */
@EActivity(R.layout.activity_ipc_media_settings)
public class IpcMediaSettingsActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Holds the contact id, or the last dotted part of the contact's host address when one is set;
	 * every P2PHandler call here uses it.
	 */
	private String idOrIp;
	/**
	 * These hold the last values the user asked for, because the SET replies carry only a result
	 * code. They are used to update the widgets on success and to send the same value again after
	 * a 9998 reply.
	 */
	private int curSetVideoForamt, curSetVolume;
	/**
	 * Set by regFilter; onDestroy unregisters only when it is true, so the receiver is never
	 * removed twice.
	 */
	private boolean isRegFilter = false;
	private Contact contact;

	@ViewById(R.id.iv_back)
	ImageView backIv;
	@ViewById(R.id.toggle_inverse_img)
	CheckedTextView inverseToggle;
	@ViewById(R.id.rb_pal)
	RadioButton palRb;
	@ViewById(R.id.rb_ntsc)
	RadioButton ntscRb;
	@ViewById(R.id.rg_video)
	RadioGroup videoRg;
	@ViewById(R.id.seekBar_vol)
	SeekBar volSeekbar;

	/**
	 * Mirrors the device's flip state and decides which value a click on the toggle sends. Only
	 * mReceiver changes it.
	 */
	private Boolean isOpenReverse = true; // 默认开启图像翻转

	@AfterViews
	public void init() {
		// The launching intent must carry a serializable Contact under "contact"; without one, the
		// next line throws a NullPointerException.
		contact = (Contact) getIntent().getSerializableExtra("contact");
		idOrIp = contact.contactId;
		if (contact.ipadressAddress != null) {
			String mark = contact.ipadressAddress.getHostAddress();
			// Keeps the text after the last dot, so a host address ending in ".23" gives "23". An
			// address with no dot gives the whole string.
			String ip = mark.substring(mark.lastIndexOf(".") + 1, mark.length());
			if (!ip.equals("") && ip != null)
				idOrIp = ip;
		}
		// The receiver is registered before getNpcSettings is sent so that no reply broadcast
		// comes in before it is listening.
		regFilter();
		backIv.setOnClickListener(this);
		videoRg.setOnCheckedChangeListener(videoCheckChangeListener);
		volSeekbar.setOnSeekBarChangeListener(volSeekListener);
		inverseToggle.setOnClickListener(this);
		P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
	}

	@Override
	protected void onDestroy() {
		// regFilter runs from init, so the flag tells whether there is a receiver to remove.
		if (isRegFilter) {
			unregisterReceiver(mReceiver);
			isRegFilter = false;
		}
		super.onDestroy();
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.toggle_inverse_img:
			// The click sends the opposite of the current state (0 when flipped, 1 when not) but
			// leaves the toggle and flag as they are. They change only when the reply handled by
			// mReceiver arrives.
			if (isOpenReverse)
				setImageReverse(0);
			else
				setImageReverse(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 注册广播接收器
	 */
	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_VIDEO_FORMAT");
		filter.addAction("com.sjg.yyt.RET_SET_VIDEO_FORMAT");
		filter.addAction("com.sjg.yyt.RET_GET_VIDEO_FORMAT");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_VIDEO_VOLUME");
		filter.addAction("com.sjg.yyt.RET_SET_VIDEO_VOLUME");
		filter.addAction("com.sjg.yyt.RET_GET_VIDEO_VOLUME");
		filter.addAction("com.sjg.yyt.RET_GET_IMAGE_REVERSE");
		filter.addAction("com.sjg.yyt.ACK_VRET_SET_IMAGEREVERSE");
		registerReceiver(mReceiver, filter);
		isRegFilter = true;
	}

	/**
	 * The format code is stored before sending so that the success and resend branches of
	 * mReceiver use the same value: PAL is 1 and NTSC is 0.
	 */
	RadioGroup.OnCheckedChangeListener videoCheckChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.rb_pal:
				curSetVideoForamt = 1;
				setVideoFormat(curSetVideoForamt);
				break;
			case R.id.rb_ntsc:
				curSetVideoForamt = 0;
				setVideoFormat(curSetVideoForamt);
				break;
			}
		}
	};

	SeekBar.OnSeekBarChangeListener volSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The bar is disabled while a request is pending, so a second drag cannot overwrite
			// curSetVolume before the reply. Both outcomes of RET_SET_VIDEO_VOLUME enable it
			// again.
			int value = seekBar.getProgress();
			volSeekbar.setEnabled(false);
			curSetVolume = value;
			setVideoVolume(value);
		}

	};

	/**
	 * 设置IPC摄像头Video Foramt
	 * 
	 * @param format
	 *            有NTSC/PAL两种
	 */
	@Background
	public void setVideoFormat(int format) {
		P2PHandler.getInstance().setVideoFormat(idOrIp, contact.contactPassword, format);
	}

	/**
	 * 设置IPC摄像头Video Volume
	 * 
	 * @param volume
	 *            音量值
	 */
	@Background
	public void setVideoVolume(int volume) {
		P2PHandler.getInstance().setVideoVolume(idOrIp, contact.contactPassword,
				volume);
	}
	
	@Background
	public void setImageReverse(int reverseTag) {
		P2PHandler.getInstance().setImageReverse(idOrIp,
				contact.contactPassword, reverseTag);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals("com.sjg.yyt.RET_GET_VIDEO_FORMAT")) {
				// A missing "type" extra gives -1, which checks neither button, but both buttons
				// are still enabled.
				int type = intent.getIntExtra("type", -1);
				if (type == 1) {
					palRb.setChecked(true);
				} else if (type == 0) {
					ntscRb.setChecked(true);
				}
				palRb.setEnabled(true);
				ntscRb.setEnabled(true);
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_VIDEO_FORMAT")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					if (curSetVideoForamt == 1) {
						palRb.setChecked(true);
					} else if (curSetVideoForamt == 0) {
						ntscRb.setChecked(true);
					}
					palRb.setEnabled(true);
					ntscRb.setEnabled(true);
					T.showShort(IpcMediaSettingsActivity.this, R.string.modify_success);
				} else {// 设置失败
					palRb.setEnabled(true);
					ntscRb.setEnabled(true);
					T.showShort(IpcMediaSettingsActivity.this, R.string.operator_error);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_VIDEO_VOLUME")) {
				// A missing "value" extra gives 0, so the bar moves to zero.
				int value = intent.getIntExtra("value", 0);
				volSeekbar.setProgress(value);
				volSeekbar.setEnabled(true);
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_VIDEO_VOLUME")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					volSeekbar.setProgress(curSetVolume);
					volSeekbar.setEnabled(true);
					T.showShort(IpcMediaSettingsActivity.this, R.string.modify_success);
				} else {
					volSeekbar.setEnabled(true);
					T.showShort(IpcMediaSettingsActivity.this, R.string.operator_error);
				}
			}else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS")) {// 打开setting界面获取p2p控制密码时需验证密码
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {// p2p验证失败
					// The password error is passed on as a new broadcast for whichever component
					// listens for it. This screen does not handle it itself.
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if (result == 9998) {// 请求失败，重新发送请求
					Log.e("my", "net error resend:get npc settings");
					// Each 9998 reply sends one more request with the same arguments; the code
					// keeps no retry count.
					P2PHandler.getInstance().getNpcSettings(idOrIp,
							contact.contactPassword);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_VIDEO_FORMAT")) {// 设置video
																				// format
																				// 密码验证
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {// p2p验证失败
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if (result == 9998) {// 请求失败
					Log.e("my", "net error resend:set npc settings video format");
					P2PHandler.getInstance().setVideoFormat(idOrIp, contact.contactPassword, curSetVideoForamt);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_VIDEO_VOLUME")) {// 设置video
																					// volume
																					// 密码验证
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {// p2p验证失败
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if (result == 9998) {// 请求失败
					// The volume is sent again; the bar stays disabled until RET_SET_VIDEO_VOLUME.
					Log.e("my", "net error resend:set npc settings video volume");
					P2PHandler.getInstance().setVideoVolume(idOrIp, contact.contactPassword, curSetVolume);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_IMAGE_REVERSE")) {
				// type 1: the picture is turned over, the toggle checked
				int type = intent.getIntExtra("type", -1);
				if (type == 0) {
					inverseToggle.setChecked(false);
					isOpenReverse = false;
				} else if (type == 1) {
					inverseToggle.setChecked(true);
					isOpenReverse = true;
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_VRET_SET_IMAGEREVERSE")) {
				int result = intent.getIntExtra("result", -1);
				// The flag has not changed since the click, so the value sent again here is the
				// same one onClick sent.
				if (result == 9998) {
					if (!isOpenReverse) {
						P2PHandler.getInstance().setImageReverse(idOrIp, contact.contactPassword, 1);
					}
					else {
						P2PHandler.getInstance().setImageReverse(idOrIp, contact.contactPassword, 0);
					}
				} else if (result == 9997) {
					if (isOpenReverse) {
						inverseToggle.setChecked(false);
						isOpenReverse = false;
					} else {
						inverseToggle.setChecked(true);
						isOpenReverse = true;
					}
				}
			}
		}
	};
}
