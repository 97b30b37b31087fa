/*
 * Shows a learned key so the user can test it. The key code and type arrive in the intent from the
 * study screen. Test transmits the stored value, retry just closes this screen so the button can
 * be learned again, and next or the title marks the key as used before closing. The key is read
 * from ETGlobal.mCurrentDevice, which the study screen sets before opening this one.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.eltezo.ir.bean.ETGlobal;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@EActivity(R.layout.activity_ir_study_test)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class IrStudyTestActivity extends BaseActivity {
	@ViewById(R.id.text_fragment_step_study_test_test)
	TextView testTv;
	@ViewById(R.id.text_fragment_step_study_test_repeat)
	TextView repeatTv;
	@ViewById(R.id.text_fragment_step_study_test_next)
	TextView nextTv;
	@ViewById(R.id.tv_title)
	TextView titleTv;
	@ViewById(R.id.tv_save)
	TextView saveTv;

	private int mKey = 0;
	private int mType = 0;
	private long mId = 0;

	@AfterViews
	public void init() {
		mType = getIntent().getIntExtra("type", 0);
		mKey = getIntent().getIntExtra("key", 0);
		saveTv.setVisibility(View.GONE);
		titleTv.setOnClickListener(this);
		testTv.setOnClickListener(this);
		repeatTv.setOnClickListener(this);
		nextTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			// Marking the key used is what makes the study screen show its button as checked on
			// resume.
			ETGlobal.mCurrentDevice.Found(mKey).SetUse();
			this.finish();
			break;
		case R.id.text_fragment_step_study_test_test:
			// 发送
			byte[] key;
			// For this type the key is looked up by mId; every other type looks it up by the key
			// code passed in.
			if (mType == 0x0200FF00) {
				key = ETGlobal.mCurrentDevice.FoundById(mId).GetKeyValue();
			} else {
				key = ETGlobal.mCurrentDevice.Found(mKey).GetKeyValue();
			}
			// A transmit happens only when device info exists and the key has a stored value.
			if (MyApp.mCurrentDeviceInfo != null && key != null)
				MyApp.getInstance().getSerial()
						.Transmit(MyApp.mCurrentDeviceInfo, key);
			break;
		// Retry does not mark the key as used, so the study screen's button keeps its previous
		// checked state.
		case R.id.text_fragment_step_study_test_repeat:
			// 重试
			this.finish();
			break;
		case R.id.text_fragment_step_study_test_next:
			ETGlobal.mCurrentDevice.Found(mKey).SetUse();
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

}
