/*
 * Creates a timer for a scene from a time of day, a set of weekdays, a power on/off choice and a
 * name, then sends it to the serial controller. init wires seven weekday rows, two cyclic wheels
 * set to 12:30, and turns every day on by toggling each row once. On save, onClick rejects an
 * empty day set or a blank name. saveTimer then packs the hour, minute and day bitmask into a
 * TaskTimerAction and calls addTimerTask with the scene id and power flag before finishing. Day
 * rows are tracked in two parallel arrays whose index also picks the label in strArray and the bit
 * in MODE.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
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
import com.eltezo.zllctl.TaskTimerAction;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EActivity(R.layout.activity_scene_timer_add)
public class SceneTimerAddActivity extends BaseActivity {
    @ViewById(R.id.iv_nav_back)ImageView backIv;
    @ViewById(R.id.tv_save)TextView saveTv;
    @ViewById(R.id.wv_hour)AbstractWheel hourWv;
    @ViewById(R.id.wv_min)AbstractWheel minWv;
    @ViewById(R.id.cb_power)CheckBox powerCb;
    @ViewById(R.id.et_timer_name)EditText etTimerName;
    /**
     * Seven day rows in display order, Monday through Sunday; index i matches strArray[i] and
     * MODE[i].
     */
    @ViewsById({
            R.id.include_zero,
            R.id.include_one,
            R.id.include_two,
            R.id.include_three,
            R.id.include_four,
            R.id.include_five,
            R.id.include_six})
    List<View> checkRepeatArray;

    /**
     * Parallel arrays of each row's label view and tick view; checkFor keeps each pair in the same
     * checked state.
     */
    CheckedTextView[] textChecks;
    CheckedTextView[] cycleChecks;
    public final static String KEY_DEVICE = "device";

    private DeviceInfo device;

    /**
     * Scene that the timer fires; it comes from "extra_scene_id" (default 0) and is narrowed to
     * short when sent.
     */
    private int sceneid;

    @AfterViews
    public void init(){
        device = (DeviceInfo) getIntent().getSerializableExtra(KEY_DEVICE);
        sceneid = getIntent().getIntExtra("extra_scene_id", 0);

        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        // The arrays are sized from the row list, but getWorkMode loops exactly seven times, so
        // the list must keep seven rows.
        cycleChecks = new CheckedTextView[checkRepeatArray.size()];
        textChecks = new CheckedTextView[checkRepeatArray.size()];
        for(int i = 0; i < checkRepeatArray.size(); i++){
            CheckedTextView checkText = (CheckedTextView) checkRepeatArray.get(i).findViewById(R.id.check_text);
            textChecks[i] = checkText;
            CheckedTextView checkCycle = (CheckedTextView) checkRepeatArray.get(i).findViewById(R.id.check_cycle);
            cycleChecks[i] = checkCycle;
            checkText.setText(strArray[i]);
            checkRepeatArray.get(i).setOnClickListener(this);
        }

        // The range starts at 0, so a wheel's item index is its hour value; "%02d" shows 7 as
        // "07".
        final NumericWheelAdapter hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_time_hour);
        hourAdapter.setItemTextResource(R.id.text);
        hourWv.setViewAdapter(hourAdapter);
        // Cyclic wheels wrap around, so scrolling past 23 shows 00 again.
        hourWv.setCyclic(true);

        final NumericWheelAdapter minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        minAdapter.setItemResource(R.layout.wheel_time_min);
        minAdapter.setItemTextResource(R.id.text);
        minWv.setViewAdapter(minAdapter);
        minWv.setCyclic(true);

        // Defaults to 12:30, given as indices 12 and 30 that equal the values shown.
        hourWv.setCurrentItem(12);
        minWv.setCurrentItem(30);
        // Each call toggles its day, so starting from unticked rows these seven calls turn every
        // day on.
        checkFor(0);
        checkFor(1);
        checkFor(2);
        checkFor(3);
        checkFor(4);
        checkFor(5);
        checkFor(6);
    }

    private void saveTimer(){
        int mode = getWorkMode();

        // The wheel index is the time value itself; 0..23 and 0..59 both fit in a byte.
        byte hour = (byte) hourWv.getCurrentItem();
        byte minute = (byte) minWv.getCurrentItem();
        byte second = 0;
        Serial serial = MyApp.getInstance().getSerial();
        String sceneName = etTimerName.getText().toString().trim();
        TaskTimerAction info = new TaskTimerAction();
        info.setH(hour);
        info.setM(minute);
        info.setS(second);
        info.setWorkMode((byte)mode);
        // The power choice is sent as 1 when ticked and 0 otherwise, and sceneid is narrowed to
        // short.
        serial.addTimerTask(sceneName, info, (short)sceneid, powerCb.isChecked() ? 1 : 0);

        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            //保存
            case R.id.tv_save:
                int mode = getWorkMode();
                // A mode of 0 means no day is ticked, so the timer is rejected before anything is
                // sent.
                if(mode == 0){
                    ToastUtils.showToast("请选择周期");
                    return;
                }
                String streditDeviceName = etTimerName.getText().toString().trim();
                // The name is trimmed first, so a name of only spaces is rejected too.
                if(TextUtils.isEmpty(streditDeviceName)){
                    ToastUtils.showToast(R.string.input_empty);
                    return;
                }
                saveTimer();


                break;
            case R.id.iv_nav_back:
                finish();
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

    String[] strArray = {"一", "二", "三", "四", "五", "六", "日"};
    /**
     * One bit per day, from 0x1 for index 0 (Monday) up to 0x40 for index 6 (Sunday).
     */
    byte[] MODE = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40};

    /**
     * ORs the bit of each ticked day; for Monday, Wednesday and Sunday the result is 0x1|0x4|0x40
     * = 0x45, and the largest value, 0x7F, fits the byte cast in saveTimer.
     */
    public int getWorkMode(){
        int mode = 0x0;
        for(int i = 0; i < 7; i++){
            if(cycleChecks[i].isChecked()){
                mode |= MODE[i];
            }
        }
        return mode;
    }

    public void checkFor(int index){
        // Reads the tick view's state and sets both views to the opposite, so the label always
        // follows the tick.
        if(!cycleChecks[index].isChecked()){
            cycleChecks[index].setChecked(true);
            textChecks[index].setChecked(true);
        }else{
            cycleChecks[index].setChecked(false);
            textChecks[index].setChecked(false);
        }
    }


    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }
}
