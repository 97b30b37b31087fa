/*
 * Offers two ways to add an IP camera: manual entry, or a search of the local network. Tapping the
 * local option shows a cancelable progress dialog and runs getData on a worker thread. getData
 * starts a device search and, when FList is not empty, asks for fresh states, then polls
 * refreshEnd once per second. A GET_FRIENDS_STATE broadcast sets refreshEnd through handler
 * message 19. getData then sends message 20, which dismisses the dialog and either shows a toast
 * or opens the local device list. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy, and several of its actions also open that list or dismiss the dialog.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.LocalDevice;
import com.brilevan.ucanwell.zigbee.jw.WifiUtils;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_add)
public class IpcAddActivity extends BaseActivity {
	@ViewById(R.id.tv_title) TextView titleTv;
	@ViewById(R.id.tv_save) TextView saveTv;
	@ViewById(R.id.rl_add_manually) View addManuallyV;
	@ViewById(R.id.rl_local_ipc) View localIpcV;
	private ProgressDialog prg;
	/**
	 * Volatile because the handler sets it on the main thread while the wait loop in getData reads
	 * it on a worker thread; without it the loop might never see the change.
	 */
	private volatile boolean refreshEnd = false;
	/**
	 * Both message 20 and refresh.contants broadcasts can call listLocalDevices, so this flag lets
	 * only the first of them open the list screen per tap.
	 */
	private boolean isFirstRefresh = true;
	/**
	 * Built during construction on the main thread, so its callback runs there. Message 19 marks
	 * the refresh done, and message 20 ends the search.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 19:
				refreshEnd = true;
				break;

			case 20:
				dismissPrg();
				List<LocalDevice> localDevices = FList.getInstance().getLocalDevicesNoAP();
				if (localDevices.isEmpty()) {
					showToast("没有发现局域网内的设备！");
				} else {
					listLocalDevices();
				}
				break;

			default:
				break;
			}

			return true;
		}
	});
	
		BroadcastReceiver mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Re-reads online state and opens the list as soon as any non-AP local device is
				// known, possibly before getData finishes.
				if (intent.getAction().equals("com.sjg.yyt.refresh.contants")) {
					FList flist = FList.getInstance();
					flist.updateOnlineState();
					List<LocalDevice> localDevices =FList.getInstance().getLocalDevicesNoAP();
					if (localDevices.size()>0) {
						listLocalDevices();
					}
				}else if (intent.getAction().equals("com.sjg.yyt.GET_FRIENDS_STATE")) {
					handler.sendEmptyMessage(19);
				}else if(intent.getAction().equals("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END")){
					// Also covers the case where getData returned early on an empty list and never
					// sent message 20.
					dismissPrg();
					List<LocalDevice> localDevices =FList.getInstance().getLocalDevicesNoAP();
					if (localDevices.isEmpty()) {
						showToast("没有发现本地摄像头！");
					}
					Log.e("my", localDevices.size()+"");
				}else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					connectivityManager.getActiveNetworkInfo();
				}else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_CHECK_PASSWORD")) {
					intent.getIntExtra("result", -1);
				}else if (intent.getAction().equals("com.sjg.yyt.RET_GET_REMOTE_DEFENCE")) {
					intent.getIntExtra("state", -1);
					intent.getStringExtra("contactId");
				}else if (intent.getAction().equals("com.sjg.yyt.SETTING_WIFI_SUCCESS")) {
						FList flist = FList.getInstance();
						flist.updateOnlineState();
						flist.searchLocalDevice();
				}else if(intent.getAction().equals("com.sjg.yyt.DIAPPEAR_ADD")){
				
				}else if(intent.getAction().equals("com.sjg.yyt.ADD_CONTACT_SUCCESS")){
		      
			    	List<LocalDevice> localDevices =FList.getInstance().getLocalDevicesNoAP();
			     
			    }else if(intent.getAction().equals("com.sjg.yyt.DELETE_DEVICE_ALL")){
			    
				}else if(intent.getAction().equals("com.sjg.yyt.ENTER_DEVICE_SETTING")){
					Contact contact = (Contact) intent.getSerializableExtra("contact");
					
				}else if (intent.getAction().equals("com.sjg.yyt.CALL_DEVICE")) {
					Contact contact = (Contact) intent.getSerializableExtra("contact");
				}else if(intent.getAction().equals("com.sjg.yyt.NET_WORK_TYPE_CHANGE")){
					
					Log.e("connect_failed", "NET_WORK_TYPE_CHANGE");
					String connect_name =WifiUtils.getInstance().getConnectWifiName();
					boolean isApDevice = WifiUtils.getInstance().isApDevice(connect_name);
					
					if (isApDevice) {
						// The device id is everything after the AP name prefix, so a network named
						// GW_IPC_1234567 gives 1234567.
						String deviceId = connect_name.substring("GW_IPC_".length());
						Contact contact = FList.getInstance().isContact(deviceId);
						if (contact != null) {
							// Clears the AP-mode state, then rebroadcasts refresh.contants so
							// listeners, this receiver included, re-read the list.
							contact.apModeState = 0;
							Intent it = new Intent();
							it.setAction("com.sjg.yyt.refresh.contants");
							context.sendBroadcast(it);
						}
					}
				}else if(intent.getAction().equals("com.sjg.yyt.ACK_GET_NVR_IPC_LIST")){
					int state = intent.getIntExtra("state", -1);
					Log.e("nvr_list", "state="+state);
				}else if(intent.getAction().equals("com.sjg.yyt.RET_GET_NVR_IPC_LIST")){
					String contactId = intent.getStringExtra("contactId");
					String[] data = intent.getStringArrayExtra("data");
					int number = intent.getIntExtra("number", -1);
					String ss="";
					for (String string : data) {
						ss=ss+string+" ";
					}
					Log.e("leleTest", "contactId="+contactId+"--"+"data="+ss+"--"+"number="+number);
				}else if(intent.getAction().equals("com.sjg.yyt.RET_SET_REMOTE_DEFENCE")){
					String contactId = intent.getStringExtra("contactId");
					int state = intent.getIntExtra("state", -1);
					// Only a successful set (state 0) on contact id "1" triggers a re-query of
					// defence states.
					if(state == 0 && contactId.equals("1")){
						P2PHandler.getInstance().getDefenceStates(contactId, "0");
					}
				}
			}
		};

	/**
	 * Runs after the views are injected; every listener goes to this activity's onClick.
	 */
	@AfterViews
	public void init() {
		titleTv.setOnClickListener(this);
		addManuallyV.setOnClickListener(this);
		localIpcV.setOnClickListener(this);
		isFirstRefresh  = true;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// Paired with unregisterReceiver in onDestroy; the receiver only hears actions added
			// to this filter.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.sjg.yyt.refresh.contants");
			filter.addAction("com.sjg.yyt.GET_FRIENDS_STATE");
			filter.addAction("com.sjg.yyt.LOCAL_DEVICE_SEARCH_END");
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addAction("com.sjg.yyt.ACK_RET_CHECK_PASSWORD");
			filter.addAction("com.sjg.yyt.RET_GET_REMOTE_DEFENCE");
			filter.addAction("com.sjg.yyt.SETTING_WIFI_SUCCESS");
			filter.addAction("com.sjg.yyt.DIAPPEAR_ADD");
			filter.addAction("com.sjg.yyt.ADD_CONTACT_SUCCESS");
			filter.addAction("com.sjg.yyt.DELETE_DEVICE_ALL");
			registerReceiver(mReceiver, filter);

		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed before unregistering so a still-showing dialog does not outlive the activity
		// window.
		dismissPrg();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs on a worker thread, so the blocking wait below does not freeze the UI.
	 */
	@Background
	public void getData() {
		FList flist = FList.getInstance();
		flist.searchLocalDevice();
		// With no devices, no message 20 is sent; the dialog is left for the search-end broadcast
		// or the user to close.
		if (flist.size() == 0) {
			return;
		}
		refreshEnd = false;
		flist.updateOnlineState();
		flist.getDefenceState();
		flist.getCheckUpdate();
		// 等待刷新结束
		while (!refreshEnd) {
			Utils.sleepThread(1000);
		}
		List<LocalDevice> localDevices = FList.getInstance().getLocalDevicesNoAP();
		handler.sendEmptyMessage(20);
	}

	/**
	 * prg stays null until the first tap on the local option, hence the null check.
	 */
	private void dismissPrg() {
		if (prg != null && prg.isShowing()) {
			prg.dismiss();
		}
	}

	/**
	 * Marshalled to the UI thread so the handler, receiver or worker code can call it.
	 */
	@UiThread
	public void showToast(String text) {
		ToastUtils.showToast(text);
	}

	@UiThread
	public void listLocalDevices() {
		dismissPrg();
		if (isFirstRefresh) {
			LocalDeviceListActivity_.intent(this).start();
		isFirstRefresh = false;
		}
		
	}
	
	private NetworkProgressDialog progressDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_add_manually:
			IpcAddManuallyActivity_.intent(this).start();
			break;

		case R.id.tv_title:
			finish();
			break;

		case R.id.rl_local_ipc:
			isFirstRefresh = true;
			// Indeterminate and cancelable; cancelling closes only the dialog and does not stop
			// getData.
			prg = ProgressDialog.show(this, "", "正在查找本地摄像头...", true, true);
			getData();
			break;

		default:
			break;
		}

	}
}
