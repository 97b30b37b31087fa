/*
 * Shows a remote-control screen for an infrared air conditioner and sends its commands through the
 * gateway's serial link. Each click stores a key code in mKey, then work() looks up the IR bytes
 * for that key in mDevice's code group and transmits them to the current Zigbee device. A long
 * click stores the same key code, then offers to save those bytes on the gateway under a name.
 * Saved ids come from irDataInfos, which starts filling from gateway broadcasts requested in
 * onCreate. The receiver registered there is unregistered in onDestroy.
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
import com.brilevan.ucanwell.utils.BinaryUtils;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.eltezo.ir.bean.ETAirDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.IRDataInfo;
import com.eltezo.zllctl.Serial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener through BaseActivity and as the long-click listener for the seven
 * command views.
 */
public class IRAirDeviceActivity extends BaseActivity implements View.OnLongClickListener {
    /**
     * Key code of the last pressed command view, written just before work() or
     * showIrDataNameDialog() so that both look up the bytes for that button.
     */
    private int mKey;
    /**
     * Taken from ETGlobal.mCurrentDevice in initData; a cast failure there ends onCreate, so the
     * screen must only be opened with an air device selected.
     */
    private ETAirDevice mDevice;

    private View mVBack;
    private TextView mVTitle;
    private TextView mVTemp;
    private View mVDeviceEdit;
    private EditText mVDeviceName;

    private TextView mTextViewSpeed;
    private TextView mTextViewMode;
    private TextView mTextViewDir;
    private TextView mTextViewTemp;

    private View mPower;
    private View mSpeed;
    private View mMode;
    private View mManual;
    private View mAuto;
    private View mMin;
    private View mAdd;
    private DeviceNameEditDialog editDialog;

    /**
     * Every IR data entry known on the gateway, whether it arrived by broadcast or was saved from
     * this screen; new ids are chosen from it.
     */
    private List<IRDataInfo> irDataInfos=new ArrayList<>();

