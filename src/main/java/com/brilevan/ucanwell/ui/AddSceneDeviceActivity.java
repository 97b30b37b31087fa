/*
 * Builds one scene step: a device picked in ChooseDeviceActivity, an on or off command, and a
 * delay of 1, 3 or 5 seconds. In edit mode, onCreate reads the SceneDevice extra, and init then
 * shows its product name and checks the matching options. The command and delay boxes each act as
 * an exclusive group. complete checks that a device, a command and a delay are chosen, then
 * returns mDevice under KEY_DEVICE with RESULT_OK.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.bean.SceneDevice;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.utils.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_add_scene_device)
public class AddSceneDeviceActivity extends BaseActivity implements View.OnClickListener {

	@ViewById(R.id.ll_whoops)
	View mAdd;
	
	@ViewById(R.id.tv_add_device)
	TextView mAddDeviceTv;

	@ViewById(R.id.iv_back)
	ImageView mBackIv;

	@ViewById(R.id.complete)
	TextView mComplete;
	
	@ViewById(R.id.check_power_on)
	CheckedTextView mPowerOnCheck;
	
	@ViewById(R.id.check_power_off)
	CheckedTextView mPowerOffCheck;
	
	@ViewById(R.id.check_1_second)
	CheckedTextView mOneSecondCheck;
	
	@ViewById(R.id.check_3_seconds)
	CheckedTextView mThreeSecondsCheck;
	
	@ViewById(R.id.check_5_seconds)
	CheckedTextView mFiveSecondsCheck;
	
	@ViewById(R.id.tv_custom_time)
	TextView mCustomTimeTv;

	public final static String KEY_TYPE = "key_type";
	
	public final static String KEY_DEVICE = "key_device";

	public final static int TYPE_ADD = 1;
	
	public final static int TYPE_EDIT = 2;
	
	public final static int REQUEST_ADD_DEVICE = 1;
	
	int type = TYPE_ADD;
	
	/**
	 * Null in add mode until a device is picked; in edit mode it is the step passed by the caller.
	 */
	SceneDevice mDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra(KEY_TYPE, TYPE_ADD);
		if(type == TYPE_EDIT){
			mDevice = (SceneDevice) getIntent().getSerializableExtra(KEY_DEVICE);
		}
	}

	@AfterViews
	public void init() {
		// The defaults are power on and a one-second delay; edit mode may override them below.
		mPowerOnCheck.setChecked(true);
		mPowerOffCheck.setChecked(false);
		mOneSecondCheck.setChecked(true);
		mThreeSecondsCheck.setChecked(false);
		mFiveSecondsCheck.setChecked(false);
		mPowerOnCheck.setOnClickListener(this);
		mPowerOffCheck.setOnClickListener(this);
		mOneSecondCheck.setOnClickListener(this);
		mThreeSecondsCheck.setOnClickListener(this);
		mFiveSecondsCheck.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		mCustomTimeTv.setOnClickListener(this);
		mComplete.setOnClickListener(this);
		if(this.type == TYPE_EDIT){
			// The step's type string is parsed as an integer product id, so it must hold digits; a
			// value such as "abc" throws NumberFormatException.
			int type = Integer.valueOf(mDevice.getType());
			ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(type);
			mAddDeviceTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mAddDeviceTv.setText(productInfoTable.getProductName());
			// Any command other than DT_TURN_ON checks the off option.
			if(mDevice.getCommand().equals("DT_TURN_ON")){
				mPowerOnCheck.setChecked(true);
				mPowerOffCheck.setChecked(false);
			}else{
				mPowerOnCheck.setChecked(false);
				mPowerOffCheck.setChecked(true);
			}
			// A time other than "1", "3" or "5", such as "2", matches no branch and leaves the
			// one-second default checked.
			if(mDevice.getTime().equals("1")){
				mOneSecondCheck.setChecked(true);
				mThreeSecondsCheck.setChecked(false);
				mFiveSecondsCheck.setChecked(false);
			}else if(mDevice.getTime().equals("3")){
				mOneSecondCheck.setChecked(false);
				mThreeSecondsCheck.setChecked(true);
				mFiveSecondsCheck.setChecked(false);
			}else if(mDevice.getTime().equals("5")){
				mOneSecondCheck.setChecked(false);
				mThreeSecondsCheck.setChecked(false);
				mFiveSecondsCheck.setChecked(true);
			}
		}
	}

	@Override
	protected void initViews() {
		
	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.complete:
			complete();
			break;
		case R.id.ll_whoops:
			intent.setClass(this, ChooseDeviceActivity_.class);
			intent.putExtra("key_title", this.getResources().getString(R.string.please_select_device));
			startActivityForResult(intent, REQUEST_ADD_DEVICE);
			break;
		case R.id.check_power_on:
			// Clicking a checked box unchecks it, which can leave no command selected; complete
			// then rejects the step.
			mPowerOnCheck.toggle();
			if(mPowerOnCheck.isChecked()){
				mPowerOffCheck.setChecked(false);
			}
			break;
		case R.id.check_power_off:
			mPowerOffCheck.toggle();
			if(mPowerOffCheck.isChecked()){
				mPowerOnCheck.setChecked(false);
			}
			break;
		case R.id.check_1_second:
			// Checking one delay clears the other two; unchecking leaves none selected.
			mOneSecondCheck.toggle();
			if(mOneSecondCheck.isChecked()){
				mThreeSecondsCheck.setChecked(false);
				mFiveSecondsCheck.setChecked(false);
			}
			break;
		case R.id.check_3_seconds:
			mThreeSecondsCheck.toggle();
			if(mThreeSecondsCheck.isChecked()){
				mOneSecondCheck.setChecked(false);
				mFiveSecondsCheck.setChecked(false);
			}
			break;
		case R.id.check_5_seconds:
			mFiveSecondsCheck.toggle();
			if(mFiveSecondsCheck.isChecked()){
				mOneSecondCheck.setChecked(false);
				mThreeSecondsCheck.setChecked(false);
			}
			break;
		}
	}

	/**
	 * The picker returns a DeviceTable, not a SceneDevice. In add mode a new step is created on
	 * first pick. In edit mode only mac and type are replaced, and command and time are set later
	 * in complete.
	 */
	@OnActivityResult(1)
	void onResult(int resultCode, @OnActivityResult.Extra("key_device") DeviceTable value) {
		if (resultCode == RESULT_OK) {
			if(mDevice == null){
				mDevice = new SceneDevice();
			}
			mDevice.setMac(value.getMac());
			mDevice.setType(""+value.getType());
			mAddDeviceTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// Shows the picked device's own name, whereas edit mode initially shows the product
			// name.
			mAddDeviceTv.setText(value.getDeviceName());
		}
	}
	private void complete(){
		// Validation runs in order: device, then command, then delay; the first failure shows its
		// toast and returns.
		if(mDevice == null){
			ToastUtils.showToast(R.string.please_add_device);
			return;
		}
		if(mPowerOnCheck.isChecked() || mPowerOffCheck.isChecked()){
			
		}else{
			ToastUtils.showToast(R.string.please_select_function);
			return;
		}
		
		if(mOneSecondCheck.isChecked() || mThreeSecondsCheck.isChecked() || mFiveSecondsCheck.isChecked()){
			
		}else{
			ToastUtils.showToast(R.string.please_select_delay_time);
			return;
		}
		String command;
		// The validation above ensures one command box is checked, so when power on is unchecked,
		// power off is the checked one.
		if(mPowerOnCheck.isChecked()){
			command = "DT_TURN_ON";
		}else{
			command = "DT_TURN_OFF";
		}
		// Maps the checked box to seconds, for example the three-second box gives 3, which is
		// stored as "3".
		int time = 0;
		if(mOneSecondCheck.isChecked()){
			time = 1;
		}else if(mThreeSecondsCheck.isChecked()){
			time = 3;
		}else if(mFiveSecondsCheck.isChecked()){
			time = 5;
		}
		
		mDevice.setCommand(command);
		mDevice.setTime(""+time);
		Intent intent = new Intent();
		// The caller reads this step under its own KEY_DEVICE key, which has the same value,
		// "key_device".
		intent.putExtra(KEY_DEVICE, mDevice);
		this.setResult(RESULT_OK, intent);
		finish();
	}
}
