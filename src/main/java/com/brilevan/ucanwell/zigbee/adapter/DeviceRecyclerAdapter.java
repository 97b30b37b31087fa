/*
 * Binds a list of BridgeDevice entries of three kinds into swipeable RecyclerView rows: type 0
 * legacy cloud devices, type 1 ZigBee devices, and any other type an IPC camera contact. Each row
 * shows a name, an icon, status text and, for switchable kinds, a toggle. Tapping a row opens a
 * control screen chosen by kind: a web page from a downloaded product pack (downloaded or updated
 * first when needed), a built-in asset page, or a native activity. Toggle taps flip the device
 * state over the serial link on a background thread. The swipe menu offers rename, through one
 * shared edit dialog, and delete, which removes the device from storage, memory and the list;
 * bound legacy devices are first unbound on the server. The device list is shared with a sectioned
 * wrapper adapter, whose second section must shift back by one when a legacy device is removed.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.dialog.DownloadProductPackDialog;
import com.brilevan.ucanwell.net.http.PostRemoveBinding;
import com.brilevan.ucanwell.ui.DeviceConnectionActivity_;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.volley.DtVolley;
import com.brilevan.ucanwell.zigbee.activity.ColorfulLightActivity_;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;
import com.brilevan.ucanwell.zigbee.ipc.IpcMonitorActivity_;
import com.brilevan.ucanwell.zigbee.ir.IRDeviceListActivity;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements AdapterView.OnItemClickListener so that the icon click listener can reuse onItemClick
 * with a null parent, which onItemClick never reads. onClick is registered on every row surface
 * but has an empty body, so surface taps do nothing here.
 */
