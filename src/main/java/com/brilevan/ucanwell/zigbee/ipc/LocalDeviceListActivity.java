/*
 * Lists devices from a local search and refreshes the list when broadcasts report that a search
 * ended or a contact was added. The receiver is registered in init and removed in onDestroy, and a
 * successful add also closes the screen.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.LocalDeviceListAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_local_device_list)
public class LocalDeviceListActivity extends BaseActivity implements
		View.OnClickListener {

	@ViewById(R.id.iv_back)
	ImageView backIv;
	
	@ViewById(R.id.tv_title)
	TextView titleTv;
	
	@ViewById(R.id.lv_local_device)
	ListView localDeviceLv;
	
	/**
	 * Holds the list rows; the receiver calls its updateData on each handled broadcast.
	 */
	private LocalDeviceListAdapter adapter;
	
	@Override
	protected void initViews() {
	}

	@Override
	protected void initEvents() {
	}
	
	@AfterViews
	public void init() {
		regFilter();
		adapter = new LocalDeviceListAdapter(this);
		localDeviceLv.setAdapter(adapter);
		backIv.setOnClickListener(this);
	}
	
	public void regFilter() {
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.sjg.yyt.ADD_CONTACT_SUCCESS");
		filter.addAction("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END");
		registerReceiver(mReceiver,filter);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.iv_back:
				this.finish();
				break;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			// A successful add refreshes the list and then closes this screen.
			if (intent.getAction().equals("com.sjg.yyt.ADD_CONTACT_SUCCESS")) {
				adapter.updateData();
				LocalDeviceListActivity.this.finish();
			} else if (intent.getAction().equals("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END")) {
				adapter.updateData();
			}
				
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with regFilter in init so the receiver does not outlive the activity.
		unregisterReceiver(mReceiver);
	}

}
