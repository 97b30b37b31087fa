/*
 * Builds a 200 dp QR code and shows it for the device to scan. The code holds a JSON document of
 * the SSID and password from step one plus the current user's uid and token. A receiver registered
 * in init waits for the "action_xiao_bai_result" broadcast. It then closes step one through
 * Activitystack and finishes this screen, ending the flow. The back and reset buttons only finish,
 * returning to step one.
 */
package com.brilevan.ucanwell.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.alibaba.fastjson.JSON;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.bean.XiaoBaiQrcodeBean;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.Activitystack;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_xiao_bai_add_step_two)
public class XiaoBaiAddStepTwoActivity extends BaseActivity {
    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.iv_qr_code)
    ImageView ivQrcode;

    @AfterViews
    public void init(){
        createQrCode();
        // Registered after the QR code is requested and unregistered in onDestroy.
        registerReceiver(xiaobaiReceiver,new IntentFilter("action_xiao_bai_result"));
    }
    @Click({R.id.iv_back,R.id.tv_reset_net_work})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_reset_net_work:
               finish();
               break;

        }

    }
    private void createQrCode() {
        String combineSmg = combineSmg();
        // dp2px scales 200 dp by screen density; at density 3 the code is 600 px square.
        QRCodeEncoder.encodeQRCode(combineSmg, BGAQRCodeUtil.dp2px(this, 200), new QRCodeEncoder.Delegate() {
            @Override
            public void onEncodeQRCodeSuccess(Bitmap bitmap) {
                ivQrcode.setImageBitmap(bitmap);
            }

            @Override
            public void onEncodeQRCodeFailure() {
                Log.d(TAG, "onEncodeQRCodeFailure: ");
            }
        });
    }

    /**
     * 组合小白体温贴需要的数据数据
     */
    private String combineSmg() {
        // Both values come from step one, which rejects empty ones.
        String ssid = getIntent().getStringExtra(EXTRA_SSID);
        String pwd = getIntent().getStringExtra(EXTRA_PWD);
        XiaoBaiQrcodeBean xiaoBaiQrcodeBean = new XiaoBaiQrcodeBean();
        xiaoBaiQrcodeBean.setSsid(ssid);
        xiaoBaiQrcodeBean.setPsw(pwd);
        XiaoBaiQrcodeBean.DataBean dataBean=new XiaoBaiQrcodeBean.DataBean();
        // A logged-in user is required here; with none, reading uid and token throws.
        UserTable userTable = MyApp.getInstance().getCurrentUser();
        dataBean.setUid(userTable.getUid());
        dataBean.setToken(userTable.getToken());
        xiaoBaiQrcodeBean.setData(dataBean);
        return JSON.toJSONString(xiaoBaiQrcodeBean);
    }
    public static final String EXTRA_SSID="extra_ssid";
    public static final String EXTRA_PWD="extra_pwd";

    private BroadcastReceiver xiaobaiReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The name passed has the trailing underscore of the AndroidAnnotations-generated
            // subclass.
            Activitystack.finishActvtity("XiaoBaiAddStepOneActivity_");
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(xiaobaiReceiver);
    }
}
