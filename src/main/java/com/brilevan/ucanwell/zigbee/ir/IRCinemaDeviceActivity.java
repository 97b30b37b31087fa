/*
 * Drives a cinema IR remote screen. Tapping a remote button sends that key's IR value through the
 * Zigbee gateway. A long press asks for a name and stores the value on the gateway under a free
 * id. Both paths share mKey, which the click handlers set before calling work() or opening the
 * naming dialog, and both read the key value from the ETDevice taken from ETGlobal.mCurrentDevice.
 * At start the screen registers a broadcast receiver and asks the serial link for all stored IR
 * data names, collecting the replies in irDataInfos so that free ids can be picked. Tapping the
 * title opens a rename dialog that saves the new name and updates the title.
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
 * <PRE>
 * FileName Name: IRCinemaDeviceActivity
 * FileName Description:影院
 * </PRE>
 */

public class IRCinemaDeviceActivity extends BaseActivity implements View.OnLongClickListener {
    /**
     * The what code of the delayed message that editDevice posts 300 ms after the rename dialog
     * opens; MyHandler answers it by calling hideInputMethod.
     */
    private static final int WHAT_SHOW_INPUTMETHOD = 256;

    private View mVBack;
    private TextView mVTitle;
    private View mVDeviceEdit;
    private View mVPower;
    private View mVSys;
    private View mVBtTitle;
    private View mVDel;
    private View mVMenu;
    private View mVUp;
    private View mVDown;
    private View mVLeft;
    private View mVRight;
    private View mVOk;
    private View mVBtBack;
    private View mVPlay;
    private View mVPause;
    private View mVStop;
    private View mVSound;
    private View mVPre;
    private View mVNext;
    private View mVRewind;
    private View mVForward;
    /**
     * Starts as the EditText of an inflated layout, but editDevice replaces it with the rename
     * dialog's own field, which changeDevice and the input method calls then use.
     */
    private EditText mVDeviceName;
    /**
     * Built lazily on the first title tap and reused afterwards, so its listeners and text watcher
     * are attached only once.
     */
    private DeviceNameEditDialog editDialog;

    /**
     * The remote whose key table supplies the IR values. initData takes it from
     * ETGlobal.mCurrentDevice, so that must be set before this screen starts.
     */
    private ETDevice mDevice;
    /**
     * Key code of the last tapped or long-pressed button. Both work() and saveRemoteDataToSerial
     * read it, so each handler sets it before calling them.
     */
    private int mKey;

