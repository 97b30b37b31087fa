/*
 * Resets a password through a phone verification code, then signs the user in with the new
 * password. postCaptcha requests a code. On success it starts a once-per-second Handler countdown
 * that keeps the code button disabled for 60 seconds. postComplete validates the form and posts
 * the reset; a success chains into postLogin, whose result either stores the user locally and
 * opens the main screen or sends the user back to the login screen. The prg dialog opened by
 * postComplete stays up across the reset and login requests and is dismissed by whichever branch
 * ends the chain.
 */
package com.brilevan.ucanwell.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostResetPassword;
import com.brilevan.ucanwell.net.http.PostSendVcode;
import com.brilevan.ucanwell.net.http.PostUserLogin;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.DESUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.PatternUtils;
import com.brilevan.ucanwell.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity {

    public static final String EXTRA_KEY_USER_NAME = "extra_key_user_name";

    private ImageView mVViewPwd;

    private View mVComplete;

    private EditText mVUserName;

    private View mVClearName;

    private EditText mVCaptcha;

    private TextView mVGetCaptcha;

    private EditText mVPassword;

    private ProgressDialog prg;

    private ProgressDialog mCaptchaPrg;

    private NetworkProgressDialog mVProgressDialog;

    private View mVRoot;

    private View mVBack;

    /**
     * Message id for countdown ticks; handleMessage ignores any other what value, and onDestroy
     * removes pending ticks by this id.
     */
    private static final int WHAT_CAPTCHA_TIME = 0x100;

    private static final int DELAY_CAPTCHA_TIME = 1000;//1s

    /**
     * Seconds left on the countdown; reset to 60 each time a code is sent successfully, so a
     * second send restarts the count rather than continuing it.
     */
    private int mCaptchaTime = 60; //60s

    /**
     * Starts false, so the password is masked and initViews shows the closed-eye icon; the toggle
     * in onClick flips it.
     */
    private Boolean isShowPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        initEvents();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.complete:
                postComplete();
                break;
            case R.id.iv_clear_phone_no_input:
                mVUserName.setText("");
                break;
            case R.id.tv_get_captcha:
                postCaptcha();
                break;
            case R.id.iv_view_register_password:
                // PasswordTransformationMethod masks the characters and
                // HideReturnsTransformationMethod shows them as plain text, so the icon and the
                // masking change together on each tap.
                isShowPassword = !isShowPassword;
                if(!isShowPassword){
                    mVViewPwd.setImageResource(R.drawable.icon_eye_off);
                    mVPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }else{
                    mVViewPwd.setImageResource(R.drawable.icon_eye_on);
                    mVPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void initViews() {
        mVRoot = findViewById(R.id.root);
        mVBack = findViewById(R.id.iv_back);
        mVComplete = findViewById(R.id.complete);
        mVUserName = (EditText) findViewById(R.id.et_phone_no);
        mVClearName = findViewById(R.id.iv_clear_phone_no_input);
        mVCaptcha = (EditText) findViewById(R.id.et_captcha);
        mVPassword = (EditText) findViewById(R.id.et_register_password);
        mVViewPwd = (ImageView)findViewById(R.id.iv_view_register_password);
        mVGetCaptcha = (TextView) findViewById(R.id.tv_get_captcha);
        // Matches the icon to the starting value of isShowPassword, the same way onClick does
        // after each toggle.
        if(!isShowPassword){
            mVViewPwd.setImageResource(R.drawable.icon_eye_off);
        }else{
            mVViewPwd.setImageResource(R.drawable.icon_eye_on);
        }
    }

    @Override
    protected void initEvents() {
        InputMethodUtils.hideInputMethodWindow(this, mVRoot);
        mVBack.setOnClickListener(this);
        mVComplete.setOnClickListener(this);
        mVGetCaptcha.setOnClickListener(this);
        mVClearName.setOnClickListener(this);
        mVViewPwd.setOnClickListener(this);
    }

    private void initData() {

    }

    /**
     * Blocks duplicate code requests while one is in flight; set only after input validation
     * passes and cleared by both the success and error listeners.
     */
    private boolean captchaGetting = false;

    private void postCaptcha() {
        if (captchaGetting) return;

        String userName = mVUserName.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.input_phone_please);
            return;
        }

        boolean isPhone = PatternUtils.isPhone(userName);
        if (!isPhone) {
            ToastUtils.showToast(R.string.input_correct_phone);
            return;
        }

        // Set before the dialog and request, so a repeated tap returns at the first line even if
        // the user cancels the dialog, which the last argument to show allows.
        captchaGetting = true;

        mCaptchaPrg = ProgressDialog.show(this, "", "正在获取验证码...", true, true);

        // The second argument is passed to the request as given.
        PostSendVcode postTask = new PostSendVcode(userName, 2);
        postTask.setErrorListener(mCaptchaErrorListener);
        postTask.setListener(mCaptchaListener);
        postTask.execute();
    }

    private Response.Listener<JSONObject> mCaptchaListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The flag is cleared and the dialog dismissed first, so every later branch, including
            // the early null return, leaves the screen usable.
            captchaGetting = false;
            mCaptchaPrg.dismiss();

            if (response == null) {
                ToastUtils.showToast("网络繁忙，请稍后再试(10000)");
                return;
            }

            try {
                // A reply missing errcode, or a failed reply missing errmsg, throws into the catch
                // below and shows the 10001 message.
                int errcode = response.getInt("errcode");
                if (errcode == 0) {
                    // The button stays disabled while the Handler counts down: it shows 60 now,
                    // and the first tick arrives one second later.
                    mVGetCaptcha.setEnabled(false);
                    mCaptchaTime = 60;
                    mVGetCaptcha.setText(getCaptchaTimeText(mCaptchaTime));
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
    };

    private Response.ErrorListener mCaptchaErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            captchaGetting = false;
            mCaptchaPrg.dismiss();

            // NoConnectionError and TimeoutError get their own messages; any other non-null error
            // shows the generic busy message, and a null error shows nothing.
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

    /**
     * For example, a time of 45 yields the get_again text followed by "(45)".
     */
    private String getCaptchaTimeText(int time) {
        return getString(R.string.get_again) + "(" + time + ")";
    }


    /**
     * Created while the activity is constructed, so it runs on the main thread's looper and may
     * touch views. Each tick decrements first, so the label reads 59 down to 1. The tick that
     * reaches 0 re-enables the button and restores its label instead of scheduling another tick.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_CAPTCHA_TIME) {
                mCaptchaTime--;
                if (mCaptchaTime > 0) {
                    mVGetCaptcha.setText(getCaptchaTimeText(mCaptchaTime));
                    mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
                } else {
                    mVGetCaptcha.setEnabled(true);
                    mVGetCaptcha.setText(getString(R.string.get_captcha));
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops pending ticks so the Handler stops rescheduling itself and no longer updates views
        // after the activity is gone.
        mHandler.removeMessages(WHAT_CAPTCHA_TIME);
        super.onDestroy();
    }

    private void postComplete() {
        // Only the phone number is trimmed; the password and code are sent exactly as typed. The
        // checks run in order, so only the first failing one shows a toast.
        String userName = mVUserName.getText().toString().trim();
        String password = mVPassword.getText().toString();
        String vcode = mVCaptcha.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.input_phone_please);
            return;
        }

        boolean isPhone = PatternUtils.isPhone(userName);
        if (!isPhone) {
            ToastUtils.showToast(R.string.input_correct_phone);
            return;
        }

        if (TextUtils.isEmpty(vcode)) {
            ToastUtils.showToast(R.string.input_captcha_please);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(R.string.input_password_please);
            return;
        }

        // The password must also pass PatternUtils' letter-or-number check before anything is
        // sent.
        if (!PatternUtils.isCharacterByLetterOrNumber(password)) {
            ToastUtils.showToast(R.string.password_format_incorrect);
            return;
        }


        // Kept in a field because it is dismissed later, by the reset listeners or, after a
        // successful reset, by loginSuccess or loginFailed.
        prg = ProgressDialog.show(this, "", "正在提交...", true, true);

        PostResetPassword postResetPassword = new PostResetPassword(userName, password, vcode);
        postResetPassword.setErrorListener(mResetErrorListener);
        postResetPassword.setListener(mResetListener);
        postResetPassword.execute();
    }

    private Response.Listener<JSONObject> mResetListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                ToastUtils.showToast("网络繁忙，请稍后再试(10001)");
                prg.dismiss();
            } else {
                try {
                    int errcode = response.getInt("errcode");
                    // The dialog is not dismissed here; it stays up while postLogin signs in with
                    // the new password.
                    if (errcode == 0) {
                        postLogin();
                    } else {
                        String errmsg = response.getString("errmsg");
                        ToastUtils.showToast(errmsg);
                        prg.dismiss();
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast("网络繁忙，请稍后再试(10003)");
                    prg.dismiss();
                }
            }
        }
    };

    private Response.ErrorListener mResetErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Dismissed before the type checks, so every error ends the chain; a null error falls
            // to the generic busy message.
            prg.dismiss();
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else {
                ToastUtils.showToast("网络繁忙，请稍后再试");
            }
        }
    };

    private void postLogin() {
        // Reads the same fields postComplete validated and repeats its phone and empty-password
        // checks.
        String userName = mVUserName.getText().toString().trim();
        String password = mVPassword.getText().toString();

        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.input_phone_please);
            return;
        }

        boolean isPhone = PatternUtils.isPhone(userName);
        if (!isPhone) {
            ToastUtils.showToast(R.string.input_correct_phone);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(R.string.input_password_please);
            return;
        }

        // The login request is the second network call of the chain; its listeners end it with
        // loginSuccess or loginFailed.
        PostUserLogin postUserLogin = new PostUserLogin(this, userName, password);
        postUserLogin.setErrorListener(mLoginErrorListener);
        postUserLogin.setListener(mLoginListener);
        postUserLogin.execute();
    }

    private Response.Listener<JSONObject> mLoginListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if (response == null) {
                loginFailed();
            } else {
                try {
                    // Both errcode and errmsg are read before the result is checked. A missing
                    // key, or a missing data object or field on success, throws into the catch and
                    // ends in loginFailed. A non-zero errcode also falls through to loginFailed.
                    int result = response.getInt("errcode");
                    String errmsg = response.getString("errmsg");
                    if (result == 0) {     //登录成功
                        JSONObject data = response.getJSONObject("data");
                        String uid = data.getString("uid");
                        String token = data.getString("token");
                        String time = data.getString("time");

                        // The literal 1 becomes the stored user's source; time is passed along but
                        // loginSuccess does not use it.
                        loginSuccess(uid, token, time, 1);
                        return;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                loginFailed();
            }
        }
    };

    private Response.ErrorListener mLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The reset has already succeeded, so any login error sends the user to the login
            // screen rather than reporting a reset failure.
            loginFailed();
        }
    };

    private void loginSuccess(String uid, String token, String time, int source) {
        String userName = mVUserName.getText().toString().trim();
        String password = mVPassword.getText().toString();

        // Looks up a stored user by the uid the server returned; an existing row is updated,
        // otherwise a new one is inserted.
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
            // The password is passed through DESUtils.encrypt before it is stored with the token.
            password = DESUtils.encrypt(password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentUser.setPassword(password);
        currentUser.setToken(token);

        if (exist) {
            UserDao.getInstance().update(currentUser);
            Debugger.logD("reset", "update id is " + currentUser.getId());
        } else {
            UserDao.getInstance().insert(currentUser);
            Debugger.logD("reset", "insert id is " + currentUser.getId());
        }

        prg.dismiss();
        ToastUtils.showToast(R.string.find_password_success);

        // Set after the row is persisted, so the current user is the saved object; the main
        // activity is opened last.
        MyApp.getInstance().setCurrentUser(currentUser);

        ActivityShowUtils.showMainActivity(this);
    }

    private void loginFailed() {
        // Dismisses the dialog left open from postComplete and tells the user to log in. It then
        // asks Activitystack to finish other activities, keyed by LoginActivity's simple name, and
        // closes this screen.
        prg.dismiss();
        ToastUtils.showToast(R.string.find_password_success_to_login);
        Activitystack.finishOther(LoginActivity.class.getSimpleName());
        finish();
    }
}