    /**
     * Views must be found before initEvents attaches listeners and initData writes the title, so
     * the three init calls keep this order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_air_device);

        initViews();
        initEvents();
        initData();

        // Registers the receiver and then asks for all entries, so replies that arrive right away
        // are already caught.
        getIrdata();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in getIrdata, which always runs in onCreate.
        unregisterReceiver(allIrDataReceiver);
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVTitle = (TextView) findViewById(R.id.title);

        mVTemp = (TextView) findViewById(R.id.temp);
        mSpeed = findViewById(R.id.wind_speed);
        mMode = findViewById(R.id.mode);
        mManual = findViewById(R.id.manual);
        mAuto = findViewById(R.id.auto);
        mAdd = findViewById(R.id.add);
        mMin = findViewById(R.id.min);
        mPower = findViewById(R.id.power);

        mTextViewMode = (TextView) findViewById(R.id.currentMode);
        mTextViewSpeed = (TextView) findViewById(R.id.currentWindSpeed);
        mTextViewTemp = (TextView) findViewById(R.id.temp);
        mTextViewDir = (TextView) findViewById(R.id.currentWindDirection);


        mVDeviceEdit = LayoutInflater.from(this).inflate(R.layout.layout_device_added, null);
        mVDeviceName = (EditText) mVDeviceEdit.findViewById(R.id.name);
    }

    /**
     * Each command view sends its own fixed key code, and the labels are then redrawn from
     * mDevice; title and back views rename the device or close the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
            {
                mKey = 0xC006;
                work();
                refreshDisplay();
            }

            break;
            case R.id.title:
                editDevice();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.mode: {
                mKey = 0xC002;
                work();
                refreshDisplay();
            }

            break;
            case R.id.wind_speed: {
                mKey = 0xC003;
                work();
                refreshDisplay();
            }

            break;
            case R.id.manual: {
                mKey = 0xC004;
                work();
                refreshDisplay();
            }

            break;

            case R.id.auto: {
                mKey = 0xC005;
                work();
                refreshDisplay();
            }

            break;
            case R.id.power: {
                mKey = 0xC001;
                work();
                refreshDisplay();
            }

            break;
            case R.id.min: {
                mKey = 0xC007;
                work();
                refreshDisplay();
            }

            break;
            default:
                break;
        }
    }
    /**
     * Uses the same view-to-key mapping as onClick, but asks for a name and stores the code on the
     * gateway instead of sending it.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.add:
            {
                mKey = 0xC006;
                showIrDataNameDialog();
            }

            break;
            case R.id.mode: {
                mKey = 0xC002;
                showIrDataNameDialog();
            }

            break;
            case R.id.wind_speed: {
                mKey = 0xC003;
                showIrDataNameDialog();
            }

            break;
            case R.id.manual: {
                mKey = 0xC004;
                showIrDataNameDialog();
            }

            break;

            case R.id.auto: {
                mKey = 0xC005;
                showIrDataNameDialog();
            }

            break;
            case R.id.power: {
                mKey = 0xC001;
                showIrDataNameDialog();
            }

            break;
            case R.id.min: {
                mKey = 0xC007;
                showIrDataNameDialog();
            }

            break;
            default:
                break;
        }
        // Returning true consumes the long press, so the view's normal click and its transmit do
        // not also fire.
        return true;
    }

    private void getIrdata(){
        //注册监听器，监听所有遥控数据接收事件
        IntentFilter filter = new IntentFilter("action_all_ir_data_receiver");
        registerReceiver(allIrDataReceiver, filter);

        Serial serial = MyApp.getInstance().getSerial();
        //获取网关当前所有红外遥控数据，只要收到遥控数据，就会产生遥控数据接收广播
        serial.getAllIRdataName();
    }
    /**
     * Collects one IRDataInfo per broadcast and skips any whose IRDataId is already listed, so
     * repeats and echoes of entries saved here are not added twice.
     */
    private BroadcastReceiver allIrDataReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("action_all_ir_data_receiver".equals(action))
            {
                IRDataInfo irInfo = (IRDataInfo) intent.getSerializableExtra("extra_ir_data_info_ir");

                boolean hasSame=false;
                for(IRDataInfo irDataInfo:irDataInfos){
                    if(irDataInfo.IRDataId==irInfo.IRDataId){
                        hasSame=true;
                        break;
                    }
                }
                // Entries are only ever added, so ids remain reserved for the life of the screen.
                if(!hasSame){
                    irDataInfos.add(irInfo);
                }
            }
        }
    };

    /**
     * mVTitle must already be found, which initViews guarantees.
     */
    private void initData() {
        mDevice = (ETAirDevice) ETGlobal.mCurrentDevice;

        mVTitle.setText(mDevice.GetDeviceName());
    }

    /**
     * Only the seven command views get long-click handling; back and title respond to plain clicks
     * only.
     */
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

        mSpeed.setOnLongClickListener(this);
        mMode.setOnLongClickListener(this);
        mManual.setOnLongClickListener(this);
        mAuto.setOnLongClickListener(this);
        mAdd.setOnLongClickListener(this);
        mMin.setOnLongClickListener(this);
        mPower.setOnLongClickListener(this);

    }

    /**
     * Builds the rename dialog once and reuses it; each call refills the field with the current
     * name and shows it.
     */
    public void editDevice() {
        if (editDialog == null) {
            editDialog = new DeviceNameEditDialog(this,
                    R.string.change_device_name,
                    R.string.dialog_button_ok,
                    R.string.input_device_name_please,
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            changeDevice();
                            InputMethodUtils.showOrHideInputMethod(this, mVDeviceName, false);
                        }
                    });
            // From here on mVDeviceName points at the dialog's field, which changeDevice and the
            // input-method helper act on.
            mVDeviceName = editDialog.getEditText();
            editDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    R.string.dialog_button_cancel,
                    (dialog, which) -> {
                        InputMethodUtils.showOrHideInputMethod(this, mVDeviceName, false);
                    });

            // Keeps the OK button enabled only while the field holds at least one character.
            mVDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
        // Selection.setSelection puts the cursor after the last character, so typing appends to
        // the existing name.
        mVDeviceName.setText(mDevice.GetDeviceName());
        Editable etext = mVDeviceName.getText();
        Selection.setSelection(etext, etext.length());
        editDialog.show();
        // After 300 ms MyHandler calls hideInputMethod, which passes true to the helper for the
        // name field.
        mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUTMETHOD, 300);
    }

    /**
     * Empty names are rejected with a toast; otherwise the new name is set on mDevice,
     * ETGlobal.mPage.save() is called, and the title is updated.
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

    /**
     * Reads mode, wind rate and wind direction from mDevice; any value without a case leaves that
     * label as it was.
     */
    private void refreshDisplay() {
        // 自动，0x1 ;制冷，0x2; 抽湿，0x3 ; 送风，0x4;制热，0x5
        switch (mDevice.getMode()) {
            case 1:
                mTextViewMode.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_auto), null);
                mTextViewMode.setText("自动");
                break;

            case 2:
                mTextViewMode.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_cold), null);
                mTextViewMode.setText("制冷");
                break;
            case 3:
                mTextViewMode.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_drying), null);
                mTextViewMode.setText("抽湿");
                break;
            case 4:
                mTextViewMode.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_wind), null);
                mTextViewMode.setText("送风");
                break;
            case 5:
                mTextViewMode.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_warm), null);
                mTextViewMode.setText("制热");
                break;
        }

        // ：自动，0x1; 低，0x2; 中，0x3 ;高，0x4
        switch (mDevice.getWindRate()) {
            case 1:
                mTextViewSpeed.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_auto), null);
                mTextViewSpeed.setText("自动");
                break;
            case 2:
                mTextViewSpeed.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_speed_low), null);
                mTextViewSpeed.setText("低");
                break;
            case 3:
                mTextViewSpeed.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_speed_mid), null);
                mTextViewSpeed.setText("中");
                break;
            case 4:
                mTextViewSpeed.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.ic_air_mode_speed_high), null);
                mTextViewSpeed.setText("高");
                break;
        }

        // 风向,是否自动风向，自动风向<br/>0为否；1为自动；自动风向时，出风方向无效

        if (mDevice.getAutoWindDir() == 1) {
            // When auto direction is 1 only the icon changes, and the stored wind direction is not
            // read.
            mTextViewDir.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.ic_air_mode_auto), null);
        } else {
            // 出风方向
            switch (mDevice.getWindDir()) {
                case 1:
                    mTextViewDir.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_air_dir_up), null);
                    break;
                case 2:
                    mTextViewDir.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_air_dir_mid), null);
                    break;
                case 3:
                    mTextViewDir.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_air_dir_down), null);
                    break;
            }
        }

        // 温度
        if (mDevice.getMode() == 2 || mDevice.getMode() == 5) {
            // Outside modes 2 and 5 the temperature text is left as last shown; getTemp() is boxed
            // to Byte so its decimal form is displayed.
            mTextViewTemp.setText(((Byte) mDevice.getTemp()).toString());
        }
    }

    /**
     * Message code for the delayed input-method call posted by editDevice.
     */
    private static final int WHAT_SHOW_INPUTMETHOD = 0x100;
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Holds the activity through a WeakReference, so a pending delayed message does not keep it in
     * memory.
     */
    static class MyHandler extends Handler {
        public WeakReference<IRAirDeviceActivity> mTarget;

        public MyHandler(IRAirDeviceActivity t) {
            mTarget = new WeakReference<IRAirDeviceActivity>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops the message if the activity is gone or closing, because the helper needs a
            // live window.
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

    /**
     * Called from MyHandler 300 ms after the rename dialog opens; passes true for mVDeviceName.
     */
    public void hideInputMethod() {
        InputMethodUtils.showOrHideInputMethod(this, mVDeviceName, true);
    }

    /**
     * Sends the IR code for mKey to the current gateway device, and does nothing more if the
     * lookup fails or the device is offline.
     */
    public void work() {
        byte[] key;
        try {
            int index = mDevice.GetCodeGroupIndex();
            String cmd = mDevice.GetCmdData();
            // Any Throwable from the lookup or the hex conversion ends the call before anything is
            // sent.
            key = mDevice.getAir().search(index, cmd, mKey);
            String keyHex = BinaryUtils.bytesToHexString(key);
            System.out.println("keyHex = " + keyHex);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // Online state comes from DeviceStateManager, keyed by the device uid as a string.
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");
        // A missing DeviceInfo or a status of 0 counts as offline, and nothing is transmitted.
        if (deviceInfo == null || deviceInfo.getDeviceStatus() == 0) {
            ToastUtils.showToast("设备不在线");
            return;
        }

        //发送习码
        int result = MyApp.getInstance().getSerial().Transmit(deviceInfo, key);
        // The Transmit result is only printed and does not change what the screen shows.
        System.out.println("IRAir transmitResult = " + result);
    }

    /**
     * The input callback is empty; the name is read from the dialog's input field only when the
     * positive button is pressed.
     */
    private void showIrDataNameDialog(){

        new MaterialDialog.Builder(this)
                .title(R.string.save_ir_code_value)
                .input(R.string.input_name, 0, (dialog, input) -> {

                })
                .onPositive((dialog, which) -> {
                    // Empty names are rejected with a toast, and nothing is saved.
                    String name =dialog.getInputEditText().getText().toString();
                    if(TextUtils.isEmpty(name)){
                        ToastUtils.showToast(R.string.name_can_not_empty);
                    }else{
                        saveRemoteDataToSerial(name);
                    }

                })
                .show();
    }

    /**
     * Looks up the bytes for mKey like work() does, then stores them on the gateway under name
     * with a new id.
     */
    public void saveRemoteDataToSerial(String name) {
        byte[] key;
        try {
            int index = mDevice.GetCodeGroupIndex();
            String cmd = mDevice.GetCmdData();
            key = mDevice.getAir().search(index, cmd, mKey);
            String keyHex = BinaryUtils.bytesToHexString(key);
            System.out.println("keyHex = " + keyHex);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // Unlike work(), no online check is made here; only the device uid is used in the saved
        // entry.
        Device device = MyApp.getInstance().getCurrentZigbeeDevice();
        DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(device.deviceUId + "");

        // The new id is the lowest one no entry holds (entries saved here included), so ids 1, 2
        // and 4 give id 3; it depends on the broadcasts from getAllIRdataName having arrived
        // before the save.
        int fuckLogicId = IRTvDeviceActivity.freeIrDataId(irDataInfos);

        // Ids above 250 are refused with a full-storage toast, so at most 250 entries can be saved
        // from this screen.
        if(fuckLogicId>250){
            //提示遥控数据溢出
            ToastUtils.showToast(R.string.full_Ir_data_id);
        }else{
            // The entry pairs the chosen id and the user's name with the current device uid; the
            // id is narrowed to short, which holds any value up to 250.
            IRDataInfo irDataInfo=new IRDataInfo();
            irDataInfo.IRDataId= (short) fuckLogicId;
            irDataInfo.IRDataName=name;
            irDataInfo.uId= device.deviceUId;
            //保存遥控数据
            MyApp.getInstance().getSerial().SaveIRDataToGW(irDataInfo,key);
            // Adding the entry right away reserves its id, so a second save before any broadcast
            // arrives picks a different one.
            irDataInfos.add(irDataInfo);
        }

    }
}
