/*
 * Lets the user assign a room to each device being joined, then saves the list under the current
 * user. onCreate runs initViews, initEvents and initData in that order, because listeners need the
 * found views and the adapter needs the list view. showRoomMenu records which row is being edited
 * and slides up a room menu. Picking a room passes that row and the room's name to the adapter,
 * and any tap on the overlay or a room slides the menu away.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.adapter.DeviceJoinNetAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceJoinNetActivity extends BaseActivity {

	private View mVBack;
	private View mVSure;
	private ListView mVListView;

	private View mVIconChange;
	private View mVIconMenus;
	private View mVSittingRoom;
	private View mVStudy;
	private View mVGate;
	private View mVBedroom;
	private View mVKitchen;

	private DeviceJoinNetAdapter mAdapter;

	/**
	 * Row index set by showRoomMenu and read by the room clicks; it is 0 until showRoomMenu is
	 * first called.
	 */
	private int mCurrentPostion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_join_net);
		initViews();
		initEvents();
		initData();
	}

	@Override
	protected void initViews() {
		mVBack = findViewById(R.id.back);
		mVSure = findViewById(R.id.sure);
		mVListView = (ListView) findViewById(R.id.list);

		mVIconChange = findViewById(R.id.iconChange);
		mVIconMenus = findViewById(R.id.iconMenus);
		mVSittingRoom = findViewById(R.id.sitting_room);
		mVStudy = findViewById(R.id.study);
		mVGate = findViewById(R.id.gate);
		mVBedroom = findViewById(R.id.bedroom);
		mVKitchen = findViewById(R.id.kitchen);
	}

	@Override
	protected void initEvents() {
		mVBack.setOnClickListener(this);
		mVSure.setOnClickListener(this);

		mVIconChange.setOnClickListener(this);
		mVSittingRoom.setOnClickListener(this);
		mVStudy.setOnClickListener(this);
		mVGate.setOnClickListener(this);
		mVBedroom.setOnClickListener(this);
		mVKitchen.setOnClickListener(this);
	}

	/**
	 * Fills the list with three fixed entries with uids 1 to 3; this method loads nothing from
	 * storage.
	 */
	private void initData() {
		List<Device> list = new ArrayList<>();
		Device device = new Device();
		device.deviceName = "人体传感器";
		device.deviceUId = 1;
		list.add(device);

		Device deviceInfo1 = new Device();
		deviceInfo1.deviceName = "色温灯";
		deviceInfo1.deviceUId = 2;
		list.add(deviceInfo1);

		Device deviceInfo2 = new Device();
		deviceInfo2.deviceName = "插座";
		deviceInfo2.deviceUId = 3;
		list.add(deviceInfo2);

		mAdapter = new DeviceJoinNetAdapter(this);
		mAdapter.setData(list);
		mVListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			sure();
			break;

		// Tapping the overlay only closes the menu, without choosing a room.
		case R.id.iconChange:
			hideIconMenus();
			break;
		case R.id.sitting_room:
			hideIconMenus();
			mAdapter.roomSelect(mCurrentPostion, getString(R.string.sitting_room));
			break;
		case R.id.study:
			hideIconMenus();
			mAdapter.roomSelect(mCurrentPostion, getString(R.string.study));
			break;
		case R.id.gate:
			hideIconMenus();
			mAdapter.roomSelect(mCurrentPostion, getString(R.string.gate));
			break;
		case R.id.bedroom:
			hideIconMenus();
			mAdapter.roomSelect(mCurrentPostion, getString(R.string.bedroom));
			break;
		case R.id.kitchen:
			hideIconMenus();
			mAdapter.roomSelect(mCurrentPostion, getString(R.string.kitchen));
			break;
		default:
			break;
		}
	}

	/**
	 * Stamps each device with the current user's uid, then saves it. Integer.valueOf throws
	 * NumberFormatException on non-numeric text, and a null user throws before any save. Returns
	 * RESULT_OK to the caller.
	 */
	private void sure() {
		UserTable user = MyApp.getInstance().getCurrentUser();

		List<Device> list = mAdapter.getData();
		for (Device device : list) {
			device.uId = Integer.valueOf(user.getUid());
			device.save();
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Both views are made visible before their animations start: the menu slides up from the
	 * bottom while the overlay fades in.
	 */
	private void showIconMenus() {
		Animation animation_menu = AnimationUtils.loadAnimation(this, R.anim.from_bottom_to_up);
		Animation animation_change = AnimationUtils.loadAnimation(this, R.anim.listview_fade_in);
		mVIconMenus.setVisibility(View.VISIBLE);
		mVIconMenus.startAnimation(animation_menu);
		mVIconChange.setVisibility(View.VISIBLE);
		mVIconChange.startAnimation(animation_change);
	}

	/**
	 * The menu slides down first; only when that animation ends are the menu and the overlay
	 * hidden, so both stay shown while the menu moves.
	 */
	private void hideIconMenus() {
		Animation animation_menu = AnimationUtils.loadAnimation(this, R.anim.from_current_to_down);

		animation_menu.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Animation fadeOut = AnimationUtils.loadAnimation(DeviceJoinNetActivity.this,
						R.anim.listview_fade_out);
				mVIconMenus.setVisibility(View.INVISIBLE);
				mVIconChange.startAnimation(fadeOut);
				mVIconChange.setVisibility(View.INVISIBLE);
			}
		});
		mVIconMenus.startAnimation(animation_menu);
	}

	/**
	 * Entry point for opening the room menu on a given row; that row receives the next room
	 * picked.
	 */
	public void showRoomMenu(int postion) {
		mCurrentPostion = postion;
		showIconMenus();
	}

}
