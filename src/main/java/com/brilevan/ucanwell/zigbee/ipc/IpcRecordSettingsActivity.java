/*
 * Shows and changes a device's recording settings over the P2P link: recording mode (manual, alarm
 * or timed), alarm record length, a timed plan and a manual record switch. init reads the Contact
 * from the launching intent, asks the device for its settings and storage capacity, and sets up
 * the time wheels and listeners. User actions store the chosen value in a cur* field and call
 * @Background setters that send requests through P2PHandler. Replies arrive as broadcasts to
 * mReceiver, which updates the widgets, shows toasts, and on some ACK results repeats the stored
 * request, so the cur* fields must hold the last value sent.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.zigbee.jw.T;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.jw.data.Utils;
import com.p2p.core.P2PHandler;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Implements View.OnClickListener so one onClick serves the back button, the manual record toggle
 * and the apply-plan text.
 */
@EActivity(R.layout.activity_ipc_record_settings)
public class IpcRecordSettingsActivity extends BaseActivity implements View.OnClickListener {

  @ViewById(R.id.iv_back) ImageView backIv;
  @ViewById(R.id.toggle_manual_record) CheckedTextView manualRecordToggle;
  @ViewById(R.id.rg_record_mode) RadioGroup recordModeRg;
  @ViewById(R.id.rb_manual) RadioButton manualRb;
  @ViewById(R.id.rb_alarm) RadioButton alarmRb;
  @ViewById(R.id.rb_timing) RadioButton timingRb;
  @ViewById(R.id.lay_manual) View manualV;
  @ViewById(R.id.lay_alarm) View alarmV;
  @ViewById(R.id.lay_timing) View timingV;
  @ViewById(R.id.rg_alarm) RadioGroup alarmRg;
  @ViewById(R.id.rb_one) RadioButton oneRb;
  @ViewById(R.id.rb_two) RadioButton twoRb;
  @ViewById(R.id.rb_three) RadioButton threeRb;
  /**
   * Four wheels for the plan's start and end time; their adapters start at 0, so an item index
   * equals the hour or minute it shows.
   */
  @ViewById(R.id.wheel_start_hour) WheelVerticalView startHourWheel;
  @ViewById(R.id.wheel_start_min) WheelVerticalView startMinWheel;
  @ViewById(R.id.wheel_end_hour) WheelVerticalView endHourWheel;
  @ViewById(R.id.wheel_end_min) WheelVerticalView endMinWheel;
  @ViewById(R.id.tv_apply_plan) TextView applyPlanTv;
  @ViewById(R.id.tv_device_tip) TextView deviceTipTv;

  @ViewById(R.id.tv_plan_time)
  TextView planTimeTv;

  @Pref
  DHomePrefs_ prefs;

  /**
   * Device whose settings are shown, read from the "contact" extra in init; the launching intent
   * must carry it, or init throws on contact.contactId.
   */
  private Contact contact;
  private String idOrIp;
  /**
   * Last record type reported by the device, or -1 when the reply lacks the "type" extra.
   */
  private int type;
  /**
   * The last record type, alarm time and plan sent from this screen; the ACK handlers resend these
   * values when a reply result is 9998, so each is set before its request goes out.
   */
  private int curRecordType;
  private int curRecordTime;
  private String curRecordPlan;
  public static int SDCardMsgID = 2000;
  /**
   * SDcardId holds the id from the latest capacity reply, while sdId and usbId keep the last id
   * sorted by its storage bit when state was 1; sdId is also the id the format resend uses.
   */
  int SDcardId, sdId, usbId;

  boolean isOpenPreRecord = false, isSupportPreRecored = false;
  /**
   * Number of USB capacity replies whose state is not 1; it is never reset, so the no-storage
   * notice it gates goes out at most once per screen instance.
   */
  int count = 0;

