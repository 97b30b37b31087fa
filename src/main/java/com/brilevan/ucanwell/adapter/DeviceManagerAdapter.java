/*
 * Drives a swipeable list of devices. Each row shows the product icon, the device name, an online
 * label and a switch label, and swiping it reveals rename and delete buttons. The bind step stores
 * the row position as a tag on the buttons and the icon, and the click handlers read that tag back
 * to find the device. A row or icon tap makes that device the app's current control device, then
 * downloads or updates product packs if needed. The shared openWhatAfterDownlandedProductPackage
 * field tells the download callbacks whether to open the connection screen or the device web page.
 * Renaming goes through one lazily built dialog that all rows reuse.
 */
package com.brilevan.ucanwell.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.dialog.DownloadProductPackDialog;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.net.http.PostRemoveBinding;
import com.brilevan.ucanwell.ui.DeviceConnectionActivity_;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;

import java.util.List;

import org.json.JSONObject;

public class DeviceManagerAdapter extends BaseSwipeAdapter implements AdapterView.OnItemClickListener {

	/**
	 * The list passed to setDeviceList is stored by reference, so the removals done by the delete
	 * paths change the caller's list object as well.
	 */
	private List<DeviceTable> mDeviceList;
	/**
	 * The constructor casts its argument to Activity, so passing any other Context throws
	 * ClassCastException.
	 */
	private Activity mContex;
	private ImageLoader mImageLoader;

	public DeviceManagerAdapter(Context contex) {
		mContex = (Activity) contex;
		// Icons load through the shared Volley request queue and the BitmapCache instance.
		mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
	}

