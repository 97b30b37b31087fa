/*
 * Form for adding a family member, with wheels for relationship, age, height and weight plus a
 * gender radio group. The wheels are zero-based, so init() selects each default at its value minus
 * one, and the save click reads each index back plus one before posting with id "0". A reply with
 * errcode 0 shows a toast and finishes, returning to the list screen, which fetches again when it
 * resumes. Other replies and network errors only show a toast and keep the form open.
 */
package com.brilevan.ucanwell.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostSaveFamilyMember;
import com.brilevan.ucanwell.utils.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelOffsetRes;
import org.json.JSONObject;

@EActivity(R.layout.activity_add_family)
public class FamilyAddActivity extends BaseActivity implements View.OnClickListener {

	public static final int TOTAL_COUNT = 5;
	@ViewById(R.id.iv_back)
	ImageView mBackIv;
	@ViewById(R.id.tv_save)
	TextView mSaveTv;
	@ViewById(R.id.wheel_age)
	AbstractWheel mAgeWheel;
	@ViewById(R.id.wheel_height)
	AbstractWheel mHeightWheel;
	@ViewById(R.id.wheel_weight)
	AbstractWheel mWeightWheel;
	@ViewById(R.id.wheel_avtar)
	AbstractWheel mAvtarWheel;
	@ViewById(R.id.radio_group_gender)
	RadioGroup mGenderRg;
	@ViewById(R.id.radio_male)
	RadioButton mMaleRadio;
	@ViewById(R.id.radio_female)
	RadioButton mFemaleRadio;

	@DimensionPixelOffsetRes(R.dimen.page_margin)
	int pagerMargin;
	@SystemService
	LayoutInflater layoutInflater;

	/**
	 * Defaults shown when the form opens. relation holds a wheel index, where 0 is the first
	 * entry, until a save turns it into the 1-based code sent to the server.
	 */
	private int sex = 1;
	private int relation = 0;
	private int age = 28;
	private int height = 183;
	private int weight = 68;

	public FamilyAddActivity() {
		super();
	}

	@Override
	protected void initViews() {

	}