  /**
   * Runs after the views are bound: sends the settings and capacity requests, fills the wheels and
   * attaches the listeners.
   */
  @AfterViews
  public void init() {
    contact = (Contact) getIntent().getSerializableExtra("contact");
    idOrIp = contact.contactId;
    // The settings request's replies come back through mReceiver, which fills the mode, alarm
    // time, plan and toggle widgets.
    P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
    String msg = createCommand("80", "0", "00");
    P2PHandler.getInstance().getSdCardCapacity(idOrIp, contact.contactPassword, msg);
    backIv.setOnClickListener(this);
    NumericWheelAdapter startHourAdapter = new NumericWheelAdapter(this, 0, 23);
    startHourAdapter.setItemResource(R.layout.wheel_text_centered);
    startHourAdapter.setItemTextResource(R.id.text, R.id.tv_shi_fen, true);
    startHourWheel.setViewAdapter(startHourAdapter);
    // Items equal values because the adapter starts at 0, so the plan wheels default to 16:30 for
    // the start and 17:30 for the end.
    startHourWheel.setCurrentItem(16);
    NumericWheelAdapter endHourAdapter = new NumericWheelAdapter(this, 0, 23);
    endHourAdapter.setItemResource(R.layout.wheel_text_centered);
    endHourAdapter.setItemTextResource(R.id.text, R.id.tv_shi_fen, true);
    endHourWheel.setViewAdapter(endHourAdapter);
    endHourWheel.setCurrentItem(17);
    NumericWheelAdapter startMinAdapter = new NumericWheelAdapter(this, 0, 59);
    startMinAdapter.setItemResource(R.layout.wheel_text_centered);
    startMinAdapter.setItemTextResource(R.id.text, R.id.tv_shi_fen, false);
    startMinWheel.setViewAdapter(startMinAdapter);
    startMinWheel.setCurrentItem(30);
    NumericWheelAdapter endMinAdapter = new NumericWheelAdapter(this, 0, 59);
    endMinAdapter.setItemResource(R.layout.wheel_text_centered);
    endMinAdapter.setItemTextResource(R.id.text, R.id.tv_shi_fen, false);
    endMinWheel.setViewAdapter(endMinAdapter);
    endMinWheel.setCurrentItem(30);
    manualRecordToggle.setOnClickListener(this);
    // Checking a mode or alarm-length button sends the change to the device at once, so code that
    // checks these buttons from a reply must detach the listener first, as mReceiver does.
    recordModeRg.setOnCheckedChangeListener(modeCheckChangedListener);
    alarmRg.setOnCheckedChangeListener(alarmTimeCheckChangedListener);
    applyPlanTv.setOnClickListener(this);
  }

  /**
   * Registers mReceiver here, and onDestroy unregisters it; the two must stay paired, since
   * unregistering a receiver that was never registered throws IllegalArgumentException.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    regFilter();
  }

  /**
   * Joins the three parts with no separator; the call in init, ("80", "0", "00"), gives "80000".
   */
  public String createCommand(String bCommandType, String bOption, String SDCardCounts) {
    return bCommandType + bOption + SDCardCounts;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterReceiver(mReceiver);
  }

  @Background
  public void setRecordType(int type) {
    P2PHandler.getInstance().setRecordType(idOrIp, contact.contactPassword, type);
  }

  @Background
  public void setRecordTime(int type) {
    P2PHandler.getInstance().setRecordTime(idOrIp, contact.contactPassword, type);
  }

  @Background
  public void setRecordPlan(String time) {
    P2PHandler.getInstance().setRecordPlanTime(idOrIp, contact.contactPassword, time);
  }

