/*
 * Screen for an IP camera's alarm settings: motion detection on or off, and a buzzer that is
 * either off or set to one of three timed levels. onCreate registers a broadcast receiver, works
 * out the device address from the passed Contact, and asks P2PHandler for the current settings.
 * Button clicks send set requests through P2PHandler and remember the requested value in
 * cur_modify_motion_state or cur_modify_buzzer_state. The receiver reads the broadcast replies,
 * updates the toggles and radios, and uses those same fields to resend a request or to apply a
 * confirmed change. The receiver is unregistered in onDestroy.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_alarm_settings)
public class IpcAlarmSettingsActivity extends BaseActivity implements View.OnClickListener {
	@ViewById(R.id.iv_back)
	ImageView backIv;
	@ViewById(R.id.toggle_motion)
	CheckedTextView motionTg;
	@ViewById(R.id.toggle_buzzer)
	CheckedTextView buzzerTg;
	@ViewById(R.id.buzzer_time)
	View buzzerTimeV;
	@ViewById(R.id.radio_one)
	RadioButton radio_one;
	@ViewById(R.id.radio_two)
	RadioButton radio_two;
	@ViewById(R.id.radio_three)
	RadioButton radio_three;
	private Contact contact;

	/**
	 * Handles replies matched by action string. RET_GET_* intents carry the current device state,
	 * RET_SET_* intents carry a result where 0 means the change was applied, and ACK_RET_* intents
	 * carry a result code checked against 9999 and 9998. Actions with empty branches are still
	 * registered but change nothing here.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS")) {
			}
			if (intent.getAction().equals("com.sjg.yyt.RET_GET_BIND_ALARM_ID")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_BIND_ALARM_ID")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_ALARM_EMAIL")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_ALARM_EMAIL_WITHSMTP")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_ALARM_EMAIL")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_MOTION")) {

				// The default of -1 counts as off, so any value other than 1, including a missing
				// extra, unchecks the motion toggle.
				int state = intent.getIntExtra("motionState", -1);
				if (state == 1) {
					motionTg.setChecked(true);
				} else {
					motionTg.setChecked(false);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_MOTION")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					// The toggle is changed only now, after the device confirms, using the value
					// remembered when the request was sent.
					motionTg.setChecked(cur_modify_motion_state == 1);
					com.brilevan.ucanwell.zigbee.jw.T.showShort(IpcAlarmSettingsActivity.this.getApplicationContext(),
							R.string.modify_success);
				} else
					com.brilevan.ucanwell.zigbee.jw.T.showShort(IpcAlarmSettingsActivity.this.getApplicationContext(),
							R.string.operator_error);
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_BUZZER")) {
				// Any state other than 1, 2 or 3 shows the buzzer as off and hides the time
				// choices; see updateBuzzer.
				int state = intent.getIntExtra("buzzerState", -1);
				updateBuzzer(state);
				showBuzzerTime();

			} else if (intent.getAction().equals("com.sjg.yyt.RET_SET_BUZZER")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 0) {
					updateBuzzer(cur_modify_buzzer_state);
					showBuzzerTime();
					com.brilevan.ucanwell.zigbee.jw.T.showShort(IpcAlarmSettingsActivity.this.getApplicationContext(),
							R.string.modify_success);
				} else {
					// On failure the radios and toggle keep their previous state because
					// updateBuzzer is not called.
					showBuzzerTime();
					com.brilevan.ucanwell.zigbee.jw.T.showShort(IpcAlarmSettingsActivity.this.getApplicationContext(),
							R.string.operator_error);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS")) {
				// Result 9999 is passed on as a CONTROL_SETTING_PWD_ERROR broadcast for other
				// listeners. Result 9998 sends the same settings request again, and it can repeat
				// for as long as 9998 keeps coming back.
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if (result == 9998) {
					Log.e("my", "net error resend:get npc settings");
					P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_BIND_ALARM_ID")) {
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_BIND_ALARM_ID")) {
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_ALARM_EMAIL")) {
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_MOTION")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if (result == 9998) {
					Log.e("my", "net error resend:set npc settings motion");
					// Resends using cur_modify_motion_state, so that field must still hold the
					// value from the click that started the request.
					P2PHandler.getInstance().setMotion(idOrIp, contact.contactPassword, cur_modify_motion_state);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_BUZZER")) {
				int result = intent.getIntExtra("result", -1);
				if (result == 9999) {
					Intent i = new Intent();
					i.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
					sendBroadcast(i);
				} else if (result == 9998) {
					Log.e("my", "net error resend:set npc settings buzzer");
					P2PHandler.getInstance().setBuzzer(idOrIp, contact.contactPassword, cur_modify_buzzer_state);
				}
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_INFRARED_SWITCH")) {
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_INFRARED_SWITCH")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_WIRED_ALARM_INPUT")) {
			} else if (intent.getAction().equals("com.sjg.yyt.RET_GET_WIRED_ALARM_OUT")) {
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_WIRED_ALARM_INPUT")) {
			} else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_WIRED_ALARM_OUT")) {
			}
		}
	};
	/**
	 * Last value sent to the device for motion (0 or 1) and for the buzzer (0 to 3). They are read
	 * again by the result and resend branches of the receiver.
	 */
	int cur_modify_motion_state, cur_modify_buzzer_state;
	private ProgressDialog prg;
	/**
	 * Target passed to every P2PHandler call: either the contact id or the last part of its IP
	 * address, set in onCreate.
	 */
	private String idOrIp;

	@AfterViews
	public void init() {
		contact = (Contact) getIntent().getSerializableExtra("contact");
		backIv.setOnClickListener(this);
		motionTg.setOnClickListener(this);
		buzzerTg.setOnClickListener(this);
		radio_one.setOnClickListener(this);
		radio_two.setOnClickListener(this);
		radio_three.setOnClickListener(this);
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}

	@Override
	public void onClick(View v) {
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// CheckedTextView does not toggle itself on click, so isChecked still shows the device's
		// confirmed state. The request asks for the opposite, e.g. checked sends 0, and the view
		// changes only when RET_SET_MOTION returns 0.
		case R.id.toggle_motion:
			showProgress();
			if (motionTg.isChecked()) {
				cur_modify_motion_state = 0;
				P2PHandler.getInstance().setMotion(idOrIp, contact.contactPassword, cur_modify_motion_state);
			} else {
				cur_modify_motion_state = 1;
				P2PHandler.getInstance().setMotion(idOrIp, contact.contactPassword, cur_modify_motion_state);
			}
			break;
		case R.id.toggle_buzzer:
			showProgress();
			// The toggle only switches between off (0) and level 1. Levels 2 and 3 are picked
			// through the radio buttons.
			if (buzzerTg.isChecked())
				cur_modify_buzzer_state = 0;
			else
				cur_modify_buzzer_state = 1;
			P2PHandler.getInstance().setBuzzer(idOrIp, contact.contactPassword, cur_modify_buzzer_state);
			break;

		// Each radio sends its buzzer level directly; the radio selection is corrected by
		// updateBuzzer when the reply comes back.
		case R.id.radio_one:
			showProgress();
			cur_modify_buzzer_state = 1;
			P2PHandler.getInstance().setBuzzer(idOrIp, contact.contactPassword, cur_modify_buzzer_state);

			break;

		case R.id.radio_two:
			showProgress();
			cur_modify_buzzer_state = 2;
			P2PHandler.getInstance().setBuzzer(idOrIp, contact.contactPassword, cur_modify_buzzer_state);
			break;

		case R.id.radio_three:
			showProgress();
			cur_modify_buzzer_state = 3;
			P2PHandler.getInstance().setBuzzer(idOrIp, contact.contactPassword, cur_modify_buzzer_state);
			break;
		default:
			break;

		}
	}

	private void showProgress() {
	}

	/**
	 * The receiver is registered before the first request, so that the settings reply is not
	 * missed.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		regFilter();
		contact = (Contact) getIntent().getSerializableExtra("contact");
		// Sends to the contact id unless the contact has an IP address.
		idOrIp = contact.contactId;
		if (contact.ipadressAddress != null) {
			String mark = contact.ipadressAddress.getHostAddress();
			String ip = mark.substring(mark.lastIndexOf(".") + 1, mark.length());
			if (!ip.equals("") && null != ip)
				idOrIp = ip;
		}
		// Starts the load. The replies arrive in the receiver as RET_GET_MOTION, RET_GET_BUZZER or
		// ACK_RET_GET_NPC_SETTINGS.
		P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
	}

	protected void onDestroy() {
		// Paired with the registration in onCreate, so the receiver stops running once the
		// activity is gone.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void showBuzzerTime() {
	}

	/**
	 * Maps a buzzer state to the views: 1, 2 and 3 check the toggle, show the time panel and
	 * select the matching radio. Every other value unchecks the toggle and hides the panel, and it
	 * leaves the last selected radio as it was.
	 */
	public void updateBuzzer(int state) {
		if (state == 1) {
			buzzerTg.setChecked(true);
			buzzerTimeV.setVisibility(View.VISIBLE);
			radio_one.setChecked(true);
		} else if (state == 2) {
			buzzerTg.setChecked(true);
			buzzerTimeV.setVisibility(View.VISIBLE);
			radio_two.setChecked(true);
		} else if (state == 3) {
			buzzerTg.setChecked(true);
			buzzerTimeV.setVisibility(View.VISIBLE);
			radio_three.setChecked(true);
		} else {
			buzzerTg.setChecked(false);
			buzzerTimeV.setVisibility(View.GONE);
		}
	}

	/**
	 * The action list must contain every action the receiver tests for. An action that is handled
	 * but not added here is never delivered.
	 */
	public void regFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_BIND_ALARM_ID");
		filter.addAction("com.sjg.yyt.ACK_RET_GET_BIND_ALARM_ID");
		filter.addAction("com.sjg.yyt.RET_SET_BIND_ALARM_ID");
		filter.addAction("com.sjg.yyt.RET_GET_BIND_ALARM_ID");
		filter.addAction("com.sjg.yyt.ACK_RET_GET_ALARM_EMAIL");
		filter.addAction("com.sjg.yyt.RET_GET_ALARM_EMAIL_WITHSMTP");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_MOTION");
		filter.addAction("com.sjg.yyt.RET_SET_MOTION");
		filter.addAction("com.sjg.yyt.RET_GET_MOTION");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_BUZZER");
		filter.addAction("com.sjg.yyt.RET_SET_BUZZER");
		filter.addAction("com.sjg.yyt.RET_GET_BUZZER");
		filter.addAction("com.sjg.yyt.RET_GET_INFRARED_SWITCH");
		filter.addAction("com.sjg.yyt.ACK_RET_SET_INFRARED_SWITCH");
		filter.addAction("com.sjg.yyt.RET_GET_WIRED_ALARM_INPUT");
		filter.addAction("com.sjg.yyt.RET_GET_WIRED_ALARM_OUT");
		filter.addAction("com.sjg.yyt.ACK_RET_GET_WIRED_ALARM_INPUT");
		filter.addAction("com.sjg.yyt.ACK_RET_GET_WIRED_ALARM_OUT");
		registerReceiver(mReceiver, filter);
	}
}
