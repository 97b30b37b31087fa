/*
 * Builds the four experience pages of a pager from one layout, each with its own top image, and
 * reports page clicks to the supplied callback. btnClick acts on the current page: the first three
 * open a bundled trial web page, and the last switches the app to the shared experience account.
 * That switch is a chain: quit clears the local session, postLogin sends the cloud login,
 * mLoginCallback passes a good reply to loginSuccess, which saves the user and requests gateway
 * credentials, and gatewayResult decodes them and starts the WAN login. The steps share state
 * through the MyApp singleton (current user, serial link, gateway fields) and the DHomePrefs_
 * gateway entries.
 */
package com.brilevan.ucanwell.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.business.UserInfoManager;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.ExperienceItemActivity_;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.DESUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.LockPatternUtils;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.result.GatewayData;
import com.brilevan.ucanwell.zigbee.result.GatewayResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.bradavan.dtcloud.UserManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.eltezo.utils.LoginManage;
import com.eltezo.utils.LoginSelf;
import com.eltezo.zllctl.Serial;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds one view per page, inflated once; pages are only attached and detached, so a position
 * indexes the list directly.
 */
public class MyViewPagerAdapter extends PagerAdapter {

    /**
     * Credentials of the experience account, sent by postLogin and saved by loginSuccess; no user
     * input is involved.
     */
    private static final String EXPERIENCE_USER = "88888888";
    private static final String EXPERIENCE_PWD = "88888888";


    /**
     * Sets both how many pages the constructor inflates and, through getCount, the pager size; it
     * must not exceed the length of devicePicId or the constructor indexes past its end.
     */
    public static final int PAGE_NUM = 4;
    private List<View> views;
    private MImageViewClick mImagiViewClick;

