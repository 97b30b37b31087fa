/*
 * Edits three on/off message preferences (receiving messages, ring and vibration), kept in the
 * generated DHomePrefs_ store. init first loads each stored value into its CheckedTextView and
 * then registers click handling. Each tap flips one box and writes its new state back at once, so
 * no save step is needed.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_message_settings)
public class MsgSettingsActivity extends BaseActivity implements View.OnClickListener {
	@Pref
	DHomePrefs_ prefs;

	@ViewById(R.id.iv_back)
	ImageView mBackIv;
	@ViewById(R.id.check_recieve_msg)
	CheckedTextView mRecieveMsgCheck;
	@ViewById(R.id.check_ring)
	CheckedTextView mRingCheck;
	@ViewById(R.id.check_vibration)
	CheckedTextView mVibrationCheck;

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initEvents() {

	}
	
	@AfterViews public void init() {
		// The boxes are filled from the stored values before listeners are attached, so the first
		// tap flips the stored state.
		mRecieveMsgCheck.setChecked(prefs.recieveMsg().get());
		mRingCheck.setChecked(prefs.ringMsg().get());
		mVibrationCheck.setChecked(prefs.vibrationMsg().get());

		mBackIv.setOnClickListener(this);
		mRecieveMsgCheck.setOnClickListener(this);
		mRingCheck.setOnClickListener(this);
		mVibrationCheck.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.check_recieve_msg:
			// CheckedTextView does not flip itself on click, so toggle() runs first and the new
			// isChecked() value is what gets stored; a box that was on becomes off and false is
			// saved.
			mRecieveMsgCheck.toggle();
			prefs.recieveMsg().put(mRecieveMsgCheck.isChecked());
			break;
		case R.id.check_ring:
			mRingCheck.toggle();
			prefs.ringMsg().put(mRingCheck.isChecked());
			break;
		case R.id.check_vibration:
			mVibrationCheck.toggle();
			prefs.vibrationMsg().put(mVibrationCheck.isChecked());
			break;
		default:
			break;
		}
	}

}
