/*
 * Lists the signed-in user's family members as swipeable cards, and lets the user open a card for
 * editing or open the add screen. A successful fetch reply rebuilds the shared familyMembers list
 * from the reply's "data" array and calls save() on each member. It then installs a fresh
 * MyViewPagerAdapter, whose card views are all inflated up front. Failed requests only show a
 * toast, so the pager keeps what it showed before. Tapping a card passes that member to the edit
 * screen under KEY_MEMBER.
 */
package com.brilevan.ucanwell.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.FamilyMember;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.http.PostGetFamilyMember;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelOffsetRes;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.activity_family)
public class FamilyActivity extends BaseActivity implements View.OnClickListener {

	public static final int TOTAL_COUNT = 5;
	/**
	 * Refilled by the success listener and read by position from card click handlers at tap time,
	 * so its order must match the adapter's views.
	 */
	private List<FamilyMember> familyMembers;
	private MyViewPagerAdapter adapter;
	@ViewById(R.id.iv_back)
	ImageView mBackIv;
	@DimensionPixelOffsetRes(R.dimen.page_margin)
	int pagerMargin;
	@ViewById(R.id.ll_add_member)
	View mAddMemberLay;
	@ViewById(R.id.view_pager)
	ViewPager mViewPager;
	@SystemService
	LayoutInflater layoutInflater;
	/**
	 * Extra key under which a tapped card's FamilyMember is handed to FamilyEditActivity_ as a
	 * Serializable.
	 */
	public static final String KEY_MEMBER = "member";

	public FamilyActivity() {
		super();
		hasUpdateFamily = false;
		familyMembers = new ArrayList<FamilyMember>();
	}

	private Boolean hasUpdateFamily = false;

	@Override
	protected void initViews() {

	}

	@AfterViews
	public void init() {
		mBackIv.setOnClickListener(this);
		mAddMemberLay.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetched on every visit, so a member added or edited shows on return. postFamily()
		// dereferences the current user without a check, so it must only run after this null test.
		UserTable user = MyApp.getInstance().getCurrentUser();
		if (user != null) {
			postFamily();
		}
	}

	@Override
	protected void initEvents() {
	}

	/**
	 * Sends a fetch built from the current user's uid and token; the result arrives later in
	 * mFamilyListener or mFamilyErrorListener.
	 */
	private void postFamily() {
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostGetFamilyMember postGetFamilyMember = new PostGetFamilyMember(
				user.getUid(), user.getToken());
		postGetFamilyMember.setListener(mFamilyListener);
		postGetFamilyMember.setErrorListener(mFamilyErrorListener);
		postGetFamilyMember.execute();
	}

