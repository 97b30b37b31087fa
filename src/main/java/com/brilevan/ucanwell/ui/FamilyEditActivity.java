/*
 * Edits one family member passed in the launching intent under the extra "member". init loads the
 * member's relationship, age, height, weight and sex into four wheels and a gender radio group,
 * with each wheel index equal to the stored number minus one. Save reads the wheels back by adding
 * one to each index, writes the values into the same member object and posts them with the current
 * user's uid and token. Delete posts only the member uid. Both requests report through Volley
 * listeners that close the screen only when the reply carries errcode 0.
 */
package com.brilevan.ucanwell.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.FamilyMember;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostDeleteFamilyMember;
import com.brilevan.ucanwell.net.http.PostSaveFamilyMember;
import com.brilevan.ucanwell.utils.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelOffsetRes;
import org.json.JSONObject;

@EActivity(R.layout.activity_edit_family)
public class FamilyEditActivity extends BaseActivity implements View.OnClickListener {
	public static final int TOTAL_COUNT = 5;
	@ViewById(R.id.wheel_avtar)
	AbstractWheel mAvtarWheel;
	@ViewById(R.id.wheel_age)
	AbstractWheel mAgeWheel;
	@ViewById(R.id.wheel_height)
	AbstractWheel mHeightWheel;
	@ViewById(R.id.wheel_weight)
	AbstractWheel mWeightWheel;
	@ViewById(R.id.radio_group_gender)
	RadioGroup mGenderRg;
	@ViewById(R.id.radio_male)
	RadioButton mMaleRadio;
	@ViewById(R.id.radio_female)
	RadioButton mFemaleRadio;
	@ViewById(R.id.tv_save)
	TextView mSaveTv;
	@ViewById(R.id.btn_delte)
	Button mDelteBtn;
	@ViewById(R.id.iv_back)
	ImageView mBackIv;
	
	/**
	 * Filled from the intent in init and then shared by the save, delete and gender handlers.
	 * Every click path reads it, so the screen needs a "member" extra to work.
	 */
	FamilyMember member = null;
	
	@SystemService
	LayoutInflater layoutInflater;
	@DimensionPixelOffsetRes(R.dimen.page_margin)
	int pagerMargin;

