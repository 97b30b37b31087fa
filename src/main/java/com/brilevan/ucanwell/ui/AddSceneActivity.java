/*
 * Creates a new scene or edits an existing one, where a scene is a name plus a list of SceneDevice
 * steps, each holding mac, type, command and time. In edit mode, onCreate reads the SceneTable
 * extra and requests the scene's details from the server. The response stores the returned
 * scene_data on that table, and initSceneData turns it into mData entries. Steps are added or
 * edited in AddSceneDeviceActivity and come back through the results for request codes 100 and
 * 101. The finish action checks the name and the list, posts them with PostSaveScene, and on
 * success returns the filled SceneTable to the caller as a RESULT_OK extra.
 */
package com.brilevan.ucanwell.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.AddSceneAdapter;
import com.brilevan.ucanwell.bean.SceneDevice;
import com.brilevan.ucanwell.db.SceneTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostSaveScene;
import com.brilevan.ucanwell.net.http.PostSceneGetDetail;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

@EActivity(R.layout.activity_add_scene)
public class AddSceneActivity extends BaseActivity implements View.OnClickListener {

	@ViewById(R.id.nameRoot)
	View mNameRoot;

	@ViewById(R.id.name)
	TextView mName;

	@ViewById(R.id.ll_add)
	View mAdd;

	@ViewById(R.id.list)
	ListView mList;

	@ViewById(R.id.iv_back)
	ImageView mBackIv;

	@ViewById(R.id.complete)
	View mComplete;

	public static final int REQUEST_CODE_EDIT = 101;

	public static final String KEY_DEVICE = "key_device";

	public static final String KEY_TYPE = "key_type";

	public final static int TYPE_ADD = 1;
	public final static int TYPE_EDIT = 2;

	public static final int REQUEST_CODE_ADD = 100;

	private DeviceNameEditDialog fDialog;

	private NetworkProgressDialog mVProgressDialog;

	private EditText mVDeviceName;

	private AddSceneAdapter mAdapter;

	private List<SceneDevice> mData = new ArrayList<SceneDevice>();
	/**
	 * Stays "0" when adding a scene and is sent as the id in the save request; edit mode replaces
	 * it with the existing scene's id in onCreate.
	 */
	private String mSceneId = "0";

	private ProgressDialog prg;
	SceneTable mSceneTable;
	/**
	 * Holds the list element that is being edited, so onEditResult can update that same element in
	 * place.
	 */
	private SceneDevice mCurrentEditedSceneDevice;

