/*
 * Lets the user pick one image from the device's external media store and returns it to the caller
 * as a file Uri. initData queries the images newest first on a background thread. It groups
 * existing, non-empty files into mFolders by bucket name and records folder order in mFoldersData,
 * with the combined allPhotos folder first, then posts WHAT_SCAN_IMG_FINISHED so mHandler fills
 * the folder list and grid on the main thread. Tapping the folder name toggles an animated folder
 * list, choosing a folder swaps the grid's data, and tapping a grid cell finishes with RESULT_OK.
 * onDestroy sets mDestroyed and drops the pending message so a late scan result touches no views.
 */
package com.brilevan.ucanwell.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.bean.ImageZoom;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.view.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PhotoSingleSelectionActivity extends BaseActivity {

	public static final String EXTRA_KEY_PIC_PATH = "extra_key_pic_path";

	/**
	 * Bundle key under which fileUri is saved and restored across instance-state recreation.
	 */
	private static final String RESTORE_FILEURI = "fileUri";

	private static final int WHAT_SCAN_IMG_FINISHED = 0x0110;

	LinearLayout mHeadLaout;

	ImageButton mBack;
	GridView mGridView;
	ListView mListView;
	View mListViewGroup;
	TextView mFoldName;
	MenuItem mMenuItem;
	LayoutInflater mInflater;

	/**
	 * Index into mFoldersData of the folder shown once the scan ends; 0 is the combined allPhotos
	 * folder, which initData always adds first.
	 */
	private int mDefaultFolderPosition = 0;
	/**
	 * Bucket name to its images, filled by the scan thread; the adapters read it only after
	 * WHAT_SCAN_IMG_FINISHED arrives.
	 */
	LinkedHashMap<String, ArrayList<ImageZoom>> mFolders = new LinkedHashMap<String, ArrayList<ImageZoom>>();
	/**
	 * Folder names in display order, so a folder-list row position and item id both index straight
	 * into this list.
	 */
	public ArrayList<String> mFoldersData = new ArrayList<String>();
	public ArrayList<ImageZoom> mPickData = new ArrayList<ImageZoom>();
	NetworkProgressDialog mProgressDialog;
	/**
	 * Set in onDestroy so a scan that finishes after teardown is ignored by mHandler.
	 */
	private boolean mDestroyed = false;

	/**
	 * Created during activity construction, so it binds to the main thread's Looper and
	 * handleMessage may update views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SCAN_IMG_FINISHED:
				if (mDestroyed) {
					break;
				}
				closeDialog();
				// With position 0 this is allPhotos, whose list initData puts into mFolders after
				// the loop, so the grid gets a non-null list even when no images were found.
				String folderName = mFoldersData.get(mDefaultFolderPosition);
				mPhotoAdapter.setData(mFolders.get(folderName));
				mListView.setAdapter(mFoldAdapter);
				// Scrolls the folder list so the default folder's row is visible.
				mListView.setSelection(mDefaultFolderPosition);
				mGridView.setAdapter(mPhotoAdapter);
				mFoldName.setText(folderName);
				break;
			}
		}
	};
	private Uri fileUri;

	final String allPhotos = "所有图片";

	@Override
	public void onClick(View v) {

	}

	AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			hideFolderList();
			String currentFolderName = mFoldName.getText().toString();
			// mFoldAdapter returns the position as the item id, so id indexes mFoldersData
			// directly.
			String selectFolderName = mFoldersData.get((int) id);
			// Choosing the folder already shown only closes the list, without reloading the grid.
			if (!selectFolderName.equals(currentFolderName)) {
				// setData swaps the list without notifying observers, so the grid is detached and
				// reattached around it to force a reload.
				mGridView.setAdapter(null);
				mFoldName.setText(selectFolderName);
				// Rebinds the folder rows so the check mark moves to the new name, which getView
				// compares against mFoldName's text.
				mFoldAdapter.notifyDataSetChanged();
				mPhotoAdapter.setData(mFolders.get(selectFolderName));
				mGridView.setAdapter(mPhotoAdapter);
			}
		}
	};

	AdapterView.OnItemClickListener mOnPhotoItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ImageZoom item = (ImageZoom) mPhotoAdapter.getItem(position);

			Intent data = new Intent();
			// The result is a file Uri built from the image's local path, which the caller reads
			// from the result Intent's data.
			Uri uri = Uri.fromFile(new File(item.getLocalImageUrl()));
			data.setData(uri);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	View.OnClickListener mOnClickFoldName = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListViewGroup.getVisibility() == View.VISIBLE) {
				hideFolderList();
			} else {
				showFolderList();
			}
		}

	};

	GridAdapter mPhotoAdapter = new GridAdapter();

	/**
	 * One row per folder name, showing its image count, its first image as an icon and a check
	 * mark on the folder now shown.
	 */
	BaseAdapter mFoldAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mFoldersData.size();
		}

		@Override
		public Object getItem(int position) {
			return mFoldersData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches child views only for new rows; recycled rows reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.photopick_list_item, parent, false);
				holder = new ViewHolder();
				holder.foldIcon = (ImageView) convertView
						.findViewById(R.id.foldIcon);
				holder.foldName = (TextView) convertView
						.findViewById(R.id.foldName);
				holder.photoCount = (TextView) convertView
						.findViewById(R.id.photoCount);
				holder.check = convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String name = (String) getItem(position);
			// Each name in mFoldersData was also put into mFolders by initData, so this lookup is
			// not null.
			ArrayList<ImageZoom> imageInfos = mFolders.get(name);
			int count = imageInfos.size();
			holder.foldName.setText(name);
			holder.photoCount.setText(String.format("%d张", count));
			// the "all photos" folder may be empty when the device has no images
			if (!imageInfos.isEmpty()) {
				// Images were queried by DATE_ADDED descending, so the icon is the newest image in
				// that folder.
				String uri = imageInfos.get(0).getLocalImageUrl();
				ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(uri,
						holder.foldIcon);
			}
			if (mFoldName.getText().toString().equals(name)) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_single_selection);

		// Views must be looked up before initEvents attaches listeners and before the scan result
		// reaches mHandler.
		initViews();
		initEvents();

		initData();

	}

	@Override
	protected void initViews() {
		mHeadLaout = (LinearLayout) findViewById(R.id.head_layout);

		mBack = (ImageButton) findViewById(R.id.headLeftImage);
		mGridView = (GridView) findViewById(R.id.gridView);
		mListView = (ListView) findViewById(R.id.listView);
		mListViewGroup = findViewById(R.id.listViewParent);
		mFoldName = (TextView) findViewById(R.id.foldName);
		mInflater = getLayoutInflater();
		
	}

	@Override
	protected void initEvents() {

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the folder list is open, the back button closes it instead of leaving the
				// screen.
				if (mListViewGroup.getVisibility() == View.VISIBLE) {
					hideFolderList();
				} else {
					finish();
				}
			}
		});
		// Tapping the backdrop around the list also toggles it, closing it when open.
		mListViewGroup.setOnClickListener(mOnClickFoldName);
		findViewById(R.id.selectFold).setOnClickListener(mOnClickFoldName);

		mListView.setOnItemClickListener(mOnItemClick);
		mGridView.setOnItemClickListener(mOnPhotoItemClick);
	}

	private void initData() {
		// Discards any earlier dialog so showDialog builds a fresh one.
		closeDialog();
		showDialog(getString(R.string.loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The column order fixes the cursor indexes 0, 1 and 2 read in the loop below.
				String[] projection = new String[] {
						MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
				// An empty selection with null arguments applies no filter, so every external
				// image row is returned.
				String selection = "";
				String[] selectionArgs = null;

				Cursor mImageExternalCursor = managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, selection, selectionArgs, MediaStore.Images.Media.DATE_ADDED +" DESC");

				ImageZoom imageInfo;
				String imageId, imagePath, bucketName;
				ArrayList<ImageZoom> allPhoto = new ArrayList<ImageZoom>();
				// Added before any bucket so the combined folder is always row 0.
				mFoldersData.add(allPhotos);

				while (mImageExternalCursor.moveToNext()) {
					imageId = mImageExternalCursor.getString(0);
					imagePath = mImageExternalCursor.getString(1);
					bucketName = mImageExternalCursor.getString(2);
					@SuppressWarnings("unused")
					String temp = String.format("%s,%s,%s", imageId, imagePath, bucketName);
					File file = new File(imagePath);
					// skip missing or empty files
					if (!file.exists() || file.length() == 0) {
						continue;
					}
					imageInfo = new ImageZoom();
					imageInfo.setLocalImageUrl(imagePath);
					// A bucket's first image creates its list and appends its name once, so
					// folders are ordered by their newest image; images A in Camera, B in
					// Screenshots, C in Camera give [allPhotos, Camera, Screenshots].
					ArrayList<ImageZoom> value = mFolders.get(bucketName);
					if (value == null) {
						value = new ArrayList<ImageZoom>();
						mFolders.put(bucketName, value);
						mFoldersData.add(bucketName);
					}
					// The same ImageZoom object goes into both the combined list and its bucket's
					// list.
					allPhoto.add(imageInfo);
					value.add(imageInfo);
				}
				mFolders.put(allPhotos, allPhoto);
				mDefaultFolderPosition = 0;
				// Hands the finished lists to the main thread; the views are filled only in
				// mHandler.
				mHandler.sendEmptyMessage(WHAT_SCAN_IMG_FINISHED);
			}
		}).start();
	}

	private void closeDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			// Clearing the field makes the next showDialog create a new dialog.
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

	static class ViewHolder {
		ImageView foldIcon;
		TextView foldName;
		TextView photoCount;
		View check;
	}

	static class GridViewHolder {
		ImageView icon;
	}

	static class GridViewCheckTag {
		View iconFore;
		ImageZoom data;

		GridViewCheckTag(View iconFore) {
			this.iconFore = iconFore;
		}
	}

	/**
	 * Shows one cell per image in mData; setData swaps the list, and null gives an empty grid
	 * through getCount.
	 */
	class GridAdapter extends BaseAdapter {
		ArrayList<ImageZoom> mData = new ArrayList<ImageZoom>();
		
		View.OnClickListener mClickItem = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GridViewCheckTag tag = (GridViewCheckTag) v.getTag();

			}
		};

		public void setData(ArrayList<ImageZoom> data) {
			mData = data;
		}

		public ArrayList<ImageZoom> getData() {
			return mData;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageZoom data = (ImageZoom) getItem(position);
			// Only newly inflated cells get a height of a third of the screen width, for example
			// 360 px on a 1080 px screen; recycled cells keep the height already set.
			int width = PhotoSingleSelectionActivity.this.getResources().getDisplayMetrics().widthPixels / 3;
			GridViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photopick_gridlist_item, parent, false);
				convertView.getLayoutParams().height = width;

				holder = new GridViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder) convertView.getTag();
			}
			// Requested on every bind, since a recycled cell may still hold another position's
			// image.
			ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(data.getLocalImageUrl(), holder.icon);
			return convertView;
		}
	}

	private void showFolderList() {
		Animation listAnimation = AnimationUtils.loadAnimation(this,R.anim.listview_down);
		Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.listview_fade_in);
		mListView.startAnimation(listAnimation);
		mListViewGroup.startAnimation(fadeAnimation);
		// Made visible at once, while the slide-down and fade-in animations run.
		mListViewGroup.setVisibility(View.VISIBLE);
	}

	private void hideFolderList() {

		Animation listAnimation = AnimationUtils.loadAnimation(this,R.anim.listview_up);
		Animation fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.listview_fade_out);
		// INVISIBLE is applied only after the slide-up ends, so the list stays on screen while it
		// animates out.
		listAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mListViewGroup.setVisibility(View.INVISIBLE);
			}
		});
		mListView.startAnimation(listAnimation);
		mListViewGroup.startAnimation(fadeAnimation);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fileUri = savedInstanceState.getParcelable(RESTORE_FILEURI);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fileUri != null) {
			outState.putParcelable(RESTORE_FILEURI, fileUri);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mListViewGroup.getVisibility() == View.VISIBLE) {
			hideFolderList();
			// Returning true consumes the back key so the activity stays open.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	@Override
	protected void onDestroy() {
		// The flag is set and the pending message removed before the dialog is closed, so nothing
		// reopens or fills views after teardown.
		mDestroyed = true;
		mHandler.removeMessages(WHAT_SCAN_IMG_FINISHED);
		closeDialog();
		super.onDestroy();
		ImageLoader.getInstance().clearTask();
	}
}
