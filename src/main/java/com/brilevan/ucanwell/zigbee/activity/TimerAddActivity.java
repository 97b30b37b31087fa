/*
 * Lets the user pick a time of day, a set of weekdays and an on/off state for one device, and
 * sends them as a new timer through the shared Serial object. init reads the device from the
 * intent, builds one weekday cell per included view and fills the hour and minute wheels. Clicking
 * a weekday cell flips its paired CheckedTextViews through checkFor. On save, getWorkMode folds
 * the checked cells into a bit mask, and saveTimer runs only if that mask is nonzero, then returns
 * RESULT_OK to the caller and closes.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout.activity_timer_add)
public class TimerAddActivity extends BaseActivity {

    public static final String KEY_DEVICE = "device";
    @ViewById(R.id.iv_nav_back)
    ImageView backIv;
    @ViewById(R.id.tv_save)
    TextView saveTv;
    @ViewsById({R.id.include_zero, R.id.include_one, R.id.include_two,
            R.id.include_three, R.id.include_four, R.id.include_five, R.id.include_six})
    List<View> checkRepeatArray;
    @ViewById(R.id.wv_hour)
    AbstractWheel hourWv;
    @ViewById(R.id.wv_min)
    AbstractWheel minWv;
    @ViewById(R.id.cb_power)
    CheckBox powerCb;

    /**
     * Labels written into each weekday cell, indexed the same way as checkRepeatArray and MODE.
     */
    String[] strArray = {"一", "二", "三", "四", "五", "六", "日"};
    /**
     * Ring part of each weekday cell; its checked state alone decides the work mode.
     */
    CheckedTextView[] cycleChecks;
    /**
     * Text part of each cell, kept in step with cycleChecks by checkFor.
     */
    CheckedTextView[] textChecks;
    // one bit per weekday, Monday first
    byte[] MODE = {1, 2, 4, 8, 16, 32, 64};

    private DeviceInfo device;

    @AfterViews
    public void init() {
        // saveTimer needs this device's UId; the list screen passes it under the same KEY_DEVICE
        // key.
        device = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        // Both arrays take their size from the view list, which has seven entries; getWorkMode
        // loops a fixed 7 over them and MODE, so all three must keep seven entries.
        cycleChecks = new CheckedTextView[checkRepeatArray.size()];
        textChecks = new CheckedTextView[checkRepeatArray.size()];
        for (int i = 0; i < checkRepeatArray.size(); i++) {
            CheckedTextView textCheck = checkRepeatArray.get(i).findViewById(R.id.check_text);
            textChecks[i] = textCheck;
            CheckedTextView cycleCheck = checkRepeatArray.get(i).findViewById(R.id.check_cycle);
            cycleChecks[i] = cycleCheck;
            textCheck.setText(strArray[i]);
            checkRepeatArray.get(i).setOnClickListener(this);
        }
        // Hour wheel holds 0 to 23 as two digits, so the item index equals the hour that saveTimer
        // reads; cyclic lets scrolling past 23 wrap to 0.
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        yearAdapter.setItemResource(R.layout.wheel_time_hour);
        yearAdapter.setItemTextResource(R.id.text);
        hourWv.setViewAdapter(yearAdapter);
        hourWv.setCyclic(true);

        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        monthAdapter.setItemResource(R.layout.wheel_time_min);
        monthAdapter.setItemTextResource(R.id.text);
        minWv.setViewAdapter(monthAdapter);
        minWv.setCyclic(true);
        // Starts at 12:30, since each index equals its value.
        hourWv.setCurrentItem(12);
        minWv.setCurrentItem(30);
        // Each cell is toggled once at start, so a cell that begins unchecked ends up selected.
        checkFor(0);
        checkFor(1);
        checkFor(2);
        checkFor(3);
        checkFor(4);
        checkFor(5);
        checkFor(6);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    private void saveTimer() {
        // Every mask bit fits in a byte because the highest is 64; Monday and Friday give 1|16 =
        // 17.
        byte workMode = (byte) getWorkMode();
        byte hour = (byte) hourWv.getCurrentItem();
        byte minute = (byte) (minWv.getCurrentItem());
        // 1 when powerCb is checked, otherwise 0.
        byte data1 = (byte) (powerCb.isChecked() ? 1 : 0);
        Serial serial = MyApp.getInstance().getSerial();
        serial.addDeviceTimer(device.getUId(), workMode, hour, minute, (byte) 0, (byte) 1, data1, (byte) 0);
        // RESULT_OK is what makes the list screen request timers again.
        setResult(RESULT_OK);
        finish();
        ToastUtils.showToast(R.string.save_successfully);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                int workMode = getWorkMode();
                // A zero mask means no weekday is chosen, so nothing is sent and only a toast is
                // shown.
                if (workMode != 0) {
                    saveTimer();
                } else {
                    ToastUtils.showToast("请选择周期");
                }
                break;
            case R.id.iv_nav_back:
                this.finish();
                break;
            case R.id.include_zero:
                checkFor(0);
                break;
            case R.id.include_one:
                checkFor(1);
                break;
            case R.id.include_two:
                checkFor(2);
                break;
            case R.id.include_three:
                checkFor(3);
                break;
            case R.id.include_four:
                checkFor(4);
                break;
            case R.id.include_five:
                checkFor(5);
                break;
            case R.id.include_six:
                checkFor(6);
                break;
        }
    }

    /**
     * ORs MODE[i] into the result for every checked ring; Monday, Wednesday and Sunday checked
     * give 1|4|64 = 69.
     */
    public int getWorkMode() {
        int workMode = 0;
        for (int i = 0; i < 7; i++) {
            if (cycleChecks[i].isChecked())
                workMode |= MODE[i];
        }
        return workMode;
    }

    public void checkFor(int weekIndex) {
        // Sets both views to the same state so the text and the ring never disagree.
        if (!cycleChecks[weekIndex].isChecked()) {
            cycleChecks[weekIndex].setChecked(true);
            textChecks[weekIndex].setChecked(true);
        } else {
            cycleChecks[weekIndex].setChecked(false);
            textChecks[weekIndex].setChecked(false);
        }
    }

}
