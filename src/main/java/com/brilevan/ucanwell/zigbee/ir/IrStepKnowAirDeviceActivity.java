/*
 * Lets the user try the air-conditioner IR code groups that were matched earlier, sending keys
 * over the serial link until the unit responds, and then saves the chosen group as a named device.
 * init builds an ETAirDevice and takes the match index list and the command data list from MyApp;
 * mPos picks an entry in the index list, and that entry gives an index into the command data list.
 * work() turns the device's brand position and mKey into IR bytes through the AIR search, caches
 * them as hex per key in keyBytes, and transmits them. Stepping is manual with up and next, or
 * automatic while the auto button is held, with the mIsRun flag shared between the UI thread and a
 * pacing thread. save() then writes seven keys into the device and persists the page.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.InputDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.BinaryUtils;
import com.eltezo.ir.bean.ETAirDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETKey;
import com.eltezo.ir.etclass.AIR;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 熟悉设备
 */
@EActivity(R.layout.activity_ir_step_know_air)
public class IrStepKnowAirDeviceActivity extends BaseActivity {

    @ViewById(R.id.tv_title)
    TextView mTitleName;

    @ViewById(R.id.scroll_all)
    View scrollView;

    @ViewById(R.id.iv_back)
    View backIv;
    @ViewById(R.id.tv_save)
    TextView saveTv;

    @ViewById(R.id.text_layout_bottom_up)
    TextView textViewUp;
    @ViewById(R.id.text_layout_bottom_auto)
    TextView textViewSaveAuto;
    @ViewById(R.id.text_layout_bottom_next)
    TextView textViewNext;

    @ViewById(R.id.power)
    View powerV;
    @ViewById(R.id.mode)
    View modeV;
    @ViewById(R.id.wind_speed)
    View windSpeedV;
    @ViewById(R.id.manual)
    View manualV;
    @ViewById(R.id.auto)
    View autoV;
    @ViewById(R.id.add)
    View addV;
    @ViewById(R.id.min)
    View minV;

    @ViewById(R.id.currentWorkMode)
    TextView curWorkModeTv;
    @ViewById(R.id.currentWindDirection)
    TextView curWindDirTv;
    @ViewById(R.id.currentWindSpeed)
    TextView curWindSpeedTv;

    @ViewById(R.id.image_fragment_step_know_air_mode)
    TextView mTextViewMode;
    @ViewById(R.id.image_fragment_step_know_air_speed)
    TextView mTextViewSpeed;
    @ViewById(R.id.image_fragment_step_know_air_dir)
    TextView mTextViewDir;
    @ViewById(R.id.text_fragment_step_know_air_temp)
    TextView mTextViewTemp;

    /**
     * Device under construction; its brand position mirrors mPos, and work() reads that position
     * back to choose the code group to send.
     */
    ETAirDevice mDevice;

    /**
     * Number of candidates in mSmatchIndexList and the upper bound for mPos; with 0, mPos stays 0
     * and every work() call fails inside its try, so nothing is sent.
     */
    int mIndexCount;

