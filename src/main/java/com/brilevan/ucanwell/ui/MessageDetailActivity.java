/*
 * Shows one received message in full, taking its title, body and receive time from a
 * UserMessageTable passed in the starting Intent. onCreate reads the extra, and init, run once the
 * layout views are bound, copies its fields into the text views and wires the back button.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserMessageTable;
import com.brilevan.ucanwell.utils.TimeUtils;

import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_message_detail)
public class MessageDetailActivity extends BaseActivity {

	/**
	 * Intent key under which the caller must put a serializable UserMessageTable.
	 */
	public static final String EXTRA_KEY_DATA = "extra_key_data";

	@ViewById(R.id.iv_back)
	ImageView ivBack;
	@ViewById(R.id.title)
	TextView tvTitle;
	@ViewById(R.id.msg)
	TextView tvMsg;
	@ViewById(R.id.time)
	TextView tvTime;

	UserMessageTable userMessageTable ;
	
	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is read here so that init can use it; init does no null check, so launching
		// without this extra makes init fail.
		userMessageTable = (UserMessageTable) getIntent().getSerializableExtra(EXTRA_KEY_DATA);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@AfterViews public void init() {
		ivBack.setOnClickListener(this);
		tvTitle.setText(userMessageTable.getTitle());
		tvMsg.setText(userMessageTable.getContent());
		// new Date treats getReceiveTime as milliseconds since the epoch before TimeUtils formats
		// it for display.
		String time = TimeUtils.friendlyTime(new Date(userMessageTable.getReceiveTime()));
		tvTime.setText(time);
	}
	

}
