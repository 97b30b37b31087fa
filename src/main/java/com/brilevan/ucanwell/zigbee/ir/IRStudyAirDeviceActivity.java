/*
 * Acts as a remote-control screen for an air device stored in ETGlobal.mCurrentDevice. Each button
 * sets mKey to a key code and calls work(), which looks up that key's stored IR bytes and sends
 * them through the app's serial transmitter to the current Zigbee device if it is online. Tapping
 * the title opens a rename dialog whose confirmed name is saved to the page and shown as the
 * title. MyHandler delivers a delayed message that brings up the soft keyboard after the dialog
 * appears.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.content.DialogInterface;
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

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.ir.bean.ETAirDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;

import java.lang.ref.WeakReference;

public class IRStudyAirDeviceActivity extends BaseActivity {
    private static final int WHAT_SHOW_INPUTMETHOD = 0x100;
    private View mVBack;
    private DeviceNameEditDialog editDialog;
    private TextView mVTitle;
    private EditText mVDeviceName;
    private View mVDeviceEdit;
    private TextView mVTemp;
    private View mSpeed;
    private View mMode;
    private View mManual;
    private View mAuto;
    private View mAdd;
    private View mMin;
    private View mPower;
    private ETAirDevice mDevice;
    /**
     * Holds the activity only weakly, so a delayed message still waiting does not keep a closed
     * activity alive.
     */
    private MyHandler mHandler = new MyHandler(this);
    /**
     * The key code the next work() call sends; every click case sets it just before calling
     * work().
     */
    private int mKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_ir_air_device);
        initViews();
        initEvents();
        initData();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVTitle  = (TextView) findViewById(R.id.title);
        mVTemp = (TextView) findViewById(R.id.temp);
        mSpeed = findViewById(R.id.wind_speed);
        mMode = findViewById(R.id.mode);
        mManual = findViewById(R.id.manual);
        mAuto = findViewById(R.id.auto);
        mAdd = findViewById(R.id.add);
        mMin = findViewById(R.id.min);
        mPower = findViewById(R.id.power);

        //edit name
        mVDeviceEdit = LayoutInflater.from(this).inflate(R.layout.layout_device_added,null);
        mVDeviceName = (EditText) mVDeviceEdit.findViewById(R.id.name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // Codes 49153 to 49159 are the same seven air key codes that the model screen
                // stores when it builds an air device.
                mKey = 49158;
                work();
                break;
            case R.id.title:
                editDevice();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.mode:
                mKey = 49154;
                work();
                break;
            case R.id.wind_speed:
                mKey = 49155;
                work();
                break;
            case R.id.manual:
                mKey = 49156;
                work();
                break;
            case R.id.auto:
                mKey = 49157;
                work();
                break;
            case R.id.power:
                mKey = 49153;
                work();
                break;
            case R.id.min:
                mKey = 49159;
                work();
                break;
        }

    }

    private void initData() {
        // Assumes the current global device is an air device; the cast fails otherwise.
        mDevice = (ETAirDevice)ETGlobal.mCurrentDevice;
        mVTitle.setText(mDevice.GetDeviceName());

    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
        mVTitle.setOnClickListener(this);
        mSpeed.setOnClickListener(this);
        mMode.setOnClickListener(this);
        mManual.setOnClickListener(this);
        mAuto.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        mMin.setOnClickListener(this);
        mPower.setOnClickListener(this);
    }

    public void editDevice() {

        // The dialog is built once and then reused, so its listeners are attached only one time.
        if (editDialog == null) {
            editDialog = new DeviceNameEditDialog(
                    this,
                    R.string.change_device_name,
                    R.string.dialog_button_ok,
                    R.string.input_device_name_please,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                changeDevice();
                                InputMethodUtils.showOrHideInputMethod(IRStudyAirDeviceActivity.this, mVDeviceName, false);
                            }

                        }
                    });
            mVDeviceName = editDialog.getEditText();
            editDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodUtils.showOrHideInputMethod(IRStudyAirDeviceActivity.this, mVDeviceName, false);
                }
            });
            mVDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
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

        // Loads the current name into the field each time the dialog opens and puts the cursor at
        // its end.
        mVDeviceName.setText(mDevice.GetDeviceName());
        Editable etext = mVDeviceName.getText();
        Selection.setSelection(etext, etext.length());

        editDialog.show();
        // The 300 ms delay gives the dialog time to show before the keyboard is requested.
        mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUTMETHOD, 300);

    }

    private void changeDevice() {
        String name = mVDeviceName.getText().toString();
        // An empty name is refused with a toast and the old name is kept.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.input_device_name_please);
        } else {
            mDevice.SetDeviceName(name);
            ETGlobal.mPage.save();
            mVTitle.setText(name);
        }
    }

    public void hideInputMethod() {
        // Passes true, so this call shows the soft keyboard for the name field.
        InputMethodUtils.showOrHideInputMethod(this, mVDeviceName, true);
    }

    public void work() {
        byte[] bData = null;
        try {
            mDevice.GetCodeGroupIndex();
            mDevice.GetCmdData();
            // Found returns the device key with that code; any error while reading it ends the
            // click silently after printing the trace.
            bData = mDevice.Found(mKey).GetKeyValue();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        // The device state is looked up by the Zigbee device's UId as a string; no entry or a
        // status of 0 counts as offline and nothing is sent.
        DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo("" + device.deviceUId);
        if (deviceInfo == null || deviceInfo.getDeviceStatus() == 0) {
            ToastUtils.showToast("设备不在线");
            return;
        }
        MyApp.getInstance().getSerial().Transmit(deviceInfo, bData);

    }

    static class MyHandler extends Handler {
        public WeakReference<IRStudyAirDeviceActivity> mTarget;

        public MyHandler(IRStudyAirDeviceActivity t) {
            mTarget = new WeakReference<IRStudyAirDeviceActivity>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are ignored once the activity is collected or finishing.
            if (mTarget.get() != null && !mTarget.get().isFinishing()) {
                switch (msg.what) {
                    case WHAT_SHOW_INPUTMETHOD:
                        mTarget.get().hideInputMethod();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
