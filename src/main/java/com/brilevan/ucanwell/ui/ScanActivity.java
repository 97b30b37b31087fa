/*
 * Scans a QR code with the camera and binds the device it names to the signed-in user.
 * AndroidAnnotations injects the views and the Vibrator and calls init. onStart checks the camera
 * permission and starts the camera and recognition, and onStop stops the camera.
 * onScanQRCodeSuccess splits the result on colons, finds the user's device by MAC or creates one
 * from product info, stores it in the device field and posts the binding. The binding listener
 * marks that device bound and opens the main screen, while prg also serves to ignore scans while a
 * request shows its dialog.
 */
package com.brilevan.ucanwell.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.dao.ProductInfoDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;

import java.util.List;
import java.util.StringTokenizer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * AndroidAnnotations generates a subclass that sets this layout and fills the annotated fields, so
 * they are null until init runs.
 */
@EActivity(R.layout.activity_scan)
public class ScanActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, QRCodeView.Delegate{

    @ViewById(R.id.iv_back)
    ImageView mBackIv;

    /**
     * Links the permission request to the annotated method below, which EasyPermissions calls
     * again once the camera permission is granted.
     */
    private static final int REQUEST_CODE_QRCODE_PERMISSIONS = 1;
    /**
     * Set by each accepted scan and read by postDeviceBinding and the binding listener.
     */
    private DeviceTable device;
    private ProgressDialog prg;
    private NetworkProgressDialog progressDialog;
    @ViewById(R.id.zbarview)
    QRCodeView qrCodeView;

    /**
     * Registers this activity as the scan delegate so results arrive in onScanQRCodeSuccess.
     */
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
            default:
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
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Starts the camera preview and then recognition once the user grants the permission.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        qrCodeView.startCamera();
        qrCodeView.startSpot();
    }

    /**
     * Nothing happens on denial; the camera stays off until the next onStart asks again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @AfterPermissionGranted(REQUEST_CODE_QRCODE_PERMISSIONS)
    private void requestCodeQrcodePermissions() {
        String[] perms = {Manifest.permission.CAMERA};
        // Without the camera permission, the prompt shows the rationale text; with it, recognition
        // and camera start at once.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "扫描二维码需要打开相机和散光灯的权限",
                    REQUEST_CODE_QRCODE_PERMISSIONS, perms);
        } else {
            qrCodeView.startSpot();
            qrCodeView.startCamera();
        }
    }

    @SystemService
    Vibrator vibrator;

    private void vibrate() {
        // Vibrates for 200 milliseconds as feedback for a scan.
        vibrator.vibrate(200);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, which restarts the camera after onStop
        // stopped it.
        requestCodeQrcodePermissions();
    }

    @Override
    protected void onStop() {
        qrCodeView.stopCamera();
        super.onStop();
    }

    private void postDeviceBinding(String bindType) {
        prg = ProgressDialog.show(this, "", "正在绑定设备...", true, true);
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        // Needs a current user with a uid and token and a non-null device; the device comes from
        // onScanQRCodeSuccess.
        PostDeviceBinding postDeviceBinding = new PostDeviceBinding(currentUser.getUid(), currentUser.getToken(), device, bindType);
        postDeviceBinding.setListener(mBindingListener);
        postDeviceBinding.setErrorListener(mBindingErrorListener);
        postDeviceBinding.execute();
    }

    private Response.Listener<JSONObject> mBindingListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                ToastUtils.showToast(R.string.binding_failed);
                if (prg != null)
                    prg.dismiss();
            } else {
                try {
                    // device/bind answers errcode: 0 bound now, 400010 bound already (as the SDK's bind reads it)
                    int errcode = response.getInt("errcode");
                    if (errcode == 0 || errcode == 400010) {
                        // addDevice stores new rows with bind 1, so the local row moves to 2 only
                        // after the server accepts the binding.
                        device.setBind(2);
                        DeviceDao.getInstance().update(device);
                        ToastUtils.showToast(R.string.binding_successful);
                    } else {
                        ToastUtils.showToast(R.string.binding_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.binding_failed);
                }

                // The main screen opens after any non-null response, whether binding succeeded or
                // failed.
                if (prg != null)
                    prg.dismiss();
                ActivityShowUtils.showMainActivity(ScanActivity.this);
            }
        }
    };

    private Response.ErrorListener mBindingErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // On a request error the user stays on this screen and can scan again; a null error
            // shows no message.
            if (prg != null)
                prg.dismiss();
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
                return;
            }

            if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
                return;
            }

            if (error != null) {
                ToastUtils.showToast("网络繁忙，请稍后再试");
            }
        }
    };

    private DeviceTable addDevice(ProductInfoTable productInfoTable, String mac) {
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        DeviceTable deviceTable = new DeviceTable();
        // The row is inserted locally before the server confirms binding, with an empty IP, the
        // product ID as type and the product icon as image.
        deviceTable.setBind(1);
        deviceTable.setDeviceName(productInfoTable.getProductName());
        deviceTable.setMac(mac);
        deviceTable.setIp("");
        deviceTable.setType(productInfoTable.getProductID());
        deviceTable.setUid(currentUser.getUid());
        deviceTable.setImage(productInfoTable.getIconUrl());
        DeviceDao.getInstance().insert(deviceTable);
        return deviceTable;
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Debugger.logD(TAG, "result:" + result);
        // Ignores scans while a binding dialog is showing, but restarts recognition so later scans
        // still arrive.
        if (prg != null && prg.isShowing()) {
            qrCodeView.startSpot();
            return;
        }
        // The first token is skipped, the second is the MAC and the third is the product type. For
        // "a:b:c", mac is "b" and type is "c"; missing tokens leave them as empty strings.
        StringTokenizer st = new StringTokenizer(result, ":");
        String uid = MyApp.getInstance().getCurrentUser().getUid();
        String mac = "";
        String type = "";

        if (st.hasMoreElements()) {
            st.nextToken();
        }

        if (st.hasMoreElements()) {
            mac = st.nextToken();
        }

        if (st.hasMoreElements()) {
            type = st.nextToken();
        }

        // An existing device for this user and MAC is reused; a new one is created only when none
        // exists and the product type is known.
        device = DeviceDao.getInstance().getDeviceByMac(uid, mac);
        ProductInfoTable productInfoTable = ProductInfoDao.getInstance().queryProductInfoById(type);
        if (device == null && productInfoTable != null)
            device = addDevice(productInfoTable, mac);

        if (device == null) {
            ToastUtils.showToast(R.string.binding_failed);
            qrCodeView.startSpot();
            return;
        }

        // Starts the asynchronous binding; the toast of the raw result and the vibration follow at
        // once, before any reply.
        postDeviceBinding("2");

        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        vibrate();
        // Every exit path calls startSpot so recognition resumes for the next code.
        qrCodeView.startSpot();
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // Camera open failures are only logged.
        Debugger.logD(TAG, "打开相机出错");
    }
}
