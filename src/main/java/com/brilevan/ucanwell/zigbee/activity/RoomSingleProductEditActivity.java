/*
 * Edits a room. It fetches the room's product entries from the web service into a checkable list,
 * and lets the user rename the room and pick a header image. On save it applies the changes to the
 * group over the serial link. Saving runs on a background thread and posts its toast and progress
 * dialog to the UI thread. It appends "#" and the image index to the name, then adds or removes
 * each device whose check mark differs from its recorded original. The rewritten member set is
 * saved and returned as the "edited_room" extra with RESULT_OK, and the activity finishes.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.adapter.RoomDeviceEditSingleProductAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Room;
import com.brilevan.ucanwell.zigbee.misc.NameLengthFilter;
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.GroupInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 房间编辑
 */
@EActivity(R.layout.activity_room_single_product_edit)
public class RoomSingleProductEditActivity extends BaseActivity {

    private static final String TAG = "RoomSingleProductEditActivity";

    /**
     * Same key, "room_id", that RoomSettingActivity uses when it starts its edit screen.
     */
    public static final String EXTRA_ROOM_ID = "room_id";

    /**
     * Request code for the image picker, checked in onActivityResult.
     */
    public static final int REQUEST_PICK_IMG = 1;

    /**
     * The extra name that RoomSettingActivity.onResult reads the edited Room from.
     */
    public static final String KEY_EDITED_ROOM = "edited_room";

    @ViewById(R.id.iv_back)
    ImageView backIv;

    @ViewById(R.id.et_room_name)
    EditText roomNameEt;
    @ViewById(R.id.iv_add_image)
    ImageView addImageIv;
    @ViewById(R.id.lv_device)
    ListView deviceLv;
    @ViewById(R.id.tv_save)
    TextView saveTv;
    @ViewById(R.id.room_head)
    View roomHeadV;
    @ViewById(R.id.tv_title)
    TextView titleTv;
    @ViewById(R.id.empty)
    View emptyV;

    private RoomDeviceEditSingleProductAdapter adapter;
    private List<Device> deviceList = new ArrayList<>();

    /**
     * Holds the check mark each deviceList entry had at the start, at the same index; saveRoom
     * sends a serial command only where device.checkMark now differs.
     */
    private List<Boolean> originStatus = new ArrayList<>();

    private Map<String, DeviceInfo> deviceInfoMap = DeviceStateManager.getInstance().getDeviceInfoMap();

    private int roomImgNo = 0;

    private int roomId;

    private ProgressDialog prg;

    /**
     * The room whose group id, old name and members saveRoom reads, then overwrites and returns.
     */
    Room curRoom;

    private UCanWellService service = ServiceGenerator.createService(UCanWellService.class);

    /**
     * Rows of the product list. The item click handler indexes this list by row position, so the
     * adapter's rows must be in the same order.
     */
    private List<SingleProductDetailResult.DataBean> datas = new ArrayList<>();

    public void pickImage() {
        Intent intent = new Intent(this, RoomPictureActivity_.class);
        startActivityForResult(intent, REQUEST_PICK_IMG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_IMG && resultCode == RESULT_OK) {
            // A result without the extra falls back to image 0. The index is kept for saveRoom,
            // which appends it to the name.
            roomImgNo = data.getIntExtra("room_img_no", 0);
            roomHeadV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo]);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initEvents() {
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        roomHeadV.setOnClickListener(this);
    }