  /**
   * Maps the three alarm-length buttons to 0, 1 and 2, stores the value in curRecordTime for a
   * possible resend and sends it; any other id is ignored.
   */
  private RadioGroup.OnCheckedChangeListener alarmTimeCheckChangedListener = new RadioGroup.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      switch (checkedId) {
        case R.id.rb_one:
          curRecordTime = 0;
          setRecordTime(curRecordTime);
          break;
        case R.id.rb_two:
          curRecordTime = 1;
          setRecordTime(curRecordTime);
          break;
        case R.id.rb_three:
          curRecordTime = 2;
          setRecordTime(curRecordTime);
          break;
      }
    }
  };

  /**
   * Dispatches the checked mode button to choseManual, choseAlarm or choseTiming.
   */
  private RadioGroup.OnCheckedChangeListener modeCheckChangedListener = new RadioGroup.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
      switch (checkedId) {
        case R.id.rb_manual:
          choseManual();
          break;
        case R.id.rb_alarm:
          choseAlarm();
          break;
        case R.id.rb_timing:
          choseTiming();
          break;
      }
    }
  };

  /**
   * Each chose method stores its mode code (manual 0, alarm 1, timing 2), sends it, and shows only
   * that mode's panel; showRecordType draws a device reply with the same codes.
   */
  public void choseManual() {
    curRecordType = 0;
    setRecordType(curRecordType);
    manualV.setVisibility(View.VISIBLE);
    alarmV.setVisibility(View.GONE);
    timingV.setVisibility(View.GONE);
  }

  public void choseAlarm() {
    curRecordType = 1;
    setRecordType(curRecordType);
    manualV.setVisibility(View.GONE);
    alarmV.setVisibility(View.VISIBLE);
    timingV.setVisibility(View.GONE);
  }

  public void choseTiming() {
    curRecordType = 2;
    setRecordType(curRecordType);
    manualV.setVisibility(View.GONE);
    alarmV.setVisibility(View.GONE);
    timingV.setVisibility(View.VISIBLE);
  }

  @Override
  protected void initViews() {

  }

  @Override
  protected void initEvents() {

  }

  @Background
  public void setManualRecord(int open) {
    P2PHandler.getInstance().setRemoteRecord(idOrIp, contact.contactPassword, open);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_back:
        finish();
        break;
      case R.id.toggle_manual_record:
        Boolean isChecked = manualRecordToggle.isChecked();
        // CheckedTextView does not toggle itself on click, so isChecked is the state shown before
        // the tap: a checked toggle sends 0, an unchecked one sends 1. The shown state changes
        // only when a RET_GET_REMOTE_RECORD reply arrives.
        setManualRecord(isChecked ? 0 : 1);
        break;
      case R.id.tv_apply_plan:
        // Builds the plan from the four wheel indexes, which equal hours and minutes; the string
        // is kept in curRecordPlan so the success reply can show it and a 9998 ACK can resend it.
        curRecordPlan =
            Utils.convertPlanTime(startHourWheel.getCurrentItem(), startMinWheel.getCurrentItem(),
                endHourWheel.getCurrentItem(), endMinWheel.getCurrentItem());
        setRecordPlan(curRecordPlan);
        break;
      default:
        break;
    }
  }

  /**
   * Subscribes to every reply action mReceiver branches on; an action missing here never reaches
   * its branch.
   */
  public void regFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS");
    filter.addAction("com.sjg.yyt.ACK_RET_SET_RECORD_TYPE");
    filter.addAction("com.sjg.yyt.RET_SET_RECORD_TYPE");
    filter.addAction("com.sjg.yyt.RET_GET_RECORD_TYPE");
    filter.addAction("com.sjg.yyt.ACK_RET_SET_RECORD_TIME");
    filter.addAction("com.sjg.yyt.RET_SET_RECORD_TIME");
    filter.addAction("com.sjg.yyt.RET_GET_RECORD_TIME");
    filter.addAction("com.sjg.yyt.ACK_RET_SET_MOTION");
    filter.addAction("com.sjg.yyt.RET_SET_MOTION");
    filter.addAction("com.sjg.yyt.RET_GET_MOTION");// 获取动作
    filter.addAction("com.sjg.yyt.ACK_RET_SET_RECORD_PLAN_TIME");
    filter.addAction("com.sjg.yyt.RET_SET_RECORD_PLAN_TIME");
    filter.addAction("com.sjg.yyt.RET_GET_RECORD_PLAN_TIME");
    filter.addAction("com.sjg.yyt.ACK_RET_SET_REMOTE_RECORD");
    filter.addAction("com.sjg.yyt.RET_SET_REMOTE_RECORD");
    filter.addAction("com.sjg.yyt.RET_GET_REMOTE_RECORD");

    filter.addAction("com.sjg.yyt.RET_GET_PRE_RECORD");
    filter.addAction("com.sjg.yyt.ACK_RET_SET_PRE_RECORD");
    filter.addAction("com.sjg.yyt.RET_SET_PRE_RECORD");

    filter.addAction("com.sjg.yyt.ACK_GET_SD_CARD_CAPACITY");
    filter.addAction("com.sjg.yyt.RET_GET_SD_CARD_CAPACITY");
    filter.addAction("com.sjg.yyt.ACK_GET_SD_CARD_FORMAT");
    filter.addAction("com.sjg.yyt.RET_GET_SD_CARD_FORMAT");

    filter.addAction("com.sjg.yyt.RET_GET_USB_CAPACITY");

    filter.addAction("com.sjg.yyt.RET_DEVICE_NOT_SUPPORT");
    // From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported;
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(mReceiver, filter);
    }
  }

  /**
   * Checks the button and shows the panel for mode code 0, 1 or 2 without sending anything; any
   * other code, such as -1 from a reply lacking the extra, leaves the widgets unchanged.
   */
  public void showRecordType(int type) {
    switch (type) {
      case 0:
        manualRb.setChecked(true);
        manualV.setVisibility(View.VISIBLE);
        alarmRb.setChecked(false);
        alarmV.setVisibility(View.GONE);
        timingRb.setChecked(false);
        timingV.setVisibility(View.GONE);
        break;
      case 1:
        manualRb.setChecked(false);
        manualV.setVisibility(View.GONE);
        alarmRb.setChecked(true);
        alarmV.setVisibility(View.VISIBLE);
        timingRb.setChecked(false);
        timingV.setVisibility(View.GONE);
        break;
      case 2:
        manualRb.setChecked(false);
        manualV.setVisibility(View.GONE);
        alarmRb.setChecked(false);
        alarmV.setVisibility(View.GONE);
        timingRb.setChecked(true);
        timingV.setVisibility(View.VISIBLE);
        break;
    }
  }

  /**
   * Routes each reply by action. The ACK handlers share one pattern: result 9999 broadcasts
   * CONTROL_SETTING_PWD_ERROR, and 9998 logs and, for some actions, sends the same request again
   * with the stored value. The RET_SET handlers for record type, time, plan and pre-record treat
   * result 0 as success.
   */
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context arg0, Intent intent) {
      if (intent.getAction().equals("com.sjg.yyt.ACK_RET_GET_NPC_SETTINGS")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:get npc settings");
          // Repeats the settings request with the same id and password.
          P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_RECORD_TYPE")) {
        type = intent.getIntExtra("type", -1);
        // Detaches the listener while drawing the reply so the setChecked calls do not fire
        // modeCheckChangedListener and send the same mode back to the device.
        recordModeRg.setOnCheckedChangeListener(null);
        showRecordType(type);
        recordModeRg.setOnCheckedChangeListener(modeCheckChangedListener);
      } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_RECORD_TYPE")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 0) {
          // On success, asks for all settings again so the screen shows what the device now holds.
          P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
          T.showShort(IpcRecordSettingsActivity.this, R.string.modify_success);
        } else {
          T.showShort(IpcRecordSettingsActivity.this, R.string.operator_error);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_RECORD_TIME")) {
        int time = intent.getIntExtra("time", -1);
        // Detached for the same reason as the mode group: checking a button here must not send a
        // new record time; a time other than 0, 1 or 2 leaves the buttons as they are.
        alarmRg.setOnCheckedChangeListener(null);
        if (time == 0) {
          oneRb.setChecked(true);
        } else if (time == 1) {
          twoRb.setChecked(true);
        } else if (time == 2) {
          threeRb.setChecked(true);
        }
        alarmRg.setOnCheckedChangeListener(alarmTimeCheckChangedListener);
        oneRb.setEnabled(true);
        twoRb.setEnabled(true);
        threeRb.setEnabled(true);
      } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_RECORD_TIME")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 0) {
          // On success, re-checks the button for curRecordTime, the last value sent from this
          // screen.
          if (curRecordTime == 0) {
            oneRb.setChecked(true);
          } else if (curRecordTime == 1) {
            twoRb.setChecked(true);
          } else if (curRecordTime == 2) {
            threeRb.setChecked(true);
          }
          oneRb.setEnabled(true);
          twoRb.setEnabled(true);
          threeRb.setEnabled(true);
          T.showShort(IpcRecordSettingsActivity.this, R.string.modify_success);
        } else {
          oneRb.setEnabled(true);
          twoRb.setEnabled(true);
          threeRb.setEnabled(true);
          T.showShort(IpcRecordSettingsActivity.this, R.string.operator_error);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_RECORD_PLAN_TIME")) {
        // Reads the plan by fixed positions: characters 0-1 and 3-4 are the start hour and minute,
        // 6-7 and 9-10 the end hour and minute, so the string needs at least 11 characters with
        // two-digit fields or substring and parseInt throw.
        String time = intent.getStringExtra("time");
        Log.e("time", time);
        String startH, endH, startM, endM;
        startH = time.substring(0, 2);
        startM = time.substring(3, 5);
        endH = time.substring(6, 8);
        endM = time.substring(9, 11);
        // A field under 10 is cut to its last digit; for fields 08, 05, 17 and 45 this gives "8",
        // "5", "17" and "45", and the wheels move to items 8, 5, 17 and 45.
        if (Integer.parseInt(startH) < 10) {
          startH = time.substring(1, 2);
        }
        if (Integer.parseInt(startM) < 10) {
          startM = time.substring(4, 5);
        }
        if (Integer.parseInt(endH) < 10) {
          endH = time.substring(7, 8);
        }
        if (Integer.parseInt(endM) < 10) {
          endM = time.substring(10, 11);
        }
        startHourWheel.setCurrentItem(Integer.parseInt(startH));
        startMinWheel.setCurrentItem(Integer.parseInt(startM));
        endHourWheel.setCurrentItem(Integer.parseInt(endH));
        endMinWheel.setCurrentItem(Integer.parseInt(endM));
        Log.e("time", startH + " " + startM);
        Log.e("time", endH + " " + endM);
        // Shows the plan string exactly as the device sent it.
        planTimeTv.setText(time);
        applyPlanTv.setEnabled(true);
        planTimeTv.setVisibility(View.VISIBLE);
      } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_RECORD_PLAN_TIME")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 0) {
          // Shows the plan this screen sent, since the success reply carries only a result code.
          planTimeTv.setText(curRecordPlan);
          applyPlanTv.setEnabled(true);
          planTimeTv.setVisibility(View.VISIBLE);
          T.showShort(IpcRecordSettingsActivity.this, R.string.modify_success);
        } else {
          applyPlanTv.setEnabled(true);
          planTimeTv.setVisibility(View.VISIBLE);
          T.showShort(IpcRecordSettingsActivity.this, R.string.operator_error);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_RECORD_TYPE")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:set npc settings record type");
          // Resends with curRecordType, the last mode chosen on this screen.
          P2PHandler.getInstance().setRecordType(idOrIp, contact.contactPassword, curRecordType);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_RECORD_TIME")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:set npc settings record time");
          // Resends with curRecordTime, the last alarm length chosen on this screen.
          P2PHandler.getInstance().setRecordTime(idOrIp, contact.contactPassword, curRecordTime);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_RECORD_PLAN_TIME")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:set npc settings record plan time");
          // Resends with curRecordPlan, built from the wheels on the last apply tap.
          P2PHandler.getInstance().setRecordPlanTime(idOrIp, contact.contactPassword, curRecordPlan);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_REMOTE_RECORD")) {
        int state = intent.getIntExtra("state", -1);
        // The toggle shows checked only when the device state is 1; a missing extra gives -1 and
        // shows unchecked.
        manualRecordToggle.setChecked(state == 1);
      } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_REMOTE_RECORD")) {
        int state = intent.getIntExtra("result", -1);
        // Whatever the result, asks for the settings again so the toggle can be refreshed from the
        // device's reply.
        P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_REMOTE_RECORD")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:set remote record");
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_PRE_RECORD")) {
        int state = intent.getIntExtra("state", -1);
        // Any pre-record reply sets isSupportPreRecored; the state value itself is not used.
        isSupportPreRecored = true;
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_RET_SET_PRE_RECORD")) {
        int result = intent.getIntExtra("state", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:set npc settings record type");
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_PRE_RECORD")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 0) {
          P2PHandler.getInstance().getNpcSettings(idOrIp, contact.contactPassword);
          T.showShort(IpcRecordSettingsActivity.this, R.string.modify_success);
        } else if (result == 0x53) {
          T.showShort(IpcRecordSettingsActivity.this, R.string.operator_error);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_GET_SD_CARD_CAPACITY")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:get npc time");
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_SD_CARD_CAPACITY")) {
        Log.e("usb", "no sd card");
        int total_capacity = intent.getIntExtra("total_capacity", -1);
        int remain_capacity = intent.getIntExtra("remain_capacity", -1);
        int state = intent.getIntExtra("state", -1);
        SDcardId = intent.getIntExtra("SDcardID", -1);
        // Left-pads the binary id to eight digits so charAt(3) is the bit worth 16 for ids 0 to
        // 255: 16 gives "00010000" and is stored in sdId, 8 gives "00001000" and is stored in
        // usbId. Ids above 255, or -1 from a missing extra, give more than eight digits, so index
        // 3 reads a higher bit.
        String idBits = Integer.toBinaryString(SDcardId);
        Log.e("id", "msga" + idBits);
        while (idBits.length() < 8) {
          idBits = "0" + idBits;
        }
        // the fourth bit of the 8-bit id tells an SD card ('1') from a USB drive ('0')
        char storageFlag = idBits.charAt(3);
        Log.e("id", "msgb" + idBits);
        Log.e("id", "msgc" + storageFlag);
        // Only a reply with state 1 updates sdId or usbId; SDcardId changes either way.
        if (state == 1) {
          if (storageFlag == '1') {
            sdId = SDcardId;
          } else if (storageFlag == '0') {
            usbId = SDcardId;
          }
        }
      } else if (intent.getAction().equals("com.sjg.yyt.ACK_GET_SD_CARD_FORMAT")) {
        int result = intent.getIntExtra("result", -1);
        if (result == 9999) {
          Intent intent1 = new Intent();
          intent1.setAction("com.sjg.yyt.CONTROL_SETTING_PWD_ERROR");
          sendBroadcast(intent1);
        } else if (result == 9998) {
          Log.e("my", "net error resend:get npc time");
          // Resends the format request for sdId, which stays 0 until a capacity reply has sorted
          // an id as an SD card.
          P2PHandler.getInstance().setSdFormat(idOrIp, contact.contactPassword, sdId);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_SD_CARD_FORMAT")) {
        int result = intent.getIntExtra("result", -1);
        // Format results: 0x50 hides the device tip, while 0x51 and 0x52 show it, each with its
        // own toast; any other value changes nothing.
        if (result == 0x50) {
          T.showShort(IpcRecordSettingsActivity.this, R.string.sd_format_success);
          deviceTipTv.setVisibility(View.INVISIBLE);
        } else if (result == 0x51) {
          T.showShort(IpcRecordSettingsActivity.this, R.string.sd_format_fail);
          deviceTipTv.setVisibility(View.VISIBLE);
        } else if (result == 0x52) {
          T.showShort(IpcRecordSettingsActivity.this, R.string.sd_no_exist);
          deviceTipTv.setVisibility(View.VISIBLE);
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_USB_CAPACITY")) {
        Log.e("usb", "get usb");
        int total_capacity = intent.getIntExtra("total_capacity", -1);
        int remain_capacity = intent.getIntExtra("remain_capacity", -1);
        int state = intent.getIntExtra("state", -1);
        // Sorts the id with the same eight-digit bit test as the SD capacity reply.
        SDcardId = intent.getIntExtra("SDcardID", -1);
        String idBits = Integer.toBinaryString(SDcardId);
        Log.e("id", "msga" + idBits);
        while (idBits.length() < 8) {
          idBits = "0" + idBits;
        }
        // the fourth bit of the 8-bit id tells an SD card ('1') from a USB drive ('0')
        char storageFlag = idBits.charAt(3);
        Log.e("id", "msgb" + idBits);
        Log.e("id", "msgc" + storageFlag);
        if (state == 1) {
          if (storageFlag == '1') {
            sdId = SDcardId;
          } else if (storageFlag == '0') {
            usbId = SDcardId;
          }
        } else {
          Log.e("usb", "no usb");
          // For contactType 7 the REPLACE_MAIN_CONTROL broadcast and the no-storage toast go out
          // on the first reply without state 1, for other types on the second; later replies send
          // nothing because count only grows.
          count++;
          if (contact.contactType == 7) {
            if (count == 1) {
              Intent intent2 = new Intent();
              intent2.setAction("com.sjg.yyt.REPLACE_MAIN_CONTROL");
              sendBroadcast(intent2);
              T.showShort(IpcRecordSettingsActivity.this, R.string.sd_no_exist);
            }
          } else {
            if (count == 2) {
              Intent intent2 = new Intent();
              intent2.setAction("com.sjg.yyt.REPLACE_MAIN_CONTROL");
              sendBroadcast(intent2);
              T.showShort(IpcRecordSettingsActivity.this, R.string.sd_no_exist);
            }
          }
        }
      } else if (intent.getAction().equals("com.sjg.yyt.RET_DEVICE_NOT_SUPPORT")) {

      } else if (intent.getAction().equals("com.sjg.yyt.RET_GET_MOTION")) {
        int state = intent.getIntExtra("motionState", -1);

      } else if (intent.getAction().equals("com.sjg.yyt.RET_SET_MOTION")) {
        int state = intent.getIntExtra("result", -1);

      }
    }
  };
}