	@AfterViews
	public void init() {
		// 头像
		
		AvatarWhellAdapter adapter = new AvatarWhellAdapter(this);
		adapter.setItemResource(R.layout.wheel_avtar_centered);
	    adapter.setItemTextResource(R.id.text);
	    
	    mAvtarWheel.setViewAdapter(adapter);
		mAvtarWheel.setCyclic(true);
		// Cyclic wheels wrap, so scrolling past the last relationship returns to the first.
		mAvtarWheel.setCurrentItem(relation);
		
		
		// 年龄
		NumericWheelAdapter startAdapter = new NumericWheelAdapter(this, 1, 200);
		startAdapter.setItemResource(R.layout.wheel_text_centered);
	    startAdapter.setItemTextResource(R.id.text);
	    
	    mAgeWheel.setViewAdapter(startAdapter);
		mAgeWheel.setCyclic(true);
		// Wheel index i shows value i + 1 over 1 to 200, so age 28 is index 27. The height wheel
		// (1 to 300) and weight wheel (1 to 500) work the same way.
		mAgeWheel.setCurrentItem(age - 1);

		// 身高
		NumericWheelAdapter heightAdapter = new NumericWheelAdapter(this, 1, 300);
		heightAdapter.setItemResource(R.layout.wheel_text_centered);
	    heightAdapter.setItemTextResource(R.id.text);
	    
	    mHeightWheel.setViewAdapter(heightAdapter);
		mHeightWheel.setCyclic(true);
		mHeightWheel.setCurrentItem(height - 1);

		// 体重
		NumericWheelAdapter weightAdapter = new NumericWheelAdapter(this, 1, 500);
		weightAdapter.setItemResource(R.layout.wheel_text_centered);
	    weightAdapter.setItemTextResource(R.id.text);
	    
	    mWeightWheel.setViewAdapter(weightAdapter);
		mWeightWheel.setCyclic(true);
		mWeightWheel.setCurrentItem(weight - 1);
		

		// 性别
		if (sex == 1) {
			mMaleRadio.setChecked(true);
			mFemaleRadio.setChecked(false);
		} else {
			mMaleRadio.setChecked(false);
			mFemaleRadio.setChecked(true);
		}

		mSaveTv.setOnClickListener(this);
		mGenderRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Stores 1 for male and 2 otherwise; the list screen shows only "1" as male.
				if (checkedId == mMaleRadio.getId()) {
					mMaleRadio.setChecked(true);
					mFemaleRadio.setChecked(false);
					sex = 1;
				} else {
					mMaleRadio.setChecked(false);
					mFemaleRadio.setChecked(true);
					sex = 2;
				}
			}
		});
	}

	@Override
	protected void initEvents() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_save:
			// Each wheel index plus one gives the value sent. Age index 27 becomes 28, and
			// relationship index 0 becomes "1", the first entry, matching the list screen's
			// relationship-minus-one lookup.
			relation = mAvtarWheel.getCurrentItem() + 1;
			age = mAgeWheel.getCurrentItem() + 1;
			height = mHeightWheel.getCurrentItem() + 1;
			weight = mWeightWheel.getCurrentItem() + 1;
			// All values go out as decimal strings, and this screen always sends id "0".
			postSaveMember("0", "" + relation, "" + sex, "" + age, "" + height, "" + weight);
			break;
		}
	}

	/**
	 * Shows one relationship per wheel row as a label with its avatar above it, in the same
	 * five-entry order as the list screen's card labels.
	 */
	private class AvatarWhellAdapter extends AbstractWheelTextAdapter {
		
		private String[] relationship = new String[] { "我", "爷爷", "奶奶", "父亲", "母亲"};
		private int[] flags = new int[] { R.drawable.avatar_me,
				R.drawable.avatar_grandpa, R.drawable.avatar_grandpa,
				R.drawable.avatar_father, R.drawable.avatar_mother };

		protected AvatarWhellAdapter(Context context) {
			super(context, R.layout.wheel_avtar_centered, NO_RESOURCE);
			setItemTextResource(R.id.tv_avatar);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// The base class inflates or reuses the row; the label and avatar are then set from
			// the parallel arrays. index stays within 0..4 because getItemsCount returns the array
			// length, five.
			View view = super.getItem(index, cachedView, parent);
			TextView tvAvatar = (TextView) view.findViewById(R.id.tv_avatar);
			tvAvatar.setText(relationship[index]);
			Drawable drawable = getResources().getDrawable(
					flags[index]);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			tvAvatar.setCompoundDrawables(null, drawable, null, null);
			return view;
		}

		@Override
		public int getItemsCount() {
			return relationship.length;
		}
		
		@Override
		protected CharSequence getItemText(int index) {
			return relationship[index];
		}
	}

	private Response.Listener<JSONObject> mSaveFamilyListener = new Response.Listener<JSONObject>() {
		private static final String TAG = "FamilyActivity";

		@Override
		public void onResponse(JSONObject response) {
			// A null response is ignored, which leaves the form open with no message.
			if (response != null) {

				try {
					int errcode = response.getInt("errcode");
					// Only errcode 0 closes the screen; any other code, including 400001, leaves
					// it open and shows the returned message.
					if (errcode == 0) {
						String msg = response.getString("errmsg");
						ToastUtils.showToast("保存成功");
						finish();
					} else {
						String msg = response.getString("errmsg");
						ToastUtils.showToast(msg);
					}
				} catch (Throwable e) {
					// Any failure reading errcode or errmsg, such as a non-zero code with no
					// errmsg, shows the generic busy message.
					ToastUtils.showToast("网络繁忙，请稍后再试");
				}
			}
		}
	};
	private Response.ErrorListener mSaveFamilyErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Connection and timeout errors each get their own message, any other non-null error
			// gets a generic one, and a null error shows nothing.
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
	 * Needs a signed-in user, because the current user's uid and token are read without a null
	 * check. The reply arrives later in one of the two listeners above.
	 */
	private void postSaveMember(String id, String relationship, String sex, String age, String height, String weight) {
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostSaveFamilyMember postSaveFamilyMember = new PostSaveFamilyMember(
				user.getUid(), user.getToken(), id, relationship, sex, age, weight, height);
		postSaveFamilyMember.setListener(mSaveFamilyListener);
		postSaveFamilyMember.setErrorListener(mSaveFamilyErrorListener);
		postSaveFamilyMember.execute();
	}
}
