/*
 * Drives a TV infrared remote screen. A tap looks up the learned infrared code for that button's
 * fixed key number on the current device and sends it through MyApp's Serial instance, but only if
 * the Zigbee device is reported online. A long press asks for a name and stores the same code on
 * the gateway under a new numeric id. To choose ids that do not clash, onCreate registers a
 * broadcast receiver and asks Serial for all stored IR data names, collecting each record that
 * arrives; onDestroy unregisters the receiver. Tapping the title opens a reusable rename dialog,
 * and the mKey field carries the chosen key number from the click handlers to work or
 * saveRemoteDataToSerial.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.IRDataInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class names only OnLongClickListener, yet initEvents passes this to setOnClickListener. The
 * click-listener type, and so the route into onClick, must therefore come from BaseActivity.
 */
public class IRTvDeviceActivity extends BaseActivity implements View.OnLongClickListener {
    private View mVBack;
    private TextView mVTitle;
    private View mVPower;
    private View mVTvav;
    private View mVMenu;
    private View mVSound;
    private View mVBt1;
    private View mVBt2;
    private View mVBt3;
    private View mVBt4;
    private View mVBt5;
    private View mVBt6;
    private View mVBt7;
    private View mVBt8;
    private View mVBt9;
    private View mVBt0;
    private View mVNum;
    private View mVBtBack;
    private View mVAdd;
    private View mVMin;
    private View mVUp;
    private View mVDown;
    private View mVLeft;
    private View mVRight;
    private View mVOK;
    private View mVNext;
    private View mVForward;
    /**
     * Starts as the field in an inflated layout that is never shown. The first call to editDevice
     * replaces it with the dialog's own EditText, and the rename and keyboard code then read
     * whichever field it holds.
     */
    private EditText mVDeviceName;
    private View mVDeviceEdit;
    private ETDevice mDevice;
    /**
     * Key number of the button pressed last. It is set by onClick or onLongClick and read by work
     * and saveRemoteDataToSerial, so it must be set before either of those runs.
     */
    private int mKey;

    /**
     * Created on the first title tap and reused afterwards, so its listeners and text watcher are
     * attached only once.
     */
    private DeviceNameEditDialog editDialog;
    /**
     * Message code for the delayed keyboard call that editDevice posts and MyHandler handles.
     */
    private static final int WHAT_SHOW_INPUTMETHOD = 0x0100;

    /**
     * IR data records known for the gateway: the ones broadcast back after getIrdata, plus the
     * ones saved from this screen. The list is used only to find the next free id.
     */
    private List<IRDataInfo> irDataInfos = new ArrayList<>();
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Static, and it holds the activity only weakly, so a delayed message still in the queue does
     * not keep a closed activity reachable.
     */
    static class MyHandler extends Handler {
        public WeakReference<IRTvDeviceActivity> mTarget;

