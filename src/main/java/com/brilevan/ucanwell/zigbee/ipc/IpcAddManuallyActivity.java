/*
 * Form for adding a camera by id, name and password. next() checks the input in a fixed order and
 * stops at the first failure with a toast: id present, not starting with '0', at most nine
 * characters and numeric; id not already in FList; name present and not used by the active user's
 * contacts; password present, not starting with '0' and at most 30 characters; id not already
 * stored for that user. On success it fills saveContact, inserts it into FList, refreshes
 * local-device matching, sends the success broadcasts and closes the screen.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.NpcCommon;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.DataManager;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ipc_add_manually)
public class IpcAddManuallyActivity extends BaseActivity {
	@ViewById(R.id.iv_nav_back) ImageView navBackIv;
	@ViewById(R.id.tv_title) TextView titleTv;
	@ViewById(R.id.et_camera_id) EditText cameraIdEt;
	@ViewById(R.id.et_camera_name) EditText cameraNameEt;
	@ViewById(R.id.et_camera_pwd) EditText cameraPwdEt;
	@ViewById(R.id.tv_cancel) TextView cancelTv;
	@ViewById(R.id.tv_add) TextView addTv;
	/**
	 * One instance for the screen's life; fields set during a failed attempt are overwritten by
	 * the next one, and this object is what the broadcasts carry.
	 */
	private Contact saveContact = new Contact();
	
	@AfterViews
	public void init(){
		titleTv.setText(R.string.add_camera);
		// A camera picked from the LAN list comes with its id.
		cameraIdEt.setText(getIntent().getStringExtra("contactId"));
		navBackIv.setOnClickListener(this);
		addTv.setOnClickListener(this);
		cancelTv.setOnClickListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initEvents() {
		
	}

	public void next() {
		String input_id = cameraIdEt.getText().toString();
		String input_name = cameraNameEt.getText().toString();
		String input_pwd = cameraPwdEt.getText().toString();
		if (input_id == null || !input_id.trim().equals("")) {
			// For example, "0123" fails the leading-zero test, "1234567890" fails the length test
			// (10 > 9), and "123456" goes on to the numeric test.
			if (input_id.charAt(0) == '0' || input_id.length() > 9 || !Utils.isNumeric(input_id)) {
				T.show(this, R.string.device_id_invalid, Toast.LENGTH_SHORT);
				return;
			}
			
			FList flist = FList.getInstance();
			if (flist.isContact(input_id) != null) {
				T.showShort(this, R.string.contact_already_exist);
				return;
			}
			
			int type;
			if (input_id.charAt(0) == '0') {
				type = 3;
			} else {
				type = 0;
			}
			if (input_name == null || !input_name.trim().equals("")) {
				saveContact.contactId  = input_id;
				saveContact.contactType = type;
				saveContact.activeUser = NpcCommon.mThreeNum;
				saveContact.messageCount = 0;
				// Names are compared exactly, so "Cam" and "cam" count as different.
				List<Contact> lists = DataManager.findContactByActiveUser(this, NpcCommon.mThreeNum);
				for (Contact c : lists) {
					if (c.contactName.equals(input_name)) {
						T.showShort(this, R.string.device_name_exist);
						return;
					}
				}
				if (input_pwd != null && !input_pwd.trim().equals("")) {
				
					if (saveContact.contactType != 3) {
						if (input_pwd != null
								&& !input_pwd.trim().equals("")) {

							// For example, a 31-character password or one starting with '0' is
							// rejected.
							if (input_pwd.charAt(0) == '0' || input_pwd.length() > 30) {
								T.showShort(this, R.string.device_password_invalid);
								return;
							}
						}
					}

					// A second duplicate check, this time against the stored contacts of the
					// active user rather than the in-memory FList.
					List<Contact> contactlist = DataManager.findContactByActiveUser(this, NpcCommon.mThreeNum);
					for (Contact contact : contactlist) {
						if (contact.contactId.equals(saveContact.contactId)) {
							T.showShort(this, R.string.contact_already_exist);
							return;
						}
					}

					saveContact.contactName = input_name;
					saveContact.userPassword = input_pwd;

					// The plain password is kept in userPassword and the EntryPassword result in
					// contactPassword.
					String pwd = P2PHandler.getInstance().EntryPassword(input_pwd);
					saveContact.contactPassword = pwd;
					// Inserted and matched against local devices before broadcasting, so receivers
					// such as IpcAddActivity see the new contact when they re-read FList.
					FList.getInstance().insert(saveContact);
					FList.getInstance().updateLocalDeviceWithLocalFriends();
					sendSuccessBroadcast();
					finish();

				} else {
					T.showShort(this, R.string.input_password);
					return;
					
				}
			} else {
				T.showShort(this, R.string.input_contact_name);
				return;
			}
		} else {
			T.showShort(this, R.string.input_contact_id);
			return;
		}
	}
	
	/**
	 * Sends four broadcasts limited to this app's package. The refresh and ADD_CONTACT_SUCCESS
	 * ones carry saveContact, which IpcAddActivity listens for.
	 */
	public void sendSuccessBroadcast(){
		Intent refreshContans = new Intent();
		refreshContans.setAction("com.sjg.yyt.refresh.contants");
		refreshContans.setPackage(getPackageName());
		refreshContans.putExtra("contact", saveContact);
		sendBroadcast(refreshContans);
		
		Intent createPwdSuccess = new Intent();
		createPwdSuccess.setAction("com.sjg.yyt.UPDATE_DEVICE_FALG");
		createPwdSuccess.setPackage(getPackageName());
		// The extra named threeNum holds the new contact's id.
		createPwdSuccess.putExtra("threeNum", saveContact.contactId);
		sendBroadcast(createPwdSuccess);
		
		Intent add_success = new Intent();
		add_success.setAction("com.sjg.yyt.ADD_CONTACT_SUCCESS");
		add_success.setPackage(getPackageName());
		add_success.putExtra("contact", saveContact);
		sendBroadcast(add_success);//添加设备成功，通知刷新数据
		
		Intent refreshNearlyTell = new Intent();
		refreshNearlyTell.setAction("com.sjg.yyt.ACTION_REFRESH_NEARLY_TELL");
		refreshNearlyTell.setPackage(getPackageName());
		sendBroadcast(refreshNearlyTell);
		T.showShort(this, R.string.add_success);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_add:
			next();
			break;

		case R.id.tv_cancel:
			finish();
			break;

		case R.id.iv_nav_back:
			finish();
			break;

		default:
			break;
		}
		
	}
}