	int type = TYPE_ADD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The mode defaults to adding when the caller passes no KEY_TYPE.
		type = this.getIntent().getIntExtra(KEY_TYPE, TYPE_ADD);
		if(type == TYPE_EDIT){
			
			mSceneTable = (SceneTable) this.getIntent().getSerializableExtra(KEY_DEVICE);
			mSceneId = mSceneTable.getSceneId();
			// The detail request starts here, in onCreate, before the @AfterViews init has run;
			// the progress dialog stays up until either detail listener dismisses it.
			prg = ProgressDialog.show(this, "", getResources().getString(R.string.loading_uipieces), true, true);
			postSceneGetDetail(mSceneTable.getSceneId());
			
		}
	}
	
	/**
	 * Set by both detail listeners, so that init can fill the list if a response, whether success
	 * or error, has already arrived by then.
	 */
	private boolean isGetDetail = false;

	@AfterViews
	public void init() {
		// initViews must run before initSceneData, because initSceneData calls
		// notifyDataSetChanged on the adapter created there.
		initViews();
		mBackIv.setOnClickListener(this);
		mComplete.setOnClickListener(this);
		mNameRoot.setOnClickListener(this);
		mAdd.setOnClickListener(this);
		if(type == TYPE_EDIT){
			mSceneTable = (SceneTable) this.getIntent().getSerializableExtra(KEY_DEVICE);
			if(isGetDetail){
				initSceneData();
				
			}
		}
		
	}

	/**
	 * Parses the table's scene data with fastjson and appends one SceneDevice per array element,
	 * reading its type, command, time and mac strings. It never clears mData first. If an element
	 * fails to parse, the Throwable stops the loop, but the entries added before it remain and the
	 * adapter is still refreshed.
	 */
	private void initSceneData() {
		mName.setText(mSceneTable.getName());
		try {
			if(!StringUtils.isEmpty(mSceneTable.getSceneData())){
				com.alibaba.fastjson.JSONArray data = com.alibaba.fastjson.JSONArray
						.parseArray(mSceneTable.getSceneData());
				int length = data.size();
				for (int i = 0; i < length; i++) {
					com.alibaba.fastjson.JSONObject json = data.getJSONObject(i);
					SceneDevice sceneDevice = new SceneDevice();
					sceneDevice.setType(json.getString("type"));
					sceneDevice.setCommand(json.getString("command"));
					sceneDevice.setTime(json.getString("time"));
					sceneDevice.setMac(json.getString("mac"));
					mData.add(sceneDevice);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViews() {
		// The adapter is created once and bound to the mData list object itself, so later adds and
		// edits to mData only need notifyDataSetChanged.
		if (mAdapter == null) {
			mAdapter = new AddSceneAdapter(this);
			mAdapter.setData(mData);
		}

		mList.setAdapter(mAdapter);
		// The adapter also handles row clicks, and editSceneDevice is public so those clicks can
		// reach it.
		mList.setOnItemClickListener(mAdapter);

	}

	@Override
	protected void initEvents() {

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.complete:
			complete();
			break;
		case R.id.nameRoot:
			editName();
			break;
		case R.id.ll_add:
			intent.setClass(this, AddSceneDeviceActivity_.class);
			startActivityForResult(intent, REQUEST_CODE_ADD);
			break;
		}
	}

	/********************************** 获取场景详情 ====开始 *************************************/

	private Response.Listener<JSONObject> mGetDetailListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Marked first, so init treats the detail as handled even when the response turns out
			// to be an error.
			isGetDetail = true;
			if (prg != null) {
				prg.dismiss();
			}
			if (response == null) {
				ToastUtils.showToast("网络繁忙，请稍后再试(10000)");
			} else {
				// If "errmsg" is missing, getString throws and the toast shows 10001; if errmsg is
				// present but "errcode" is missing, the toast shows the server's errmsg instead.
				String errmsg = "10001";
				try {
					errmsg = response.getString("errmsg");
					int result = response.getInt("errcode");
					if (result == 0) {
						// On errcode 0, the data.scene_data array is stored on mSceneTable as a
						// string and then parsed back into list entries by initSceneData.
						JSONArray sceneData = response.getJSONObject("data")
								.getJSONArray("scene_data");
						mSceneTable.setSceneData(sceneData.toString());
						initSceneData();
					} else {
						ToastUtils.showToast("网络错误(" + errmsg + ")");
					}
				} catch (Throwable e) {
					ToastUtils.showToast("网络繁忙，请稍后再试(" + errmsg + ")");
				}
			}
		}
	};

	private Response.ErrorListener mGetDetailErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			isGetDetail = true;
			if (prg != null) {
				prg.dismiss();
			}
			// Network failures map to three messages: no connection, timeout, or any other
			// non-null error; a null error shows nothing.
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast(R.string.network_exception);
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast(R.string.network_timeout);
			} else if (error != null) {
				ToastUtils.showToast(R.string.network_busy_retry_later);
			}
		}
	};

	/**
	 * Sends the current user's uid and token with the scene id; the result arrives through the two
	 * detail listeners above.
	 */
	private void postSceneGetDetail(String id) {
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostSceneGetDetail postTask = new PostSceneGetDetail(user.getUid(),
				user.getToken(), id);
		postTask.setListener(mGetDetailListener);
		postTask.setErrorListener(mGetDetailErrorListener);
		postTask.execute();
	}

	/********************************** 获取场景详情 ====结束 *************************************/

	public void editSceneDevice(SceneDevice sceneDevice) {
		// The returned extra crosses the activity boundary as a separate object, so keeping this
		// reference lets onEditResult copy the new fields onto the entry in mData.
		mCurrentEditedSceneDevice = sceneDevice;
		Intent intent = new Intent();
		intent.setClass(this, AddSceneDeviceActivity_.class);
		intent.putExtra(AddSceneDeviceActivity.KEY_TYPE,
				AddSceneDeviceActivity.TYPE_EDIT);
		intent.putExtra(AddSceneDeviceActivity.KEY_DEVICE, sceneDevice);
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	public void editName() {
		// The dialog is built once and reused on later calls, so its listeners and mVDeviceName
		// are only set up the first time.
		if (fDialog == null) {
			fDialog = new DeviceNameEditDialog(this, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Only the positive button copies the typed text into the name view;
							// both buttons hide the keyboard.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								mName.setText(mVDeviceName.getText().toString());
								InputMethodUtils.showOrHideInputMethod(
										AddSceneActivity.this, mVDeviceName,
										false);
							}

						}
					});
			fDialog.setTitle(getResources().getString(R.string.scene_name));
			mVDeviceName = fDialog.getEditText();

			mVDeviceName.setHint(getResources().getString(R.string.scene_name));
			fDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							InputMethodUtils.showOrHideInputMethod(
									AddSceneActivity.this, mVDeviceName, false);
						}
					});
			mVDeviceName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (fDialog != null) {
						String value = s.toString();
						// The confirm button is enabled only while the field holds at least one
						// character, so an empty name cannot be confirmed.
						if (value.length() > 0) {
							fDialog.getButton(DialogInterface.BUTTON_POSITIVE)
									.setEnabled(true);
						} else {
							fDialog.getButton(DialogInterface.BUTTON_POSITIVE)
									.setEnabled(false);
						}
					}
				}

			});
		}

		final Editable etext = (Editable) mVDeviceName.getText();
		// Moves the cursor to the end of any existing text before the dialog shows.
		Selection.setSelection(etext, etext.length());
		fDialog.show();
		Handler h = new Handler();
		// The keyboard request is posted 300 ms after show() rather than made right away.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodUtils.showOrHideInputMethod(AddSceneActivity.this,
						mVDeviceName, true);
			}
		}, 300);
	}

	@OnActivityResult(100)
	void onAddResult(int resultCode, @OnActivityResult.Extra(AddSceneActivity.KEY_DEVICE) SceneDevice value) {
		// A cancelled or failed return adds nothing; otherwise the step is appended at the end of
		// the list.
		if (resultCode == RESULT_OK) {
			mData.add(value);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@OnActivityResult(101)
	void onEditResult(int resultCode, @OnActivityResult.Extra(AddSceneActivity.KEY_DEVICE) SceneDevice value) {
		if (resultCode == RESULT_OK) {
			mCurrentEditedSceneDevice.setMac(value.getMac());
			mCurrentEditedSceneDevice.setTime(value.getTime());
			// The type is stored in string form, matching how types are read from scene data.
			mCurrentEditedSceneDevice.setType(""+value.getType());
			mCurrentEditedSceneDevice.setCommand(value.getCommand());
			mAdapter.notifyDataSetChanged();
		}
	}

	private void complete() {
		// The name must not be empty and at least one step must exist; either failure shows a
		// toast and sends nothing.
		if (StringUtils.isEmpty(mName.getText().toString())) {
			ToastUtils.showToast(R.string.please_enter_scene_name);
			return;
		} else if (mData.size() < 1) {
			ToastUtils.showToast(R.string.please_add_device);
			return;
		}
		prg = ProgressDialog.show(this, "", getResources().getString(R.string.submiting), true, true);
		// mSceneId is "0" for a new scene and the existing id when editing.
		postSaveScene(mSceneId);
	}

	/**
	 * Returns "" for an empty list rather than "[]". Otherwise it returns an array with one object
	 * per step, keyed mac, type, command and time, for example a single power-on step with a
	 * one-second delay produces an array holding one object whose command is DT_TURN_ON and whose
	 * time is "1". A step whose put throws is left out.
	 */
	private String getSceneData() {
		if (mData.size() < 1) {
			return "";
		}
		JSONArray sceneData = new JSONArray();
		for (SceneDevice sceneDevice : mData) {
			JSONObject sceneDeviceJson = new JSONObject();
			try {
				sceneDeviceJson.put("mac", sceneDevice.getMac());
				sceneDeviceJson.put("type", sceneDevice.getType());
				sceneDeviceJson.put("command", sceneDevice.getCommand());
				sceneDeviceJson.put("time", sceneDevice.getTime());
				sceneData.put(sceneDeviceJson);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return sceneData.toString();
	}

	/********************************** 保存场景 ====开始 *************************************/

	private Response.Listener<JSONObject> mSaveSceneListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (prg != null) {
				prg.dismiss();
			}
			if (response == null) {
				ToastUtils.showToast("网络繁忙，请稍后再试(10000)");
			} else {
				String errmsg = "10001";
				try {
					errmsg = response.getString("errmsg");
					int result = response.getInt("errcode");
					if (result == 0) {
						// A success reply must also carry "id"; if it is missing, the catch shows
						// the busy toast with the server's errmsg.
						String id = response.getString("id");
						saveSuccess(id);
					} else {
						ToastUtils.showToast("网络错误(" + errmsg + ")");
					}
				} catch (Throwable e) {
					ToastUtils.showToast("网络繁忙，请稍后再试(" + errmsg + ")");
				}
			}
		}
	};

	private Response.ErrorListener mSaveSceneErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (prg != null) {
				prg.dismiss();
			}
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast(R.string.network_exception);
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast(R.string.network_timeout);
			} else if (error != null) {
				ToastUtils.showToast(R.string.network_busy_retry_later);
			}
		}
	};

	/**
	 * The name is read from the view at send time, and the scene data is rebuilt from mData by
	 * getSceneData.
	 */
	private void postSaveScene(String id) {
		String name = mName.getText().toString();
		String sceneData = getSceneData();
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostSaveScene postTask = new PostSaveScene(user.getUid(),
				user.getToken(), id, name, sceneData);
		postTask.setListener(mSaveSceneListener);
		postTask.setErrorListener(mSaveSceneErrorListener);
		postTask.execute();
	}

	/********************************** 保存场景 ====结束 *************************************/

	private void saveSuccess(String sceneId) {
		UserTable user = MyApp.getInstance().getCurrentUser();
		// Add mode builds a new table; edit mode updates the table taken from the intent.
		if(type == TYPE_ADD){
			mSceneTable = new SceneTable();
		}
		mSceneTable.setSceneId(sceneId);
		mSceneTable.setName(mName.getText().toString());
		mSceneTable.setUid(user.getUid());
		// The scene data is rebuilt from the current list, so the returned table matches what was
		// just sent.
		mSceneTable.setSceneData(getSceneData());
		ToastUtils.showToast(R.string.submit_successfully);
		Intent intent = new Intent();
		// The caller receives the table under KEY_DEVICE, together with RESULT_OK.
		intent.putExtra(AddSceneActivity.KEY_DEVICE, mSceneTable);
		this.setResult(RESULT_OK, intent);
		finish();
	}
}