        public MyHandler(IRTvDeviceActivity t) {
            mTarget = new WeakReference<>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message if the activity is gone or finishing, so no keyboard call runs
            // against a dead screen.
            if (mTarget.get() != null && !mTarget.get().isFinishing()) {
                if (msg.what == WHAT_SHOW_INPUTMETHOD) {
                    // hideInputMethod passes true to InputMethodUtils. The dialog buttons pass
                    // false when they close the dialog.
                    mTarget.get().hideInputMethod();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_tv_device);
        // Views must be found before initEvents and initLongClickEvents attach listeners, and
        // initData writes the title into the mVTitle found here. getIrdata runs last and starts
        // the id lookup.
        initViews();
        initEvents();
        initLongClickEvents();
        initData();
        getIrdata();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in getIrdata, which onCreate reaches on every normal
        // start.
        unregisterReceiver(allIrDataReceiver);
    }

    /**
     * Maps each remote button to a fixed key number and sends it at once; the title and back
     * buttons send nothing. These numbers must match the ones in onLongClick, or a code saved with
     * a long press would belong to a different key than the one a tap sends.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.up:
                mKey = 8235;
                work();
                break;
            case R.id.add:
                mKey = 8201;
                work();
                break;
            case R.id.left:
                mKey = 8237;
                work();
                break;
            case R.id.right:
                mKey = 8239;
                work();
                break;
            case R.id.title:
                editDevice();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.power:
                mKey = 8203;
                work();
                break;
            case R.id.min:
                mKey = 8193;
                work();
                break;
            case R.id.ok:
                mKey = 8233;
                work();
                break;
            case R.id.down:
                mKey = 8241;
                work();
                break;
            case R.id.sound:
                mKey = 8205;
                work();
                break;
            case R.id.next:
                mKey = 8195;
                work();
                break;
            case R.id.forward:
                mKey = 8199;
                work();
                break;
            case R.id.tvav:
                mKey = 8229;
                work();
                break;
            case R.id.menu:
                mKey = 8197;
                work();
                break;
            case R.id.bt1:
                mKey = 8207;
                work();
                break;
            case R.id.bt2:
                mKey = 8209;
                work();
                break;
            case R.id.bt3:
                mKey = 8211;
                work();
                break;
            case R.id.bt4:
                mKey = 8213;
                work();
                break;
            case R.id.bt5:
                mKey = 8215;
                work();
                break;
            case R.id.bt6:
                mKey = 8217;
                work();
                break;
            case R.id.bt7:
                mKey = 8219;
                work();
                break;
            case R.id.bt8:
                mKey = 8221;
                work();
                break;
            case R.id.bt9:
                mKey = 8223;
                work();
                break;
            case R.id.bt0:
                mKey = 8227;
                work();
                break;
            case R.id.num:
                mKey = 8225;
                work();
                break;
            case R.id.bt_back:
                mKey = 8231;
                work();
                break;
            // Any other view does nothing, and mKey keeps its previous value.
            default:
                break;
        }
    }

    /**
     * Uses the same button-to-number map as onClick, but opens a naming dialog instead of sending,
     * so the learned code for that key can be saved to the gateway. Returning true consumes the
     * long press, so no click follows it.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.up:
                mKey = 8235;
                break;
            case R.id.add:
                mKey = 8201;
                break;
            case R.id.left:
                mKey = 8237;
                break;
            case R.id.right:
                mKey = 8239;
                break;
            case R.id.power:
                mKey = 8203;
                break;
            case R.id.min:
                mKey = 8193;
                break;
            case R.id.ok:
                mKey = 8233;
                break;
            case R.id.down:
                mKey = 8241;
                break;
            case R.id.sound:
                mKey = 8205;
                break;
            case R.id.next:
                mKey = 8195;
                break;
            case R.id.forward:
                mKey = 8199;
                break;
            case R.id.tvav:
                mKey = 8229;
                break;
            case R.id.menu:
                mKey = 8197;
                break;
            case R.id.bt1:
                mKey = 8207;
                break;
            case R.id.bt2:
                mKey = 8209;
                break;
            case R.id.bt3:
                mKey = 8211;
                break;
            case R.id.bt4:
                mKey = 8213;
                break;
            case R.id.bt5:
                mKey = 8215;
                break;
            case R.id.bt6:
                mKey = 8217;
                break;
            case R.id.bt7:
                mKey = 8219;
                break;
            case R.id.bt8:
                mKey = 8221;
                break;
            case R.id.bt9:
                mKey = 8223;
                break;
            case R.id.bt0:
                mKey = 8227;
                break;
            case R.id.num:
                mKey = 8225;
                break;
            case R.id.bt_back:
                mKey = 8231;
                break;
            // Only the 25 views wired in initLongClickEvents reach this handler, and each of them
            // has a case above. This branch would reuse the last key number.
            default:
                break;
        }
        showIrDataNameDialog();
        return true;
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVTitle = (TextView) findViewById(R.id.title);
        mVPower = findViewById(R.id.power);
        mVTvav = findViewById(R.id.tvav);
        mVMenu = findViewById(R.id.menu);
        mVSound = findViewById(R.id.sound);
        mVBt1 = findViewById(R.id.bt1);
        mVBt2 = findViewById(R.id.bt2);
        mVBt3 = findViewById(R.id.bt3);
        mVBt4 = findViewById(R.id.bt4);
        mVBt5 = findViewById(R.id.bt5);
        mVBt6 = findViewById(R.id.bt6);
        mVBt7 = findViewById(R.id.bt7);
        mVBt8 = findViewById(R.id.bt8);
        mVBt9 = findViewById(R.id.bt9);
        mVBt0 = findViewById(R.id.bt0);
        mVNum = findViewById(R.id.num);
        mVBtBack = findViewById(R.id.bt_back);
        mVAdd = findViewById(R.id.add);
        mVMin = findViewById(R.id.min);
        mVUp = findViewById(R.id.up);
        mVDown = findViewById(R.id.down);
        mVLeft = findViewById(R.id.left);
        mVRight = findViewById(R.id.right);
        mVOK = findViewById(R.id.ok);
        mVNext = findViewById(R.id.next);
        mVForward = findViewById(R.id.forward);
        // This inflated view is never attached to the window. It only supplies an EditText until
        // editDevice swaps in the dialog's field.
        mVDeviceEdit = LayoutInflater.from(IRTvDeviceActivity.this).inflate(R.layout.layout_device_added, null);
        mVDeviceName = (EditText) mVDeviceEdit.findViewById(R.id.name);
    }

    private void initData() {
        // Reads the device chosen elsewhere through the shared ETGlobal.mCurrentDevice. It must
        // already be set when this screen opens, because the title is read from it straight away.
        mDevice = ETGlobal.mCurrentDevice;
        mVTitle.setText(mDevice.GetDeviceName());
    }

    @Override
    protected void initEvents() {
        // mVBack and mVTitle get click listeners only; initLongClickEvents leaves them out.
        mVBack.setOnClickListener(this);
        mVTitle.setOnClickListener(this);
        mVPower.setOnClickListener(this);
        mVTvav.setOnClickListener(this);
        mVMenu.setOnClickListener(this);
        mVSound.setOnClickListener(this);
        mVBt1.setOnClickListener(this);
        mVBt2.setOnClickListener(this);
        mVBt3.setOnClickListener(this);
        mVBt4.setOnClickListener(this);
        mVBt5.setOnClickListener(this);
        mVBt6.setOnClickListener(this);
        mVBt7.setOnClickListener(this);
        mVBt8.setOnClickListener(this);
        mVBt9.setOnClickListener(this);
        mVBt0.setOnClickListener(this);
        mVNum.setOnClickListener(this);
        mVBtBack.setOnClickListener(this);
        mVAdd.setOnClickListener(this);
        mVMin.setOnClickListener(this);
        mVUp.setOnClickListener(this);
        mVDown.setOnClickListener(this);
        mVLeft.setOnClickListener(this);
        mVRight.setOnClickListener(this);
        mVOK.setOnClickListener(this);
        mVNext.setOnClickListener(this);
        mVForward.setOnClickListener(this);
    }

    protected void initLongClickEvents() {
        mVPower.setOnLongClickListener(this);
        mVTvav.setOnLongClickListener(this);
        mVMenu.setOnLongClickListener(this);
        mVSound.setOnLongClickListener(this);
        mVBt1.setOnLongClickListener(this);
        mVBt2.setOnLongClickListener(this);
        mVBt3.setOnLongClickListener(this);
        mVBt4.setOnLongClickListener(this);
        mVBt5.setOnLongClickListener(this);
        mVBt6.setOnLongClickListener(this);
        mVBt7.setOnLongClickListener(this);
        mVBt8.setOnLongClickListener(this);
        mVBt9.setOnLongClickListener(this);
        mVBt0.setOnLongClickListener(this);
        mVNum.setOnLongClickListener(this);
        mVBtBack.setOnLongClickListener(this);
        mVAdd.setOnLongClickListener(this);
        mVMin.setOnLongClickListener(this);
        mVUp.setOnLongClickListener(this);
        mVDown.setOnLongClickListener(this);
        mVLeft.setOnLongClickListener(this);
        mVRight.setOnLongClickListener(this);
        mVOK.setOnLongClickListener(this);
        mVNext.setOnLongClickListener(this);
        mVForward.setOnLongClickListener(this);
    }

    /**
     * Builds the rename dialog once. On every call it then fills in the current name, moves the
     * cursor to the end, shows the dialog and queues the keyboard message.
     */
    public void editDevice() {
        if (editDialog == null) {
            // OK renames through changeDevice, then calls the keyboard helper with false for the
            // name field.
            editDialog = new DeviceNameEditDialog(this, R.string.change_device_name, R.string.dialog_button_ok, R.string.input_device_name_please, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    changeDevice();
                    InputMethodUtils.showOrHideInputMethod(IRTvDeviceActivity.this, mVDeviceName, false);
                }
            });
            // From here on, mVDeviceName points to the dialog's field, and changeDevice and
            // hideInputMethod read it.
            mVDeviceName = editDialog.getEditText();
            editDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel, (dialog, which) -> InputMethodUtils.showOrHideInputMethod(IRTvDeviceActivity.this, mVDeviceName, false));
            mVDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Keeps OK enabled only while the field holds at least one character, so the
                    // button cannot confirm an empty name.
                    if (editDialog != null) {
                        if (s.toString().length() > 0) {
                            editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                }
            });
        }
        // setText fires the watcher, so the OK button's state matches the prefilled name before
        // the dialog appears.
        mVDeviceName.setText(mDevice.GetDeviceName());
        Editable etext = mVDeviceName.getText();
        // Puts the cursor after the last character: a five-character name gives selection index 5.
        Selection.setSelection(etext, etext.length());
        editDialog.show();
        // Runs 300 ms after show through mHandler, which skips it if the activity is finishing by
        // then.
        mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUTMETHOD, 300);
    }

    /**
     * A second guard against an empty name, besides the disabled button: it shows a toast and
     * keeps the old name. Otherwise it renames the device object, persists it with
     * ETGlobal.mPage.save() and updates the title.
     */
    private void changeDevice() {
        String deviceName = mVDeviceName.getText().toString();
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(R.string.input_device_name_please);
        } else {
            mDevice.SetDeviceName(deviceName);
            ETGlobal.mPage.save();
            mVTitle.setText(deviceName);
        }
    }

    private void getIrdata() {

        // Registering before the request means replies broadcast afterwards reach the receiver.
        // The receiver matches only this action string, so the sender must use exactly the same
        // one.
        IntentFilter filter1 = new IntentFilter("action_all_ir_data_receiver");
        registerReceiver(allIrDataReceiver, filter1);

        Serial serial = MyApp.getInstance().getSerial();
        // The reply comes back asynchronously, one record per broadcast, into allIrDataReceiver.
        serial.getAllIRdataName();
    }

    private BroadcastReceiver allIrDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("action_all_ir_data_receiver".equals(action)) {
                // Each broadcast carries one IRDataInfo under this extra key; broadcasts with any
                // other action are ignored.
                IRDataInfo irInfo = (IRDataInfo) intent
                        .getSerializableExtra("extra_ir_data_info_ir");
                // Records are keyed by IRDataId, and a repeated id is dropped. The list then gives
                // the next free id in saveRemoteDataToSerial.
                for (IRDataInfo info : irDataInfos) {
                    if (info.IRDataId == irInfo.IRDataId) {
                        return;
                    }
                }
                // Records are kept in arrival order; freeIrDataId does not depend on that order.
                irDataInfos.add(irInfo);
            }
        }
    };

    public void hideInputMethod() {
        // Works on whatever field mVDeviceName holds at that moment, which is the dialog's field
        // once editDevice has run.
        InputMethodUtils.showOrHideInputMethod(IRTvDeviceActivity.this, mVDeviceName, true);
    }

    /**
     * Sends the learned code for mKey. If the device has no entry for that key, it shows a toast
     * and stops without sending. Otherwise it looks up the current Zigbee device's state by its
     * uId as a string, and sends only when a state exists and its status is not 0; if not, it
     * reports the device as offline.
     */
    public void work() {
        byte[] key = null;
        try {
            mDevice.GetCodeGroupIndex();
            mDevice.GetCmdData();
            // Found returns null for a key that has no learned code, for example a button pressed
            // before it was ever learned.
            Boolean isKeyExist = (mDevice.Found(mKey) != null);
            if (!isKeyExist) {
                ToastUtils.showToast("你好像没有学习这个按键！");
                return;
            }
            key = mDevice.Found(mKey).GetKeyValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        // The state table is keyed by the uId's string form, which the empty-string concatenation
        // produces.
        DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo("" + device.deviceUId);
        // A missing entry and status 0 are both treated as offline.
        if (deviceInfo == null || deviceInfo.getDeviceStatus() == 0) {
            ToastUtils.showToast("设备不在线");
        } else {
            MyApp.getInstance().getSerial().Transmit(deviceInfo, key);
        }
    }

    private void showIrDataNameDialog() {
        // The input callback does nothing. The name is read only when the positive button is
        // pressed, and an empty name shows a toast and saves nothing.
        new MaterialDialog.Builder(IRTvDeviceActivity.this).title(R.string.save_ir_code_value).input(R.string.input_name, 0, (dialog, input) -> {
        }).onPositive((dialog, which) -> {
            String name = dialog.getInputEditText().getText().toString();
            if (TextUtils.isEmpty(name)) {
                ToastUtils.showToast(R.string.name_can_not_empty);
                return;
            }
            saveRemoteDataToSerial(name);
        }).show();
    }

    /**
     * 保存对应遥控键数据 至 网关中
     */
    public void saveRemoteDataToSerial(String name) {
        // Like work, this reads the learned code for mKey and stops with a toast if there is none.
        // Instead of sending the code, it stores it on the gateway with a new id, the given name
        // and the Zigbee device's uId.
        byte[] key = null;
        try {
            mDevice.GetCodeGroupIndex();
            mDevice.GetCmdData();
            Boolean isKeyExist = (mDevice.Found(mKey) != null);
            if (!isKeyExist) {
                ToastUtils.showToast("你好像没有学习这个按键！");
                return;
            }
            key = mDevice.Found(mKey).GetKeyValue();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        DeviceStateManager.getInstance().getDeviceInfo("" + device.deviceUId);
        // The id is the lowest one no record holds (records saved here included), so known ids 1,
        // 2 and 4 give id 3. Ids run from 1 to 250, which also keeps the short cast below
        // lossless; with 250 records the next id would be 251 and is refused.
        int fuckLogicId = freeIrDataId(irDataInfos); // 逻辑上的id
        if (fuckLogicId > 250) {
            ToastUtils.showToast(R.string.full_Ir_data_id);
            return;
        }
        IRDataInfo irDataInfo = new IRDataInfo();
        irDataInfo.IRDataId = (short) fuckLogicId;
        irDataInfo.IRDataName = name;
        irDataInfo.uId = device.deviceUId;
        MyApp.getInstance().getSerial().SaveIRDataToGW(irDataInfo, key);
        // Records the new entry locally, so the next save in this session picks a higher free id
        // before any broadcast confirms this one. For example, with known ids 1 and 2, one save
        // uses 3 and the next uses 4; if the gateway later broadcasts id 3, the receiver drops it
        // as a duplicate.
        irDataInfos.add(irDataInfo);
    }

    /** The lowest IR data id, from 1, that no record in the list holds. */
    static int freeIrDataId(List<IRDataInfo> records) {
        // IRDataId is a short. Casting it to int boxes the values as Integer, so they match the
        // Integer counter that contains looks up below.
        java.util.Set<Integer> used = new java.util.HashSet<>();
        for (IRDataInfo info : records) {
            used.add((int) info.IRDataId);
        }
        int id = 1;
        // The loop ends because n records fill at most n ids, so the result is at most n + 1; an
        // empty list gives 1.
        while (used.contains(id)) {
            id++;
        }
        // Records with id 0 or a negative id never block anything, because the search starts at 1.
        return id;
    }
}
