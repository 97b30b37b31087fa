/*
 * Scans a QR code with the camera and hands the decoded text back to the calling activity as the
 * "id" extra with RESULT_OK. onStart asks for the CAMERA permission through EasyPermissions. If
 * the permission is already held, or once the @AfterPermissionGranted hook re-runs the request
 * method, recognition and the camera start. onStop releases the camera, and QRCodeView reports
 * results through the Delegate callbacks.
 */
package com.brilevan.ucanwell.zigbee.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;

import java.util.List;
import java.util.StringTokenizer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 扫描二维码
 */
@EActivity(R.layout.activity_zigbee_scan)
public class ScanActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, QRCodeView.Delegate {
    @ViewById(R.id.iv_back)
    ImageView mBackIv;

    @ViewById(R.id.zxingview)
    QRCodeView qrCodeView;

    @SystemService
    Vibrator vibrator;

    private ProgressDialog prg;

    private NetworkProgressDialog progressDialog;

    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;

    @AfterViews
    public void init() {
        qrCodeView.setDelegate(this);
        mBackIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions dispatches this to onPermissionsGranted or onPermissionsDenied, and it
        // re-invokes the @AfterPermissionGranted method once every permission is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override//当所有要求的权限都允许时执行
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        qrCodeView.startCamera();
    }

    @Override//请求权限的时候被拒时执行
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * 申请相机权限
     */
    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQrcodePermissions() {
        String[] perms = {Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和散光灯的权限", REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        } else {
            // startSpot begins decoding frames; the camera preview starts right after it.
            qrCodeView.startSpot();//开始识别
            qrCodeView.startCamera();
        }
    }

    private void vibrate() {
        // Vibrates for 200 ms as feedback for a successful scan.
        vibrator.vibrate(200);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 申请动态权限。
        requestCodeQrcodePermissions();
    }

    @Override
    protected void onStop() {
        // The camera is released before the superclass stop runs.
        qrCodeView.stopCamera();
        super.onStop();
    }

    private void postDeviceBinding(final String bindType) {
        prg = ProgressDialog.show(this, "", "正在绑定设备...", true, true);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Debugger.logD(TAG, "result:" + result);

        // The caller receives the text under "id". finish only schedules the close, so the toast,
        // the vibration and the restart of recognition below still run.
        Intent intent = new Intent();
        intent.putExtra("id", result);
        setResult(RESULT_OK, intent);
        finish();

        StringTokenizer token = new StringTokenizer(result, ":");
        ToastUtils.showToast(result);
        vibrate();
        qrCodeView.startSpot();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Debugger.logD(TAG, "打开相机出错");
    }

}