    /**
     * Page i shows devicePicId[i] above its text. setBounds is needed because
     * setCompoundDrawables, unlike the WithIntrinsicBounds variant, uses the drawable's own
     * bounds, which are empty until set.
     */
    public MyViewPagerAdapter(final Activity activity, MImageViewClick mImagiViewClick) {
        views = new ArrayList<>();
        for (int i = 0; i < PAGE_NUM; i++) {
            View experiencePagerView = LayoutInflater.from(activity).inflate(R.layout.layout_experience_pager, null);
            experiencePagerView.setOnClickListener(v -> mImagiViewClick.onclick(v));
            views.add(experiencePagerView);
            TextView pagerHint = (TextView) experiencePagerView.findViewById(R.id.tv_pager);
            Drawable top = activity.getResources().getDrawable(devicePicId[i]);
            top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
            pagerHint.setCompoundDrawables(null, top, null, null);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cached view is added at child index 0 and returned as its own key, so
        // isViewFromObject can match by identity.
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * Instance field initializers run before the constructor body, so this array is filled when
     * the constructor reads it even though it is declared below.
     */
    int devicePicId[] = {R.drawable.device_pic_lamp, R.drawable.device_pic_light,
            R.drawable.device_pic_plug_2, R.drawable.device_pic__smart_home};

    public static void btnClick(ViewPager mViewPager, Activity activity) {
        int cyPosition = mViewPager.getCurrentItem();
        if (cyPosition == 3) {
            final UserTable currentUser = MyApp.getInstance().getCurrentUser();
            if (currentUser != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.experience_accont).
                                setMessage(R.string.quit_to_experience_tip)
                        .setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                            reLogin(activity);
                        })
                        .setNegativeButton(R.string.cancel, null)
                ;
                builder.show();
            } else {
                reLogin(activity);
            }
        } else {
            Intent intent = new Intent(activity, ExperienceItemActivity_.class);
            // Trial pages are bundled as assets named trial_1001, trial_1002, ...
            int productId = 1001 + cyPosition;
            String asset_index = "file:///android_asset/trial_" + productId;
            String productFileDir = "trial_" + productId;
            String devMac = "000000000000";
            // A new DeviceTable with a fixed MAC is set as the current control device before the
            // web view opens; nothing here persists it.
            DeviceTable device = new DeviceTable();
            device.setMac(devMac);
            MyApp.getInstance().setCurrentControlDevice(device);
            String webUrl = "file:///android_asset/" + productFileDir + "/view_zh-cn/index.html";
            ActivityShowUtils.showDeviceWebViewActivity(activity, webUrl, asset_index, false);
        }
    }

    public interface MImageViewClick {
        void onclick(View v);
    }

    /**
     * quit ends by calling postLogin, so logout and the experience login run as one chain.
     */
    private static void reLogin(final Activity activity) {
        quit(activity);
    }

    /**
     * Handles the cloud login reply: errcode 0 sends uid, token and time from data to
     * loginSuccess, a non-zero code shows errmsg, and a null reply or a missing key inside the try
     * shows the generic failure toast.
     */
    private static DTIOperateCallback mLoginCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object o, int i) {
            JSONObject result = (JSONObject) o;
            if (result == null) {
                ToastUtils.showToast(R.string.login_failed);
            } else {
                try {
                    int errCode = result.getInt("errcode");
                    String errMsg = result.getString("errmsg");
                    if (errCode == 0) {
                        JSONObject data = result.getJSONObject("data");
                        String uid = data.getString("uid");
                        String token = data.getString("token");
                        String time = data.getString("time");
                        // The final 1 is stored by loginSuccess as the user's source.
                        loginSuccess(uid, token, time, 1);
                    } else {
                        ToastUtils.showToast(errMsg);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.login_failed);
                }
            }
        }

        @Override
        public void onFail(Object o, int i, String s) {
            // Volley's no-connection and timeout errors get their own network messages; any other
            // failure shows the generic login-failed text.
            if (o instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (o instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else {

                ToastUtils.showToast(R.string.login_failed);
            }
        }
    };



    /**
     * Marks the stored user as logged out (type 2) and remembers the name, then clears the gesture
     * lock, the in-memory user, the cloud session and saved gateway credentials, so none of the
     * previous account's state remains when the experience login starts.
     */
    private static void quit(final Activity activity) {
        DHomePrefs_ prefs = new DHomePrefs_(activity);
        UserTable user = MyApp.getInstance().getCurrentUser();
        if (user != null) {
            user.setType(2);//退出登陆
            int quitUpdate = UserDao.getInstance().update(user);
            Debugger.logD("quit", "quit update id is " + quitUpdate);
            //记录上次登录用户名
            SharedPreferencesUtils.editExitUserName(activity,
                    user.getUserName());
        }
        LockPatternUtils.getInstance(activity).clearLock();
        SharedPreferencesUtils.editBoolean(activity, "key_gesture_password", false);
        MyApp.getInstance().setCurrentUser(null);
        UserManager.logoutUser();
        prefs.gatewayUser().put("");
        prefs.gatewayPassword().put("");
        MyApp.getInstance().setCurrentUser(null);
        UserInfoManager.getInstance().setHasUpdateUserInfo(false);
        postLogin();
    }


    /**
     * Sends the experience credentials to the cloud; the reply arrives in mLoginCallback.
     */
    private static void postLogin() {
        String username = EXPERIENCE_USER;
        String password = EXPERIENCE_PWD;

        if (TextUtils.isEmpty(username)) {// 用户名为空
            ToastUtils.showToast(R.string.input_phone_please);
        } else {
            UserManager.loginUser(username, password, mLoginCallback);
        }
    }

    /**
     * Upserts the local user by uid: an existing row is updated, otherwise a new one is inserted.
     * Type 1 marks it logged in, the counterpart of the 2 set in quit, and the password is saved
     * after DES encryption.
     */
    private static void loginSuccess(String uid, String token, String time, int type) {
        String username = EXPERIENCE_USER;
        String pwd = EXPERIENCE_PWD;
        UserTable user = UserDao.getInstance().getUserByUid(uid);
        boolean isUpdate = true;
        if (null == user) {
            isUpdate = false;
            user = new UserTable();
        }
        user.setUid(uid);
        user.setUserName(username);
        try {
            pwd = DESUtils.encrypt(pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        user.setPassword(pwd);
        user.setToken(token);
        user.setType(1);
        user.setSource(type);
        if (isUpdate) {
            UserDao.getInstance().update(user);
            Debugger.logD("login", "update id is " + user.getId());
        } else {
            UserDao.getInstance().insert(user);
            Debugger.logD("login", "insert id is " + user.getId());
        }
        // The saved row becomes the app's current user before the gateway request is built.
        MyApp.getInstance().setCurrentUser(user);
        UCanWellService service = ServiceGenerator.createService(UCanWellService.class);
        Observable<GatewayResult> call = service.getUserGateway(ParamsHelper.buildGetUserGatewayParams());
        if (call != null) {
            // The gateway request runs on an IO thread and its result reaches gatewayResult on the
            // main thread; an error is only logged, leaving the gateway prefs empty as quit left
            // them.
            call.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                    gatewayResult -> {
                        gatewayResult(gatewayResult);
                    }
                    , throwable -> {
                        Log.d("MyViewPage", "loginSuccess: ");
                    }
            );
        }
        // The main activity is launched from a new thread with the application context, without
        // waiting for the gateway request.
        new Thread(() -> ActivityShowUtils.showMainActivity(MyApp.getInstance())).start();
    }

    /**
     * On errcode 0 the AES-encoded username and password are decoded, saved, read back from prefs
     * and passed to WANByUserPwd. A crypto exception stops before the WAN login, possibly after
     * the username was already saved. A non-zero errcode blanks both entries.
     */
    public static void gatewayResult(GatewayResult gatewayResult) {
        DHomePrefs_ prefs = new DHomePrefs_(MyApp.getInstance());
        if (gatewayResult.errcode == 0) {
            GatewayData data = gatewayResult.data;
            try {
                String user = AES256Cipher.AES_Decode(data.username);
                prefs.gatewayUser().put(user);

                String password = AES256Cipher.AES_Decode(data.password);
                prefs.gatewayPassword().put(password);

                String gateWay = prefs.gatewayUser().get();
                String gPassword = prefs.gatewayPassword().get();
                WANByUserPwd(gateWay, gPassword);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }
        } else {
            prefs.gatewayUser().put("");
            prefs.gatewayPassword().put("");
        }
    }

    /**
     * Only onSuccess changes state; user error, timeout and failure are just logged.
     */
    private static void WANByUserPwd(final String usr, final String pwd) {
        LoginManage.WANLogin(usr, pwd, new LoginSelf.OnWANActionListener() {
            @Override
            public void OnUserError() {
                Debugger.logD("Application", "WANLogin UserError");
            }

            @Override
            public void onSuccess() {
                Debugger.logD("Application", "WANLogin Success");
                Serial serial = MyApp.getInstance().getSerial();

                // Local Device rows are cleared first, then the gateway is asked for its info,
                // devices, groups and scenes in turn, with 150 ms pauses between requests.
                new Delete().from(Device.class).execute();
                serial.getGateWayInfo();
                // The online flag is raised right after the info request, before the device, group
                // and scene requests are sent.
                MyApp.GatewayOnline = true;
                SystemClock.sleep(150);

                serial.getDevices();
                SystemClock.sleep(150);

                serial.getGroups();
                SystemClock.sleep(150);

                serial.getSences();
                SystemClock.sleep(150);

                // MyApp's gateway credentials are set only after the whole request sequence, so
                // they stay unset if the WAN login does not succeed.
                MyApp.gatewayUser = usr;
                MyApp.gatewayPwd = pwd;

            }

            @Override
            public void onTimeOut() {
                Debugger.logD("Application", "WANLogin TimeOut");
            }

            @Override
            public void onFailure() {
                Debugger.logD("Application", "WANLogin Failure");
            }
        });
    }
}
