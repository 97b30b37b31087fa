/*
 * Runs one screen that switches between a phone-number login form and a registration form, and
 * carries a successful sign-in through to local storage and the main screen. Taps reach onClick,
 * which switches modes, toggles password visibility, or checks the input and passes it to
 * UserManager with a callback. That callback parses an errcode/errmsg/data JSON reply and calls
 * loginSuccess or registerSuccess, and each of these stores the user row and sets it as the app's
 * current user. After login, a gateway-credential request runs off the main thread, and a good
 * reply is decoded into preferences and used for a WAN gateway login that reloads device data. A
 * Handler countdown keeps the captcha button disabled for 60 seconds after a code is sent.
 */
package com.brilevan.ucanwell.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostSendVcode;
import com.brilevan.ucanwell.utils.AES256Cipher;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.DESUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.PatternUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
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
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @SystemService
    LayoutInflater layoutInflater;
    @ViewById(R.id.iv_back)
    ImageView mBackIv;
    @ViewById(R.id.tv_top_login)
    TextView mTopLoginTv;
    @ViewById(R.id.tv_top_register)
    TextView mTopRegisterTv;
    // register declare
    @ViewById(R.id.ll_register_info_input)
    LinearLayout mRegisterLay;
    @ViewById(R.id.line_under_register)
    View mLineUnderRegisterView;
    @ViewById(R.id.et_phone_no)
    EditText mPhoneNOEt;
    @ViewById(R.id.iv_clear_phone_no_input)
    ImageView mClearPhoneNOIv;
    @ViewById(R.id.et_captcha)
    EditText mCaptchaEt;
    @ViewById(R.id.tv_get_captcha)
    TextView mGetCaptchaTv;
    @ViewById(R.id.et_register_password)
    EditText mRegisterPasswordEt;
    @ViewById(R.id.iv_view_register_password)
    ImageView mViewRegisterPasswordIv;
    // login declare
    @ViewById(R.id.ll_login_info_input)
    LinearLayout mLoginLay;
    @ViewById(R.id.line_under_login)
    View mLineUnderLoginView;
    @ViewById(R.id.et_username)
    EditText mUsernameEt;
    @ViewById(R.id.iv_clear_username_input)
    ImageView mClearUsernameIv;
    @ViewById(R.id.et_password)
    EditText mPasswordEt;
    @ViewById(R.id.iv_view_password_input)
    ImageView mViewPasswordIv;
    @ViewById(R.id.tv_forget_password)
    TextView mFindPasswordTv;
    // user
    @ViewById(R.id.ll_user_agreement)
    LinearLayout mUserAgreementLay;
    @ViewById(R.id.tv_user_agreement)
    TextView mUserAgreementTv;
    @ViewById(R.id.tv_register_or_login)
    TextView mRegisterOrLoginTv;
    /**
     * Colour of the inactive tab title, while white marks the active one; showRegister swaps the
     * two between the login and register titles.
     */
    @ColorRes(R.color.blur_white)
    int blurWhite;
    @ColorRes(R.color.white)
    int white;
    /**
     * One progress dialog shared by login and register; each callback dismisses whichever dialog
     * was last assigned here.
     */
    private ProgressDialog prg;
    /**
     * Kept apart from prg so a captcha request and a login or register request each dismiss their
     * own dialog.
     */
    private ProgressDialog mCaptchaPrg;
    private NetworkProgressDialog mVProgressDialog;
    /**
     * These three flags start false, so the screen opens masked and in login mode until init reads
     * the intent extra.
     */
    private Boolean isShowPassword = false;
    private Boolean isShowRegisterPassword = false;
    private Boolean isRegisterMode = false;
    /**
     * Message code for countdown ticks, so the handler can tell them apart and onDestroy can
     * remove only these.
     */
    private static final int WHAT_CAPTCHA_TIME = 0x100;
    private static final int DELAY_CAPTCHA_TIME = 1000;// ms
    /**
     * Set just before a captcha request and cleared by both captcha listeners, so taps while a
     * request is pending do nothing.
     */
    private Boolean captchaGetting = false;
    private String phoneNo = "";
    /**
     * Seconds left before another captcha can be requested; reset to 60 each time a code is sent.
     */
    private int mCaptchaTime = 60;
    @Pref
    DHomePrefs_ prefs;
    /**
     * Built when the activity object is constructed; its methods return RxJava Observables that do
     * nothing until subscribed.
     */
    private UCanWellService uCanWellService = ServiceGenerator.createService(UCanWellService.class);
    private GatewayData gatewayData;
    private Observable<GatewayResult> gatewayResultObservable;

    /**
     * Drives the captcha countdown one tick per second. Starting from 60, the first tick shows 59
     * and each tick reschedules itself, so ticks 1 to 59 show 59 down to 1. The 60th tick reaches
     * 0, enables the button again and restores its label, about 60 s after the code was sent.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_CAPTCHA_TIME) {
                mCaptchaTime--;
                if (mCaptchaTime > 0) {
                    mGetCaptchaTv.setText(getCaptchaTimeText(mCaptchaTime));
                    mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
                } else {
                    mGetCaptchaTv.setEnabled(true);
                    mGetCaptchaTv.setText(getString(R.string.get_captcha));
                }
            }
        }
    };

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    private void initData() {
    }

    @Override
    protected void onDestroy() {
        // Pending ticks are dropped here so the countdown does not keep touching this activity's
        // views after it is destroyed.
        mHandler.removeMessages(WHAT_CAPTCHA_TIME);
        super.onDestroy();
    }

    /**
     * Sets both eye icons from the starting flags, makes this activity the click listener for
     * every control, then opens register or login mode from the "is_register_mode" extra, with
     * login as the default.
     */
    @AfterViews
    public void init() {
        // 密码状态切换
        if (!isShowPassword) {
            mViewPasswordIv.setImageResource(R.drawable.icon_eye_off);
            mViewRegisterPasswordIv.setImageResource(R.drawable.icon_eye_off);
        } else {
            mViewPasswordIv.setImageResource(R.drawable.icon_eye_on);
            mViewRegisterPasswordIv.setImageResource(R.drawable.icon_eye_on);
        }
        mBackIv.setOnClickListener(this);
        mTopLoginTv.setOnClickListener(this);
        mTopRegisterTv.setOnClickListener(this);
        mUsernameEt.setOnClickListener(this);
        mClearUsernameIv.setOnClickListener(this);
        mPasswordEt.setOnClickListener(this);
        mViewPasswordIv.setOnClickListener(this);
        mPhoneNOEt.setOnClickListener(this);
        mClearPhoneNOIv.setOnClickListener(this);
        mCaptchaEt.setOnClickListener(this);
        mGetCaptchaTv.setOnClickListener(this);
        mRegisterPasswordEt.setOnClickListener(this);
        mViewRegisterPasswordIv.setOnClickListener(this);
        mUserAgreementTv.setOnClickListener(this);
        mFindPasswordTv.setOnClickListener(this);
        mRegisterOrLoginTv.setOnClickListener(this);
        isRegisterMode = getIntent().getBooleanExtra("is_register_mode", false);
        showRegister(isRegisterMode);
    }

    /**
     * Shows one form and hides the other, and swaps the tab colours and underline, the
     * forgot-password link, the agreement row and the action button label. It also sets
     * isRegisterMode, which onClick reads to send the action button to postRegister or postLogin.
     */
    public void showRegister(Boolean showingRegister) {
        if (showingRegister) {
            // setting views
            mRegisterLay.setVisibility(View.VISIBLE);
            mLoginLay.setVisibility(View.GONE);
            mTopLoginTv.setTextColor(blurWhite);
            mTopRegisterTv.setTextColor(white);
            mLineUnderRegisterView.setVisibility(View.VISIBLE);
            mLineUnderLoginView.setVisibility(View.GONE);
            mFindPasswordTv.setVisibility(View.GONE);
            mRegisterOrLoginTv.setText(R.string.register);
            mUserAgreementLay.setVisibility(View.VISIBLE);
            // setting params
            isRegisterMode = true;
        } else {
            // setting views
            mRegisterLay.setVisibility(View.GONE);
            mLoginLay.setVisibility(View.VISIBLE);
            mTopLoginTv.setTextColor(white);
            mTopRegisterTv.setTextColor(blurWhite);
            mLineUnderRegisterView.setVisibility(View.GONE);
            mLineUnderLoginView.setVisibility(View.VISIBLE);
            mFindPasswordTv.setVisibility(View.VISIBLE);
            mRegisterOrLoginTv.setText(R.string.login);
            mUserAgreementLay.setVisibility(View.GONE);
            // setting params
            isRegisterMode = false;
        }
    }

    @Override
    public void onClick(View v) {
        Intent informationIntent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_top_login:
                showRegister(false);
                break;
            case R.id.tv_top_register:
                showRegister(true);
                break;
            case R.id.iv_clear_username_input:
                mUsernameEt.setText("");
                break;
            // PasswordTransformationMethod masks the text and HideReturnsTransformationMethod
            // shows it plainly; the icon follows the same flag so the two stay in step.
            case R.id.iv_view_password_input:
                isShowPassword = !isShowPassword;
                if (!isShowPassword) {
                    mViewPasswordIv.setImageResource(R.drawable.icon_eye_off);
                    mPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mViewPasswordIv.setImageResource(R.drawable.icon_eye_on);
                    mPasswordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            case R.id.tv_forget_password:
                Intent resetPasswordIntent = new Intent(this, ResetPasswordActivity.class);
                startActivity(resetPasswordIntent);
                break;
            case R.id.iv_clear_phone_no_input:
                mPhoneNOEt.setText("");
                break;
            case R.id.tv_get_captcha:
                postCaptcha();
                break;
            case R.id.iv_view_register_password:
                isShowRegisterPassword = !isShowRegisterPassword;
                if (!isShowRegisterPassword) {
                    mViewRegisterPasswordIv.setImageResource(R.drawable.icon_eye_off);
                    mRegisterPasswordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    mViewRegisterPasswordIv.setImageResource(R.drawable.icon_eye_on);
                    mRegisterPasswordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            // One button serves both forms, and the mode last set by showRegister decides which
            // request is sent.
            case R.id.tv_register_or_login:
                if (!isRegisterMode) {
                    postLogin();
                } else {
                    postRegister();
                }
                break;
            case R.id.tv_user_agreement:
                Intent userAgreementIntent = new Intent(this, UserAgreementActivity.class);
                startActivity(userAgreementIntent);
                break;
        }
    }

    /**
     * Checks the input in this order: username not empty, username matches the phone pattern,
     * password not empty. The first failure shows its toast and returns before any dialog or
     * request. The username is trimmed and the password is not, so spaces around a password are
     * sent as typed.
     */
    private void postLogin() {
        String userName = mUsernameEt.getText().toString().trim();
        String password = mPasswordEt.getText().toString();
        if(TextUtils.isEmpty(userName)){
            ToastUtils.showToast(R.string.input_phone_please);
            return;
        } else {
            boolean b = PatternUtils.isPhone(userName);
            if(!b){
                ToastUtils.showToast(R.string.input_correct_phone);
                return;
            }
        }
        if(TextUtils.isEmpty(password)){
            ToastUtils.showToast(R.string.input_password_please);
            return;
        }
        // Arguments after the message make the dialog indeterminate and cancelable; cancelling it
        // does not stop the request.
        prg = ProgressDialog.show(this, "", "正在登录...", true, true);
        UserManager.loginUser(userName, password, mLoginCallback);
    }

    /**
     * Expects a JSONObject with errcode, errmsg and data{uid, token, time}. errmsg is read before
     * errcode is tested, so a reply without it goes to the catch branch even when errcode is 0. On
     * errcode 0 the dialog stays up, because loginSuccess dismisses it when it opens the main
     * screen.
     */
    private DTIOperateCallback mLoginCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object object, int code) {
            JSONObject response = (JSONObject) object;
            if(response == null){
                ToastUtils.showToast(R.string.login_failed);
            } else {
                try {
                    int result = response.getInt("errcode");
                    String errmsg = response.getString("errmsg");
                    if(result == 0){
                        JSONObject data = response.getJSONObject("data");
                        String uid = data.getString("uid");
                        String token = data.getString("token");
                        String time = data.getString("time");
                        loginSuccess(uid, token, time, 1);
                    }else {
                        ToastUtils.showToast(errmsg);
                        prg.dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.login_failed);
                    prg.dismiss();
                }
            }
        }

        // Volley's NoConnectionError and TimeoutError each get their own message, and any other
        // error gets the generic login-failed text.
        @Override
        public void onFail(Object error, int code, String message) {
            prg.dismiss();
            if(error instanceof NoConnectionError){
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            }else if(error instanceof TimeoutError){
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            }else {
                ToastUtils.showToast(R.string.login_failed);
            }
        }
    };

    /**
     * Reads the username and password again from the login fields and upserts by uid: an existing
     * row is updated, otherwise a new row is inserted. source is 1 from mLoginCallback and 2 from
     * mQQListener. If DESUtils.encrypt throws, the row is saved with an empty password. The
     * gateway request then starts, and the main screen opens 1000 ms later whatever that request
     * returns.
     */
    private void loginSuccess(String uid, String token, String time, int source){
        String userName = mUsernameEt.getText().toString().trim();
        String password = mPasswordEt.getText().toString();
        boolean exist = true;
        UserTable currentUser = UserDao.getInstance().getUserByUid(uid);
        if (currentUser == null) {
            currentUser = new UserTable();
            exist = false;
        }
        currentUser.setUid(uid);
        currentUser.setUserName(userName);
        currentUser.setType(1);
        currentUser.setSource(source);
        try {
            password = DESUtils.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
            password = "";
        }
        currentUser.setPassword(password);
        currentUser.setToken(token);
        if (exist) {
            UserDao.getInstance().update(currentUser);
            Debugger.logD("login", "update id is " + currentUser.getId());
        } else {
            UserDao.getInstance().insert(currentUser);
            Debugger.logD("login", "insert id is " + currentUser.getId());
        }
        MyApp.getInstance().setCurrentUser(currentUser);
        // The Observable only describes the request, and nothing is sent until
        // gatewayUserObserveOn subscribes.
        gatewayResultObservable = uCanWellService.getUserGateway(ParamsHelper.buildGetUserGatewayParams());
        if(gatewayResultObservable != null){
            gatewayUserObserveOn();
        }
        // The dialog is dismissed inside the same delayed runnable, so it stays visible for the
        // second before the main screen opens.
        mHandler.postDelayed(() -> {
            ActivityShowUtils.showMainActivity(LoginActivity.this);
            prg.dismiss();
        }, 1000);
    }

    /**
     * subscribeOn(Schedulers.io()) runs the request on an IO thread wherever it sits in the chain,
     * and observeOn delivers the result to gatewayResult, and errors to netFailure, on the main
     * thread.
     */
    public void gatewayUserObserveOn() {
        gatewayResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> gatewayResult(result), throwable -> netFailure(throwable));
    }

    /**
     * On errcode 0 the username and password are decoded with AES256Cipher, saved to preferences,
     * read back and used for the WAN login. Any other errcode blanks both stored values. If
     * decoding the password throws after the username was saved, the new username is kept beside
     * the old password and no WAN login is made.
     */
    public void gatewayResult(GatewayResult gatewayResult){
        if(gatewayResult.errcode == 0){
            gatewayData = gatewayResult.data;
            try {
                prefs.gatewayUser().put(AES256Cipher.AES_Decode(gatewayData.username));
                prefs.gatewayPassword().put(AES256Cipher.AES_Decode(gatewayData.password));
                // The credentials are read back from preferences, so the WAN login uses exactly
                // the stored values.
                String gatewayUser = prefs.gatewayUser().get();
                String gatewayPwd = prefs.gatewayPassword().get();
                WANByUserPwd(gatewayUser, gatewayPwd);
            } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }
        } else {
            prefs.gatewayUser().put("");
            prefs.gatewayPassword().put("");
        }
    }

    /**
     * Starts the WAN gateway login; only onSuccess changes any state, while the other three
     * outcomes just log and post an empty runnable to the UI thread.
     */
    private void WANByUserPwd(String user,String password) {
        LoginManage.WANLogin(user, password, new LoginSelf.OnWANActionListener() {

            public void onSuccess() {
                Debugger.logD("Application", "WANLogin Success");
                runOnUiThread(new Runnable() {
                    public void run() {

                    }
                });
                Serial serial = MyApp.getInstance().getSerial();
                // An ActiveAndroid Delete with no where clause removes every Device row before the
                // gateway is asked for its data.
                new Delete().from(Device.class).execute();
                serial.getGateWayInfo();
                MyApp.GatewayOnline = true;
                // Each 150 ms sleep blocks the thread that runs this callback, about 600 ms over
                // the four requests.
                SystemClock.sleep(150);
                serial.getDevices();
                SystemClock.sleep(150);
                serial.getGroups();
                SystemClock.sleep(150);
                serial.getSences();
                SystemClock.sleep(150);
                // The gateway credentials reach MyApp's static fields only after the whole request
                // sequence has been sent.
                MyApp.gatewayUser = user;
                MyApp.gatewayPwd = password;
            }

            public void onFailure() {
                Debugger.logD("Application", "WANLogin Failure");
                runOnUiThread(() -> {

                });
            }

            public void OnUserError() {
                Debugger.logD("Application", "WANLogin UserError");
                runOnUiThread(() -> {

                });
            }

            public void onTimeOut() {
                Debugger.logD("Application", "WANLogin TimeOut");
                runOnUiThread(new Runnable() {
                    public void run() {

                    }
                });
            }
        });
    }

    /**
     * Errors from the gateway request end here, and the stored gateway preferences stay as they
     * were.
     */
    public void netFailure(Throwable e){

    }

    /**
     * Checks phone not empty, phone pattern, captcha not empty, password not empty, then the
     * PatternUtils format check on the password, stopping at the first failure with its toast. The
     * phone is trimmed, while the captcha and password are sent as typed.
     */
    private void postRegister(){
        String userName = mPhoneNOEt.getText().toString().trim();
        String password = mRegisterPasswordEt.getText().toString();
        String vcode = mCaptchaEt.getText().toString();
        if(TextUtils.isEmpty(userName)){
            ToastUtils.showToast(R.string.input_phone_please);
            return;
        } else {
            boolean b = PatternUtils.isPhone(userName);
            if(!b){
                ToastUtils.showToast(R.string.input_correct_phone);
                return;
            }
        }
        if(TextUtils.isEmpty(vcode)){
            ToastUtils.showToast(R.string.input_captcha_please);
            return;
        }
        if(TextUtils.isEmpty(password)){
            ToastUtils.showToast(R.string.input_password_please);
            return;
        } else {
            boolean b = PatternUtils.isCharacterByLetterOrNumber(password);
            if(!b){
                ToastUtils.showToast(R.string.password_format_incorrect);
                return;
            }
        }
        prg = ProgressDialog.show(this, "", "正在注册...", true, true);
        UserManager.registerUser(userName, password, vcode, mRegisterCallback);
    }

    /**
     * Same reply shape as mLoginCallback, but the dialog is dismissed before registerSuccess
     * because that method opens the main screen at once, with no delay.
     */
    private DTIOperateCallback mRegisterCallback = new DTIOperateCallback() {
        @Override
        public void onSuccess(Object object, int code) {
            JSONObject response = (JSONObject) object;
            if(response == null){
                ToastUtils.showToast(R.string.register_failed);
            } else {
                try {
                    int result = response.getInt("errcode");
                    String errmsg = response.getString("errmsg");
                    if(result == 0){
                        JSONObject data = response.getJSONObject("data");
                        String uid = data.getString("uid");
                        String token = data.getString("token");
                        String time = data.getString("time");
                        prg.dismiss();
                        registerSuccess(uid, token, time);
                    }else {
                        ToastUtils.showToast(errmsg);
                        prg.dismiss();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.register_failed);
                    prg.dismiss();
                }
            }
        }

        @Override
        public void onFail(Object error, int code, String message) {
            prg.dismiss();
            if(error instanceof NoConnectionError){
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            }else if(error instanceof TimeoutError){
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            }else {
                ToastUtils.showToast(R.string.register_failed);
            }
        }
    };

    /**
     * A Volley listener for the same reply shape. It dismisses the dialog before parsing and
     * catches only JSONException.
     */
    private Response.Listener<JSONObject> mRegisterListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            prg.dismiss();
            if(response == null){
                ToastUtils.showToast(R.string.register_failed);
            } else {
                try {
                    int result = response.getInt("errcode");
                    String errmsg = response.getString("errmsg");
                    if(result == 0){
                        JSONObject data = response.getJSONObject("data");
                        String uid = data.getString("uid");
                        String token = data.getString("token");
                        String time = data.getString("time");
                        // success, action
                        registerSuccess(uid, token, time);
                    }else {
                        ToastUtils.showToast(errmsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.register_failed);
                }
            }
        }
    };

    /**
     * A null error gets no toast here, unlike the fallback in mRegisterCallback.onFail.
     */
    private Response.ErrorListener mRegisterErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            prg.dismiss();
            if(error instanceof NoConnectionError){
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            }else if(error instanceof TimeoutError){
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            }else if (error != null) {
                ToastUtils.showToast("网络繁忙，请稍后再试");
            }
        }
    };

    /**
     * The same uid upsert as loginSuccess but fed from the register fields, and it never calls
     * setSource. After setting the current user it calls Activitystack.finishAll and starts the
     * generated MainActivity_ itself, with no gateway request and no delay.
     */
    private void registerSuccess(String uid, String token, String time){
        String userName = mPhoneNOEt.getText().toString().trim();
        String password = mRegisterPasswordEt.getText().toString();
        boolean exist = true;
        UserTable currentUser = UserDao.getInstance().getUserByUid(uid);
        if (currentUser == null) {
            currentUser = new UserTable();
            exist = false;
        }
        currentUser.setUid(uid);
        currentUser.setUserName(userName);
        currentUser.setType(1);
        try {
            password = DESUtils.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
            password = "";
        }
        currentUser.setPassword(password);
        currentUser.setToken(token);
        if (exist) {
            UserDao.getInstance().update(currentUser);
            Debugger.logD("register", "update id is " + currentUser.getId());
        } else {
            UserDao.getInstance().insert(currentUser);
            Debugger.logD("register", "insert id is " + currentUser.getId());
        }
        MyApp.getInstance().setCurrentUser(currentUser);
        Activitystack.finishAll();
        Intent managerIntent = new Intent(this, MainActivity_.class);
        startActivity(managerIntent);
    }

    /**
     * Does nothing while a request is pending. Otherwise it checks the phone number, stores it in
     * phoneNo, and sends PostSendVcode with the number and 1, with both listeners attached before
     * execute.
     */
    private void postCaptcha(){
        if(!captchaGetting){
            phoneNo = mPhoneNOEt.getText().toString().trim();
            if(TextUtils.isEmpty(phoneNo)){
                ToastUtils.showToast(R.string.input_phone_please);
                return;
            } else {
                boolean b = PatternUtils.isPhone(phoneNo);
                if(!b){
                    ToastUtils.showToast(R.string.input_correct_phone);
                    return;
                }
            }
            captchaGetting = true;
            mCaptchaPrg = ProgressDialog.show(this, "", "正在获取验证码...", true, true);
            PostSendVcode postTask = new PostSendVcode(phoneNo, 1);
            postTask.setErrorListener(mCaptchaErrorListener);
            postTask.setListener(mCaptchaListener);
            postTask.execute();
        }
    }

    /**
     * Always clears the pending flag and the dialog first, so any reply allows another request. On
     * errcode 0 it disables the button, resets the count to 60, shows the "(60)" label and queues
     * the first tick one second later. The two numbered messages tell a null reply (10000) apart
     * from a parse failure (10001).
     */
    private Response.Listener<JSONObject> mCaptchaListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            captchaGetting = false;
            if(mCaptchaPrg != null){
                mCaptchaPrg.dismiss();
            }
            if(response == null){
                ToastUtils.showToast("网络繁忙，请稍后再试(10000)");
            } else {
                try {
                    int errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        mGetCaptchaTv.setEnabled(false);
                        mCaptchaTime = 60;
                        mGetCaptchaTv.setText(getCaptchaTimeText(mCaptchaTime));
                        mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
                        ToastUtils.showToast("验证码获取成功");
                    } else {
                        String errmsg = response.getString("errmsg");
                        ToastUtils.showToast(errmsg);
                    }
                } catch (Throwable e) {
                    ToastUtils.showToast("网络繁忙，请稍后再试(10001)");
                }
            }
        }
    };

    /**
     * A null error clears the flag and dialog but shows no toast.
     */
    private Response.ErrorListener mCaptchaErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            captchaGetting = false;
            if(mCaptchaPrg != null){
                mCaptchaPrg.dismiss();
            }
            if(error instanceof NoConnectionError){
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            }else if(error instanceof TimeoutError){
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            }else if (error != null) {
                ToastUtils.showToast("网络繁忙，请稍后再试");
            }
        }
    };

    /**
     * Inflates the custom toast layout and shows it along the top edge at full width for
     * Toast.LENGTH_LONG.
     */
    private void showCustomToast() {
        View layout = layoutInflater.inflate(R.layout.custome_toast, null);
        TextView view = (TextView) layout.findViewById(R.id.tv_captcha_tip);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * For time 59 this gives the get_again string followed by "(59)".
     */
    private String getCaptchaTimeText(int time) {
        return getString(R.string.get_again) + "(" + time + ")";
    }

    /**
     * Base listener that rejects a null reply (10001) and an empty JSON object (10002) with their
     * own toast codes before calling doComplete. Subclasses override doComplete, which does
     * nothing here. Errors log their errorDetail and show code 10003, and cancel does nothing.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                ToastUtils.showToast("登录失败(10001)");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                ToastUtils.showToast("登录失败(10002)");
                return;
            }
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Debugger.logD("qqlogin", "onError: " + e.errorDetail);
            ToastUtils.showToast("登录失败(10003)");
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Anonymous subclass whose doComplete override is empty.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {

        }
    };

    private void onClickLogin() {
    }

    /**
     * Parses a different reply format, in which the string field "result" is "1" for success, "0"
     * or "-5" for the two messages handled, and anything else for a generic failure. result starts
     * as "100", so if reading it throws the toast ends in "(100)"; if it was read but uid, token
     * or time is missing, the toast shows the code actually read. image is read in its own try so
     * that a missing field does not fail the login. Success calls loginSuccess with source 2,
     * which reads the name and password from the login fields.
     */
    private Response.Listener<JSONObject> mQQListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            prg.dismiss();
            String result = "100";
            if(response == null){
                ToastUtils.showToast(R.string.login_failed);
            } else {
                try {
                    result = (String) response.get("result");
                    if (result.equals("1")) {
                        String uid = (String) response.get("uid");
                        String token = (String) response.get("token");
                        String time = (String) response.get("time");
                        String image = "";
                        try {
                            image = (String) response.get("image");
                        } catch (Exception e) {

                        }
                        // success, action
                        loginSuccess(uid, token, time, 2);
                    } else if (result.equals("0")) {
                        ToastUtils.showToast(R.string.password_incorrect);
                    } else if (result.equals("-5")) {
                        ToastUtils.showToast(R.string.user_non_existent);
                    } else {
                        ToastUtils.showToast(R.string.login_failed);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showToast(LoginActivity.this.getString(R.string.login_failed) + "(" + result + ")");
                }
            }
        }
    };

    /**
     * Unlike the register error listener, any error that is not a connection error or a timeout,
     * null included, gets the login-failed toast.
     */
    private Response.ErrorListener mQQErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            prg.dismiss();
            if(error instanceof NoConnectionError){
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            }else if(error instanceof TimeoutError){
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            }else {
                ToastUtils.showToast(R.string.login_failed);
            }
        }
    };
}