    private String Name;
    /**
     * Message code that redraws the "position/total" title.
     */
    private static final int MSG_UPDATE_COUNT = 1;
    private ETGroup mGroup;
    /**
     * Command data index that work() used last; a change clears the key cache, and save() stores
     * it as the device's code group.
     */
    private int mCodeIndex;
    /**
     * Command data string for mCodeIndex, passed to the AIR search and stored by save().
     */
    private String mCmdData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the auto-cycle loop at its next check, and steps it has already
        // posted return without sending.
        mIsRun = false;
        super.onDestroy();
    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_COUNT:
                    try {
                        // Shows a one-based position, e.g. mPos 0 with 12 candidates gives "1/12".
                        mTitleName.setText(Integer.valueOf(mPos + 1).toString()
                                + "/" + mIndexCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Zero-based position in mSmatchIndexList; up and next clamp it and the auto cycle wraps it,
     * so it stays in 0..mIndexCount-1 whenever there is at least one candidate.
     */
    int mPos;
    /**
     * Key code for the next work() call; each button sets it before calling work().
     */
    int mKey;

    @AfterViews
    public void init() {
        mPos = 0;

        // The new device is added to this group in save().
        mGroup = ETGlobal.mPage.GetGroup(ETGlobal.mCurrentGroupIndex);
        mDevice = new ETAirDevice(new AIR());
        mDevice.SetDeviceType(33554433);
        mDevice.SetDeviceState(50331651);
        mDevice.SetDeviceRes(0);
        mDevice.SetBrandPos(mPos);
        mDevice.setState(1);

        // These assignments share MyApp's list objects rather than copying them.
        mSmatchIndexList = MyApp.mSmatchIndexList;
        mCmdDataList = MyApp.mCmdDataList;
        mIndexCount = mSmatchIndexList.size();
        // Until a key is sent, save() stores the model at the start position.
        if (mIndexCount > 0) {
            // Index entries are decimal strings, e.g. an entry "7" at position 0 selects the
            // eighth command data string; a non-numeric entry throws here, outside any try.
            mCodeIndex = Integer.parseInt(mSmatchIndexList.get(mPos));
            mCmdData = mCmdDataList.get(mCodeIndex);
        }
    }

    @AfterViews
    @Override
    public void initViews() {
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);

        // Releasing a touch on the scroll view also stops auto-cycling; returning false leaves
        // normal scrolling intact.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        mIsRun = false;
                        break;
                }
                return false;
            }
        });


        textViewUp.setOnClickListener(this);
        // A touch listener, not a click listener, so cycling lasts exactly from press to release.
        textViewSaveAuto.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // While held down, cycle through the matched code groups sending power
                        if (!mIsRun) {
                            mIsRun = true;
                            // The thread only paces the cycle: every 800 ms it posts one step to
                            // the UI thread. With three candidates, the power key is sent for
                            // positions 0, 1, 2, 0, … until release.
                            new Thread(() -> {
                                while (mIsRun) {
                                    try {
                                        // Each step runs on the main thread, so it does not race
                                        // the key and position changes made by onClick.
                                        mHandler.post(() -> {
                                            // Steps queued before release still run afterwards;
                                            // this check drops them.
                                            if (!mIsRun) {
                                                return;
                                            }

                                            mKey = 49153; // 开关

                                            mDevice.SetBrandPos(mPos);

                                            // Called directly rather than queued, so the title
                                            // shows the position of the code about to be sent,
                                            // before mPos advances.
                                            mHandler.handleMessage(mHandler.obtainMessage(MSG_UPDATE_COUNT));

                                            work();

                                            // After the last candidate the cycle wraps to the
                                            // first, unlike next, which stops there.
                                            if (mPos < mIndexCount - 1) {
                                                mPos = mPos + 1;
                                            } else {
                                                mPos = 0;
                                            }
                                        });

                                        // Sets the gap between steps; exceptions, interruption
                                        // included, are caught and the loop keeps going while
                                        // mIsRun is true.
                                        Thread.sleep(800);

                                    } catch (Exception e) {
                                    }

                                }
                            }).start();

                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        mIsRun = false;
                        break;
                }
                return false;
            }
        });

        textViewNext.setOnClickListener(this);
        powerV.setOnClickListener(this);
        modeV.setOnClickListener(this);
        windSpeedV.setOnClickListener(this);
        manualV.setOnClickListener(this);
        autoV.setOnClickListener(this);
        addV.setOnClickListener(this);
        minV.setOnClickListener(this);


        refreshDeviceView();

        // Queued so the first title appears once the UI thread handles the message.
        mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
    }

    @Override
    @AfterViews
    protected void initEvents() {

    }

    /**
     * Mode, wind speed, manual, auto and the two temperature keys are transmitted only when
     * getPower() returns 1; power, up and next send without checking it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add: {
                mKey = 49158;
                // The view is refreshed whether or not the key was sent.
                if (mDevice.getPower() == 1)
                    work();
                refreshDeviceView();
                break;
            }
            case R.id.iv_back: {
                finish();
                break;
            }
            case R.id.tv_save: {

                save();

                break;
            }
            case R.id.mode: {
                mKey = 49154;
                if (mDevice.getPower() == 1)
                    work();
                refreshDeviceView();
                break;
            }
            case R.id.wind_speed: {
                mKey = 49155;
                if (mDevice.getPower() == 1)
                    work();
                refreshDeviceView();
                break;
            }
            case R.id.manual: {
                mKey = 49156;
                if (mDevice.getPower() == 1)
                    work();
                refreshDeviceView();
                break;
            }
            case R.id.auto: {

                mKey = 49157;
                if (mDevice.getPower() == 1)
                    work();
                refreshDeviceView();

                break;
            }

            case R.id.power: {
                mKey = 49153; // 开关
                // Sent without checking power, then the device state is set to 0 and the view
                // redrawn.
                work();
                mDevice.setState(0);
                refreshDeviceView();
                break;
            }
            case R.id.min: {
                mKey = 49159;
                if (mDevice.getPower() == 1)
                    work();
                refreshDeviceView();


                break;
            }
            case R.id.text_layout_bottom_up: {
                try {
                    // Clamped at the first candidate without wrapping; pressing up there resends
                    // the same group's power code.
                    if (mPos > 0) {
                        mPos = mPos - 1;
                    }
                    // work() reads the brand position, so it must be set before the call.
                    mDevice.SetBrandPos(mPos);
                    mKey = 49153;
                    work();
                    // Queued, so the title changes after work() has finished transmitting.
                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.text_layout_bottom_next: {
                try {
                    // Clamped at the last candidate, e.g. with 5 candidates next at mPos 4 stays
                    // at 4 and resends that group.
                    if (mPos < mIndexCount - 1) {
                        mPos = mPos + 1;
                    }
                    mDevice.SetBrandPos(mPos);
                    mKey = 49153;
                    work();

                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Replaced in init by MyApp's lists; each mSmatchIndexList entry is an index into
     * mCmdDataList.
     */
    public List<String> mCmdDataList = new ArrayList<String>();
    public List<String> mSmatchIndexList = new ArrayList<String>();

    /**
     * Uses mDevice.GetBrandPos(), not mPos, so the group sent is the one last set with
     * SetBrandPos; the key buttons reuse whatever group up, next or auto left there.
     */
    final void work() {
        byte[] data = null;
        try {
            String smatchIndex = mSmatchIndexList.get(mDevice.GetBrandPos());

            int index = Integer.parseInt(smatchIndex);

            // Changing group empties the cache so save() does not mix bytes from two groups.
            if (index != mCodeIndex) {
                keyBytes.clear();
            }
            // Updated before the search, so if the search throws, save() still uses this group and
            // its command data.
            mCodeIndex = index;
            String cmdDate = mCmdDataList.get(index);

            mCmdData = cmdDate;

            data = mDevice.getAir().search(index, cmdDate, mKey);

            String hexstr = BinaryUtils.bytesToHexString(data);
            // Keyed by key code and stored as hex; addKeyToDevice converts it back to bytes.
            keyBytes.put(mKey, hexstr);
            System.out.println("keyHex = " + (hexstr));
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure nothing is transmitted.
            return;
        }
        // Sends the bytes to the device recorded in MyApp.mCurrentDeviceInfo.
        MyApp.getInstance()
                .getSerial()
                .Transmit(MyApp.mCurrentDeviceInfo, data);
    }

    /**
     * volatile so the pacing thread sees the UI thread's writes; true only while the auto button
     * is held.
     */
    volatile boolean mIsRun = false;

    /**
     * Per-key IR bytes, as hex, for the current code group.
     */
    SparseArray<String> keyBytes = new SparseArray<String>();

    /**
     * Maps the mode, wind rate and wind direction codes to icons and labels; a code not listed
     * leaves that view as it was. Temperature is shown only in modes 2 and 5.
     */
    private void refreshDeviceView() {
        if (mDevice.getPower() == 1) {

            switch (mDevice.getMode()) {
                case 1://自动
                    mTextViewMode
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_auto), null);
                    mTextViewMode.setText("自动");
                    break;
                case 2://制冷
                    mTextViewMode
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_cold), null);
                    mTextViewMode.setText("制冷");
                    break;
                case 3://抽湿
                    mTextViewMode
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_drying), null);
                    mTextViewMode.setText("抽湿");
                    break;
                case 4://送风
                    mTextViewMode
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_wind), null);
                    mTextViewMode.setText("送风");
                    break;
                case 5://制热
                    mTextViewMode
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_warm), null);
                    mTextViewMode.setText("制热");
                    break;
            }

            switch (mDevice.getWindRate()) {
                case 1:
                    mTextViewSpeed
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_auto), null);
                    mTextViewSpeed.setText("自动");
                    break;
                case 2:
                    mTextViewSpeed
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_speed_low), null);
                    mTextViewSpeed.setText("低");
                    break;
                case 3:
                    mTextViewSpeed
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_speed_mid), null);
                    mTextViewSpeed.setText("中");
                    break;
                case 4:
                    mTextViewSpeed
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    getResources().getDrawable(
                                            R.drawable.ic_air_mode_speed_high), null);
                    mTextViewSpeed.setText("高");
                    break;
            }

            // Automatic wind direction takes precedence over the manual direction value.
            if (mDevice.getAutoWindDir() == 1) {
                mTextViewDir
                        .setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                getResources().getDrawable(
                                        R.drawable.ic_air_mode_auto), null);
            } else {
                switch (mDevice.getWindDir()) {
                    case 1:
                        mTextViewDir
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        getResources().getDrawable(
                                                R.drawable.ic_air_dir_up), null);
                        break;
                    case 2:
                        mTextViewDir
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        getResources().getDrawable(
                                                R.drawable.ic_air_dir_mid), null);
                        break;
                    case 3:
                        mTextViewDir
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        null,
                                        null,
                                        getResources().getDrawable(
                                                R.drawable.ic_air_dir_down), null);
                        break;
                }
            }

            if (mDevice.getMode() == 2
                    || mDevice.getMode() == 5) {
                // The byte temperature is boxed to print as a decimal, e.g. 26 gives "26".
                mTextViewTemp.setText(((Byte) mDevice.getTemp()).toString());
            } else {
                mTextViewTemp.setText("");
            }
        } else {

            // With power not 1, only the icons are reset; the mode and speed labels keep their
            // last text.
            mTextViewMode
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getResources().getDrawable(
                                    R.drawable.ic_air_mode_auto), null);
            mTextViewSpeed
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getResources().getDrawable(
                                    R.drawable.ic_air_mode_auto), null);
            mTextViewDir
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            getResources().getDrawable(
                                    R.drawable.ic_air_mode_auto), null);
            mTextViewTemp.setText("");
        }
    }

    private void save() {

        // The dialog stays open until a non-empty name is confirmed or it is cancelled.
        InputDialog inputDialog = new InputDialog();
        final AlertDialog alertDialog = inputDialog.createAlertDialog(this, "设置名称");
        alertDialog.show();

        inputDialog.setDialogInterface(new InputDialog.DialogInterface() {

            @Override
            public void setOnPositiveButtonListener(String et) {
                if (et.length() < 1) {
                    // An empty name shows a toast and keeps the dialog open.
                    Toast.makeText(IrStepKnowAirDeviceActivity.this, "名字长度不能为0", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Keys are built first, while mCodeIndex and mCmdData still hold the group
                    // last sent.
                    addKeyToDevice();
                    mDevice.SetDeviceName(et.toString());
                    mDevice.setState(0);
                    mDevice.SetCodeGroupIndex(mCodeIndex);
                    mDevice.SetCmdData(mCmdData);
                    // The device joins the current group, the group takes the current Zigbee
                    // device's UId, and the whole page is written before the screen closes.
                    mGroup.AddDevice(mDevice);
                    mGroup.SetUid(MyApp.getInstance().getCurrentZigbeeDevice().deviceUId);
                    ETGlobal.mPage.save();

                    alertDialog.dismiss();
                    finish();

                }
            }

            @Override
            public void setOnNegativeButtonListener() {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Builds seven keys with consecutive codes from 49153, slot i holding code 49153 + i, e.g. i =
     * 5 gives 49158, named with str_other_tempadd.
     */
    private void addKeyToDevice() {
        int irkey = 49153;
        int count = 7;
        String keyName = null;
        byte[] data = null;
        for (int i = 0; i < count; i++) {
            switch (irkey) {
                case 49153:
                    keyName = getString(R.string.str_other_power);
                    break;
                case 49154:
                    keyName = getString(R.string.str_other_mode);
                    break;
                case 49155:
                    keyName = getString(R.string.str_other_wind_speed);
                    break;
                case 49156:
                    keyName = getString(R.string.str_other_wind_dir_hand);
                    break;
                case 49157:
                    keyName = getString(R.string.str_other_wind_dir_auto);
                    break;
                case 49158:
                    keyName = getString(R.string.str_other_tempadd);
                    break;
                case 49159:
                    keyName = getString(R.string.str_other_tempsub);
                    break;
            }
            try {
                // Reuses the cached bytes when this key was sent for the current code group. Otherwise it
                // generates them from the last code group that work() selected (before any, init's).
                if (keyBytes.get(irkey) != null) {
                    data = BinaryUtils.hexStringToBytes(keyBytes.get(irkey));
                } else {
                    // A fresh AIR instance produces the bytes for this key from the selected
                    // group.
                    data = new AIR().search(mCodeIndex, mCmdData, irkey);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // A failed key is still added with null data, so slot i keeps code 49153 + i.
                data = null;
            }


            ETKey key3 = new ETKey();
            key3.SetKey(irkey);
            key3.SetKeyName(keyName);
            key3.SetKeyValue(data);
            mDevice.AddKey(i, key3);
            irkey = irkey + 1;
        }
    }

}