    @AfterViews
    public void init() {
        roomId = getIntent().getIntExtra(EXTRA_ROOM_ID, 0);

        // The filter limits only the typed part; saveRoom later appends "#" and the image index,
        // so the stored group name is longer.
        InputFilter[] filters = {new NameLengthFilter(10)};
        roomNameEt.setFilters(filters);

        roomHeadV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo]);

        adapter = new RoomDeviceEditSingleProductAdapter(this);

        deviceLv.setAdapter(adapter);

        // Tapping a row flips the check flag on its data bean and redraws the list; nothing is
        // sent until save.
        deviceLv.setOnItemClickListener((parent, view, position, id) -> {
            SingleProductDetailResult.DataBean dataBean = datas.get(position);
            dataBean.setCheck(!dataBean.isCheck());
            adapter.notifyDataSetChanged();
        });

        roomHeadV.setBackgroundResource(RoomAddActivity.roomImg[roomImgNo]);

        getSingleProductDetail(roomId);

    }

    private void getSingleProductDetail(int roomId) {
        // The request is built from the room id as a string. subscribeOn(io) runs the call off the
        // main thread, and observeOn(mainThread) delivers detailResult or netError on the UI
        // thread so they can touch the adapter.
        Subscription subscription = service.getSingleGroupDetail(ParamsHelper.singleProductDetail("" + roomId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> detailResult(result),
                        throwable -> netError(throwable));
        addNetSubscription(subscription);
    }

    final void detailResult(SingleProductDetailResult result) {
        // An errcode of 0 means success; any other value only shows the server's message and
        // leaves the current rows in place.
        if (result.getErrcode() == 0) {
            // The list is cleared before refilling so a repeated fetch does not append duplicates;
            // null or empty data leaves it empty. The domain goes to the adapter before the
            // redraw.
            datas.clear();
            adapter.setDomain(result.getDomain());
            List<SingleProductDetailResult.DataBean> data = result.getData();
            if (data != null && data.size() > 0) {
                datas.addAll(data);
            }
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    @UiThread
    public void showToast(String str) {
        ToastUtils.showToast(str);
    }

    @Background
    public void saveRoom() {
        Serial serial = MyApp.getInstance().getSerial();

        String roomName = roomNameEt.getText().toString();

        // An empty name stops the save before the progress dialog appears and before any serial
        // command.
        if (TextUtils.isEmpty(roomName)) {
            showToast("房间名不能为空");
            return;
        }

        showPrg();

        long now = System.currentTimeMillis();
        // Example: name "Bed" with roomImgNo 2 becomes "Bed#2"; if curRoom.groupName is already
        // "Bed#2", no rename command is sent.
        roomName += "#" + roomImgNo;
        if (!roomName.equals(curRoom.groupName)) {
            serial.changeGroupName((short) curRoom.groupId, roomName.getBytes());
        }
        Debugger.logD("Time 1", (System.currentTimeMillis() - now) + "ms");

        // A fixed 150 ms pause follows the rename step, whether or not a rename was sent.
        SystemClock.sleep(150);
        curRoom.groupName = roomName;

        GroupInfo curGroupInfo = new GroupInfo();
        curGroupInfo.setGroupId((short) curRoom.groupId);
        curGroupInfo.setGroupName(roomName);
        // The set starts from the current members, so only changed devices are added or removed.
        // Adding a uid already present, or removing an absent one, leaves the set as it was.
        Set<Integer> members = new HashSet<>();
        for (int member : curRoom.members) members.add(member);

        now = System.currentTimeMillis();
        for (int i = 0; i < deviceList.size(); ++i) {
            Device device = deviceList.get(i);

            if (device.checkMark != originStatus.get(i)) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setUId(device.deviceUId);

                if (device.checkMark) {
                    members.add(device.deviceUId);
                    serial.addDeviceToGroup(deviceInfo, curGroupInfo);
                } else {
                    members.remove(device.deviceUId);
                    serial.deleteDeviceFromGroup(deviceInfo, curGroupInfo);
                }
                // Each changed device adds a 300 ms pause, so three changes cost about 900 ms of
                // waiting on this thread.
                SystemClock.sleep(300);
            }

        }

        Debugger.logD("Time 2", (System.currentTimeMillis() - now) + "ms");

        now = System.currentTimeMillis();
        // The array is rebuilt from the set, so its order follows HashSet iteration rather than
        // the old member order.
        Object[] objs = members.toArray();
        curRoom.members = new int[objs.length];
        for (int i = 0; i < objs.length; ++i) curRoom.members[i] = (int) objs[i];

        // The stored members come from the check marks, not from any reply to the serial calls.
        curRoom.save();

        Intent data = new Intent();
        data.putExtra(KEY_EDITED_ROOM, curRoom);

        // The dialog is closed before setResult and finish.
        closePrg();

        Debugger.logD("Time 3", (System.currentTimeMillis() - now) + "ms");
        setResult(RESULT_OK, data);
        finish();
    }

    @UiThread
    public void showPrg() {
        // Any earlier dialog is dismissed first, so prg always refers to the one on screen. The
        // dialog is indeterminate and cancelable.
        if (prg != null)
            prg.dismiss();
        prg = ProgressDialog.show(this, "", "请稍后...", true, true);
    }

    @UiThread
    public void closePrg() {
        if (prg != null)
            prg.dismiss();
    }

    /**
     * Listeners are attached in initEvents. The header view opens the picker, and save starts
     * saveRoom.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                saveRoom();
                break;
            case R.id.room_head:
                pickImage();
                break;
            default:
                break;
        }
    }
}
