/*
 * Shows a swipeable list of scenes, each row offering an execute action and, when swiped open, a
 * delete action. A button click reads the row's index from its view tag, shows a progress dialog
 * and sends a run or delete request with the current user's uid and token. One Volley listener
 * pair per action reports the outcome with a toast and dismisses the shared dialog; a successful
 * delete also removes the scene from mData and refreshes the list. The hosting activity must be a
 * SceneActivity, which is told whether any scene remains and which receives item clicks for
 * editing.
 */
package com.brilevan.ucanwell.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.db.SceneTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostSceneDel;
import com.brilevan.ucanwell.net.http.PostSceneRun;
import com.brilevan.ucanwell.ui.SceneActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.volley.DtVolley;

import java.util.List;

import org.json.JSONObject;

public class SceneAdapter extends BaseSwipeAdapter implements AdapterView.OnItemClickListener{

	private List<SceneTable> mData;
	private ImageLoader mImageLoader;
	/**
	 * Kept as an Activity because ProgressDialog.show needs one; notifyDataSetChanged and
	 * onItemClick further cast it to SceneActivity.
	 */
	private Activity mContex;
	/**
	 * A single dialog slot shared by delete and run requests; a listener dismisses whatever dialog
	 * this holds when its reply arrives, so a later request replaces the reference an earlier one
	 * would dismiss.
	 */
	private ProgressDialog prg;
	private NetworkProgressDialog mVProgressDialog;
	private int curPos = 0;

