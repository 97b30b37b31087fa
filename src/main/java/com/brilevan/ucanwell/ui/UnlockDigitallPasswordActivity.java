/*
 * Digital-password screen with two modes chosen by EXTRA_TYPE: unlock, the default, and setting,
 * used to check the password before the gesture password is turned off. confirm compares the input
 * with the stored digital password; in setting mode a match also clears that stored password.
 * Back, from the button or the key, closes every activity on Activitystack in unlock mode and only
 * this screen in setting mode. forget asks for confirmation, then clears the lock and password,
 * logs the user out and returns to the login screen.
 */
package com.brilevan.ucanwell.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.LockPatternUtils;

/**
 * 使用数字密码解锁
 */
public class UnlockDigitallPasswordActivity extends BaseActivity {

    public static final String EXTRA_TYPE = "extra_type";

    /**
     * 开启之后就用其进行解锁
     */
    public static final int VALUE_TYPE_UNLOCK = 2;

    /**
     * 关闭手势密码时,需要输入数字密码进行验证
     */
    public static final int VALUE_TYPE_SETTING = 1;

    private View mVRoot;
    private View mVBack;
    private View mVConfirm;
    private EditText mVPassword;
    private View mVForget;

    /**
     * Stays VALUE_TYPE_UNLOCK when the intent carries no EXTRA_TYPE.
     */
    private int mType = VALUE_TYPE_UNLOCK; // 1:setting 2;unlock

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_digital_password);
        // Views are found before initEvents attaches listeners to them; initData only reads the
        // intent.
        initViews();
        initData();
        initEvents();

    }

    @Override
    protected void initViews() {

        mVRoot = findViewById(R.id.root);

        mVBack = findViewById(R.id.back);
        mVConfirm = findViewById(R.id.confirm);
        mVPassword = (EditText) findViewById(R.id.password);

        mVForget = findViewById(R.id.gesturepwd_unlock_forget);

    }

    @Override
    protected void initEvents() {
        // Hides the soft keyboard against the root view.
        InputMethodUtils.hideInputMethodWindow(this, mVRoot);

        // Passing this works because onClick below overrides the click callback that BaseActivity
        // provides.
        mVBack.setOnClickListener(this);
        mVConfirm.setOnClickListener(this);
        mVForget.setOnClickListener(this);
    }

    private void initData() {
        mType = getIntent().getIntExtra(EXTRA_TYPE, VALUE_TYPE_UNLOCK);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // In unlock mode this closes every activity tracked by Activitystack instead of
                // returning to the screen beneath.
                if (mType == VALUE_TYPE_UNLOCK) {
                    Activitystack.finishAll();
                } else {
                    finish();
                }
                break;
            case R.id.confirm:
                confirm();
                break;

            case R.id.gesturepwd_unlock_forget:
                forget();
                break;
            default:
                break;
        }
    }

    /**
     * 校验输入的数字密码
     */
    private void confirm() {
        String password = mVPassword.getText().toString();
        // Empty input is rejected first, so an empty stored password can never be matched.
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(R.string.input_password_please);
        } else {
            String localPassword = SharedPreferencesUtils.getDigitalPassword(this);
            // Exact string match against the stored digital password. For example, with "1234"
            // stored, input "1234" passes and "123" shows the error toast.
            if (!password.equals(localPassword)) {
                ToastUtils.showToast("密码不正确");
            } else {
                // In setting mode a correct password also blanks the stored one, turning the
                // digital password off. In unlock mode it is kept.
                if(mType == VALUE_TYPE_SETTING){
                    SharedPreferencesUtils.editDigitalPassword(this, "");
                }
                finish();
            }
        }
    }

    /**
     * 进入登录界面, 并退出当前账号
     */
    private void forget(){
        String msg = getString(R.string.forget_password_need_to_relogin);
        ConfirmDialog dialog = new ConfirmDialog(this, 0, 0, msg, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; any other choice just closes the dialog.
                if(which == DialogInterface.BUTTON_POSITIVE){
                    // The lock and digital password are cleared even when no user is logged in.
                    LockPatternUtils.getInstance(UnlockDigitallPasswordActivity.this).clearLock();
                    SharedPreferencesUtils.editDigitalPassword(UnlockDigitallPasswordActivity.this, "");
                    UserTable userTable = MyApp.getInstance().getCurrentUser();
                    // A logged-in user is marked type 2 and saved, and their name is stored as the
                    // exit user name before the current user is cleared.
                    if(userTable != null) {
                        userTable.setType(2);
                        UserDao.getInstance().update(userTable);
                        Debugger.logD("quit", "update id is " + userTable.getId());
                        SharedPreferencesUtils.editExitUserName(UnlockDigitallPasswordActivity.this, userTable.getUserName());
                        MyApp.getInstance().setCurrentUser(null);
                    }
                    ActivityShowUtils.returnLogin(UnlockDigitallPasswordActivity.this);
                }
            }
        });
        dialog.show();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and handled the same way as the back button, so the default
        // back behaviour never runs.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mType == VALUE_TYPE_UNLOCK) {
                Activitystack.finishAll();
            } else {
                finish();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

}