	@AfterViews
	public void init() {
		member = (FamilyMember) getIntent().getSerializableExtra("member");
		AvatarWhellAdapter avatarWhellAdapter = new AvatarWhellAdapter(this);
		avatarWhellAdapter.setItemResource(R.layout.wheel_avtar_centered);
		avatarWhellAdapter.setItemTextResource(R.id.text);
		mAvtarWheel.setViewAdapter(avatarWhellAdapter);
		// Relationship is stored as 1-based text, so "3" selects index 2, the third avatar entry.
		// Integer.valueOf throws NumberFormatException on non-numeric text.
		mAvtarWheel.setCurrentItem(Integer.valueOf(member.relationship)-1);
		mAvtarWheel.setVisibleItems(3);
		mAvtarWheel.setCyclic(true);
		mAvtarWheel.scrollTo(mAvtarWheel.getWidth()/2, 0);
		/**
		 * 年龄
		 */
		NumericWheelAdapter ageAdapter = new NumericWheelAdapter(this, 1, 200);
		// The same index mapping applies to all three numeric wheels: age "30" becomes index 29,
		// and the 1..200 adapter shows that index as 30.
		ageAdapter.setItemResource(R.layout.wheel_text_centered);
		ageAdapter.setItemTextResource(R.id.text);
		mAgeWheel.setViewAdapter(ageAdapter);
		mAgeWheel.setCyclic(true);
		mAgeWheel.setCurrentItem(Integer.valueOf(member.age)-1);
		/**
		 * 身高
		 */
		NumericWheelAdapter heightAdapter = new NumericWheelAdapter(this, 1, 300);
		heightAdapter.setItemResource(R.layout.wheel_text_centered);
		heightAdapter.setItemTextResource(R.id.text);
		mHeightWheel.setViewAdapter(heightAdapter);
		mHeightWheel.setCyclic(true);
		mHeightWheel.setCurrentItem(Integer.valueOf(member.height)-1);
		/**
		 * 体重
		 */
		NumericWheelAdapter weightAdapter = new NumericWheelAdapter(this, 1, 500);
		weightAdapter.setItemResource(R.layout.wheel_text_centered);
		weightAdapter.setItemTextResource(R.id.text);
		mWeightWheel.setViewAdapter(weightAdapter);
		mWeightWheel.setCyclic(true);
		mWeightWheel.setCurrentItem(Integer.valueOf(member.weight)-1);
		
		// Only "1" checks the male radio. Any other non-null value, including "2", checks the
		// female radio.
		if(member.sex.equals("1")){
			mMaleRadio.setChecked(true);
			mFemaleRadio.setChecked(false);
		}else{
			mMaleRadio.setChecked(false);
			mFemaleRadio.setChecked(true);
		}
		
		mSaveTv.setOnClickListener(this);
		mDelteBtn.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		// The listener writes the sex code straight into member, so save sends whichever button
		// was checked last: "1" for male and "2" for anything else.
		mGenderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == mMaleRadio.getId()){
					mMaleRadio.setChecked(true);
					mFemaleRadio.setChecked(false);
					member.sex = "1";
				}else{
					mMaleRadio.setChecked(false);
					mFemaleRadio.setChecked(true);
					member.sex = "2";
				}
			}
		});
	}
	
	/**
	 * Supplies the five relationship entries, each shown as a label with an icon above it. The
	 * index i pairs with the relationship code i+1 used by init and save.
	 */
	private class AvatarWhellAdapter extends AbstractWheelTextAdapter {
		// Relationship names
		private String relationship[] = new String[] {"我", "爷爷", "奶奶", "父亲", "母亲"};
		// Relationship avatars
		private int flags[] = new int[] {R.drawable.avatar_me, R.drawable.avatar_grandpa, R.drawable.avatar_grandpa, R.drawable.avatar_father, R.drawable.avatar_mother};

		protected AvatarWhellAdapter(Context context) {
			super(context, R.layout.wheel_avtar_centered, 0);
			setItemTextResource(R.id.tv_avatar);
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// super.getItem inflates or reuses the row view. The label and icon are then set again
			// for every index, because a reused view still holds the previous entry.
			View view = super.getItem(index, cachedView, parent);
			TextView country = (TextView) view.findViewById(R.id.tv_avatar);
			country.setText(relationship[index]);
			Drawable drawable = FamilyEditActivity.this.getResources().getDrawable(flags[index]);
			// setCompoundDrawables draws with the drawable's existing bounds. Without this line
			// the icon would have empty bounds and would not show.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			country.setCompoundDrawables(null, drawable, null, null);
			return view;
		}

		@Override
		public int getItemsCount() {
			// With the wheel set to cyclic, this count of five is where scrolling wraps from the
			// last entry back to the first.
			return relationship.length;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return relationship[index];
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
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
			
		case R.id.tv_save:
			// Indices go back to 1-based text: index 0 becomes "1", and index 29 on the age wheel
			// becomes "30".
			member.relationship = mAvtarWheel.getCurrentItem()+1+"";
			member.age = mAgeWheel.getCurrentItem()+1+"";
			member.height = mHeightWheel.getCurrentItem()+1+"";
			member.weight = mWeightWheel.getCurrentItem()+1+"";
			postSaveMember(member.uid, member.relationship, member.sex, member.age, member.height, member.weight);
			break;
			
		case R.id.btn_delte:
			postDeleteMember(member.uid);
			break;
		default:
			break;
		}
	}
	/**
	 * Only errcode 0 confirms the save and closes the screen. Other codes and malformed JSON show
	 * a message and leave the screen open.
	 */
	private Response.Listener<JSONObject> mSaveFamilyListener = new Response.Listener<JSONObject>() {
		private static final String TAG = "FamilyActivity";
		@Override
		public void onResponse(JSONObject response) {
			// A null reply is ignored with no toast, and the screen stays open.
			if (response == null) {
				return;
			}
			try {
				int errcode = response.getInt("errcode");
				if (errcode == 0) {
					// errmsg is required even on success. If it is missing, getString throws, and
					// the catch shows the busy message without closing the screen.
					response.getString("errmsg");
					ToastUtils.showToast("保存成功");
					FamilyEditActivity.this.finish();
				} else {
					ToastUtils.showToast(response.optString("errmsg", "网络繁忙，请稍后再试"));
				}
			} catch (Throwable e) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		}
	};
	/**
	 * Transport failures show a toast and leave the screen open. No-connection and timeout errors
	 * each get their own message, other non-null errors get the busy message, and a null error
	 * shows nothing.
	 */
	private Response.ErrorListener mSaveFamilyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast("网络异常，请检查网络是否可用");
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast("请求超时，请检查网络是否可用");
			} else if (error != null) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		}
	};
	private void postSaveMember(String id, String relationship, String sex, String age,
			String height, String weight) {
		// The logged-in user's uid and token identify the caller. The id argument names the member
		// record to change.
		UserTable cUser = MyApp.getInstance().getCurrentUser();
		PostSaveFamilyMember post = new PostSaveFamilyMember(
				cUser.getUid(), cUser.getToken(), id, relationship, sex, age, weight, height);
		post.setListener(mSaveFamilyListener);
		post.setErrorListener(mSaveFamilyErrorListener);
		post.execute();
	}
	
	/**
	 * Uses the same errcode rules as the save listener, including the required errmsg on success.
	 * Only the success message differs.
	 */
	private Response.Listener<JSONObject> mDeleteFamilyListener = new Response.Listener<JSONObject>() {
		private static final String TAG = "FamilyActivity";
		@Override
		public void onResponse(JSONObject response) {
			if (response == null) {
				return;
			}
			try {
				int errcode = response.getInt("errcode");
				if (errcode == 0) {
					response.getString("errmsg");
					ToastUtils.showToast("删除成功");
					FamilyEditActivity.this.finish();
				} else {
					ToastUtils.showToast(response.optString("errmsg", "网络繁忙，请稍后再试"));
				}
			} catch (Throwable e) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		}
	};
	/**
	 * Reports the same three error classes as the save error listener, with the same messages.
	 */
	private Response.ErrorListener mDeleteFamilyErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast("网络异常，请检查网络是否可用");
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast("请求超时，请检查网络是否可用");
			} else if (error != null) {
				ToastUtils.showToast("网络繁忙，请稍后再试");
			}
		}
	};
	/**
	 * Sends only the member uid with the caller's credentials. The screen closes only after the
	 * server confirms the delete with errcode 0.
	 */
	private void postDeleteMember(String id) {
		UserTable cUser = MyApp.getInstance().getCurrentUser();
		PostDeleteFamilyMember post = new PostDeleteFamilyMember(
				cUser.getUid(), cUser.getToken(), id);
		post.setListener(mDeleteFamilyListener);
		post.setErrorListener(mDeleteFamilyErrorListener);
		post.execute();
	}
}
