/*
 * Controls the gesture-lock pattern: a switch that shows whether a pattern is saved, and a row for
 * setting or changing it. Both actions check LockPatternUtils for a saved pattern and open either
 * the unlock screen or the create screen. Changing needs a successful unlock first, which comes
 * back through onActivityResult. The switch and label are rebuilt from the saved state in init and
 * on every resume, not from taps.
 */
package com.brilevan.ucanwell.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.view.LockPatternUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_pattern_password_settings)
public class PatternPasswordSettingsActivity extends BaseActivity implements View.OnClickListener {

	@ViewById(R.id.iv_back)
	ImageView mBackIv;
	@ViewById(R.id.ll_pattern_password_change)
	View mPatternPwdChageV;
	@ViewById(R.id.check_pattern_password_switch)
	CheckedTextView mPatternPwdCheck;
	@ViewById(R.id.setting_or_change)
	TextView mPatternSetOrChange;

	/**
	 * Request code that lets onActivityResult pick out the unlock started by setOrChangePwd.
	 */
	private int REQUEST_CODE_UNLOCK = 100;
	
	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}
	
	@AfterViews public void init() {
		mBackIv.setOnClickListener(this);
		mPatternPwdCheck.setOnClickListener(this);
		mPatternPwdChageV.setOnClickListener(this);
		
		initGestureView();
	}
	
	private void initGestureView() {
		// Both the switch state and the row label follow whether a pattern is saved, so they
		// cannot drift apart.
		if (LockPatternUtils.getInstance(this).savedPatternExists()) {
			mPatternPwdCheck.setChecked(true);
			mPatternSetOrChange.setText(R.string.modify_gesture_lock);
		} else {
			mPatternPwdCheck.setChecked(false);
			mPatternSetOrChange.setText(R.string.set_gesture_password);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up a pattern that was created or removed in a screen launched
		// from here.
		initGestureView();
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.check_pattern_password_switch:
			changeSwitch();
			break;
		case R.id.ll_pattern_password_change:
			setOrChangePwd();
			break;
		default:
			break;
		}
	}

	private void changeSwitch() {
		// The switch is not toggled here; it changes only when onResume re-reads the saved state
		// after the launched screen closes.
		if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            Intent intent = new Intent();
            intent.setClass(PatternPasswordSettingsActivity.this, UnlockGesturePasswordActivity.class);
            // The unlock screen gets extra_type 1 here and 3 in setOrChangePwd, and it goes by
            // this value.
            intent.putExtra("extra_type", 1);
            startActivity(intent);
		} else {
			Intent intent = new Intent();
            intent.setClass(PatternPasswordSettingsActivity.this, CreateGesturePasswordActivity.class);
            startActivity(intent);
		}
	}
	
	private void setOrChangePwd() {
		if (LockPatternUtils.getInstance(this).savedPatternExists()) {
            Intent intent = new Intent();
            intent.setClass(this, UnlockGesturePasswordActivity.class);
            intent.putExtra("extra_type", 3);
            // Started for a result so that a new pattern is created only after the old one has
            // been unlocked.
            startActivityForResult(intent, REQUEST_CODE_UNLOCK);
		} else {
			Intent intent = new Intent();
            intent.setClass(PatternPasswordSettingsActivity.this, CreateGesturePasswordActivity.class);
            startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_UNLOCK) {
			// Only RESULT_OK opens the create screen; a cancelled or failed unlock leaves the
			// saved pattern in place.
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent();
				intent.setClass(this, CreateGesturePasswordActivity.class);
				startActivity(intent);
			}
		}
	}
}