	private Response.Listener<JSONObject> mFamilyListener = new Response.Listener<JSONObject>() {
		private static final String TAG = "FamilyActivity";

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {

				try {
					// errcode, errmsg and data are all read before the list is cleared, so a reply
					// missing any of them is caught below and leaves the list and pager as they
					// were.
					int errcode = response.getInt("errcode");
					if (errcode == 0) {
						hasUpdateFamily = true;
						String msg = response.getString("errmsg");
						JSONArray datas = response.getJSONArray("data");
						final int count = datas.length();
						familyMembers.clear();
						for (int i = 0; i < count; i++) {
							// Each entry has its own catch: an entry missing a field is logged and
							// skipped while the rest still show. For example, three entries where
							// the second lacks "age" yield two cards.
							try {
								FamilyMember familyMember = new FamilyMember();
								JSONObject obj = datas.getJSONObject(i);
								familyMember.uid = obj.getString("id");
								familyMember.relationship = obj.getString("relationship");
								familyMember.sex = obj.getString("sex");
								familyMember.age = obj.getString("age");
								familyMember.weight = obj.getString("weight");
								familyMember.height = obj.getString("height");
								// The list is rebuilt from each successful response.
								familyMembers.add(familyMember);
								familyMember.save();
							} catch (Throwable e) {
								Debugger.logD(TAG, "" + e.toString());
							}
						}
						// A relationship that is not a number from 1 to 5 throws inside this
						// constructor; the outer catch swallows it, and the pager keeps its old
						// adapter.
						adapter = new MyViewPagerAdapter(familyMembers);
						mViewPager.setAdapter(adapter);
						// Keeps every card attached, so the prebuilt views stay in place while
						// swiping; a count of 0 is raised by ViewPager to its minimum of 1.
						mViewPager.setOffscreenPageLimit(adapter.getCount());
						mViewPager.setPageMargin(50);
						// Opens on the second card; with a single card, ViewPager clamps this to
						// position 0.
						mViewPager.setCurrentItem(1);
					} else {
						// no members (left): the cards go
						familyMembers.clear();
						mViewPager.setAdapter(new MyViewPagerAdapter(familyMembers));
					}
				} catch (Throwable e) {
				}
			}
		}
	};
	private Response.ErrorListener mFamilyErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// NoConnectionError and TimeoutError each get their own connection message; any other
			// non-null error gets a generic busy message, and a null error shows nothing.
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
	 * Builds one card view per member when constructed and hands the same instances back from
	 * instantiateItem. To show a changed list, a new adapter is set, as the listener does.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		/**
		 * Parallel arrays indexed by relationship minus one. For example, relationship "4" selects
		 * index 3, which gives the fourth label and avatar_father. Indices 1 and 2 share one
		 * avatar drawable.
		 */
		String[] relationshipTexts = new String[] { "我", "爷爷", "奶奶", "父亲", "母亲"};
		int[] avatars = new int[] { R.drawable.avatar_me,
				R.drawable.avatar_grandpa, R.drawable.avatar_grandpa,
				R.drawable.avatar_father, R.drawable.avatar_mother };

		public MyViewPagerAdapter(List<FamilyMember> members) {
			super();
			this.members = members;
			views = new ArrayList<View>();
			for (int i = 0; i < members.size(); i++) {
				FamilyMember member = members.get(i);
				View view = layoutInflater.inflate(R.layout.layout_family_member, null);
				TextView avatarTv = (TextView) view.findViewById(R.id.tv_avatar);
				int relationship = Integer.valueOf(member.relationship);
				Drawable drawable = getResources().getDrawable(
						avatars[relationship - 1]);
				// setCompoundDrawables draws nothing without bounds, so the drawable is first
				// sized to its minimum dimensions.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				avatarTv.setText(relationshipTexts[relationship - 1]);
				avatarTv.setCompoundDrawables(null, drawable, null, null);

				TextView sexTv = (TextView) view.findViewById(R.id.tv_gender);
				// "1" gives the male label; any other value, including "2", gives the female
				// label.
				sexTv.setText(member.sex.equals("1") ? "男" : "女");

				TextView ageTv = (TextView) view.findViewById(R.id.tv_age);
				ageTv.setText(member.age);

				TextView heightTv = (TextView) view.findViewById(R.id.tv_height);
				heightTv.setText(member.height);

				TextView weightTv = (TextView) view.findViewById(R.id.tv_weight);
				weightTv.setText(member.weight);

				views.add(view);
			}
		}

		private List<FamilyMember> members;

		private List<View> views;

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View view = views.get(position);
			// The listener reads familyMembers, the activity's list, rather than this adapter's
			// members; both are the same list, since every adapter is built from it.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FamilyActivity.this, FamilyEditActivity_.class);
					intent.putExtra(KEY_MEMBER, (Serializable)familyMembers.get(position));
					startActivity(intent);
				}
			});
			container.addView(view, 0);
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
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.ll_add_member:
			// Targets the AndroidAnnotations-generated subclass, which performs the view injection
			// that FamilyAddActivity relies on.
			intent.setClass(this, FamilyAddActivity_.class);
			startActivity(intent);
			break;
		}
	}
}
