/*
 * Shows and edits the current user's profile: avatar, nickname, sex, birthday, height and weight.
 * onCreate builds the wheels and click handlers, fills the labels from the current UserTable and
 * registers for icon changes, which onDestroy unregisters. Birthday, height and weight are picked
 * on wheels in slide-up panels, and tapping a panel's dimmed background hides it and saves the
 * pick. Sex comes from a choice dialog. Each save sends one field through postSaveUserInfo, whose
 * response handler uses mCurrentSaveType to know which label and column to update. A new avatar
 * goes from camera or album to the crop screen, then to a signed multipart upload whose reply
 * updates the stored icon.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.UserInfoManager;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.common.Constants;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostGetUserInfo;
import com.brilevan.ucanwell.net.http.PostSetUserInfo;
import com.brilevan.ucanwell.utils.BitmapUtil;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.utils.MD5Utils;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.utils.UploadUtil;
import com.brilevan.ucanwell.utils.UriUtil;
import com.brilevan.ucanwell.utils.VersionUtil;
import com.brilevan.ucanwell.utils.WifiUtil;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 个人信息设置
 */
public class PersonalInfoActivity extends BaseActivity implements UserInfoManager.OnUserInfoChangeListener {

    /**
     * 选择图片的请求码
     */
    private static final int REQUEST_CODE_SELECT = 0x100;

    /**
     * 剪裁图片的请求码
     */
    private static final int REQUEST_CODE_CROP = 0x101;

    /**
     * 拍照的请求码
     */
    private static final int REQUEST_CODE_CAMERA = 0x102;

    /**
     * 用户昵称
     */
    private TextView mTvUserName;

    /**
     * 用户生日
     */
    private TextView mTvBirthday;

    /**
     * 年滚轮
     */
    private AbstractWheel mYearWheel;

    /**
     * 月滚轮
     */
    private AbstractWheel mMonthWheel;

    /**
     * 身高滚轮
     */
    private AbstractWheel mHeightWheel;

    /**
     * 体重滚轮
     */
    private AbstractWheel mWeightWheel;

    /**
     * 用户当前身高
     */
    private String mCurrentHeight;

    /**
     * 用户当前体重
     */
    private String mCurrentWeight;

    /**
     * 照相临时目录
     */
    private File mCameraFile;

    /**
     * 头像
     */
    private NetworkImageView mIcon;

    /**
     * 当前选择的图片
     */
    private String mUploadImage;

    /**
     * 上传图片的进度
     */
    private int mUploadProgress;

    /**
     * 上传的Bitmap
     */
    private Bitmap mUploadBitmap;

    // 总上传文件的大小
    private long mUploadFileSize;

    /**
     * These tell the shared save response handler which single field was sent; they are compared
     * only with mCurrentSaveType, not with the request codes that happen to use the same values.
     */
    private static final int SAVE_TYPE_SEX = 0x100;
    private static final int SAVE_TYPE_BIRTHDAY = 0x101;
    private static final int SAVE_TYPE_HEIGHT = 0x102;
    private static final int SAVE_TYPE_WEIGHT = 0x103;

    /**
     * Set just before each postSaveUserInfo call and read when that request's response arrives, so
     * it always names the field of the most recently started save.
     */
    private int mCurrentSaveType;

    private View mVBack;

    /**
     * 头像
     */
    private View mVAvatar;

    /**
     * 昵称
     */
    private View mLlNick;

    /**
     * 性别
     */
    private View mVSex;

    private TextView mTvSex;

    /**
     * 生日
     */
    private View mLlBirthday;

    /**
     * 身高
     */
    private View mLlHeight;

    private TextView mTvHeight;

    /**
     * 体重
     */
    private View mLlWeight;

    private TextView mTvWeight;

    /**
     * 头像下菜单
     */
    private View mVIconMenus;

    /**
     * 拍照
     */
    private View mVCamera;

    /**
     * 相册
     */
    private View mVAlbum;

    /**
     * 取消
     */
    private View mVCancel;

    /**
     * 头像+下菜单 的背景
     */
    private View mVIconChange;

    /**
     * 对话框
     */
    private NetworkProgressDialog mProgressDialog;

    /**
     * Built on first use in showSexDialog and reused afterwards, together with its item listener.
     */
    private ChoiceListDialog mSexChoiceDialog;


    /**
     * Sex labels in code order: a stored sex code is the list index plus one, so code 1 maps to
     * the first entry and code 2 to the second.
     */
    private List<String> mSexList;


    /**
     * 生日滚轮 背景
     */
    private View mVBirthdayChange;

