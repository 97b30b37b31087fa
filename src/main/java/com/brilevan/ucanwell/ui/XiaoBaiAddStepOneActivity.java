/*
 * Collects Wi-Fi details for the first pairing step. It shows the current network name and asks
 * for its password. The name is refreshed on every resume and on each network state broadcast,
 * through a receiver registered once the views exist and unregistered in onDestroy. The next
 * button checks that the name and password are not empty, then passes both as extras to the second
 * step.
 */
package com.brilevan.ucanwell.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.utils.WifiUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_xiao_bai_add_step_one)
public class XiaoBaiAddStepOneActivity extends BaseActivity {
    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.tv_ssid)
    TextView tvSsid;
    @ViewById(R.id.et_password)
    EditText etPassword;
    @ViewById(R.id.iv_pwd_eye)
    ImageView ivPwdEye;
    @ViewById(R.id.btn_next)
    Button btnNext;


    /**
     * false means the password is masked; each tap on the eye icon flips it.
     */
    private Boolean isShowPassword = false;

    @Override
    protected void onResume() {
        super.onResume();
        initSSid();
    }

    @AfterViews
    void init() {
        // Each network state change rereads the SSID, so the shown name follows the connection
        // while the screen is open.
        registerReceiver(netChangeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

    }

    @Click({R.id.iv_back, R.id.btn_next, R.id.iv_pwd_eye})
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_next:
                nextStep();
                break;
            case R.id.iv_pwd_eye:
                changePwdVisiable();
                break;
            default:
                break;

        }
    }

    private void initSSid() {
        String wifiSSID = WifiUtil.getWifiSSID(this);
        tvSsid.setText(wifiSSID);
    }

    private void changePwdVisiable() {
        isShowPassword = !isShowPassword;
        if (!isShowPassword) {
            ivPwdEye.setImageResource(R.drawable.icon_eye_off);
            //隐藏密码
            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            //显示密码
            ivPwdEye.setImageResource(R.drawable.icon_eye_on);
            // HideReturnsTransformationMethod shows the characters in plain text.
            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        }
    }
    private void nextStep(){
        String ssid = tvSsid.getText().toString();
        // An empty SSID is taken as no Wi-Fi connection.
        if (TextUtils.isEmpty(ssid)) {
            ToastUtils.showToast(R.string.connect_wifi_please);
            return;
        }
        String pwd = etPassword.getText().toString();
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showToast(R.string.wifi_pwd_can_not_empty);
            return;
        }
        // Starts the generated step-two activity and leaves this one on the stack, so step two's
        // back and reset buttons return here.
        XiaoBaiAddStepTwoActivity_.intent(this).extra(XiaoBaiAddStepTwoActivity.EXTRA_SSID,ssid).extra(XiaoBaiAddStepTwoActivity.EXTRA_PWD,pwd).start();
    }

    private BroadcastReceiver netChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initSSid();

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(netChangeReceiver);
    }
}
