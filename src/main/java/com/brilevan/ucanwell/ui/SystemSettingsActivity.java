/*
 * Settings screen that shows the cache size and whether a pattern lock is saved. It opens the
 * pattern password, message settings and about screens, and clears the cache in place. The pattern
 * state is read again in onResume, so the label is current on returning from pattern settings. The
 * exit entry runs quit, which logs the user out locally, from the cloud and from the gateway.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.DHomePrefs_;
import com.brilevan.ucanwell.business.UserInfoManager;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.DataCleanManager;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.SharedPreferencesUtils;
import com.brilevan.ucanwell.view.LockPatternUtils;
import com.bradavan.dtcloud.UserManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_system_settings)
public class SystemSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * AndroidAnnotations-generated preferences; quit uses them to blank the stored gateway user
     * and password.
     */
    @Pref
    DHomePrefs_ prefs;

    @ViewById(R.id.iv_back)
    ImageView mBackIv;
    @ViewById(R.id.ll_pattern_password)
    View mPatternPwdV;
    @ViewById(R.id.ll_clear_cache)
    View mClearCacheV;
    @ViewById(R.id.tv_cache_size)
    TextView mCacheSizeTv;
    @ViewById(R.id.tv_pattern_set_state)
    TextView mPatternStateTv;
    @ViewById(R.id.ll_message_setting)
    View mMsgSettingV;
    @ViewById(R.id.ll_about_us)
    View mAboutUsV;
    @ViewById(R.id.ll_exit)
    View mExitTv;

    @AfterViews
    public void init() {

        // Reading the cache size may throw; if it does, the label keeps its layout text and the
        // screen still loads.
        try {
            String size = DataCleanManager.getTotalCacheSize(this);
            mCacheSizeTv.setText(size);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mBackIv.setOnClickListener(this);
        mPatternPwdV.setOnClickListener(this);
        mClearCacheV.setOnClickListener(this);
        mMsgSettingV.setOnClickListener(this);
        mAboutUsV.setOnClickListener(this);
        mExitTv.setOnClickListener(this);

        initGestureView();
    }

    private void initGestureView(){
        // Shows "opened" when LockPatternUtils reports a saved pattern, and "not set" otherwise.
        boolean state = LockPatternUtils.getInstance(this).savedPatternExists();

        if (state) {
            mPatternStateTv.setText(R.string.opened);
        } else {
            mPatternStateTv.setText(R.string.not_set);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initGestureView();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_pattern_password:
                intent.setClass(this, PatternPasswordSettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.ll_clear_cache:
                // The size is read again after clearing, so the label shows whatever remains
                // rather than zero.
                DataCleanManager.clearAllCache(this);
                try {
                    String size = DataCleanManager.getTotalCacheSize(this);
                    mCacheSizeTv.setText(size);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_message_setting:
                intent.setClass(this, MsgSettingsActivity_.class);
                startActivity(intent);
                break;
            case R.id.ll_about_us:
                intent.setClass(this, AboutDtActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_exit:
                quit();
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

    /**
     * Logout. The current user must be read before setCurrentUser(null). It is marked type 2 in
     * UserDao and its name saved as the exit user name. The pattern lock and gesture flag are
     * cleared, the main activity is shown, the cloud UserManager logs out, and gateway user and
     * password are blanked and the gateway link dropped.
     */
    private void quit(){
        // Uses the current user without a null check, so a user must be logged in when exit is
        // tapped.
        UserTable userTable = MyApp.getInstance().getCurrentUser();
        userTable.setType(2);
        // The value update returns is only logged.
        int id = UserDao.getInstance().update(userTable);
        Debugger.logD("quit", "quit update id is " + id);
        SharedPreferencesUtils.editExitUserName(this, userTable.getUserName());
        LockPatternUtils.getInstance(this).clearLock();
        // Clears the gesture-password flag stored in shared preferences, alongside the saved
        // pattern.
        SharedPreferencesUtils.editBoolean(this, "key_gesture_password", false);
        MyApp.getInstance().setCurrentUser(null);
        ActivityShowUtils.showMainActivity(this);
        UserManager.logoutUser();
        prefs.gatewayUser().put("");
        prefs.gatewayPassword().put("");
        // Blanks the in-memory gateway credentials and online flag, which match the preference
        // fields cleared just above.
        MyApp.gatewayUser = "";
        MyApp.gatewayPwd = "";
        MyApp.GatewayOnline = false;
        MyApp.getInstance().getSerial().disconnect();
        MyApp.getInstance().setCurrentUser(null);
        // Resets the user-info update flag to false.
        UserInfoManager.getInstance().setHasUpdateUserInfo(false);
    }

}
