/*
 * Lets the user change their nickname on the server and then in the local user record. The screen
 * is built by hand: onCreate sets the layout, then finds the views, then attaches listeners. Save
 * checks the field, shows a progress dialog and sends a PostSetUserInfo request. The Volley
 * callbacks move back to the UI thread, close the dialog and then either store the new name and
 * finish, or show an error.
 */
package com.brilevan.ucanwell.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.UserInfoManager;
import com.brilevan.ucanwell.dao.UserDao;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostSetUserInfo;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.utils.ToastUtils;

import org.json.JSONObject;

public class NicknameActivity extends BaseActivity {

	private View mVBack;
	private View mVSave;
	private TextView mTvNick;

	private NetworkProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname_edit);
		
		// initViews must run before initEvents, because the listeners are attached to views that
		// initViews looks up.
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mVBack = findViewById(R.id.iv_back);
		mVSave = findViewById(R.id.save);
		mTvNick = (TextView) findViewById(R.id.nickName);
		
		UserTable userTable = MyApp.getInstance().getCurrentUser();
		// The field is prefilled only when the current user already has a non-empty nickname;
		// otherwise it keeps its layout default.
		if (!StringUtils.isEmpty(userTable.getNick())) {
			mTvNick.setText(userTable.getNick());
		}
	}

	@Override
	protected void initEvents() {
		mVBack.setOnClickListener(this);
		mVSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.save:
			save();
			break;
		default:
			break;
		}
	}
	
	private void save() {
		// An empty entry shows a prompt and sends no request.
		if (StringUtils.isEmpty(mTvNick.getText().toString())) {
			ToastUtils.showToast(R.string.input_new_nickname);
			return;
		} else {
			postSaveUserInfo(mTvNick.getText().toString());
		}
	}

	private void closeDialog() {
		// Setting the field to null after cancel makes the next showDialog build a fresh dialog.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}
	
	private void showDialog(String text) {
		if (mProgressDialog == null) {
			mProgressDialog = new NetworkProgressDialog(this, false, false);
		}
		mProgressDialog.setProgressText(text);
		mProgressDialog.show();
	}
	
	private void postSaveUserInfo(String nickName) {
		showDialog(getString(R.string.save));
		UserTable userTable =  MyApp.getInstance().getCurrentUser();
		// Only the nickname is sent; the four other profile arguments are passed as null.
		PostSetUserInfo postTask = new PostSetUserInfo(userTable.getUid(), userTable.getToken(),
				nickName, null, null, null, null);
		postTask.setListener(new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(final JSONObject response) {
				
				// The work is posted with runOnUiThread because it touches the dialog, the text
				// view and toasts.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeDialog();
						
						if (response == null) {
							ToastUtils.showToast(R.string.save_failed);
						} else {
							try {
								// The server's errcode is compared as the string "0" for success;
								// any other code shows the server's errmsg instead. A missing key
								// throws, and the catch below reports a generic failure.
								if (response.getString("errcode").equals("0")) {
									UserTable userTable =  MyApp.getInstance().getCurrentUser();
									// The stored nickname is read from the text field again at
									// this point, not taken from the nickName argument.
									userTable.setNick(mTvNick.getText().toString());
									UserDao.getInstance().update(userTable);

									ToastUtils.showToast(R.string.save_successfully);
									UserInfoManager.getInstance().changeUserIcon();
									finish();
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
						// Volley error types are told apart so that no-connection and timeout get
						// their own hints, and every other failure shows the generic save-failed
						// text.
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
}
