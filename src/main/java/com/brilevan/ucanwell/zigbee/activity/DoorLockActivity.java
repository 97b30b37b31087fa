/*
 * Door lock screen showing the lock's name, its open or locked state, the battery level and a link
 * to the lock's message records. State comes from the launching intent and later from door-state
 * broadcasts. Battery and records are fetched from the cloud service on every resume and kept in
 * datas, which the More button hands to DoorLockLogActivity. Tapping the lock asks for a
 * six-character password, stores it in prefs as the next default, and sends it XOR-encoded through
 * the serial controller on a background thread.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.BatteryView;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.result.GetSensorMsg;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_door_lock)
public class DoorLockActivity extends BaseActivity {

    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.iv_lock)
    ImageView ivLock;
    @ViewById(R.id.view_battery)
    BatteryView vBattery;
    @ViewById(R.id.tv_title)
    TextView tvTitle;
    @ViewById(R.id.tv_lock_state)
    TextView tvLock;
    @Pref
    DHomePrefs_ prefs;
    UCanWellService service = ServiceGenerator.createService(UCanWellService.class);
    private DeviceInfo deviceInfo;

    /**
     * Records from the last fetch; they are passed on as an intent extra, so this stays a
     * Serializable ArrayList.
     */
    private ArrayList<GetSensorMsg.DataBean> datas = new ArrayList<>();

    @AfterViews
    public void init() {
        // Expects extra_device_info to be present, since the name and state are read from it with
        // no null check.
        deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("extra_device_info");
        tvTitle.setText(deviceInfo.getDeviceName());
        showLockState(deviceInfo.getDeviceState());
        // Registered here and removed in onDestroy; the receiver takes any intent with this action
        // without checking which lock it is for.
        registerReceiver(doorStateReceiver, new IntentFilter("com.sjg.zhijz.door_state"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The records are read again each time, so records cleared on the records screen stay cleared.
        Device current = MyApp.getInstance().getCurrentZigbeeDevice();
        // Records are looked up by the current Zigbee device's UID, not by deviceInfo; results
        // arrive on the main thread so getSensorMsg can touch views.
        addNetSubscription(service.getSensorMsg(ParamsHelper.sensorMsgParams(current.deviceUId + "")).subscribeOn
                (Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> getSensorMsg(result), error ->
                netError(error)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(doorStateReceiver);
    }

    private BroadcastReceiver doorStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLockState(intent.getIntExtra("extra_door_state", 0));
        }
    };

    private void showLockState(int state) {
        // State 1 reads as opened; 0, a missing extra or any other value reads as locked.
        tvLock.setText(state == 1 ? R.string.door_opened : R.string.door_locked);
    }

    @Override
    @Click({R.id.iv_back, R.id.more, R.id.iv_lock})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_lock:
                showDoorDialog();
                break;
            case R.id.more:
                // datas is sent as it stands at tap time, which is empty until the first fetch
                // returns.
                DoorLockLogActivity_.intent(this).extra("extra_door_msg_record", datas).start();
                break;
        }
    }

    /**
     * Clears datas first, so any error leaves the record list empty. Battery example: electricity
     * "3.0" gives 3.0 / 3.3 * 100 = 90.9, cast down to 90; an empty value gives 0. Error 400011
     * also sets the battery to 0 with no toast, and any other non-zero code shows errmsg.
     */
    final void getSensorMsg(GetSensorMsg result) {
        datas.clear();
        if (result.getErrcode() == 0) {
            if (TextUtils.isEmpty(result.getElectricity())) {
                vBattery.setProgress(0);
            } else {
                // The cloud reports the battery in volts (3.3 V full), as SensorMsgActivity reads it.
                vBattery.setProgress((int) (Double.parseDouble(result.getElectricity()) / 3.3 * 100));
            }
            List<GetSensorMsg.DataBean> data = result.getData();
            if (data != null && data.size() > 0)
                datas.addAll(data);
        }
        if (result.getErrcode() == 400011) {
            vBattery.setProgress(0);
        } else if (result.getErrcode() != 0)
            ToastUtils.showToast(result.getErrmsg());
    }

    private void showDoorDialog() {
        // The input starts with the last password sent; the input callback does nothing, and the
        // text is read in onPositive instead.
        new MaterialDialog.Builder(this).title(R.string.open_door).inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(getString(R.string.input_lock_pwd_please), prefs.userLockPwd().get(), (dialog, input) -> {
                }).onPositive((dialog, which) -> {
            String charSequence = dialog.getInputEditText().getText().toString().trim();
            // Checked after trimming, so surrounding spaces don't count toward the six.
            if (charSequence.length() != 6) {
                ToastUtils.showToast(R.string.lock_pwd_must_six);
                return;
            }
            setDoorState(charSequence);
        }).show();
    }

    @Background
    void setDoorState(String number) {
        // The password is saved before sending, whether or not the lock accepts it.
        prefs.userLockPwd().put(number);
        Serial serial = MyApp.getInstance().getSerial();
        // 1 is the requested gate state, sent along with the encoded bytes of the password.
        serial.setGatedoorState(deviceInfo, 1, encrypt(number.getBytes()));
    }

    // 加密算法
    public byte[] encrypt(byte[] pa) {
        // Each input byte is XORed with the key byte at the same index, so the input must be at
        // most six bytes long; XORing again restores it. E.g. '1' (0x31) ^ 'K' (0x4B) = 0x7A.
        byte[] key = {(byte) 'K', (byte) 'E', (byte) 'Y', (byte) 'K', (byte) 'E', (byte) 'Y'};
        byte[] newPaString = new byte[pa.length];

        for (int i = 0; i < newPaString.length; i++) {
            newPaString[i] = (byte) (key[i] ^ pa[i]);
        }
        return newPaString;
    }
}
