/*
 * Serves as the launch screen. It decides within about three seconds whether to open the main
 * activity, and meanwhile prepares storage folders and logs the stored user into the gateway.
 * onCreate arms a 3000 ms timeout, starts a gateway lookup when a user is stored, handles the
 * update check, and asks for storage permission. Once permission is held, initDate creates the
 * folders. It then either posts a delayed login message for a new user or re-arms the timeout for
 * a known one. Both messages reach mHandler, which opens the main activity only while MyApp's
 * show-update flag is false. The gateway response feeds stored, decoded credentials into a WAN
 * login, which on success reloads devices.
 */
package com.brilevan.ucanwell.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.activeandroid.query.Delete;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.CheckUpdateUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.result.GatewayData;
import com.brilevan.ucanwell.zigbee.result.GatewayResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.Serial;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {


    /**
     * A delay in milliseconds, not a message code. It is how long initDate waits before posting
     * MSG_WHAT_LOGIN when no user is stored.
     */
    private static final int MSG_DELAYED_LOGIN = 3000;
    private static final int MSG_WHAT_LOGIN = 100;
    /**
     * 0x101 is 257, so it never collides with MSG_WHAT_LOGIN (100) in the shared handler.
     */
    private static final int MSG_WHAT_TIMEOUT = 0x101;
    private static final int MSG_DELAY_TIMEOUT = 3000;

    /**
     * Built once per activity instance, when its fields are set up.
     */
    private UCanWellService uCanWellService = ServiceGenerator.createService(UCanWellService.class);
    private Observable<GatewayResult> gatewayResultObservable;
    /**
     * Set from each successful gateway response and read for the encrypted username and password.
     */
    private GatewayData gatewayData;

    /**
     * Injected by AndroidAnnotations; it keeps the decoded gateway username and password across
     * launches.
     */
    @Pref
    DHomePrefs_ prefs;

    /**
     * Request code for the direct ActivityCompat requests made by requestPermission;
     * onRequestPermissionsResult hands every code to EasyPermissions.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * EasyPermissions reruns the method marked with this code once the permission is granted.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSIONS = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setHasFinishAnim(false);
        setHasStartAnim(false);
        // Armed before any branch below. The main activity then opens 3000 ms later even when the
        // permission is never granted, unless the update dialog is up.
        startTimeoutCheck();

        // The gateway lookup runs alongside the permission and update flow. Its result does not
        // decide when the main activity opens.
        UserTable userTable = MyApp.getInstance().getCurrentUser();
        if (userTable != null) {
            gatewayResultObservable = uCanWellService.getUserGateway(ParamsHelper.buildGetUserGatewayParams());
            if (gatewayResultObservable != null) {
                gatewayUserObserveOn();
            }
        }

        // Clears the flag that mHandler reads, so a value left from an earlier screen cannot block
        // the move to the main activity.
        MyApp.getInstance().setShowUpdate(false);
        // A finished check reuses MyApp's cached answers. Otherwise a new check starts and the
        // permission request follows without waiting for it.
        if (MyApp.getInstance().isCheckedUpdate()) {
            boolean hasUpdate = MyApp.getInstance().isHasUpdate();
            if (hasUpdate) {
                boolean needUpdate = MyApp.getInstance().isNeedUpdate();
                if (needUpdate) {
                    // A known mandatory update shows the dialog and skips the storage permission
                    // request. The armed timeout then leaves it up.
                    showUpdateDialog();
                    return;
                }
            }
        } else {
            checkUpdate();
        }
        requestCodeStoragePermissions();
    }

    /**
     * MSG_WHAT_LOGIN and MSG_WHAT_TIMEOUT go home only if no update dialog is flagged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The login and timeout messages both end in startHomeActivity. The first one handled
            // removes the other, so the main activity opens once.
            if (MSG_WHAT_LOGIN == msg.what) {
                boolean isShowUpdate = MyApp.getInstance().isShowUpdate();
                if (!isShowUpdate) {
                    startHomeActivity();
                }
            } else if (msg.what == MSG_WHAT_TIMEOUT) {
                removeTimeoutCheck();
                if (!MyApp.getInstance().isShowUpdate()) {
                    startHomeActivity();
                }
            }
        }
    };

    private void startTimeoutCheck() {
        // Removing first keeps a single pending timeout, so a second call restarts the count.
        // Armed at 0 ms and re-armed by initDate at 1000 ms, it fires at 4000 ms, not twice.
        mHandler.removeMessages(MSG_WHAT_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT, MSG_DELAY_TIMEOUT);
    }

    private void removeTimeoutCheck() {
        mHandler.removeMessages(MSG_WHAT_TIMEOUT);
    }

    private void requestPermission(Context context) {
        // After an earlier denial the rationale dialog is shown first, and the request fires only
        // from its OK button. The context must be an Activity for the casts.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getResources().getString(R.string.permission_storage))//设置显示的内容
                    .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
                    }).show();
        } else {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Builds the folder under external storage when it is mounted, otherwise under the app's files
     * directory. Both branches need the write permission; without it a request is made and null is
     * returned. A path such as "/ucanwell/log" is joined under that root, and any missing parent
     * folders are created too.
     */
    public File createFileDir(String path) {
        File dir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (ActivityCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dir = new File(Environment.getExternalStorageDirectory(), path);
            } else {
                requestPermission(this);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(MyApp.getInstance().getApplicationContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                dir = new File(MyApp.getInstance().getApplicationContext().getFilesDir(), path);
            } else {
                requestPermission(this);
            }
        }

        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets EasyPermissions dispatch onPermissionsGranted or onPermissionsDenied and
        // rerun the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        initEvents();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Runs twice when permission is missing: first to request, then again through EasyPermissions
     * after the grant, when it reaches initDate.
     */
    @AfterPermissionGranted(REQUEST_CODE_STORAGE_PERMISSIONS)
    private void requestCodeStoragePermissions() {
        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // The rationale text is shown by EasyPermissions if the user has denied before.
            EasyPermissions.requestPermissions(this, "优可为需要访问手机文件的权限", REQUEST_CODE_STORAGE_PERMISSIONS, perms);
        } else {
            initDate();
        }
    }

    /**
     * Reached only while the write permission is held, so each createFileDir call below returns a
     * folder rather than asking again.
     */
    private void initDate() {
        createFileDir("/ucanwell/log");
        createFileDir("/ucanwell/.products");
        createFileDir("/ucanwell/images");
        createFileDir("/ucanwell/download");

        UserTable userTable = MyApp.getInstance().getCurrentUser();
        // With no stored user, MSG_WHAT_LOGIN is posted 3000 ms from now. The timeout armed in
        // onCreate may fire first, and whichever is handled first cancels the other.
        if (userTable == null) {
            setContentView(R.layout.activity_welcome);
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_LOGIN, MSG_DELAYED_LOGIN);
        } else {
            // A stored user gets a fresh 3000 ms timeout counted from this moment.
            startTimeoutCheck();
        }
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {

    }

    public void gatewayUserObserveOn() {
        // The request runs on the io scheduler, and both the result and any error are delivered on
        // the main thread.
        gatewayResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(gatewayResult -> gatewayResult(gatewayResult), throwable -> netFailure(throwable));
    }

    public void gatewayResult(GatewayResult gatewayResult) {
        // errcode 0 marks success; any other code clears the stored credentials below.
        if (gatewayResult.errcode == 0) {
            gatewayData = gatewayResult.data;
            try {
                // Server values replace the stored pair only when either half is missing, so a
                // complete stored pair is kept.
                if (TextUtils.isEmpty(prefs.gatewayUser().get())
                        || TextUtils.isEmpty(prefs.gatewayPassword().get())) {
                    prefs.gatewayUser().put(AES256Cipher.AES_Decode(gatewayData.username));
                    prefs.gatewayPassword().put(AES256Cipher.AES_Decode(gatewayData.password));
                }
                // Read back from prefs, so the login uses the stored pair even when the server
                // sent different values.
                String gatewayUser = prefs.gatewayUser().get();
                String gatewayPwd = prefs.gatewayPassword().get();

                WANByUserPwd(gatewayUser, gatewayPwd);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException |
                    UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException |
                    NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }
        } else {
            // Emptying both makes the next successful response store freshly decoded values.
            prefs.gatewayUser().put("");
            prefs.gatewayPassword().put("");
        }
    }

    public void netFailure(Throwable Throwable) {
    }


    /**
     * Logs in to the gateway over WAN with the given pair. Only success changes state; the other
     * callbacks log and post empty runnables.
     */
    private void WANByUserPwd(final String user, final String password) {

        LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {
            @Override
            public void OnUserError() {
                Debugger.logD("Application", "WANLogin UserError");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onTimeOut() {
                Debugger.logD("Application", "WANLogin TimeOut");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }

            @Override
            public void onSuccess() {
                Debugger.logD("Application", "WANLogin Success");
                // The Device table is emptied before the gateway info is requested, so devices are
                // rebuilt from the gateway.
                Serial serial = MyApp.getInstance().getSerial();
                //清数据库重新加载设备
                new Delete().from(Device.class).execute();
                serial.getGateWayInfo();

                // Kept in MyApp static fields for use elsewhere in the app.
                MyApp.gatewayUser = user;
                MyApp.gatewayPwd = password;

            }

            @Override
            public void onFailure() {
                Debugger.logD("Application", "WANLogin Failure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void startHomeActivity() {
        // A null token removes every pending message, so a later login or timeout cannot start the
        // main activity a second time. finish() then takes this screen off the back stack.
        mHandler.removeCallbacksAndMessages(null);
        ActivityShowUtils.showMainActivity(this);
        finish();
    }

    /**
     * 检测更新
     */
    public void checkUpdate() {
        // Its outcome is handled inside CheckUpdateUtils; this activity does not wait for it.
        CheckUpdateUtils checkUpdateUtils = new CheckUpdateUtils();
        checkUpdateUtils.checkUpdate();
    }


    private void showUpdateDialog() {
        ActivityShowUtils.showUpdateDialog();
    }

}
