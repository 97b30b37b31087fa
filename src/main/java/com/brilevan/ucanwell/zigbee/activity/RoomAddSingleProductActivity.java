/*
 * Lets the user create a room, or edit an existing one, by giving it a name, a picture and a set
 * of checked devices. init binds the adapter to the shared datas list. It pre-fills that list from
 * the launching intent when a room is being edited, then fetches ungrouped devices from the
 * service and appends them. Tapping a row toggles its check. Save joins the checked device ids and
 * sends one editSingleGroup request. On success the screen finishes and hands an edited room back.
 * Every request subscription goes into compositeSubscription, which onDestroy cancels.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.RoomDeviceAddSingleProductAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.misc.NameLengthFilter;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.NoGroupResult;
import com.brilevan.ucanwell.zigbee.result.SingleGroupResult;
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

@EActivity(R.layout.activity_room_add_single_product)
public class RoomAddSingleProductActivity extends BaseActivity {
	private static final String TAG = "RoomAddActivity";
	private ProgressDialog prg;

	@ViewById(R.id.tv_title)
	TextView titleTv;

	@ViewById(R.id.tv_right)
	TextView saveTv;

	@ViewById(R.id.iv_nav_back)
	ImageView backIv;

	@ViewById(R.id.iv_add_image)
	ImageView addImageIv;

	@ViewById(R.id.room_head)
	View roomHeadV;

	@ViewById(R.id.et_room_name)
	EditText roomNameEt;

	@ViewById(R.id.lv_device)
	ListView deviceLv;

	@ViewById(R.id.empty)
	View emptyV;

	private RoomDeviceAddSingleProductAdapter adapter;

	private List<Device> deviceList;
	private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

	private String groupIconPath = "";

	private List<DTConnectedDevice> mConnectedDeviceList = new ArrayList<>();

	public static final String EXTRA_ROOM_DO_MAIN = "extra_room_do_main";

	public static final String EXTRA_ROOM_DETAIL_BEAN = "extra_room_detail_bean";

	private UCanWellService service = ServiceGenerator.createService(UCanWellService.class);
	private CompositeSubscription compositeSubscription = new CompositeSubscription();
	/**
	 * Request code that links pickImage to the branch in onActivityResult.
	 */
	public static final int REQUEST_PICK_IMG = 0;
	public static final int WHAT_DATA_GET_DONE = 1;

	/**
	 * Room picture indices such as roomImgNo are taken modulo this array's length, so index 7
	 * selects element 1.
	 */
	public static int[] roomImg = {R.drawable.room_default_pic, R.drawable.room_livingroom_pic, R.drawable.room_bedroom_pic,
		R.drawable.room_kitchen_pic, R.drawable.room_outdoors_pic, R.drawable.room_study_pic};

	private int roomImgNo = 0;
	private Boolean saveClicked = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick changes the picture, and the returned index defaults to 0 when
		// the extra is absent.
		if (requestCode == REQUEST_PICK_IMG) {
			if (resultCode == RESULT_OK) {
				roomImgNo = data.getIntExtra("room_img_no", 0);
				roomHeadV.setBackgroundResource(roomImg[roomImgNo % roomImg.length]);
				// Once a picture is set, the add-image prompt is hidden.
				addImageIv.setVisibility(View.INVISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The adapter shares this list, so rows added from the intent and from the network appear in
	 * that order.
	 */
	private List<NoGroupResult.DataBean> datas = new ArrayList<>();
	private SingleGroupResult.DataBean room;
	private ArrayList<SingleProductDetailResult.DataBean> detailResultBeans;

	@Override
	public void netError(Throwable throwable) {
		super.netError(throwable);
		// Dismisses the dialog that init opened, so a failed request does not leave it showing.
		closePrg();
	}

	private void getNoGroup() {
		// The request runs on the io scheduler and delivers its result on the main thread, where
		// the adapter may be touched.
		Subscription noGroupSub = service.noGroup(ParamsHelper.getNoGroup())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribeOn(Schedulers.io())
			.subscribe(
				result -> noGroupResult(result),
				error -> netError(error));
		compositeSubscription.add(noGroupSub);
	}

	/**
	 * Receives the ungrouped-device reply. Errcode 0 means success, and anything else only shows
	 * the server message.
	 */
	final void noGroupResult(NoGroupResult result) {
		closePrg();
		if (result.getErrcode() == 0) {
			List<NoGroupResult.DataBean> dataBeanList = result.getData();
			if (dataBeanList != null && dataBeanList.size() > 0) {
				// Appends after any rows pre-filled from the intent, and a null or empty list adds
				// nothing.
				datas.addAll(dataBeanList);
			}
			// The reply's domain replaces the one taken from the intent.
			adapter.setDomain(result.getDomain());
			adapter.notifyDataSetChanged();
		} else {
			ToastUtils.showToast(result.getErrmsg());
		}
	}

	private void addSingleGroup(String device_ids) {
		String room_name = roomNameEt.getText().toString();
		if (TextUtils.isEmpty(room_name)) {
			ToastUtils.showToast(R.string.room_name_emtpy);
		} else {
			// A null room id makes the request for a new room, and an edit sends the existing id.
			// The picture index goes as a string, for example "3".
			Subscription addGroupSub = service.editSingleGroup(ParamsHelper.editSingleGroup(room == null ? null : room.getId(), room_name, roomImgNo + "", device_ids))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(
					result -> editResult(result),
					error -> netError(error));
			compositeSubscription.add(addGroupSub);
		}
	}

	/**
	 * Whether adding or editing, success always closes the screen, while an error keeps it open
	 * with the name and selection intact.
	 */
	final void editResult(BaseResult result) {
		if (result.getErrcode() == 0) {
			ToastUtils.showToast(R.string.add_success);
			if (room != null) {
				// the edited room goes back to its screen (RoomSingleProductSettingActivity)
				room.setRoom_name(roomNameEt.getText().toString());
				room.setImg(roomImgNo + "");
				setResult(RESULT_OK, new Intent().putExtra("extra_room_bean", room));
			}
			finish();
		} else {
			ToastUtils.showToast(result.getErrmsg());
		}
	}

	private void pickImage() {
		Intent intent = new Intent(this, RoomPictureActivity_.class);
		startActivityForResult(intent, REQUEST_PICK_IMG);
	}

	@AfterViews
	public void init() {
		// The adapter must exist before initIntentData runs, because that method sets its domain
		// and notifies it.
		adapter = new RoomDeviceAddSingleProductAdapter(this);
		adapter.setDeviceList(datas);
		deviceLv.setAdapter(adapter);

		titleTv.setText(R.string.add_room);
		titleTv.setOnClickListener(this);
		saveTv.setVisibility(View.VISIBLE);
		saveTv.setText(R.string.save);

		initIntentData();
		// The dialog opened here is closed by noGroupResult or netError.
		showPrg();
		getNoGroup();

		// Room names typed here pass through NameLengthFilter, constructed with 10.
		InputFilter[] filters = {new NameLengthFilter(10)};
		roomNameEt.setFilters(filters);

		backIv.setOnClickListener(this);
		saveTv.setOnClickListener(this);
		addImageIv.setOnClickListener(this);

		// The click position indexes datas directly and flips that entry's check, which saveRoom
		// later reads.
		deviceLv.setOnItemClickListener((parent, view, position, id) -> {
			NoGroupResult.DataBean dataBean = datas.get(position);
			dataBean.setCheck(!dataBean.isCheck());
			adapter.notifyDataSetChanged();
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending requests so their callbacks do not reach the views of a destroyed
		// activity.
		compositeSubscription.unsubscribe();
	}

	private void initIntentData() {
		Intent intent = this.getIntent();
		// A present room bean switches the screen into edit mode, and a missing one leaves it in
		// add mode.
		room = (SingleGroupResult.DataBean) intent.getSerializableExtra("extra_room_bean");
		detailResultBeans = (ArrayList<SingleProductDetailResult.DataBean>) intent.getSerializableExtra(RoomAddSingleProductActivity.EXTRA_ROOM_DETAIL_BEAN);
		String domain = intent.getStringExtra(RoomAddSingleProductActivity.EXTRA_ROOM_DO_MAIN);
		adapter.setDomain(domain);
		if (room != null) {
			titleTv.setText(R.string.edit_room);
			roomNameEt.setText(room.getRoom_name());
			// Places the cursor after the existing name.
			Selection.setSelection(roomNameEt.getText(), room.getRoom_name()
				.length());
			// The room keeps its picture unless another one is picked.
			roomImgNo = Integer.parseInt(room.getImg());
			// A non-numeric img value makes the parseInt call above throw NumberFormatException.
			roomHeadV.setBackgroundResource(roomImg[roomImgNo % roomImg.length]);
			addImageIv.setVisibility(View.INVISIBLE);
			if (detailResultBeans != null) {
				for (SingleProductDetailResult.DataBean detailResultBean : detailResultBeans) {
					NoGroupResult.DataBean dataBean = new NoGroupResult.DataBean();
					// The room's current devices are added already checked, so saving unchanged
					// keeps them in the room.
					dataBean.setCheck(true);
					dataBean.setMac(detailResultBean.getMac());
					dataBean.setDevice_id(detailResultBean.getDevice_id());
					dataBean.setDeviceName(detailResultBean.getDeviceName());
					dataBean.setIs_bind(detailResultBean.getIs_bind());
					dataBean.setImage(detailResultBean.getImage());

					datas.add(dataBean);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void saveDevice(DeviceInfo deviceInfo) {

		// Reuses the stored Device with the same UId, or creates a new one.
		Device device = Device.getDeviceByDeviceUId(deviceInfo.getUId());
		if (device == null) {
			device = new Device();
		}
		device.deviceName = deviceInfo.getDeviceName();
		device.uId = 0;
		device.deviceUId = deviceInfo.getUId();
		device.deviceId = deviceInfo.getDeviceId();
		device.zoneType = deviceInfo.zoneType;

		// The first set capability flag, in this order, picks controlType: a switchable and
		// dimmable device gets 1. With no flag set, controlType keeps its earlier value.
		if (deviceInfo.hasSwitchable == 1) {
			device.controlType = 1;
		} else if (deviceInfo.hasSensor == 1) {
			device.controlType = 2;
		} else if (deviceInfo.hasColourable == 1) {
			device.controlType = 3;
		} else if (deviceInfo.hasDimmable == 1) {
			device.controlType = 4;
		} else if (deviceInfo.hasThermometer == 1) {
			device.controlType = 5;
		} else if (deviceInfo.hasPowerUsage == 1) {
			device.controlType = 6;
		}
		device.save();
	}

	@UiThread
	public void showToast(String error) {
		ToastUtils.showToast(error);
	}

	private Map<String, DeviceInfo> mDeviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

	int cnt = 0;
	int deviceSum = 0;

	public void saveRoom() {
		StringBuffer deviceIds = new StringBuffer();
		// Joins the checked ids with a trailing comma: ids 3 and 8 give "3,8,", which becomes
		// "3,8" below.
		for (NoGroupResult.DataBean data : datas) {
			if (data.isCheck()) {
				deviceIds.append(data.getDevice_id());
				deviceIds.append(",");
			}
		}
		String result = deviceIds.toString();

		// Empty only when nothing is checked, so no request is sent without devices.
		if (TextUtils.isEmpty(result)) {
			ToastUtils.showToast(R.string.empty_select_room);
		} else {
			// drop the trailing comma
			result = result.substring(0, result.length() - 1);
			addSingleGroup(result);
		}


	}

	@UiThread
	public void showPrg() {
		// Dismisses a dialog that is still showing before opening a new one, so only one is
		// visible. The final true lets the user cancel it.
		if (prg != null && prg.isShowing()) {
			prg.dismiss();
		}
		prg = ProgressDialog.show(this, "", "请稍后...", true, true);
	}

	@UiThread
	public void closePrg() {
		if (prg != null && prg.isShowing()) {
			prg.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes the dialog whenever the screen leaves the foreground.
		closePrg();
	}

	@Override
	public void onClick(View v) {
		// Only the back, picture and save views are handled here, and clicks on any other view do
		// nothing.
		switch (v.getId()) {
			case R.id.iv_nav_back:
				finish();
				break;
			case R.id.iv_add_image:
				pickImage();
				break;
			case R.id.tv_right:
				saveRoom();
				break;
		}
	}
}