    /**
     * 生日滚轮 部分
     */
    private View mVBirthdayMenus;

    /**
     * 身高滚轮 背景
     */
    private View mVHeightChange;

    /**
     * 身高滚轮 部分
     */
    private View mVHeightMenus;

    /**
     * 体重滚轮 背景
     */
    private View mVWeightChange;

    /**
     * 体重滚轮 部分
     */
    private View mVWeightMenus;

    /**
     * One-based sex code picked in the dialog, kept so the save response can show and store it.
     */
    private int mCurrentSex;

    /**
     * Birthday built by saveBirthday as year, dash and two-digit month, e.g. 1990-03, and read
     * back by the save response.
     */
    private String mCurrentBirthday;

    /**
     * Order matters here: the sex labels must exist before updateData indexes them, and initViews
     * must assign the view fields before initEvents and updateData use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        mSexList = new ArrayList<String>();
        mSexList.add(getResources().getString(R.string.male));
        mSexList.add(getResources().getString(R.string.female));
        initViews();
        initEvents();
        updateData();
        // Registered here and removed in onDestroy, so onIconChange reaches this screen only while
        // the activity exists.
        UserInfoManager.getInstance().addUserInfoChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        UserInfoManager.getInstance().removeUserInfoChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.iv_back);

        mVAvatar = findViewById(R.id.avatar);
        mIcon = (NetworkImageView) findViewById(R.id.icon);

        mLlNick = findViewById(R.id.ll_nick);
        mTvUserName = (TextView) findViewById(R.id.userName);

        mVSex = findViewById(R.id.ll_sex);
        mTvSex = (TextView) findViewById(R.id.sex);

        mVIconChange = findViewById(R.id.iconChange);
        mVIconMenus = findViewById(R.id.iconMenus);
        mVCamera = findViewById(R.id.camera);
        mVAlbum = findViewById(R.id.album);
        mVCancel = findViewById(R.id.cancel);

        mLlBirthday = findViewById(R.id.ll_birthday);
        mTvBirthday = (TextView) findViewById(R.id.birthday);

        mVBirthdayChange = findViewById(R.id.birthdayChange);
        mVBirthdayMenus = findViewById(R.id.birthdayMenus);

        // 年
        mYearWheel = (AbstractWheel) findViewById(R.id.year);
        // 月
        mMonthWheel = (AbstractWheel) findViewById(R.id.month);

        // Reads the current year in the GMT+8 zone; the clamp below keeps the year wheel's upper
        // end at 2016 or later even if the device clock is earlier.
        Time t = new Time("GMT+8");
        t.setToNow();
        // 初始年份
        int year = t.year;
        if (year < 2016) {
            year = 2016;
        }
        // The year wheel runs from 1900 up to that year, so an item index is the year minus 1900;
        // showBirthdayMenus and saveBirthday both rely on this offset.
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(this, 1900, year, "%d");
        yearAdapter.setItemResource(R.layout.wheel_text_year);
        yearAdapter.setItemTextResource(R.id.text);
        mYearWheel.setViewAdapter(yearAdapter);
        mYearWheel.setCyclic(true);

        // 1990年为默认起始年
        int currentYear = 90;
        // Index 90 is 1900 + 90 = 1990, the year shown when no stored birthday moves the wheel.
        mYearWheel.setCurrentItem(currentYear);

        // Month items 0 to 11 stand for months 1 to 12; saveBirthday adds one and
        // showBirthdayMenus subtracts one.
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(this, 1, 12, "%d");
        monthAdapter.setItemResource(R.layout.wheel_text_month);
        monthAdapter.setItemTextResource(R.id.text);
        mMonthWheel.setViewAdapter(monthAdapter);
        mMonthWheel.setCyclic(true);


        mLlHeight = findViewById(R.id.ll_height);
        mTvHeight = (TextView) findViewById(R.id.height);
        mVHeightChange = findViewById(R.id.heightChange);
        mVHeightMenus = findViewById(R.id.heightMenus);
        mHeightWheel = (AbstractWheel) findViewById(R.id.height_wheel);
        // The height wheel covers 60 to 300, so item = height - 60; the default item 100 shows
        // 160.
        NumericWheelAdapter heightAdapter = new NumericWheelAdapter(this, 60, 300, "%d");
        heightAdapter.setItemResource(R.layout.wheel_text_weight);
        heightAdapter.setItemTextResource(R.id.text);
        mHeightWheel.setViewAdapter(heightAdapter);
        mHeightWheel.setCyclic(true);
        mHeightWheel.setCurrentItem(100);

        mLlWeight = findViewById(R.id.ll_weight);
        mTvWeight = (TextView) findViewById(R.id.weight);
        mVWeightChange = findViewById(R.id.weightChange);
        mVWeightMenus = findViewById(R.id.weightMenus);

        mWeightWheel = (AbstractWheel) findViewById(R.id.weight_wheel);
        // The weight wheel covers 20 to 150, so item = weight - 20; the default item 40 shows 60.
        NumericWheelAdapter weightAdapter = new NumericWheelAdapter(this, 20, 150, "%d");
        weightAdapter.setItemResource(R.layout.wheel_text_weight);
        weightAdapter.setItemTextResource(R.id.text);
        mWeightWheel.setViewAdapter(weightAdapter);
        mWeightWheel.setCyclic(true);
        mWeightWheel.setCurrentItem(40);
    }

    /**
     * Fills the avatar and labels from the current UserTable; it runs at creation and again on
     * every onIconChange, so it must give the same result when repeated. An empty birthday, height
     * or weight leaves that label's current text untouched.
     */
    private void updateData() {
        UserTable table = MyApp.getInstance().getCurrentUser();
        // The avatar loads through a Volley ImageLoader backed by BitmapCache, with the same
        // failure drawable shown while loading and on error.
        mIcon.setDefaultImageResId(R.drawable.icon_failure);
        mIcon.setErrorImageResId(R.drawable.icon_failure);
        mIcon.setNeedRound(2);
        mIcon.setImageUrl(table.getIcon(), new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
        mTvUserName.setText(table.getNick());
        int sex = table.getSex();
        // A missing or non-positive sex code is shown as code 1, so the label lookup below gets
        // index 0 instead of a negative index.
        if (sex <= 0) {
            sex = 1;
        }
        mTvSex.setText(mSexList.get(sex - 1));

        if (!StringUtils.isEmpty(table.getBirthday())) {
            mTvBirthday.setText(table.getBirthday());
        }

        if (!StringUtils.isEmpty(table.getHeight())) {
            mTvHeight.setText(table.getHeight() + getString(R.string.cm));
        }

        if (!StringUtils.isEmpty(table.getWeight())) {
            mTvWeight.setText(table.getWeight() + getString(R.string.kg));
        }
    }

    /**
     * Every row, menu button and dimmed background sends its clicks to onClick; the wheel
     * backgrounds act as the close-and-save targets for their panels.
     */
    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
        mVAvatar.setOnClickListener(this);

        mLlNick.setOnClickListener(this);
        mVSex.setOnClickListener(this);

        mVIconChange.setOnClickListener(this);
        mVCamera.setOnClickListener(this);
        mVAlbum.setOnClickListener(this);
        mVCancel.setOnClickListener(this);

        mLlBirthday.setOnClickListener(this);
        mVBirthdayChange.setOnClickListener(this);

        mLlHeight.setOnClickListener(this);
        mVHeightChange.setOnClickListener(this);

        mLlWeight.setOnClickListener(this);
        mVWeightChange.setOnClickListener(this);
    }