    private MyHandler mHandler = new MyHandler(this);
    /**
     * IR data entries known to be stored on the gateway. They come from the broadcast receiver and
     * from saves made here, and are read to choose a free id; both writers run on the main thread.
     */
    private List<IRDataInfo> irDataInfos = new ArrayList<>();
    private BroadcastReceiver allIrDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the action registered in getIrdata is handled. Each entry is added once per
            // IRDataId, so a repeated reply, or one for an entry already added by
            // saveRemoteDataToSerial, is dropped.
            if ("action_all_ir_data_receiver".equals(action)) {
                IRDataInfo irInfo = (IRDataInfo) intent.getSerializableExtra("extra_ir_data_info_ir");
                for (IRDataInfo irDataInfo : irDataInfos) {
                    if (irDataInfo.IRDataId == irInfo.IRDataId) {
                        return;
                    }
                }
                irDataInfos.add(irInfo);
            }
        }
    };


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_cinema_device);
        // Order matters: views must be found before listeners are attached, and initData needs
        // mVTitle.
        initViews();
        initEvents();
        initLongClickEvents();
        initData();
        // Registers the receiver and requests the names; the matching unregister is in onDestroy.
        getIrdata();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in getIrdata.
        unregisterReceiver(allIrDataReceiver);
    }

    @Override
    public void onClick(View view) {
        // Each remote button stores its key code in mKey and sends it at once through work(). For
        // example, power sets 24587, and work() looks that code up with mDevice.Found. The title
        // opens the rename dialog and back closes the screen.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.power:
                mKey = 24587;
                work();
                break;
            case R.id.cinema_title:
                mKey = 24607;
                work();
                break;
            case R.id.sys:
                mKey = 24603;
                work();
                break;
            case R.id.del:
                mKey = 24609;
                work();
                break;
            case R.id.up:
                mKey = 24579;
                work();
                break;
            case R.id.down:
                mKey = 24583;
                work();
                break;
            case R.id.left:
                mKey = 24577;
                work();
                break;
            case R.id.right:
                mKey = 24585;
                work();
                break;
            case R.id.ok:
                mKey = 24581;
                work();
                break;
            case R.id.play:
                mKey = 24593;
                work();
                break;
            case R.id.pause:
                mKey = 24605;
                work();
                break;
            case R.id.stop:
                mKey = 24599;
                work();
                break;
            case R.id.sound:
                mKey = 24589;
                work();
                break;
            case R.id.pre:
                mKey = 24597;
                work();
                break;
            case R.id.next:
                mKey = 24601;
                work();
                break;
            case R.id.rewind:
                mKey = 24591;
                work();
                break;
            case R.id.forward:
                mKey = 24595;
                work();
                break;
            case R.id.cinema_menu:
                mKey = 24611;
                work();
                break;
            case R.id.cinema_back:
                mKey = 24613;
                work();
                break;
            case R.id.title:
                editDevice();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Uses the same key codes as onClick, but the value is saved under a chosen name instead
        // of being sent. An id with no case leaves mKey unchanged, yet the dialog still opens.
        switch (v.getId()) {
            case R.id.power:
                mKey = 24587;
                break;
            case R.id.cinema_title:
                mKey = 24607;
                break;
            case R.id.sys:
                mKey = 24603;
                break;
            case R.id.del:
                mKey = 24609;
                break;
            case R.id.up:
                mKey = 24579;
                break;
            case R.id.down:
                mKey = 24583;
                break;
            case R.id.left:
                mKey = 24577;
                break;
            case R.id.right:
                mKey = 24585;
                break;
            case R.id.ok:
                mKey = 24581;
                break;
            case R.id.play:
                mKey = 24593;
                break;
            case R.id.pause:
                mKey = 24605;
                break;
            case R.id.stop:
                mKey = 24599;
                break;
            case R.id.sound:
                mKey = 24589;
                break;
            case R.id.pre:
                mKey = 24597;
                break;
            case R.id.next:
                mKey = 24601;
                break;
            case R.id.rewind:
                mKey = 24591;
                break;
            case R.id.forward:
                mKey = 24595;
                break;
            case R.id.cinema_menu:
                mKey = 24611;
                break;
            case R.id.cinema_back:
                mKey = 24613;
                break;
            default:
                break;
        }
        // Returning true consumes the long press, so onClick does not also fire and send the key.
        showIrDataNameDialog();
        return true;
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVTitle = (TextView) findViewById(R.id.title);
        mVPower = findViewById(R.id.power);
        mVSys = findViewById(R.id.sys);
        mVBtTitle = findViewById(R.id.cinema_title);
        mVDel = findViewById(R.id.del);
        mVMenu = findViewById(R.id.cinema_menu);
        mVUp = findViewById(R.id.up);
        mVDown = findViewById(R.id.down);
        mVLeft = findViewById(R.id.left);
        mVRight = findViewById(R.id.right);
        mVOk = findViewById(R.id.ok);
        mVBtBack = findViewById(R.id.cinema_back);
        mVPlay = findViewById(R.id.play);
        mVPause = findViewById(R.id.pause);
        mVStop = findViewById(R.id.stop);
        mVSound = findViewById(R.id.sound);
        mVPre = findViewById(R.id.pre);
        mVNext = findViewById(R.id.next);
        mVRewind = findViewById(R.id.rewind);
        mVForward = findViewById(R.id.forward);
        mVDeviceEdit = LayoutInflater.from(this).inflate(R.layout.layout_device_added, null);
        mVDeviceName = (EditText) mVDeviceEdit.findViewById(R.id.name);
    }

    private void initData() {
        mDevice = ETGlobal.mCurrentDevice;
        mVTitle.setText(mDevice.GetDeviceName());
    }

    @Override
    protected void initEvents() {
        // Back and title get only click listeners; initLongClickEvents adds long presses to the
        // remote buttons alone.
        mVBack.setOnClickListener(this);
        mVTitle.setOnClickListener(this);
        mVPower.setOnClickListener(this);
        mVSys.setOnClickListener(this);
        mVBtTitle.setOnClickListener(this);
        mVDel.setOnClickListener(this);
        mVMenu.setOnClickListener(this);
        mVUp.setOnClickListener(this);
        mVDown.setOnClickListener(this);
        mVLeft.setOnClickListener(this);
        mVRight.setOnClickListener(this);
        mVOk.setOnClickListener(this);
        mVBtBack.setOnClickListener(this);
        mVPlay.setOnClickListener(this);
        mVPause.setOnClickListener(this);
        mVStop.setOnClickListener(this);
        mVSound.setOnClickListener(this);
        mVPre.setOnClickListener(this);
        mVNext.setOnClickListener(this);
        mVRewind.setOnClickListener(this);
        mVForward.setOnClickListener(this);
    }

    private void initLongClickEvents() {
        mVPower.setOnLongClickListener(this);
        mVSys.setOnLongClickListener(this);
        mVBtTitle.setOnLongClickListener(this);
        mVDel.setOnLongClickListener(this);
        mVMenu.setOnLongClickListener(this);
        mVUp.setOnLongClickListener(this);
        mVDown.setOnLongClickListener(this);
        mVLeft.setOnLongClickListener(this);
        mVRight.setOnLongClickListener(this);
        mVOk.setOnLongClickListener(this);
        mVBtBack.setOnLongClickListener(this);
        mVPlay.setOnLongClickListener(this);
        mVPause.setOnLongClickListener(this);
        mVStop.setOnLongClickListener(this);
        mVSound.setOnLongClickListener(this);
        mVPre.setOnLongClickListener(this);
        mVNext.setOnLongClickListener(this);
        mVRewind.setOnLongClickListener(this);
        mVForward.setOnLongClickListener(this);
    }

    public void editDevice() {
        if (null == editDialog) {
            editDialog = new DeviceNameEditDialog(IRCinemaDeviceActivity.this, R.string.change_device_name, R.string.dialog_button_ok,
                    R.string.input_device_name_please, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button calls changeDevice; both buttons then call
                    // showOrHideInputMethod with false.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        changeDevice();
                        InputMethodUtils.showOrHideInputMethod(IRCinemaDeviceActivity.this, mVDeviceName, false);
                    }
                }
            });

            // From here on, mVDeviceName is the dialog's field, so changeDevice reads what was
            // typed there.
            mVDeviceName = editDialog.getEditText();

            editDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodUtils.showOrHideInputMethod(IRCinemaDeviceActivity.this, mVDeviceName, false);

                }
            });
            mVDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Enables the positive button only while the field holds text, so a blank name
                    // cannot be confirmed through the button.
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
        // Each time the dialog opens, the field is refilled with the current name and the cursor
        // is placed at its end, discarding any unsaved edit from an earlier opening.
        mVDeviceName.setText(mDevice.GetDeviceName());
        Editable etext = mVDeviceName.getText();
        Selection.setSelection(etext, etext.length());
        editDialog.show();
        // After the 300 ms delay MyHandler calls hideInputMethod, which passes true to
        // showOrHideInputMethod.
        mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUTMETHOD, 300);
    }

    private void changeDevice() {
        String deviceName = mVDeviceName.getText().toString();
        // Checks again besides the disabled button; an empty name shows a toast and keeps the old
        // one.
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(R.string.input_device_name_please);
        } else {
            // Sets the name on the device, persists it with ETGlobal.mPage.save(), and only then
            // updates the title.
            mDevice.SetDeviceName(deviceName);
            ETGlobal.mPage.save();
            mVTitle.setText(deviceName);
        }
    }

    public void hideInputMethod() {
        InputMethodUtils.showOrHideInputMethod(this, mVDeviceName, true);
    }

    /**
     * Sends the IR key value for the code in mKey through the gateway attached to the current
     * Zigbee device. If the key lookup throws, the exception is printed and nothing is sent. A
     * device status of 0, or no DeviceInfo for the device, is treated as offline and only a toast
     * is shown.
     */
    public void work() {
        // If the key lookup throws, the method returns before any gateway lookup or transmit.
        byte[] key = null;
        try {
            mDevice.GetCodeGroupIndex();
            mDevice.GetCmdData();
            key = mDevice.Found(mKey).GetKeyValue();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Device device = MyApp.getInstance().getCurrentZigbeeDevice();

        // DeviceStateManager is keyed by the device uId in string form.
        DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo("" + device.deviceUId);
        if (deviceInfo != null && deviceInfo.getDeviceStatus() != 0) {
            MyApp.getInstance().getSerial().Transmit(deviceInfo, key);
        } else {
            ToastUtils.showToast("设备不在线");
        }
    }

    private void getIrdata() {
        // This action string must match the one checked in allIrDataReceiver.
        IntentFilter filter = new IntentFilter("action_all_ir_data_receiver");
        registerReceiver(allIrDataReceiver, filter);
        Serial serial = MyApp.getInstance().getSerial();
        // The names requested here are gathered by allIrDataReceiver as its broadcasts arrive.
        serial.getAllIRdataName();
    }

    private void showIrDataNameDialog() {
        // The input callback does nothing; the text is read only when the positive button is
        // pressed. An empty name shows a toast and saves nothing.
        new MaterialDialog
                .Builder(this)
                .title(R.string.save_ir_code_value)
                .input(R.string.input_name, 0, (dialog, input) -> {

                })
                .onPositive((dialog, which) -> {
                    String name = dialog.getInputEditText().getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        ToastUtils.showToast(R.string.name_can_not_empty);
                    } else {
                        saveRemoteDataToSerial(name);
                    }
                }).show();
    }

    public void saveRemoteDataToSerial(String name) {
        // Same key lookup as work(); on an exception nothing is saved and no id is used.
        byte[] key = null;
        try {
            mDevice.GetCodeGroupIndex();
            mDevice.GetCmdData();
            key = mDevice.Found(mKey).GetKeyValue();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        DeviceStateManager.getInstance().getDeviceInfo("" + device.deviceUId);


        // The new entry's id is the lowest one no name holds (names saved here included), so ids
        // run from 1 and the cap of 250 is the largest id handed out. With ids 1, 2 and 4 the new
        // id is 3. With all 250 taken the save is refused with a toast and nothing is sent.
        int maxSize = IRTvDeviceActivity.freeIrDataId(irDataInfos);
        if (maxSize > 250) {
            ToastUtils.showToast(R.string.full_Ir_data_id);
        } else {
            // The entry records the chosen id, the entered name and the Zigbee device's uId, and
            // is sent together with the key's IR value. Ids here never exceed 250, so the short
            // cast keeps the value.
            IRDataInfo irDataInfo = new IRDataInfo();
            irDataInfo.IRDataId = (short) maxSize;
            irDataInfo.IRDataName = name;
            irDataInfo.uId = device.deviceUId;
            MyApp.getInstance().getSerial().SaveIRDataToGW(irDataInfo, key);
            // Recorded locally at once so the next save picks a different id. If the same id later
            // arrives by broadcast, the receiver skips it.
            irDataInfos.add(irDataInfo);
        }
    }

    /**
     * Holds the activity weakly so a pending delayed message does not keep a closed screen in
     * memory.
     */
    static class MyHandler extends Handler {
        public WeakReference<IRCinemaDeviceActivity> mTarget;

        public MyHandler(IRCinemaDeviceActivity activity) {
            this.mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message if the activity was collected or is finishing, so no input method
            // call reaches a closed screen.
            if (mTarget.get() == null || mTarget.get().isFinishing()) {
                return;
            }
            switch (msg.what) {
                case WHAT_SHOW_INPUTMETHOD:
                    mTarget.get().hideInputMethod();
                    break;
            }
        }
    }
}
