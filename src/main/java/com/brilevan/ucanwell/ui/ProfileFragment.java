/*
 * Profile screen that shows the signed-in user's nickname and avatar, or login and register
 * entries when no user is signed in, and routes taps on its entries to other screens. It registers
 * with UserInfoManager in onCreate and unregisters in onDestroy, and redraws the header in
 * onIconChange. On each resume, unless the manager reports the user info as already updated, it
 * fetches the profile from the server. A successful fetch saves the profile to the current
 * UserTable through UserDao, sets that flag and calls changeUserIcon. Views are injected by
 * AndroidAnnotations and wired in init.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.UserInfoManager;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostGetUserInfo;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends BaseFragment implements View.OnClickListener,UserInfoManager.OnUserInfoChangeListener {

	@ViewById(R.id.loginAndRegister)
	View mLoginAndRegister;
	@ViewById(R.id.iv_avatar)
	NetworkImageView mAvatarIv;
	@ViewById(R.id.iv_message)
	ImageView mMessageIv;
	@ViewById(R.id.nick)
	TextView mNick;
	@ViewById(R.id.tv_register)
	TextView mRegisterTv;
	@ViewById(R.id.tv_login)
	TextView mLoginTv;
	@ViewById(R.id.tv_family_member)
	TextView mFamilyTv;
	@ViewById(R.id.tv_feedback)
	TextView mFeedbackTv;
	@ViewById(R.id.tv_help)
	TextView mHelpTv;
	@ViewById(R.id.tv_settings)
	TextView mSettingsTv;
	
	private View contentView;
	
	/**
	 * Intent extra telling LoginActivity_ which mode to open in: true from the register entry,
	 * false from the login entry.
	 */
	public static final String KEY_IS_REGISTER = "is_register_mode";
	
	private boolean isGetUserInfo = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserInfoManager.getInstance().addUserInfoChangeListener(this);
	}
	
	@Override
	public void onDestroy() {
		UserInfoManager.getInstance().removeUserInfoChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After a successful fetch sets the flag, later resumes send no request.
		if(!UserInfoManager.getInstance().isHasUpdateUserInfo()){
			postGetUserInfo();
		}
	}
	
	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused; it is first detached from its old parent because a
        // view can have only one parent.
        if (null != mContent) {
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (null != parent) {
                parent.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        int statusHeight = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(statusHeight);
        return mContent;
    }
	
	@AfterViews
	public void init(){
		mAvatarIv.setOnClickListener(this);
		mRegisterTv.setOnClickListener(this);
		mLoginTv.setOnClickListener(this);
		mMessageIv.setOnClickListener(this);
		mFamilyTv.setOnClickListener(this);
		mFeedbackTv.setOnClickListener(this);
		mHelpTv.setOnClickListener(this);
		mSettingsTv.setOnClickListener(this);
		updateUserInfo();
	}
	
	private void updateUserInfo(){
		// With no current user only the login and register entries show; otherwise the nickname
		// and avatar are filled in.
		UserTable cur = MyApp.getInstance().getCurrentUser();
		if (cur == null) {
			mLoginAndRegister.setVisibility(View.VISIBLE);
			mNick.setVisibility(View.GONE);
		} else {
			mLoginAndRegister.setVisibility(View.GONE);
			mNick.setVisibility(View.VISIBLE);
			mNick.setText(cur.getNick());
			
			mAvatarIv.setDefaultImageResId(R.drawable.icon_failure);
			mAvatarIv.setErrorImageResId(R.drawable.icon_failure);
	    	mAvatarIv.setNeedRound(2);
	    	// Avatar is loaded through the shared Volley request queue and bitmap cache, with the
	    	// failure icon as placeholder and error image.
	    	mAvatarIv.setImageUrl(cur.getIcon(), new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace()));
		
		}
	}

	@Override
	public void onClick(View v) {
		// Read on every click so the login checks below reflect the user signed in at that moment.
		UserTable cur = MyApp.getInstance().getCurrentUser();
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_message:
			if (cur == null) {
				ToastUtils.showToast(R.string.please_login);
			} else {		
				intent.setClass(getContext(), MessageActivity_.class);
				startActivity(intent);
			}
			break;
		case R.id.iv_avatar:
			if (cur == null) {
				ToastUtils.showToast(R.string.please_login);
			} else {
				intent.setClass(getContext(), PersonalInfoActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_login:
			intent.setClass(getContext(), LoginActivity_.class);
			intent.putExtra(KEY_IS_REGISTER, false);
			startActivity(intent);
			break;
		case R.id.tv_register:
			intent.setClass(getContext(), LoginActivity_.class);
			intent.putExtra(KEY_IS_REGISTER, true);
			startActivity(intent);
			break;
		case R.id.tv_feedback:
			if (cur == null) {
				ToastUtils.showToast(R.string.please_login);
			} else {
				intent.setClass(getContext(), FeedbackActivity_.class);
				startActivity(intent);
			}
			break;
		// Help is the only entry besides login and register that needs no signed-in user.
		case R.id.tv_help:
			intent.setClass(getContext(), HelpActivity_.class);
			startActivity(intent);
			break;
		case R.id.tv_settings:
			if (cur == null) {
				ToastUtils.showToast(R.string.please_login);
			} else {
				intent.setClass(getContext(), SystemSettingsActivity_.class);
				startActivity(intent);
			}
			break;
		case R.id.tv_family_member:
			if (cur == null) {
				ToastUtils.showToast(R.string.please_login);
			} else {
				intent.setClass(getContext(), FamilyActivity_.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onIconChange() {
		updateUserInfo();	
	}
	
	private void postGetUserInfo(){
		UserTable user = MyApp.getInstance().getCurrentUser();
		// Without a signed-in user no request is sent and the flag stays unset, so the next resume
		// checks again.
		if(user!=null){
			PostGetUserInfo task = new PostGetUserInfo(user.getUid(),user.getToken());		
			task.setListener(new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (response == null) {
						ToastUtils.showToast(R.string.save_failed);
					} else {
						try {
							String result = response.getString("errcode");
							Debugger.logD("postGetUserInfo", "result = "+response.toString());
							// Only errcode "0" updates the user; any other value leaves the stored
							// profile untouched.
							if (result.equals("0")) {
								JSONObject obj = response.getJSONObject("data");
								String image = obj.getString("image");
								String name = obj.getString("nickname");
								String sex = obj.getString("sex");
								String birthday = obj.getString("birth");
								String weight = obj.getString("weight");
								String height = obj.getString("height");
								// All fields are read and sex parsed before any setter runs, so a
								// missing key or non-numeric sex throws before the user is
								// modified.
								int intSex = Integer.valueOf(sex);
								// Updates whichever user is current when the response arrives.
								UserTable user = MyApp.getInstance().getCurrentUser();
								user.setIcon(image);
								user.setNick(name);
								user.setSex(intSex);
								user.setBirthday(birthday);
								user.setHeight(height);
								user.setWeight(weight);
								UserDao.getInstance().update(user);
								// The flag is set only here, after the database update, so failed
								// or rejected requests are retried on later resumes.
								UserInfoManager.getInstance().setHasUpdateUserInfo(true);
								UserInfoManager.getInstance().changeUserIcon();
							}else{
								String errormsg = response.getString("errmsg");
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
			task.setErrorListener(new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Only no-connection and timeout errors show a toast; other Volley errors pass
					// silently.
					if (error instanceof NoConnectionError) {
						ToastUtils.showToast("网络异常，请检查网络是否可用");
					}else if(error instanceof TimeoutError){
						ToastUtils.showToast("请求超时，请检查网络是否可用");
					}
				}

			});
			task.execute();
			
		}
	}
}