    /**
     * Dispatches by view id. The avatar background and cancel only close the menu, while camera
     * and album launch their screen first and then close it. The wheel backgrounds hide their
     * panel and then save, so the save reads the wheel position the user left.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_back:
            finish();
            break;
        case R.id.ll_height:
            // 显示身高
            showHeightMenus();
            break;
        case R.id.ll_weight:
            // 显示体重
            showWeightMenus();
            break;
        case R.id.iconChange:
            hideIconMenus();
            break;
        case R.id.avatar:
            showIconMenus();
            break;
        case R.id.ll_nick:
            Intent nickNameIntent = new Intent(this, NicknameActivity.class);
            startActivity(nickNameIntent);
            break;
        case R.id.ll_sex:
            showSexDialog();
            break;
        case R.id.ll_birthday:
            showBirthdayMenus();
            break;
        case R.id.cancel:
            hideIconMenus();
            break;
        case R.id.camera:
            // 相机
            camera();
            hideIconMenus();
            break;
        case R.id.album:
            // 相册
            select();
            hideIconMenus();
            break;
        // 保存生日数据
        case R.id.birthdayChange:
            hideBirthdayMenus();
            saveBirthday();
            break;
        case R.id.heightChange:
            hideHeightMenus();
            saveHeight();
            break;
        case R.id.weightChange:
            hideWeightMenus();
            saveWeight();
            break;
        }
    }

    /**
     * Builds the birthday from the year text at the wheel position and the zero-padded month, e.g.
     * year item 90 and month item 2 give 1990-03. It is sent only when it differs from the stored
     * string, so an unchanged pick makes no request.
     */
    private void saveBirthday() {
        NumericWheelAdapter numericWheelAdapter = (NumericWheelAdapter) mYearWheel.getViewAdapter();
        String year = (String) numericWheelAdapter.getItemText(mYearWheel.getCurrentItem());
        String month = String.format("%02d", mMonthWheel.getCurrentItem() + 1);
        mCurrentBirthday = year + "-" + month;
        UserTable table = MyApp.getInstance().getCurrentUser();
        if (!mCurrentBirthday.equals(table.getBirthday())) {
            mCurrentSaveType = SAVE_TYPE_BIRTHDAY;
            postSaveUserInfo(null, mCurrentBirthday, null, null);
        }
    }

