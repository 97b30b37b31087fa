/*
 * Shows scenes as grid cells with an icon, a name and a check mark, and can trigger a scene
 * through the app's Serial. Each scene name holds the display name and an icon index, split at the
 * last '#'. The index selects an image from SceneAddActivity.sceneImg. checkedPosition is set
 * through checkItemAt and read with getCheckedPosition, and it marks at most one cell. playScene
 * sends the scene id from a new background thread.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.activity.SceneAddActivity;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.eltezo.zllctl.Serial;

import java.util.List;

public class SceneModeAdapter extends BaseAdapter {

	private static final int OPEN_CONNECT = 0x100;
	private static final int OPEN_CONTROL = 0x101;
	private Activity activity;
	private List<Scene> sceneList;
	private ImageLoader mImageLoader;
	/**
	 * -1 checks no cell; any other value checks only the cell at that position.
	 */
	private int checkedPosition = -1;

	public SceneModeAdapter(Context context) {
		this.activity = (Activity)context;
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
	}

	/**
	 * Replacing the list redraws the grid at once.
	 */
	public void setSceneList(List<Scene> sceneList) {
		this.sceneList = sceneList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return sceneList == null ? 0 : sceneList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Views are inflated once per cell and later found again through the holder stored as the
		// tag.
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_scene_grid, null);
			holder = new Holder();
			
			holder.sceneIv = (ImageView)convertView.findViewById(R.id.iv_scene);
			holder.sceneNameTv = (TextView)convertView.findViewById(R.id.tv_scene_name);
			holder.sceneCheck = (CheckedTextView)convertView.findViewById(R.id.check_secene);
			
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		
		// Both branches set the check, so a recycled cell never keeps the state of the scene it
		// showed before.
		if(checkedPosition == position){
			holder.sceneCheck.setChecked(true);
		}else {
			holder.sceneCheck.setChecked(false);
		}
		Scene scene = sceneList.get(position);

		/**
		 * 情景名格式为 "名称#图标序号"，拆分出名称和图标
		 */
		int index = scene.sceneName.lastIndexOf("#");
		String name = scene.sceneName;
		// With no '#', the full name is shown and the icon index stays 0; 'Home#3' shows 'Home'
		// with icon 3.
		if(index >= 0 && index < scene.sceneName.length())
			name = scene.sceneName.substring(0, index);
		int temp = 0;
		// Text after '#' that is not a number uses icon 0.
		if(index >= 0 && index < scene.sceneName.length()) {
			try {
				temp = Integer.valueOf(scene.sceneName.substring(index + 1));
			} catch (NumberFormatException e) {
				temp = 0;
			}
		}
		// Wraps the icon index into the image array, e.g. with 8 images index 10 becomes 2.
		temp = Math.abs(temp % SceneAddActivity.sceneImg.length);
		holder.sceneNameTv.setText(name);
		Drawable ic= activity.getResources().getDrawable(SceneAddActivity.sceneImg[temp]);
		// The drawable's bounds are set to its own intrinsic size before it is shown.
		ic.setBounds(0, 0, ic.getIntrinsicWidth(), ic.getIntrinsicHeight());
		holder.sceneIv.setImageDrawable(ic);
		return convertView;
	}
	
	public void checkItemAt(int pos){
		checkedPosition = pos;
		notifyDataSetChanged();
	}
	
	public void playScene(final Scene scene){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Serial serial = MyApp.getInstance().getSerial();
				// The scene id is cast to short before it is sent.
				serial.setSence((short) scene.sceneId);
				
			}
		}).start();
		
	}
	class Holder{
		ImageView sceneIv;
		TextView sceneNameTv;
		CheckedTextView sceneCheck;
	}
	public int getCheckedPosition(){
		return checkedPosition;
	}
}