	/**
	 * Does not refresh the view; the caller must call notifyDataSetChanged after replacing the
	 * list.
	 */
	public void setDeviceList(List<DeviceTable> deviceList) {
		this.mDeviceList = deviceList;
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so nothing is drawn before setDeviceList is called.
		return mDeviceList == null ? 0 : mDeviceList.size();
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
	public int getSwipeLayoutResourceId(int position) {
		// The base swipe adapter uses this id to find the SwipeLayout inside each inflated row.
		return R.id.swipe;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		View v = LayoutInflater.from(mContex).inflate(R.layout.wifi_adapter_device_manager, null);
		final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			@Override
			public void onOpen(SwipeLayout layout) {
				// When a row is swiped open, the delete button plays a 500 ms Tada animation after
				// a 100 ms delay.
				YoYo.with(Techniques.Tada).duration(500).delay(100).playOn(layout.findViewById(R.id.tv_delete));
			}
		});
		swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener() {

			@Override
			public void onDoubleClick(SwipeLayout layout, boolean surface) {
				Toast.makeText(mContex, "DoubleClick", Toast.LENGTH_SHORT).show();
			}
		});

		v.findViewById(R.id.tv_rename).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row is closed before the dialog opens so it does not stay swiped open behind
				// it.
				swipeLayout.close();
				// The position is read from the tag at click time rather than captured here,
				// because generateView runs once per view while fillValues reuses the view for
				// different positions.
				int curPos = (int) view.getTag();
				mCurrentEditDevice = mDeviceList.get(curPos);
				editDevice(mCurrentEditDevice);
			}
		});
		v.findViewById(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// 1：先关闭
				swipeLayout.close();
				int curPos = (int) view.getTag();
				try {
					final DeviceTable device = mDeviceList.get(curPos);
					// A MAC starting with "-1" marks a local-only record, which is removed from
					// the database, the in-memory state and the list without a server call.
					if (device.getMac().startsWith("-1")) {
						// 说明是离线设置
						DeviceDao.getInstance().delete(device);
						// 删除内存中的状态值
						DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
						mDeviceList.remove(device);
						notifyDataSetChanged();
					} else {
						// 2：提交服务器
						// 3：成功后删除数据库，内存，并更新ui
						postRemoveBinding(device);
					}
				} catch (Throwable e) {
					// Any failure, such as a stale tag pointing past the end of the list, is logged
					// and reported with a toast, and the row stays as it was.
					e.printStackTrace();
					ToastUtils.showToast(R.string.remove_binding_failed);
				}
			}
		});

		return v;
	}

	@Override
	public void fillValues(int position, View convertView) {
		// A fresh Holder is made on every bind and never stored as a tag, so each view is looked
		// up again every time.
		Holder holder = new Holder();

		holder.deviceIconRoot = convertView.findViewById(R.id.device_icon_root);
		holder.deviceIcon = (NetworkImageView) convertView.findViewById(R.id.device_icon);
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.deviceState = (TextView) convertView.findViewById(R.id.tv_device_state);
		holder.switchState = (TextView) convertView.findViewById(R.id.state_name);

		// One shared listener serves every row's icon; it finds the row through the position tag
		// set below.
		holder.deviceIconRoot.setOnClickListener(mDeviceIconOnClickListener);

		// setCompoundDrawables draws nothing unless the drawable has bounds, so each drawable is
		// given its minimum size first.
		Drawable onLineDrawable = mContex.getResources().getDrawable(R.drawable.icon_wifi_online);
		onLineDrawable.setBounds(0, 0, onLineDrawable.getMinimumWidth(), onLineDrawable.getMinimumHeight());

		Drawable offLineDrawable = mContex.getResources().getDrawable(R.drawable.icon_wifi_offline);
		offLineDrawable.setBounds(0, 0, offLineDrawable.getMinimumWidth(), offLineDrawable.getMinimumHeight());

		DeviceTable device = mDeviceList.get(position);

		// If no product record exists for the device type, an empty URL is passed to the image
		// view.
		String iconUrl = "";
		ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(device.getType());
		if (productInfoTable != null) {
			iconUrl = productInfoTable.getIconUrl();
		}

		holder.deviceIcon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
		holder.deviceIcon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
		holder.deviceIcon.setNeedRound(1);
		holder.deviceIcon.setImageUrl(iconUrl, mImageLoader);

		// The tags are rewritten on every bind so that a reused view points at its current
		// position and not the one it was first made for.
		convertView.findViewById(R.id.tv_rename).setTag(position);
		convertView.findViewById(R.id.tv_delete).setTag(position);
		holder.deviceIconRoot.setTag(position);

		holder.name.setText(device.getDeviceName());
		// Online status comes from the cloud DeviceManager, while the switch state comes from the
		// local DeviceInfoManager; the two lookups are separate.
		DTDeviceState deviceInfo = DeviceManager.getDevicesState(device.getMac());

		DeviceInfo di = DeviceInfoManager.getInstance().getDeviceInfo(device.getMac());
		// The switch label is reset to off before branching, because a reused view could otherwise
		// keep an earlier row's on label.
		holder.switchState.setText("关闭");
		holder.switchState.setTextColor(Color.parseColor("#757980"));
		// Access 0 is checked first, then the "-1" MAC prefix, and only after those the cloud
		// state, so either of the first two shows offline whatever the cloud reports.
		if (device.getAccess() == 0) {
			holder.deviceState.setText("离线");
			holder.deviceState.setCompoundDrawables(offLineDrawable, null, null, null);
		} else {
			// 其余时候，一律按照设置的Mac进行判断
			if (device.getMac().startsWith("-1")) {
				holder.deviceState.setText("离线");
				holder.deviceState.setCompoundDrawables(offLineDrawable, null, null, null);
			} else {
				if (deviceInfo == null) {
					holder.switchState.setText("关闭");
					holder.switchState.setTextColor(Color.parseColor("#757980"));
				} else {
					// Example: access 1, a normal MAC, the cloud reporting online and the local
					// switchState equal to 1 gives "在线" with the online icon and "开启" in the on
					// color; a switchState of 0 or no local info gives "关闭".
					if (deviceInfo.isOnline()) {
						if (di != null && di.getSwitchState() == 1) {
							holder.switchState.setText("开启");
							holder.switchState.setTextColor(Color.parseColor("#317ff5"));
						} else {
							holder.switchState.setText("关闭");
							holder.switchState.setTextColor(Color.parseColor("#757980"));
						}

						holder.deviceState.setText("在线");
						holder.deviceState.setCompoundDrawables(onLineDrawable, null, null, null);
					} else {
						holder.deviceState.setText("离线");
						holder.deviceState.setCompoundDrawables(offLineDrawable, null, null, null);
					}
				}
			}
		}
	}

	private void postRemoveBinding(final DeviceTable device) {
		UserTable currentUser = MyApp.getInstance().getCurrentUser();
		// The request identifies the binding by the record's dataId and authenticates with the
		// current user's uid and token.
		PostRemoveBinding postRemoveBinding = new PostRemoveBinding(currentUser.getUid(), currentUser.getToken(), device.getDataId());
		postRemoveBinding.setListener(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					ToastUtils.showToast(R.string.binding_failed);
				} else {
					try {
						int errcode = response.getInt("errcode");
						// Both errcode 0 and 400011 are treated as success and remove the device;
						// any other code shows the server's errmsg text instead.
						if (errcode == 0 || errcode == 400011) {
							// 3：成功后，先删除数据库，再删除内存中的值
							DeviceDao.getInstance().delete(device);
							// 删除内存中的状态值
							DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
							mDeviceList.remove(device);
							notifyDataSetChanged();
						} else {
							String errmsg = response.getString("errmsg");
							ToastUtils.showToast(errmsg);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						ToastUtils.showToast(R.string.remove_binding_failed);
					}
				}
			}
		});
		postRemoveBinding.setErrorListener(new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// No-connection and timeout errors each get their own message; every other Volley
				// error shows the generic removal-failed toast.
				if (volleyError instanceof NoConnectionError) {
					ToastUtils.showToast("网络异常，请检查网络是否可用");
				} else if (volleyError instanceof TimeoutError) {
					ToastUtils.showToast("请求超时，请检查网络是否可用");
				} else {
					ToastUtils.showToast(R.string.remove_binding_failed);
				}
			}
		});
		// The request runs asynchronously; the list and database change only later, in the
		// listener above.
		postRemoveBinding.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The device index is position minus one, so callers pass the list index plus one; the
		// icon listener does exactly that.
		DeviceTable device = mDeviceList.get(position - 1);
		MyApp.getInstance().setCurrentControlDevice(device);
		// Reset on every tap because the download callbacks read this shared field when they
		// finish.
		openWhatAfterDownlandedProductPackage = OPEN_CONTROL;
		String mac = device.getMac();
		// Devices with access 0, an empty or null MAC, or a "-1" MAC are routed to the connection
		// screen; isEmpty runs first, so a null MAC never reaches startsWith.
		if (device.getAccess() == 0 || TextUtils.isEmpty(device.getMac()) || mac.startsWith("-1")) {
			openWhatAfterDownlandedProductPackage = OPEN_CONNECT;
			// If a download starts, its callback opens the screen later. Otherwise an update check
			// runs, and the screen opens right away only when neither a download nor an update
			// began.
			boolean result = downloadProductPackIfNeed(device.getType());
			if (!result) {
				boolean result1 = updateProductPackIfNeed(device.getType());
				if (!result1) {
					Intent intent = new Intent(mContex, DeviceConnectionActivity_.class);
					mContex.startActivity(intent);
				}
			}
		} else {
			boolean result = downloadProductPackIfNeed(device.getType());
			if (!result) {
				boolean result1 = updateProductPackIfNeed(device.getType());
				if (!result1) {
					String productFileDir = ProductInfoBusiness.getInstance().getProductPackDir(device.getType());
					String webUrl = "file://" + productFileDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
					ActivityShowUtils.showDeviceWebViewActivity(mContex, webUrl, productFileDir, false);
				}
			}
		}
	}

	/**
	 * Returns true when a download was started. That happens when either the global pack or this
	 * product's pack is missing; for example, a global pack that is present with a product pack
	 * that is absent still gives true.
	 */
	public boolean downloadProductPackIfNeed(int productId) {
		boolean hasGlobalPack = ProductInfoBusiness.getInstance().hasGlobalPack();
		boolean hasProductPack = ProductInfoBusiness.getInstance().hasProductPack(productId);
		boolean needDownload = !hasGlobalPack || !hasProductPack;
		if (needDownload) {
			ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(productId);
			ProductInfoBusiness.getInstance().downloadProductPack(mContex, productInfoTable, onFileDownListener);
		}
		return needDownload;
	}

	/**
	 * Returns true when an update was started, which happens when either the global pack or the
	 * product pack has a newer version.
	 */
	public boolean updateProductPackIfNeed(int productId) {
		boolean hasNewGlobalPack = ProductInfoBusiness.getInstance().hasNewGlobalPack();
		boolean hasNewProductPack = ProductInfoBusiness.getInstance().hasNewProductPack(productId);
		boolean needUpdate = hasNewGlobalPack || hasNewProductPack;
		if (needUpdate) {
			ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(productId);
			ProductInfoBusiness.getInstance().updateProductPack(mContex, productInfoTable, onUpdateDownListener);
		}
		return needUpdate;
	}

	class Holder {
		View deviceIconRoot;
		NetworkImageView deviceIcon;
		TextView name;
		TextView switchState;
		TextView deviceState;
	}

	private View.OnClickListener mDeviceIconOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Adding one cancels the minus one in onItemClick, so the tapped row's own index is
			// used.
			DeviceManagerAdapter.this.onItemClick(null, v, position + 1, position);
		}
	};
	private static final int OPEN_CONNECT = 256;
	private static final int OPEN_CONTROL = 257;
	/**
	 * Set in onItemClick before any download starts and read when it completes. A second tap
	 * before completion changes which screen the first download opens.
	 */
	private int openWhatAfterDownlandedProductPackage = OPEN_CONTROL;

	/**
	 * The download completion builds the web page path from the downloaded product's own id, not
	 * from the current control device.
	 */
	public DownloadProductPackDialog.OnFileDownListener onFileDownListener = new DownloadProductPackDialog.OnFileDownListener() {

		@Override
		public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
			if (openWhatAfterDownlandedProductPackage == OPEN_CONTROL) {
				String productFileDir = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
				String webUrl = "file://" + productFileDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
				ActivityShowUtils.showDeviceWebViewActivity(mContex, webUrl, productFileDir, false);
			} else {
				if (openWhatAfterDownlandedProductPackage == OPEN_CONNECT) {
					Intent intent = new Intent(mContex, DeviceConnectionActivity_.class);
					mContex.startActivity(intent);
				}
			}
		}

		@Override
		public void onError() {
			ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
		}

		// Cancelling the download does nothing, so no screen opens.
		@Override
		public void onCancel() {

		}
	};

	/**
	 * Behaves the same as onFileDownListener but is passed to updateProductPack, so an updated
	 * pack opens the same screens.
	 */
	public DownloadProductPackDialog.OnFileDownListener onUpdateDownListener = new DownloadProductPackDialog.OnFileDownListener() {

		@Override
		public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
			if (openWhatAfterDownlandedProductPackage == OPEN_CONTROL) {
				String productFileDir = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
				String webUrl = "file://" + productFileDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
				ActivityShowUtils.showDeviceWebViewActivity(mContex, webUrl, productFileDir, false);
			} else {
				if (openWhatAfterDownlandedProductPackage == OPEN_CONNECT) {
					Intent intent = new Intent(mContex, DeviceConnectionActivity_.class);
					mContex.startActivity(intent);
				}
			}
		}

		@Override
		public void onError() {
			ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * On errcode 0 this copies device_id and id from the response's data object into the current
	 * control device and saves it. Other codes and parse errors change nothing apart from printing
	 * the stack trace.
	 */
	private Response.Listener<JSONObject> mBindingListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			if (response != null) {
				try {
					int errcode = response.getInt("errcode");
					if (errcode == 0) {
						JSONObject dataInfo = response.getJSONObject("data");
						String deviceId = dataInfo.getString("device_id");
						String dataId = dataInfo.getString("id");
						DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
						device.setDeviceId(deviceId);
						device.setDataId(dataId);
						// 更新
						DeviceDao.getInstance().update(device);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	};

	private Response.ErrorListener mBindingErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			if (volleyError instanceof NoConnectionError) {
			} else if (volleyError instanceof TimeoutError) {
			} else {
			}
		}
	};

	/** 提交设备绑定 **/
	private void postDeviceBinding() {
		UserTable currentUser = MyApp.getInstance().getCurrentUser();
		DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
		// The binding request is built from the app-wide current control device, so that device
		// must be set before this runs.
		PostDeviceBinding postDeviceBinding = new PostDeviceBinding(currentUser.getUid(), currentUser.getToken(), device, "1");
		postDeviceBinding.setListener(mBindingListener);
		postDeviceBinding.setErrorListener(mBindingErrorListener);
		postDeviceBinding.execute();
	}

	/**
	 * These hold the dialog state shared between editDevice, changeDevice and the handler; the
	 * device is replaced on every editDevice call.
	 */
	private DeviceTable mCurrentEditDevice;
	private DeviceNameEditDialog fDialog;
	private EditText mVDeviceName;

	/**
	 * The dialog, its buttons and the text watcher are created only on the first call; later calls
	 * reuse them and only refill the text.
	 */
	public void editDevice(final DeviceTable device) {
		mCurrentEditDevice = device;
		if (fDialog == null) {
			fDialog = new DeviceNameEditDialog(mContex, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						changeDevice();
						// The keyboard is hidden after saving, because the handler below showed it
						// when the dialog opened.
						InputMethodUtils.showOrHideInputMethod(mContex, mVDeviceName, false);
					}
				}
			});
			mVDeviceName = fDialog.getEditText();
			fDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodUtils.showOrHideInputMethod(mContex, mVDeviceName, false);
				}
			});
			// The watcher keeps the confirm button enabled only while the field holds at least one
			// character.
			mVDeviceName.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (fDialog != null) {
						if (s.toString().length() > 0) {
							fDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						} else {
							fDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
					}
				}
			});
		}
		mVDeviceName.setText(device.getDeviceName());
		Editable etext = mVDeviceName.getText();
		// The cursor moves to the end of the prefilled name so typing appends to it.
		Selection.setSelection(etext, etext.length()); // 将光标置尾
		fDialog.show();

		// The keyboard is opened 300 ms later through the handler, after the dialog has had time
		// to show.
		mHandler.sendEmptyMessageDelayed(1, 300);
	}

	/**
	 * An empty name only shows a toast. Otherwise the name is set on the shared record, saved
	 * through DeviceDao and the list is redrawn; the record is the same object held in
	 * mDeviceList.
	 */
	private void changeDevice() {
		String deviceName = mVDeviceName.getText().toString();
		if (TextUtils.isEmpty(deviceName)) {
			ToastUtils.showToast(R.string.input_device_name_please);
		} else {
			mCurrentEditDevice.setDeviceName(deviceName);
			DeviceDao.getInstance().update(mCurrentEditDevice);
			notifyDataSetChanged();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				InputMethodUtils.showOrHideInputMethod(mContex, mVDeviceName, true);
			}
		}
	};
}