	public SceneAdapter(Context contex) {
		mContex = (Activity) contex;
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(),
				BitmapCache.getInstace());
	}
	public void setData(List<SceneTable> data){
		mData = data;
	}

	@Override
	public int getCount() {
		// Zero rows until setData gives a non-null list.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached only through mData by position or view tag, so no item object or stable
		// id is offered.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public int getSwipeLayoutResourceId(int position) {
		return R.id.swipe;
	}
	@Override
	public View generateView(final int position, ViewGroup parent) {
		View v = LayoutInflater.from(mContex).inflate(
				R.layout.adapter_scene, null);
		final SwipeLayout swipeLayout = (SwipeLayout) v
				.findViewById(getSwipeLayoutResourceId(position));
		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			@Override
			public void onOpen(SwipeLayout layout) {
				// The delete button shakes for 500 ms, starting 100 ms after the row finishes
				// opening.
				YoYo.with(Techniques.Tada).duration(500).delay(100)
						.playOn(layout.findViewById(R.id.tv_delete));
			}
		});
		swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {

			@Override
			public void onDoubleClick(SwipeLayout layout, boolean surface) {
				Toast.makeText(mContex, "DoubleClick", Toast.LENGTH_SHORT).show();
			} 
		});

		v.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing first puts the row back to its resting state while the request runs.
				swipeLayout.close();
				// The response listener removes this object rather than an index. Each request
				// sets this field back to its own scene before the shared listener runs.
				mCurrentDeleteDevice = mData.get((Integer) view.getTag());
				prg = ProgressDialog.show(mContex, "", mContex.getString(R.string.deleting), true, true);
				postDelete(mCurrentDeleteDevice.getSceneId());
			}
		});
		return v;
	}
	/**
	 * Scene whose delete reply is awaited; mDeleteListener removes it from mData by identity, not
	 * by index.
	 */
	private SceneTable	mCurrentDeleteDevice;
	@Override
	public void fillValues(final int position, View convertView) {
		Holder holder = new Holder();
		holder.deviceIconRoot = convertView.findViewById(R.id.device_icon_root);
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.execute = (TextView) convertView.findViewById(R.id.execute);
		holder.execute.setOnClickListener(mExecuteClickListener);

		SceneTable device = mData.get(position);
		// the tag holds the index into mData
		holder.execute.setTag(position);
		convertView.findViewById(R.id.tv_delete).setTag(position);
		holder.name.setText(device.getName());
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		if(mData.size()>0){
			((SceneActivity) mContex).showAdd(true);
		}else{
			((SceneActivity) mContex).showAdd(false);
		}
	}
	class Holder{
		View deviceIconRoot;
		TextView name;
		TextView execute;
	}
	/**
	 * One instance serves every row; the clicked row is told apart only by the Integer tag set in
	 * fillValues.
	 */
	private View.OnClickListener mExecuteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			SceneTable scene = mData.get(position);
			prg = ProgressDialog.show(mContex, "", mContex.getResources().getString(R.string.executing), true, true);
			postRun(scene.getSceneId()); 
		}
	};


	/**
	 * Sends the delete for one scene and wraps the shared success listener so the reply acts on
	 * the scene captured here.
	 */
	private void postDelete(String sceneId) {
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostSceneDel postTast = new PostSceneDel( user.getUid(), user.getToken(),sceneId);
		// Captured right after the click handler sets the field; without it, a second delete
		// clicked before the first reply would make the first reply remove the second scene.
		final SceneTable scene = mCurrentDeleteDevice;
		postTast.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				mCurrentDeleteDevice = scene;
				mDeleteListener.onResponse(response);
			}
		});
		postTast.setErrorListener(mDeleteErrorListener);
		postTast.execute();
	}
	/**
	 * Treats errcode 0 as success; any other code shows the server's errmsg in the toast.
	 */
	private Response.Listener<JSONObject> mDeleteListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			prg.dismiss();
			if (response == null) {
				ToastUtils.showToast(R.string.delete_fail);
			} else {
				// Default shown if reading errmsg throws; if errmsg reads but errcode does not,
				// the toast shows the errmsg instead.
				String msg = "10001";
				try {
					msg =response.getString("errmsg");
					int error = response.getInt("errcode");
					if (error == 0) {
						ToastUtils.showToast(R.string.delete_successfully);
						// Removal by object keeps working even if indexes shifted while the
						// request was pending.
						mData.remove(mCurrentDeleteDevice);
						notifyDataSetChanged();
					}else{
						ToastUtils.showToast("网络错误("+msg+")");
					}
				} catch (Throwable e) {
					ToastUtils.showToast("网络繁忙，请稍后再试("+msg+")");
				}
			}		
		}
	};

	/**
	 * Maps Volley failures to messages: no connection, timeout, or any other non-null error as
	 * busy.
	 */
	private Response.ErrorListener mDeleteErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			prg.dismiss();
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast(R.string.network_exception);
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast(R.string.network_timeout);
			} else if (error != null) {
				ToastUtils.showToast(R.string.network_busy_retry_later);
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position is shifted down by one before indexing mData, so position 1 opens
		// mData index 0.
		SceneTable scene = mData.get(position-1);
		((SceneActivity)mContex).editScene(scene);
		
	}
	
	/**
	 * Runs a scene on the server; the list itself is not changed by the reply.
	 */
	private void postRun(String sceneId) {
		UserTable user = MyApp.getInstance().getCurrentUser();
		PostSceneRun postTast = new PostSceneRun( user.getUid(), user.getToken(),sceneId);
		postTast.setListener(mRunListener);
		postTast.setErrorListener(mRunErrorListener);
		postTast.execute();
	}
	private Response.Listener<JSONObject> mRunListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			prg.dismiss();
			// Unlike delete, a null reply is reported as a network exception.
			if (response == null) {
				ToastUtils.showToast(R.string.network_exception);
			} else {
				String msg = "10001";
				try {
					msg =response.getString("errmsg");
					int error = response.getInt("errcode");
					if (error == 0) {
						ToastUtils.showToast(R.string.execute_successfully);
					}else{
						ToastUtils.showToast("网络错误("+msg+")");
					}
				} catch (Throwable e) {
					ToastUtils.showToast("网络繁忙，请稍后再试("+msg+")");
				}
			}		
		}
	};

	private Response.ErrorListener mRunErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			prg.dismiss();
			if (error instanceof NoConnectionError) {
				ToastUtils.showToast(R.string.network_exception);
			} else if (error instanceof TimeoutError) {
				ToastUtils.showToast(R.string.network_timeout);
			} else if (error != null) {
				ToastUtils.showToast(R.string.network_busy_retry_later);
			}
		}
	};
}