    /**
     * Takes the height text at the wheel position and drops leading zeros while keeping a lone 0,
     * e.g. 070 becomes 70. It posts the value only when it differs from the stored string; the
     * comparison is textual, so 170 and 170.0 would count as different.
     */
    private void saveHeight() {
        NumericWheelAdapter numericWheelAdapter = (NumericWheelAdapter) mHeightWheel.getViewAdapter();
        mCurrentHeight = (String) numericWheelAdapter.getItemText(mHeightWheel.getCurrentItem());
        while (mCurrentHeight.startsWith("0") && mCurrentHeight.length() > 1) {
            mCurrentHeight = mCurrentHeight.substring(1);
        }
        UserTable table = MyApp.getInstance().getCurrentUser();
        if (!mCurrentHeight.equals(table.getHeight())) {
            mCurrentSaveType = SAVE_TYPE_HEIGHT;
            postSaveUserInfo(null, null, mCurrentHeight, null);
        }
    }

    /**
     * Same steps as saveHeight on the weight wheel: leading zeros are trimmed, and a request goes
     * out only when the text differs from the stored weight.
     */
    private void saveWeight() {
        NumericWheelAdapter numericWheelAdapter = (NumericWheelAdapter) mWeightWheel.getViewAdapter();
        mCurrentWeight = (String) numericWheelAdapter.getItemText(mWeightWheel.getCurrentItem());
        while (mCurrentWeight.startsWith("0") && mCurrentWeight.length() > 1) {
            mCurrentWeight = mCurrentWeight.substring(1);
        }
        UserTable table = MyApp.getInstance().getCurrentUser();
        if (!mCurrentWeight.equals(table.getWeight())) {
            mCurrentSaveType = SAVE_TYPE_WEIGHT;
            postSaveUserInfo(null, null, null, mCurrentWeight);
        }
    }

