/*
 * Intro screen of the radar-add flow: tapping the title closes it, and the next button opens
 * IpcRadarAddActivity_ and closes this screen so Back skips it.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_radar_add_first)
public class IpcRadarAddFirstActivity extends BaseActivity {

	@ViewById(R.id.tv_title)
	TextView titleTv;

	@ViewById(R.id.btn_next)
	Button nextBtn;

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@AfterViews
	public void init() {
		// The activity is the click listener for both views, handled in onClick.
		titleTv.setOnClickListener(this);
		nextBtn.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_title:
			this.finish();
			break;
		// This screen finishes after starting the next one, so it is not left on the back stack.
		case R.id.btn_next:
			Intent it=new Intent();
			it.setClass(this, IpcRadarAddActivity_.class);
			startActivity(it);
			this.finish();
			break;
		default:
			break;
		}

	}

}