public class DeviceRecyclerAdapter
    extends RecyclerSwipeAdapter<DeviceRecyclerAdapter.SimpleViewHolder>
    implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Values for openWhatAfterDownlandedProductPackage. When a product pack download or update
     * finishes, OPEN_CONNECT starts the connection screen and OPEN_CONTROL opens the pack's device
     * web page.
     */
    private static final int OPEN_CONNECT = 0x100;
    private static final int OPEN_CONTROL = 0x101;

    /**
     * The constructor casts its Context argument to Activity, so passing a non-Activity context
     * fails there with a ClassCastException.
     */
    private final Activity context;
    /**
     * Tracks the open or closed swipe state of rows; each bind ends by calling bindView for its
     * row.
     */
    SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);
    /**
     * When the caller passes a non-null list, the adapter keeps that same list object instead of
     * copying it, so caller and adapter see the same additions and removals. Row positions index
     * directly into this list.
     */
    private List<BridgeDevice> allDevices;
    private ImageLoader mImageLoader;
    /**
     * Set by the rename button and by editDevice; changeDevice reads it when the dialog's confirm
     * button is pressed.
     */
    private BridgeDevice mCurrentEditDevice;
    private EditText mVDeviceName;
    /**
     * Built lazily on the first editDevice call and reused afterwards; mVDeviceName is this
     * dialog's edit text, captured at that same moment.
     */
    private DeviceNameEditDialog fDialog;
    /**
     * Must be set through the setter before any legacy device is deleted, because that removal
     * edits this adapter's sections and refreshes it.
     */
    private DeviceSectionedRecyclerAdapter sectionedRecyclerAdapter;
    /**
     * onItemClick sets this before it checks packs. The download listeners read it later, when an
     * asynchronous download finishes, to choose which screen to open.
     */
    private int openWhatAfterDownlandedProductPackage = OPEN_CONTROL;
    private View.OnClickListener mDeviceIconOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the int position stored during binding. It is passed as both position and
            // id, and the null parent is ignored by onItemClick.
            int position = (int) v.getTag();
            onItemClick(null, v, position, position);
        }
    };
    /**
     * Given to downloadProductPack. When the download finishes it opens the screen picked by the
     * mode current at that moment, so a later click that changes the mode changes the outcome.
     */
    public DownloadProductPackDialog.OnFileDownListener onFileDownListener =
        new DownloadProductPackDialog.OnFileDownListener() {

            @Override
            public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
                if (openWhatAfterDownlandedProductPackage == OPEN_CONTROL) {
                    // 从文件中打开页面
                    String rootDir = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
                    // The pieces are joined with no separator, so the pack directory or the index
                    // path must supply the slash between them.
                    String path = "file://" + rootDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                    ActivityShowUtils.showDeviceWebViewActivity(context, path, rootDir, false);
                } else if (openWhatAfterDownlandedProductPackage == OPEN_CONNECT) {
                    // 打开连接页面
                    Intent intent = new Intent(context, DeviceConnectionActivity_.class);
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError() {
                ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
            }

            // Cancelling a download leaves the user on the list and opens nothing.
            @Override
            public void onCancel() {

            }
        };
    /**
     * Given to updateProductPack. It behaves the same as onFileDownListener, so an updated pack
     * opens the same screen a fresh download would.
     */
    public DownloadProductPackDialog.OnFileDownListener onUpdateDownListener =
        new DownloadProductPackDialog.OnFileDownListener() {

            @Override
            public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
                if (openWhatAfterDownlandedProductPackage == OPEN_CONTROL) {
                    // 从文件中打开页面
                    String rootDir = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
                    String path = "file://" + rootDir + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                    ActivityShowUtils.showDeviceWebViewActivity(context, path, rootDir, false);
                } else if (openWhatAfterDownlandedProductPackage == OPEN_CONNECT) {
                    // 打开连接页面
                    Intent intent = new Intent(context, DeviceConnectionActivity_.class);
                    context.startActivity(intent);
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
     * Message 1 shows the soft keyboard for the rename field. editDevice posts it 300 ms after
     * showing the dialog, once the field can take focus. The same handler is passed to
     * FList.delete, and any other message code is ignored here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                InputMethodUtils.showOrHideInputMethod(context, mVDeviceName, true);
            }
        }
    };

    /**
     * With a null list the adapter starts empty, with its own list, so getItemCount returns 0
     * instead of throwing.
     */
    public DeviceRecyclerAdapter(Context context, List<BridgeDevice> objects) {
        this.context = (Activity) context;
        mImageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());

        if (objects != null) {
            this.allDevices = objects;
        } else {
            this.allDevices = new ArrayList<>();
        }
    }

    public DeviceSectionedRecyclerAdapter getSectionedRecyclerAdapter() {
        return sectionedRecyclerAdapter;
    }

    public void setSectionedRecyclerAdapter(DeviceSectionedRecyclerAdapter sectionedRecyclerAdapter) {
        this.sectionedRecyclerAdapter = sectionedRecyclerAdapter;
    }

    /**
     * Toggle clicks reach a device through the holder stored as the toggle's tag and the position
     * saved at the last bind.
     */
    private View.OnClickListener mDeviceSwitchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SimpleViewHolder holder = (SimpleViewHolder) v.getTag();
            BridgeDevice bridgeDevice = allDevices.get(holder.position);
            // Legacy entries are never toggled. Camera rows also hide the toggle, so in practice
            // only ZigBee rows reach switchAction.
            if (bridgeDevice.type != 0) {
                switchAction(bridgeDevice.zigBeeDevice);
            }
        }
    };

    /**
     * A position of -1 appends. Any other value must lie from 0 to the current size, or List.add
     * throws before the insertion is notified.
     */
    public void add(BridgeDevice device, int position) {
        if (position == -1) {
            position = getItemCount();
        }
        allDevices.add(position, device);
        notifyItemInserted(position);
    }

    /**
     * Only the upper bound is checked, so a position at or past the end is ignored; a negative
     * position still throws from List.remove.
     */
    public void remove(int position) {
        if (position < getItemCount()) {
            allDevices.remove(position);
            notifyItemRemoved(position);
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.wifi_adapter_device_manager, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {

        // 每次刷新,都要将其显示出来。
        if (position == -1) {
            // A position of -1 collapses the row to zero size through setVisibility(false), and
            // nothing else is bound.
            viewHolder.setVisibility(false);
        } else {
            final BridgeDevice device = allDevices.get(position);

            // Saved so the toggle listener, which only has the holder, can find this row's device.
            viewHolder.position = position;
            viewHolder.setVisibility(true);
            viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            viewHolder.swipeLayout.getSurfaceView().setOnClickListener(this);

            // The rename, delete and icon handlers read the device index from these tags, so they
            // use the position of the most recent bind.
            viewHolder.renameTv.setTag(position);
            viewHolder.deleteTv.setTag(position);
            viewHolder.deviceIconRoot.setTag(position);

            viewHolder.toggle.setOnClickListener(mDeviceSwitchClickListener);
            viewHolder.deviceIconRoot.setOnClickListener(mDeviceIconOnClickListener);

            if (device.type == 0) {
                viewHolder.name.setText(device.legacyDevice.getDeviceName());
                viewHolder.toggle.setVisibility(View.GONE);

                // Stays empty when no product info matches the device type, and the icon then
                // shows the default avatar image set just below.
                String iconUrl = "";
                ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(
                    device.legacyDevice.getType());
                if (productInfoTable != null) {
                    iconUrl = productInfoTable.getIconUrl();
                }
                viewHolder.deviceIcon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
                viewHolder.deviceIcon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
                viewHolder.deviceIcon.setNeedRound(1);
                viewHolder.deviceIcon.setImageUrl(iconUrl, mImageLoader);

                // A legacy row shows online only if a cloud state exists, the access value is
                // nonzero, the MAC does not start with "-1" and the state reports online. Any
                // other combination shows offline.
                DTDeviceState deviceState = DeviceManager.getDevicesState(device.legacyDevice.getMac());
                if (deviceState != null && device.legacyDevice.getAccess() != 0) {
                    if (device.legacyDevice.getMac()
                        .startsWith("-1")) {
                        viewHolder.deviceState.setText("状态：离线");
                    } else {
                        if (deviceState.isOnline()) {
                            viewHolder.deviceState.setText("状态：在线");

                        } else {
                            viewHolder.deviceState.setText("状态：离线");

                        }
                    }
                } else {
                    viewHolder.deviceState.setText("状态：离线");
                }

            } else if (device.type == 1) {
                viewHolder.name.setText(device.zigBeeDevice.deviceName);
                // ZigBee state is looked up by the device UId turned into a string. This first
                // pass sets a generic label: offline when the status is 0, otherwise closed or on,
                // depending on whether the device state is 0.
                DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo("" + device.zigBeeDevice.deviceUId);
                if (deviceInfo != null) {
                    if (deviceInfo.getDeviceStatus() == 0) {
                        viewHolder.deviceState.setText("状态：离线");
                    } else {
                        if (deviceInfo.getDeviceState() == 0) {
                            viewHolder.deviceState.setText("状态：关闭");
                        } else {
                            viewHolder.deviceState.setText("状态：开");
                        }
                    }
                }

                // With no DeviceInfo the row shows a default icon, no toggle and the offline
                // state, and the per-device icon below is skipped.
                if (deviceInfo == null) {
                    viewHolder.deviceIcon.setLocalImageResource(R.drawable.sidemenu_avatar_default);
                    viewHolder.toggle.setVisibility(View.GONE);
                    viewHolder.deviceState.setText("状态：离线");
                } else {

                // Each deviceId sets its icon and toggle visibility. Status text is overwritten
                // only when the device status is nonzero, so an offline device keeps the offline
                // label from above. A deviceId with no case here leaves the icon and toggle as the
                // recycled holder last had them.
                switch (deviceInfo.getDeviceId()) {
                    case 0x0002:// 开关
                    {
                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_switch);
                        viewHolder.toggle.setVisibility(View.VISIBLE);
                        // For switches, and for plugs below, the toggle is checked when the state
                        // is nonzero. State 0 unchecks it and shows the off label.
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceStatus() != 0) {
                                if (deviceInfo.getDeviceState() == 0) {
                                    viewHolder.toggle.setChecked(false);

                                    viewHolder.deviceState.setText("状态：关");
                                } else {
                                    viewHolder.toggle.setChecked(true);
                                    viewHolder.deviceState.setText("状态：开");


                                }
                            }

                        }
                        break;
                    }
                    case 0x0009:// 插座
                    {
                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_plug);
                        viewHolder.toggle.setVisibility(View.VISIBLE);
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceStatus() != 0) {
                                if (deviceInfo.getDeviceState() == 0) {
                                    viewHolder.toggle.setChecked(false);

                                    viewHolder.deviceState.setText("状态：关");
                                } else {
                                    viewHolder.toggle.setChecked(true);
                                    viewHolder.deviceState.setText("状态：开");
                                }
                            }
                        }

                        break;
                    }
                    case 0x000A:// 门锁
                    {
                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_lock);
                        viewHolder.toggle.setVisibility(View.GONE);
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceStatus() != 0) {
                                if (deviceInfo.getDeviceState() == 0) {
                                    // Lock states 0 and 1 both clear the status text. Any other
                                    // state keeps the generic label set earlier.
                                    viewHolder.deviceState.setText("");
                                } else if (deviceInfo.getDeviceState() == 1) {
                                    viewHolder.deviceState.setText("");
                                }
                            }
                        }

                        break;
                    }
                    case 0x0202:// 门窗控制
                    {
                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_window);
                        viewHolder.toggle.setVisibility(View.VISIBLE);
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceStatus() != 0) {
                                // The window controller's mapping is inverted compared with
                                // lights: state 0 shows open with the toggle checked, and states 1
                                // or 2 show closed and unchecked. Other states keep the earlier
                                // generic label.
                                if (deviceInfo.getDeviceState() == 0) {
                                    viewHolder.deviceState.setText("状态：开");
                                    viewHolder.toggle.setChecked(true);


                                } else if ( (deviceInfo.getDeviceState() == 1) || (deviceInfo.getDeviceState() == 2) ){
                                    viewHolder.deviceState.setText("状态：关");
                                    viewHolder.toggle.setChecked(false);
                                }
                            }
                        }
                        break;
                    }
                    // Three light kinds share one icon and one on/off mapping: state 0 is off and
                    // unchecked, any other state is on and checked.
                    case 0x0101:// 灯光控制
                    case 0x0210:// 色温灯
                    case 0x0220:// 灯带
                    {
                        viewHolder.toggle.setVisibility(View.VISIBLE);

                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_lamp);
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceStatus() != 0) {
                                if (deviceInfo.getDeviceState() == 0) {
                                    viewHolder.deviceState.setText("状态：关");
                                    viewHolder.toggle.setChecked(false);

                                } else {
                                    viewHolder.deviceState.setText("状态：开");
                                    viewHolder.toggle.setChecked(true);

                                }
                            }
                        }
                        break;
                    }
                    case 0x0302:// 温湿度
                    {
                        viewHolder.toggle.setVisibility(View.GONE);

                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_tem_hum);
                        if (deviceInfo != null) {
                            if (deviceInfo.getDeviceStatus() != 0) {
                                // A sensor value of 0 is skipped, leaving the earlier generic
                                // label in place.
                                if (deviceInfo.getSensordata() != 0) {
                                    // The low 16 bits hold temperature as a signed value in
                                    // hundredths and the high 16 bits hold humidity, unsigned, in
                                    // hundredths; both are truncated to int. For example,
                                    // 0x138809C4 gives 0x09C4 = 2500, so 25°, and 0x1388 = 5000,
                                    // so 50%. A low half of 0xFF38 reads as -200, so -2°.
                                    int temperature = (int) (((short) (deviceInfo.getSensordata() & 0xffff)) / 100.0);
                                    int humidity = (int) (((deviceInfo.getSensordata() >> 16) & 0xffff) / 100.0);
                                    viewHolder.deviceState.setText("状态: 温度" + temperature + "°" + "湿度" + humidity + "%");
                                }
                            }

                        }
                        break;
                    }
                    case 0x0402:// 安防传感器
                        // Security sensors are split further by zoneType. A zoneType with no case
                        // here leaves the icon and text from earlier steps.
                        switch (deviceInfo.zoneType) {
                            case -32768:// ：烟雾
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);

                                viewHolder.toggle.setVisibility(View.GONE);
                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        // Only a sensor value of exactly 0x0011 reports smoke; any
                                        // other value reports none.
                                        if (deviceInfo.getSensordata() == 0x0011) {
                                            viewHolder.deviceState.setText("状态：有烟雾");
                                        } else {
                                            viewHolder.deviceState.setText("状态：无烟雾");
                                        }
                                    }
                                }
                                break;
                            }
                            case -32767:// ：气体
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);

                                viewHolder.toggle.setVisibility(View.GONE);
                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        if (deviceInfo.getSensordata() == 0x0001) {
                                            viewHolder.deviceState.setText("状态：有气体");
                                        } else {
                                            viewHolder.deviceState.setText("状态：无气体");
                                        }
                                    }
                                }
                                break;
                            }
                            // Alarm and motion sensor zone types share this branch: a sensor value
                            // of 1 means someone is present, and any other value means no one.
                            case 0x0000:// ：警报器类型

                            case 0x000D:// ：人体红外类型
                            {
                                viewHolder.toggle.setVisibility(View.GONE);

                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_hum);
                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        if (deviceInfo.getSensordata() == 1) {
                                            viewHolder.deviceState.setText("状态：有人");
                                        } else {
                                            viewHolder.deviceState.setText("状态：没人");
                                        }
                                    }

                                }
                                break;
                            }
                            case 0x0015:// ：门磁
                            {
                                viewHolder.toggle.setVisibility(View.GONE);

                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_door);
                                if (deviceInfo != null) {

                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        // Only the parity of the sensor value counts: 4 gives
                                        // closed, 5 gives open.
                                        if ( (deviceInfo.getSensordata() % 2) == 0) {
                                            viewHolder.deviceState.setText("状态：已关门");
                                        } else {
                                            viewHolder.deviceState.setText("状态：已开门");
                                        }
                                    }

                                }
                                break;
                            }
                            case 0x0028:// ：烟雾
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);

                                viewHolder.toggle.setVisibility(View.GONE);
                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        if (deviceInfo.getSensordata() == 0x0011) {
                                            viewHolder.deviceState.setText("状态：有烟雾");
                                        } else {
                                            viewHolder.deviceState.setText("状态：无烟雾");
                                        }
                                    }
                                }
                                break;
                            }
                            case 0x002A:// ：水浸类型
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_water);

                                viewHolder.toggle.setVisibility(View.GONE);

                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        // Zero means normal here, and any nonzero value reports
                                        // water.
                                        if (deviceInfo.getSensordata() == 0x0000) {
                                            viewHolder.deviceState.setText("状态：正常");
                                        } else {
                                            viewHolder.deviceState.setText("状态：有水");
                                        }
                                    }
                                }
                                break;
                            }
                            case 0x002B:// ：燃气警报器类型
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);

                                viewHolder.toggle.setVisibility(View.GONE);

                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        if (deviceInfo.getSensordata() == 0x0000) {
                                            viewHolder.deviceState.setText("状态：正常");
                                        } else {
                                            viewHolder.deviceState.setText("状态：有煤气");
                                        }
                                    }
                                }
                                break;
                            }
                            case 0x002C:// ：紧急报警器类型
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_security);

                                viewHolder.toggle.setVisibility(View.GONE);
                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        // Only 0x0002 reports an emergency; every other value
                                        // shows normal.
                                        if (deviceInfo.getSensordata() == 0x0002) {
                                            viewHolder.deviceState.setText("状态：有紧急情况");
                                        } else {
                                            viewHolder.deviceState.setText("状态：正常");
                                        }
                                    }
                                }
                                break;
                            }
                            case 0x0115:// ：布防/撤防
                            {
                                viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_security);

                                viewHolder.toggle.setVisibility(View.GONE);
                                if (deviceInfo != null) {
                                    if (deviceInfo.getDeviceStatus() != 0) {
                                        // A value of 1 shows armed; anything else shows disarmed.
                                        if (deviceInfo.getSensordata() == 0x0001) {
                                            viewHolder.deviceState.setText("状态：布防");
                                        } else {
                                            viewHolder.deviceState.setText("状态：撤防");
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    case 0x0106:
                    {
                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_optical_sensor);
                        // For these two kinds the label shows only online or offline, and the
                        // toggle visibility is not set in their branch.
                        if(deviceInfo.getDeviceStatus()==0){
                            viewHolder.deviceState.setText("离线");
                        }else{
                            viewHolder.deviceState.setText("在线");
                        }

                        break;
                    }
                    case 0x0161:
                    {
                        viewHolder.deviceIcon.setLocalImageResource(R.drawable.list_icon_remote_control);
                        if(deviceInfo.getDeviceStatus()==0){
                            viewHolder.deviceState.setText("离线");
                        }else{
                            viewHolder.deviceState.setText("在线");
                        }
                        break;
                    }
                }
                }
            } else {
                viewHolder.name.setText(device.ipcDevice.getContactName());
                viewHolder.toggle.setVisibility(View.GONE);
                // Camera rows use a fixed local icon and never show a toggle or status update.
                viewHolder.deviceIcon.setImageResource(R.drawable.list_icon_ipc);
            }

            // The swipe and layout listeners read only the holder, so each holder gets them once.
            if (!viewHolder.listenersAdded) {
            // The flag is set when opening or closing starts, not when it ends, so a relayout
            // during the swipe animation already knows the intended final state.
            viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onClose(SwipeLayout layout) {

                }

                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                }


                @Override
                public void onStartOpen(SwipeLayout layout) {
                    viewHolder.isOpenSwipeLayout = true;
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                }

                @Override
                public void onStartClose(SwipeLayout layout) {
                    viewHolder.isOpenSwipeLayout = false;
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

                }
            });
            }

            // 重新布局后保持侧滑菜单的展开状态
            ViewTreeObserver.OnGlobalLayoutListener swipeGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                // This listener reads only the holder it captured. Because of that, the instance
                // registered on the holder's first bind stays correct on later binds; the ones
                // created on those later binds are not registered.
                @Override
                public void onGlobalLayout() {
                    if (viewHolder.isOpenSwipeLayout) {
                        // Reopens without animation, so a layout pass does not visibly replay the
                        // swipe.
                        viewHolder.swipeLayout.open(false);
                    }
                }
            };

            // The swipe menu closes first, then the device at the tagged position becomes the edit
            // target before the dialog opens.
            viewHolder.renameTv.setOnClickListener(
                view -> {
                    viewHolder.swipeLayout.close();
                    int currentPosition = (int) view.getTag();
                    mCurrentEditDevice = allDevices.get(currentPosition);
                    editDevice(mCurrentEditDevice);
                });


            viewHolder.deleteTv.setOnClickListener(
                view -> {
                    viewHolder.swipeLayout.close();
                    int currentPosition = (int) view.getTag();
                    try {
                        BridgeDevice bridgeDevice = allDevices.get(currentPosition);
                        if (bridgeDevice.type == 0) {
                            DeviceTable deviceTable = bridgeDevice.legacyDevice;
                            // Legacy devices whose MAC starts with "-1" are removed locally at
                            // once. All other legacy devices go through postRemoveBinding, which
                            // removes them only after the server accepts the unbinding.
                            if (deviceTable.getMac()
                                .startsWith("-1")) {
                                // 删除数据库中数据
                                DeviceDao.getInstance()
                                    .delete(deviceTable);
                                // 删除内存数据
                                DeviceInfoManager.getInstance()
                                    .removeDeviceInfo(deviceTable.getMac());
                                allDevices.remove(bridgeDevice);
                                // One item is removed ahead of the second section, so its start
                                // shifts back by one. getSections must return at least two
                                // sections, and the whole sectioned view is then refreshed.
                                DeviceSectionedRecyclerAdapter.Section sections[] = sectionedRecyclerAdapter.getSections();
                                sections[1].firstPosition -= 1;
                                sectionedRecyclerAdapter.setSections(sections);
                                sectionedRecyclerAdapter.notifyDataSetChanged();
                            } else {
                                postRemoveBinding(bridgeDevice);
                            }
                        } else if (bridgeDevice.type == 1) {
                            Device zigbeeDevice = bridgeDevice.zigBeeDevice;

                            Serial serial = MyApp.getInstance()
                                .getSerial();

                            DeviceInfo deviceInfo = DeviceStateManager.getInstance()
                                .getDeviceInfo("" + zigbeeDevice.deviceUId);
                            // A ZigBee device with no known DeviceInfo is not deleted at all; the
                            // user only gets a device-offline toast.
                            if (deviceInfo == null) {
                                ToastUtils.showToast("设备不在线");
                            } else {
                                // 删除本地保存的设备
                                zigbeeDevice.delete();
                                if (serial != null) {
                                    serial.deleteDevice(deviceInfo);
                                }
                                allDevices.remove(bridgeDevice);
                                notifyDataSetChanged();
                            }
                        } else {
                            Contact contact = bridgeDevice.ipcDevice;
                            if (contact != null) {
                                // The camera contact is handed to FList along with this adapter's
                                // handler, then dropped from the list. A null contact leaves the
                                // row in place.
                                FList.getInstance().delete(contact, currentPosition, mHandler);
                                allDevices.remove(bridgeDevice);
                                notifyDataSetChanged();
                            }
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                });
            // Lets the swipe item manager track the swipe state of the row at this position.
            mItemManger.bindView(viewHolder.itemView, position);

            // Runs only on the holder's first bind, together with the swipe listener above, so
            // recycling never stacks duplicate listeners.
            if (!viewHolder.listenersAdded) {
                viewHolder.listenersAdded = true;
                viewHolder.swipeLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(swipeGlobalLayoutListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        return allDevices.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same SwipeLayout id from the inflated layout.
        return R.id.swipe;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = null;
        // position must be a valid index into allDevices, or get throws.
        BridgeDevice bridgeDevice = allDevices.get(position);
        if (bridgeDevice.type == 0) {

            DeviceTable device = bridgeDevice.legacyDevice;
            MyApp.getInstance()
                .setCurrentControlDevice(device);

            // A legacy device goes to its control page only when access is nonzero and the MAC is
            // non-empty and does not start with "-1"; any other case goes to the connection
            // screen. A null MAC counts as empty, and short-circuiting keeps startsWith from being
            // called on it.
            openWhatAfterDownlandedProductPackage = OPEN_CONTROL;
            String mac = device.getMac();
            if ( (device.getAccess() != 0) && !TextUtils.isEmpty(device.getMac()) &&
                    !mac.startsWith("-1") ) {
            } else {
                openWhatAfterDownlandedProductPackage = OPEN_CONNECT;
                // 初始状态，到连接页面
                boolean needDownload = downloadProductPackIfNeed(device.getType());
                if (!needDownload) {
                    boolean needUpdate = updateProductPackIfNeed(device.getType());
                    if (!needUpdate) {
                        intent = new Intent(context, DeviceConnectionActivity_.class);
                        context.startActivity(intent);
                    }
                }
                return;
            }

            // Same download, update, then open sequence as above, but in OPEN_CONTROL mode, so the
            // pack's web page opens.
            boolean needDownload = downloadProductPackIfNeed(device.getType());
            if (!needDownload) {
                boolean needUpdate = updateProductPackIfNeed(device.getType());
                if (!needUpdate) {
                    // 从文件中打开页面
                    String rootDir = ProductInfoBusiness.getInstance()
                        .getProductPackDir(device.getType());
                    String path = "file://" + rootDir + ProductInfoBusiness.getInstance()
                        .getDeviceWebViewIndexPath();
                    ActivityShowUtils.showDeviceWebViewActivity(context, path, rootDir, false);
                }
            }

        } else if (bridgeDevice.type == 1) {

            Device device = bridgeDevice.zigBeeDevice;
            DeviceInfo deviceInfo = DeviceStateManager.getInstance()
                .getDeviceInfo("" + device.deviceUId);

            // An offline ZigBee device (status 0) makes the tap do nothing. A missing DeviceInfo
            // shows a toast but still continues, so later branches may receive a null DeviceInfo.
            if (deviceInfo != null) {
                if (deviceInfo.getDeviceStatus() == 0) {
                    return;
                }
            } else {
                ToastUtils.showToast("无法获取设备!");
            }

            MyApp.getInstance()
                .setCurrentZigbeeDevice(device);

            String rootDir = "";
            String path = "";
            String pageUrl = "";
            // Dispatch uses the stored deviceId rather than the live DeviceInfo. Switches and
            // plugs toggle in place; locks and window controllers open built-in asset pages;
            // lights and remotes start native activities below. Any other id does nothing.
            switch (device.deviceId) {
                case 0x0002:
                    switchAction(device);
                    break;
                case 0x0009:
                    switchAction(device);
                    break;
                case 0x000A:
                    rootDir = "file:///android_asset/sjg_6";
                    path = rootDir + "/view_zh-cn/lock.html";
                    pageUrl = "view_zh-cn/lock.html";
                    ActivityShowUtils.showDeviceWebViewActivity(context, path,pageUrl, rootDir, false);
                    break;
                case 0x0101:
                case 0x0210:
                case 0x0220:
                    intent = new Intent(context, ColorfulLightActivity_.class);
                    // The extra may be null when DeviceInfo could not be found.
                    intent.putExtra("device", deviceInfo);
                    break;
                case 0x0161:
                    // The remote-control screen reads its device from this static field rather
                    // than from an intent extra.
                    MyApp.mCurrentDeviceInfo = deviceInfo;
                    intent = new Intent(context, IRDeviceListActivity.class);
                    break;

                case 0x0202:
                    rootDir = "file:///android_asset/sjg_6";
                    path = rootDir + "/view_zh-cn/win.html";
                    pageUrl = "view_zh-cn/win.html";
                    // Defaults to 1 when no DeviceInfo exists, so the page gets a state value in
                    // every case.
                    int deviceState = 1;
                    if(deviceInfo!=null){
                        deviceState = deviceInfo.getDeviceState();
                    }
                    ActivityShowUtils.showDeviceWebViewActivity(context, path,pageUrl, rootDir, false,1,deviceState);
                    break;
            }

            // Only the light and remote branches build an intent. The asset pages were already
            // started by ActivityShowUtils.
            if (intent != null) {
                context.startActivity(intent);
            }
        } else {
            intent = new Intent(context, IpcMonitorActivity_.class);
            Contact contact = bridgeDevice.ipcDevice;
            // A camera row with no contact only shows the offline toast.
            if (contact == null) {
                ToastUtils.showToast("摄像头已离线！");
            } else {
                intent.putExtra("contact", contact);

                context.startActivity(intent);
            }
        }
    }

    public boolean downloadProductPackIfNeed(int productID) {
        // Both the global pack and this product's pack must be present. If either is missing, a
        // download starts and true is returned so the caller does not open anything yet. The
        // product info lookup may return null and is passed on unchecked.
        boolean needDownload =
            !(ProductInfoBusiness.getInstance()
                .hasGlobalPack() && ProductInfoBusiness.getInstance()
                .hasProductPack(productID));

        if (needDownload) {
            ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance()
                .getProductInfoTableByProductId(productID);
            ProductInfoBusiness.getInstance()
                .downloadProductPack(context, productInfoTable, onFileDownListener);
        }

        return needDownload;
    }

    public boolean updateProductPackIfNeed(int productID) {
        // True when either the global pack or this product's pack has a newer version. The update
        // then starts with onUpdateDownListener, and the caller waits for it.
        boolean needUpdate =
            ProductInfoBusiness.getInstance()
                .hasNewGlobalPack() || ProductInfoBusiness.getInstance()
                .hasNewProductPack(productID);
        if (needUpdate) {
            ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance()
                .getProductInfoTableByProductId(productID);
            ProductInfoBusiness.getInstance()
                .updateProductPack(context, productInfoTable, onUpdateDownListener);
        }

        return needUpdate;
    }

    private void postRemoveBinding(BridgeDevice bridgeDevice) {

        final DeviceTable device = bridgeDevice.legacyDevice;
        // Requires a logged-in user: the uid, the token and the device's data id are sent in the
        // unbinding request.
        UserTable userTable = MyApp.getInstance()
            .getCurrentUser();
        PostRemoveBinding postRemoveBinding = new PostRemoveBinding(userTable.getUid(), userTable.getToken(),
            device.getDataId());
        postRemoveBinding.setListener(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null) {
                    ToastUtils.showToast(R.string.binding_failed);
                } else {
                    int errcode = 0;
                    try {
                        errcode = response.getInt("errcode");
                        // Codes 0 and 400011 are both treated as success and remove the device
                        // locally. Any other code shows the server's errmsg text.
                        if (errcode == 0|| errcode == 400011) {
                            // 删除数据库中数据
                            DeviceDao.getInstance()
                                .delete(device);
                            // 删除内存数据
                            DeviceInfoManager.getInstance()
                                .removeDeviceInfo(device.getMac());
                            allDevices.remove(bridgeDevice);
                            // Same section adjustment as a local legacy delete: one fewer item
                            // ahead of the second section.
                            DeviceSectionedRecyclerAdapter.Section sections[] = sectionedRecyclerAdapter.getSections();
                            sections[1].firstPosition -= 1;
                            sectionedRecyclerAdapter.setSections(sections);
                            sectionedRecyclerAdapter.notifyDataSetChanged();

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
        postRemoveBinding.setErrorListener(
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Network errors show a no-connection message, a timeout message, or, for any
                    // other VolleyError, the generic remove-failed message.
                    if (volleyError instanceof NoConnectionError) {
                        ToastUtils.showToast("网络异常，请检查网络是否可用");
                    } else if (volleyError instanceof TimeoutError) {
                        ToastUtils.showToast("请求超时，请检查网络是否可用");
                    } else {
                        ToastUtils.showToast(R.string.remove_binding_failed);
                    }
                }
            });
        // The listeners above must be attached before execute, which sends the request.
        postRemoveBinding.execute();
    }

    public void editDevice(BridgeDevice device) {
        mCurrentEditDevice = device;
        if (fDialog == null) {
            // The positive button saves the name through changeDevice and hides the keyboard. It
            // is wired only once, because the dialog is cached.
            fDialog = new DeviceNameEditDialog(context, 0, (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        changeDevice();
                        InputMethodUtils.showOrHideInputMethod(context, mVDeviceName, false);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        break;
                }
            });
            mVDeviceName = fDialog.getEditText();
            fDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel,
                (dialog, which) -> {
                    InputMethodUtils.showOrHideInputMethod(context, mVDeviceName, false);
                });
            // The confirm button is enabled only while the field holds at least one character.
            // Clearing the field disables it, so an empty name is not confirmed.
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
                        if (s.toString()
                            .length() > 0) {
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

        // The field is prefilled with the current name. Camera entries return before the dialog
        // shows, so they cannot be renamed, although mCurrentEditDevice was already set.
        if (device.type == 0) {

            mVDeviceName.setText(device.legacyDevice.getDeviceName());

        } else if (device.type == 1) {

            mVDeviceName.setText(device.zigBeeDevice.deviceName);
        } else {
            return;
        }

        Editable editable = mVDeviceName.getText();
        // Puts the cursor after the prefilled name so that typing appends to it.
        Selection.setSelection(editable, editable.length());

        fDialog.show();
        // Delays the keyboard by 300 ms, through handler message 1, until the dialog is on screen.
        mHandler.sendEmptyMessageDelayed(1, 300);
    }


    private void changeDevice() {
        // An empty name only shows a toast and changes nothing.
        String deviceName = mVDeviceName.getText()
            .toString();
        if (TextUtils.isEmpty(deviceName)) {
            // 输入为空时
            ToastUtils.showToast(R.string.input_device_name_please);
        } else {
            // 修改设备名称
            //修改数据库


            if (mCurrentEditDevice.type == 0) {
                // Legacy renames update only the local database row.
                mCurrentEditDevice.legacyDevice.setDeviceName(deviceName);
                DeviceDao.getInstance()
                    .update(mCurrentEditDevice.legacyDevice);
            } else {
                Serial serial = MyApp.getInstance()
                    .getSerial();

                DeviceInfo deviceInfo = DeviceStateManager.getInstance()
                    .getDeviceInfo("" + mCurrentEditDevice.zigBeeDevice.deviceUId);
                // A ZigBee rename needs a live DeviceInfo. Without one it shows offline and
                // returns before anything is saved or refreshed.
                if (deviceInfo == null) {
                    ToastUtils.showToast("设备不在线");
                    return;
                }
                if (serial != null) {
                    // The name is sent as bytes in the platform default charset. Without a serial
                    // link only the local record changes.
                    serial.ChangeDeviceName(deviceInfo, deviceName.getBytes());
                }
                mCurrentEditDevice.zigBeeDevice.deviceName = deviceName;
                mCurrentEditDevice.zigBeeDevice.save();
            }
            // Refreshes every row so the new name appears wherever this device is shown.
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles a ZigBee device: a current state of 0x01 becomes 0x00, and any other state becomes
     * 0x01. A missing DeviceInfo shows a toast instead.
     */
    private void switchAction(Device device) {

        final DeviceInfo deviceInfo = DeviceStateManager.getInstance()
            .getDeviceInfo("" + device.deviceUId);
        if (deviceInfo == null) {

            ToastUtils.showToast("deviceInfo is null");
            return;
        }
        // 开关设备
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread after a 150 ms pause. The state is read when the thread
                // runs, not when the tap happens, and nothing is sent if no serial link exists.
                SystemClock.sleep(150);
                Serial serial = MyApp.getInstance()
                    .getSerial();
                if (serial != null) {
                    serial.setDeviceState(deviceInfo, (deviceInfo.getDeviceState() == 0x01) ? 0x00 :
                        0x01);
                }
            }
        }).start();
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        View deviceIconRoot;
        SwipeLayout swipeLayout;
        NetworkImageView deviceIcon;
        TextView name;
        TextView deviceState;
        TextView deleteTv;
        TextView renameTv;
        CheckedTextView toggle;
        /**
         * Set by the swipe listener when the menu starts opening or closing, and read after
         * relayouts to reopen the menu.
         */
        public boolean isOpenSwipeLayout;
        /**
         * The position from the most recent bind, read by the toggle click listener.
         */
        int position;
        /**
         * True once the swipe and global layout listeners are attached to this holder.
         */
        boolean listenersAdded;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            deviceIconRoot = itemView.findViewById(R.id.device_icon_root);
            deviceIcon = (NetworkImageView) itemView.findViewById(R.id.device_icon);
            name = (TextView) itemView.findViewById(R.id.name);

            deviceState = (TextView) itemView.findViewById(R.id.tv_device_state);
            deleteTv = (TextView) itemView.findViewById(R.id.tv_delete);
            renameTv = (TextView) itemView.findViewById(R.id.tv_rename);
            toggle = (CheckedTextView) itemView.findViewById(R.id.toggle);

            // The toggle carries its holder as its tag, so the shared toggle listener can find the
            // row's position.
            toggle.setTag(this);

        }

        /**
         * A hidden row is made invisible and sized to 0 by 0 so it takes no space. Showing it
         * restores full width and content height.
         */
        public void setVisibility(boolean visibility) {
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (visibility) {
                param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                param.width = RecyclerView.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.INVISIBLE);
                param.height = 0;
                param.width = 0;
            }
            // Reapplying the modified params makes the new size take effect in the next layout
            // pass.
            itemView.setLayoutParams(param);
        }
    }
}