    /**
     * Creates the choice dialog lazily. A tap turns the row position into the one-based code, e.g.
     * position 1 gives code 2, and saves it only if it differs from the stored sex.
     */
    private void showSexDialog() {
        if (mSexChoiceDialog == null) {
            mSexChoiceDialog = new ChoiceListDialog(this, mSexList, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mCurrentSex = position + 1;
                    UserTable table = MyApp.getInstance().getCurrentUser();
                    if (table.getSex() != mCurrentSex) {
                        mCurrentSaveType = SAVE_TYPE_SEX;
                        postSaveUserInfo(mCurrentSex + "", null, null, null);
                    }
                }
            });
        }
        mSexChoiceDialog.show();
    }

    /**
     * 显示生日菜单
     */
    private void showBirthdayMenus() {
        // Slides the wheel panel up and fades in its background, then moves the wheels to the
        // stored birthday.
        Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.from_bottom_to_up);
        Animation animationAlphaInGone = AnimationUtils.loadAnimation(this, R.anim.listview_fade_in);

        mVBirthdayMenus.setVisibility(View.VISIBLE);
        mVBirthdayMenus.startAnimation(animationUp);
        mVBirthdayChange.setVisibility(View.VISIBLE);
        mVBirthdayChange.startAnimation(animationAlphaInGone);
        UserTable table = MyApp.getInstance().getCurrentUser();

        // The stored birthday is split on the dash into year and month, e.g. 1985-07 selects year
        // item 85 and month item 6. Without a stored value the wheels keep their last position.
        if (!StringUtils.isEmpty(table.getBirthday())) {
            String[] result = table.getBirthday().split("-");
            int year = Integer.valueOf(result[0]);
            int month = Integer.valueOf(result[1]);
            mYearWheel.setCurrentItem(year - 1900);
            mMonthWheel.setCurrentItem(month - 1);
        }
    }

    /**
     * Slides the panel down first. Only when that animation ends are the panel hidden and the
     * background faded and hidden, so the slide is not cut short.
     */
    private void hideBirthdayMenus() {
        Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.from_current_to_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animationAlphaGone = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.listview_fade_out);

                mVBirthdayMenus.setVisibility(View.INVISIBLE);
                mVBirthdayChange.startAnimation(animationAlphaGone);
                mVBirthdayChange.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mVBirthdayMenus.startAnimation(animationDown);
    }

    /**
     * 显示身高菜单
     */
    private void showHeightMenus() {
        Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.from_bottom_to_up);
        Animation animationAlphaInGone = AnimationUtils.loadAnimation(this, R.anim.listview_fade_in);

        mVHeightMenus.setVisibility(View.VISIBLE);
        mVHeightMenus.startAnimation(animationUp);
        mVHeightChange.setVisibility(View.VISIBLE);
        mVHeightChange.startAnimation(animationAlphaInGone);
        UserTable table = MyApp.getInstance().getCurrentUser();

        // A stored height such as 175 selects item 175 - 60 = 115; with no stored height the wheel
        // keeps its last position.
        if (!StringUtils.isEmpty(table.getHeight())) {
            int height = Integer.valueOf(table.getHeight());
            mHeightWheel.setCurrentItem(height - 60);
        }

    }

    /**
     * Same close sequence as hideBirthdayMenus, applied to the height panel and its background.
     */
    private void hideHeightMenus() {
        Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.from_current_to_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animationAlphaGone = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.listview_fade_out);

                mVHeightMenus.setVisibility(View.INVISIBLE);
                mVHeightChange.startAnimation(animationAlphaGone);
                mVHeightChange.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mVHeightMenus.startAnimation(animationDown);
    }

    /**
     * Opens the weight panel like the height one; a stored weight of 65 selects item 65 - 20 = 45.
     */
    private void showWeightMenus() {
        Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.from_bottom_to_up);
        Animation animationAlphaInGone = AnimationUtils.loadAnimation(this, R.anim.listview_fade_in);

        mVWeightMenus.setVisibility(View.VISIBLE);
        mVWeightMenus.startAnimation(animationUp);
        mVWeightChange.setVisibility(View.VISIBLE);
        mVWeightChange.startAnimation(animationAlphaInGone);
        UserTable table = MyApp.getInstance().getCurrentUser();

        if (!StringUtils.isEmpty(table.getWeight())) {
            int weight = Integer.valueOf(table.getWeight());
            mWeightWheel.setCurrentItem(weight - 20);
        }
    }

    /**
     * Same close sequence as the other panels, applied to the weight panel and its background.
     */
    private void hideWeightMenus() {
        Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.from_current_to_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animationAlphaGone = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.listview_fade_out);

                mVWeightMenus.setVisibility(View.INVISIBLE);
                mVWeightChange.startAnimation(animationAlphaGone);
                mVWeightChange.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mVWeightMenus.startAnimation(animationDown);
    }

    /**
     * 显示头像菜单
     */
    private void showIconMenus() {
        // Uses the same slide and fade as the wheel panels, with nothing to preselect; closing
        // goes through hideIconMenus.
        Animation animationUp = AnimationUtils.loadAnimation(this, R.anim.from_bottom_to_up);
        Animation animationAlphaInGone = AnimationUtils.loadAnimation(this, R.anim.listview_fade_in);

        mVIconMenus.setVisibility(View.VISIBLE);
        mVIconMenus.startAnimation(animationUp);
        mVIconChange.setVisibility(View.VISIBLE);
        mVIconChange.startAnimation(animationAlphaInGone);
    }

    /**
     * 隐藏头像菜单
     */
    private void hideIconMenus() {
        // Hides the menu and its background only after the slide-down ends, as the wheel panels
        // do.
        Animation animationDown = AnimationUtils.loadAnimation(this, R.anim.from_current_to_down);
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animationAlphaGone = AnimationUtils.loadAnimation(
                        getApplicationContext(),
                        R.anim.listview_fade_out);

                mVIconMenus.setVisibility(View.INVISIBLE);
                mVIconChange.startAnimation(animationAlphaGone);
                mVIconChange.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mVIconMenus.startAnimation(animationDown);
    }

    // 拍照
    private void camera() {
        // With external storage, the camera is told to write into a new file under the app's image
        // folder, and mCameraFile remembers that file. Without storage, mCameraFile is cleared so
        // onActivityResult reads the image location from the returned Intent instead.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (FileUtil.existExternalStorage()) {
            mCameraFile = FileUtil.cameraImageFile("/ucanwell/images");
            Uri uri = Uri.fromFile(mCameraFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        } else {
            mCameraFile = null;
        }

        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    // 选择图片
    private void select() {
        // The picker's result Intent carries the chosen picture as a Uri, whose path
        // onActivityResult passes to crop.
        Intent intent = new Intent(this, PhotoSingleSelectionActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT);
    }

    // 剪裁图片
    private void crop(String picPath) {
        // Passes the source path as an extra; the cropped result comes back under
        // REQUEST_CODE_CROP.
        Intent intent = new Intent(this, ClipActivity.class);
        intent.putExtra("extra_key_pic_path", picPath);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so a cancelled crop leaves any camera file in
        // place.
        if (resultCode == RESULT_OK) {
            String path = null;
            switch (requestCode) {
            // Album result: the path of the returned Uri is taken directly and sent on to
            // cropping.
            case REQUEST_CODE_SELECT:
                Uri uri = data.getData();
                path = uri.getPath();
                crop(path);
                break;
            case REQUEST_CODE_CROP:
                // A crop result without data or a Uri leaves path null, which is reported with a
                // message and no upload starts.
                if (data != null && data.getData() != null) {
                    path = data.getData().getPath();
                }
                if (StringUtils.isEmpty(path)) {
                    ToastUtils.showToast("亲，内存不足，请重启应用再尝试");
                } else {
                    // mUploadImage is kept so the upload callback can decode and then delete the
                    // cropped file. The camera capture is deleted here because the cropped copy
                    // has replaced it.
                    mUploadImage = path;
                    File file = new File(path);
                    uploadLogo(file);
                    if (mCameraFile != null && mCameraFile.exists() && mCameraFile.isFile()) {
                        mCameraFile.delete();
                        mCameraFile = null;
                    }
                }
                break;
            case REQUEST_CODE_CAMERA:
                // No preset output file means storage was missing, so the image location is
                // resolved from the returned Intent before cropping.
                if (mCameraFile == null) {
                    String picName = UriUtil.selectImage(this, data);
                    mCameraFile = new File(picName);
                }
                if (mCameraFile != null) {
                    crop(mCameraFile.getAbsolutePath());
                }
                break;
            }
        }
    }

    /**
     * 上传签名的key的Comparator
     */
    protected Comparator myComparator = new Comparator<String>() {

        // Plain String.compareTo ordering by character value, so for example Z sorts before a;
        // getSign depends on this exact order.
        @Override
        public int compare(String cmp1, String cmp2) {
            return cmp1.compareTo(cmp2);
        }

    };

    /**
     * 签名
     */
    protected String getSign(Map<String, String> paramsMap) {
        // Joins key=value pairs in sorted key order with '&', appends '&key=' and the shared
        // constant, and returns the MD5 of that text. For example, {uid=7, rtime=5} becomes
        // rtime=5&uid=7&key=… before hashing. A null value is written as the text null.
        StringBuilder sign = new StringBuilder();
        String[] params = paramsMap.keySet().toArray(new String[] {});
        Arrays.sort(params, myComparator);
        // The counter puts '&' only between pairs; the key suffix always starts with its own '&',
        // so an empty map hashes just that suffix.
        int number = 0;
        for (String str : params) {
            if (number > 0) {
                sign.append("&");
            }
            sign.append(str + "=" + paramsMap.get(str));
            number++;
        }
        sign.append("&key=" + Constants.SIGN_EXTRA);
        return MD5Utils.stringToMD5(sign.toString());
    }

    /**
     * 上传图片
     */
    private void uploadLogo(File file) {
        // Shows the progress dialog, builds signed form parameters from the current user, and
        // hands the file to UploadUtil. All later UI work comes back through the listener and is
        // posted with runOnUiThread.
        showDialog("正在上传...");
        UserTable user = MyApp.getInstance().getCurrentUser();
        String requestURL;
        requestURL = Constants.URL_BASE + "new/user/set_user_info";
        String uid = user.getUid();
        String token = user.getToken();
        String rtime = "" + System.currentTimeMillis();
        MD5Utils.stringToMD5(Constants.PRODUCT_ID + uid + token + rtime + Constants.SIGN_EXTRA);
        Map<String, String> param = new HashMap<String, String>();
        param.put("productId", Constants.PRODUCT_ID);
        param.put("mac", WifiUtil.getMacAddress());
        param.put("version", "" + VersionUtil.getVersionCode());
        param.put("rtime", rtime);
        param.put("platform", "1");
        param.put("uid", uid);
        param.put("token", token);
        // getSign is evaluated before the put, so the signature covers every other parameter but
        // not the sign entry itself.
        param.put("sign", getSign(param));
        // 设置上传的文件
        UploadUtil.getInstance().uploadFile(file, "image", requestURL, param);
        // 设置上传的监听器
        UploadUtil.getInstance().setOnUploadProcessListener(new UploadUtil.OnUploadProcessListener() {
            @Override
            public void onUploadProcess(long uploadSize) {
                // Percentage of bytes sent, e.g. 512000 of 1024000 gives 50. It is held at 99 so
                // 100 appears only once the server reply has been handled; it depends on
                // initUpload having set the total size.
                mUploadProgress = (int) (((float) uploadSize / (float) mUploadFileSize) * 100);
                if (mUploadProgress == 100) {
                    mUploadProgress = 99;
                }
            }

            // Any code other than 1 closes the dialog and picks one message, checked in order:
            // missing file, then offline, then code 4, then a generic busy message.
            @Override
            public void onUploadDone(final int responseCode, String message) {
                // 1: 上传成功, 2: 文件不存在, 4: 上传失败
                if (1 != responseCode) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            closeDialog();
                            if (responseCode == 2) {
                                ToastUtils.showToast("上传失败，文件不存在");
                            } else if (!WifiUtil.isOnline(getApplicationContext())) {
                                ToastUtils.showToast("网络异常，请检查网络是否可用");
                            } else if (responseCode == 4) {
                                ToastUtils.showToast("上传失败，请换个好的网络环境试试");
                            } else {
                                ToastUtils.showToast("网络繁忙，请稍后再试");
                            }
                        }
                    });
                } else {

                    try {
                        // The reply is JSON with errcode and errmsg; bad JSON or a missing field
                        // lands in the JSONException branch with the generic busy message.
                        JSONObject jsonObject = new JSONObject(message);
                        final int errcode = jsonObject.getInt("errcode");
                        final String errmsg = jsonObject.getString("errmsg");
                        final String image;
                        // On errcode 0, the new icon URL is written to the user row and the
                        // database before the local copy is saved.
                        if (errcode == 0) {
                            image = jsonObject.getString("image");

                            // 更新用户头像url
                            UserTable user = MyApp.getInstance().getCurrentUser();
                            user.setIcon(image);
                            UserDao.getInstance().update(user);

                            // 保存本地
                            try {
                                // Decodes the cropped file, saves it in the app's image folder
                                // named after the returned URL text, and deletes the cropped file.
                                // Any failure here is only logged; the success path still runs and
                                // skips the preview if no bitmap was made.
                                mUploadBitmap = BitmapUtil.decode(mUploadImage, 0, 0);
                                BitmapUtil.saveBitmap(mUploadBitmap, FileUtil.createFileDir("/ucanwell/images"),
                                        image.trim());
                                new File(mUploadImage).delete();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeDialog();
                                    ToastUtils.showToast("上传成功");
                                    try {
                                        if (mUploadBitmap != null) {
                                            // Shows the decoded bitmap directly instead of loading
                                            // the new URL, then calls
                                            // UserInfoManager.changeUserIcon.
                                            mIcon.setNeedRound(0);
                                            mIcon.setLocalImageBitmap(mUploadBitmap);
                                        }
                                        UserInfoManager.getInstance().changeUserIcon();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeDialog();
                                    ToastUtils.showToast(errmsg);
                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeDialog();
                                ToastUtils.showToast("网络繁忙，请稍后再试");
                            }
                        });
                    }

                }
            }

            // Receives the total size that onUploadProcess divides by.
            @Override
            public void initUpload(long fileSize) {
                mUploadFileSize = fileSize;
            }
        });
    }

    /**
     * Cancels and drops the dialog, so the next showDialog builds a fresh one; with no dialog it
     * does nothing.
     */
    private void closeDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Reuses an existing dialog and only replaces its text.
     */
    private void showDialog(String text) {
        if (mProgressDialog == null) {
            mProgressDialog = new NetworkProgressDialog(this, false, false);
        }
        mProgressDialog.setProgressText(text);
        mProgressDialog.show();
    }

    /**
     * 从网络获取用户信息
     */
    private void postGetUserInfo() {
        // Fetches the profile for the current user. On errcode 0 it copies image, nickname, sex,
        // birth, weight and height into the UserTable and the database, flags the update and calls
        // changeUserIcon. With no current user nothing is sent.
        UserTable table = MyApp.getInstance().getCurrentUser();
        if (table != null) {
            PostGetUserInfo postTask = new PostGetUserInfo(table.getUid(), table.getToken());
            postTask.setListener(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response == null) {
                        ToastUtils.showToast(R.string.save_failed);
                    } else {
                        try {
                            String result = response.getString("errcode");
                            Debugger.logD("postGetUserInfo", "result = " + response.toString());
                            if (result.equals("0")) {
                                JSONObject data = response.getJSONObject("data");

                                String image = data.getString("image");
                                String name = data.getString("nickname");
                                String sex = data.getString("sex");
                                String birthday = data.getString("birth");
                                String weight = data.getString("weight");
                                String height = data.getString("height");

                                // Sex arrives as text and is parsed before any setter runs, so a
                                // non-numeric value throws into the catch below and leaves the
                                // table unchanged.
                                int intSex = Integer.valueOf(sex);
                                UserTable table = MyApp.getInstance().getCurrentUser();
                                table.setIcon(image);
                                table.setNick(name);
                                table.setSex(intSex);
                                table.setBirthday(birthday);
                                table.setHeight(height);
                                table.setWeight(weight);
                                // 更新数据库中的用户信息
                                UserDao.getInstance().update(table);
                                // 标记用户信息有更新
                                UserInfoManager.getInstance().setHasUpdateUserInfo(true);
                                UserInfoManager.getInstance().changeUserIcon();
                            } else {
                                response.getString("errmsg");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            postTask.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only connection and timeout failures produce a message; other errors pass
                    // silently.
                    if (error instanceof NoConnectionError) {
                        ToastUtils.showToast("网络异常，请检查网络是否可用");
                    } else if (error instanceof TimeoutError) {
                        ToastUtils.showToast("请求超时，请检查网络是否可用");
                    }
                }
            });
            postTask.execute();
        }
    }

    /**
     * 保存用户信息
     */
    private void postSaveUserInfo(final String sex, final String birthday, final String height, final String weight) {
        // Sends one changed field, with the other fields null, together with uid and token. Both
        // the response and the error path close the dialog.
        showDialog(getString(R.string.save));
        UserTable table = MyApp.getInstance().getCurrentUser();
        PostSetUserInfo postTask = new PostSetUserInfo(table.getUid(), table.getToken(), null, sex, birthday, height,
                weight);
        postTask.setListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeDialog();
                        if (response == null) {
                            ToastUtils.showToast(R.string.save_failed);
                        } else {
                            try {
                                String result = response.getString("errcode");
                                // errcode is compared as a string. On success, the pending value
                                // chosen by mCurrentSaveType goes to its label and the user row;
                                // e.g. SAVE_TYPE_HEIGHT with 175 shows 175 followed by the cm text
                                // and stores 175.
                                if (result.equals("0")) {
                                    UserTable table = MyApp.getInstance().getCurrentUser();
                                    // 保存成功
                                    if (mCurrentSaveType == SAVE_TYPE_SEX) {
                                        mTvSex.setText(mSexList.get(mCurrentSex - 1));
                                        table.setSex(mCurrentSex);
                                    } else if (mCurrentSaveType == SAVE_TYPE_BIRTHDAY) {
                                        mTvBirthday.setText(mCurrentBirthday);
                                        table.setBirthday(mCurrentBirthday);
                                    } else if (mCurrentSaveType == SAVE_TYPE_HEIGHT) {
                                        mTvHeight.setText(mCurrentHeight + getString(R.string.cm));
                                        table.setHeight(mCurrentHeight);
                                    } else if (mCurrentSaveType == SAVE_TYPE_WEIGHT) {
                                        mTvWeight.setText(mCurrentWeight + getString(R.string.kg));
                                        table.setWeight(mCurrentWeight);
                                    }
                                    // 更新数据库中的用户信息
                                    UserDao.getInstance().update(table);
                                    // The success message and changeUserIcon follow the database
                                    // update, so anything they trigger reads the saved row.
                                    ToastUtils.showToast(R.string.save_successfully);
                                    UserInfoManager.getInstance().changeUserIcon();

                                } else {
                                    String errmsg = response.getString("errmsg");
                                    ToastUtils.showToast(errmsg);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                ToastUtils.showToast(R.string.save_failed);
                            }
                        }
                    }
                });

            }
        });
        postTask.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeDialog();
                        // Unlike postGetUserInfo, any other error type also gets a save-failed
                        // message here.
                        if (error instanceof NoConnectionError) {
                            ToastUtils.showToast("网络异常，请检查网络是否可用");
                        } else if (error instanceof TimeoutError) {
                            ToastUtils.showToast("请求超时，请检查网络是否可用");
                        } else {
                            ToastUtils.showToast(R.string.save_failed);
                        }
                    }
                });
            }
        });
        postTask.execute();
    }

    /**
     * UserInfoManager callback; redraws the avatar and every label from the current user through
     * updateData.
     */
    @Override
    public void onIconChange() {
        updateData();
    }
}
