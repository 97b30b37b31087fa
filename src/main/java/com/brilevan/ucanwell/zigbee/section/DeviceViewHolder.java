/*
 * Renders one device row in an expandable RecyclerView list and handles every tap, toggle and long
 * press on it. A row holds one of three device kinds, chosen by BridgeDevice.type: 0 is a legacy
 * Wi‑Fi device stored as a DeviceTable, 1 is a ZigBee device whose live state comes from
 * DeviceStateManager, and any other value is a camera contact. bind must run before any listener
 * fires, because the click, toggle, edit and delete paths all read the bridgeDevice and positions
 * it stores. Opening a legacy device may first download or update a product package. The shared
 * openWhatAfterDownlandedProductPackage field then tells the download listeners whether to open
 * the control web page or the connection screen once the file arrives. The long-press menu leads
 * to renaming, which syncs the name locally and to the ZigBee serial link, and to deletion, which
 * unbinds on the server, deletes over serial or removes from the camera list before dropping the
 * row from the adapter.
 */
package com.brilevan.ucanwell.zigbee.section;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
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
import com.brilevan.ucanwell.zigbee.activity.DimmerLightActivity_;
import com.brilevan.ucanwell.zigbee.activity.DoorLockActivity_;
import com.brilevan.ucanwell.zigbee.activity.SceneBindActivity_;
import com.brilevan.ucanwell.zigbee.activity.SensorMsgActivity_;
import com.brilevan.ucanwell.zigbee.activity.SensorThermostatMsgActivity_;
import com.brilevan.ucanwell.zigbee.activity.TimerListActivity_;
import com.brilevan.ucanwell.zigbee.adapter.DeviceGroupAdapter;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;
import com.brilevan.ucanwell.zigbee.ipc.IpcModifyActivity_;
import com.brilevan.ucanwell.zigbee.ipc.IpcMonitorActivity_;
import com.brilevan.ucanwell.zigbee.ir.IRDeviceListActivity;
import com.brilevan.ucanwell.zigbee.jw.FList;
import com.brilevan.ucanwell.zigbee.jw.data.Contact;
import com.brilevan.ucanwell.zigbee.misc.NameLengthFilter;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Child row holder for DeviceGroupAdapter. A single instance is reused for many devices as the
 * list scrolls, so all per-device data lives in the fields that bind overwrites.
 */
public class DeviceViewHolder extends ChildViewHolder {

    /**
     * Values for openWhatAfterDownlandedProductPackage. They pick the screen the download
     * listeners open after a product package finishes downloading or updating.
     */
    private static final int OPEN_CONNECT = 0x100;
    private static final int OPEN_CONTROL = 0x101;

    private Context context;
    private DeviceGroupAdapter adapter;
    private int greyColor;
    private int blueColor;

    /**
     * Set by deviceClickListener before it starts any download, and read later by
     * onFileDownListener and onUpdateDownListener. Its value at the moment a download completes
     * decides whether the control web page or the connection activity opens.
     */
    private int openWhatAfterDownlandedProductPackage = OPEN_CONTROL;
    View deviceRoot;
    View deviceIconRoot;
    NetworkImageView deviceIcon;
    TextView name;
    TextView stateLabel, deviceState;
    CheckedTextView wifiStatusCheck;
    CheckedTextView toggle;
    ImageView expandIv;

    /**
     * The device shown by the current bind. Only the sub-field matching its type (legacyDevice,
     * zigBeeDevice or ipcDevice) is read anywhere in this class.
     */
    private BridgeDevice bridgeDevice;
    /**
     * Each holder builds its own loader, but all of them share the Volley request queue and the
     * BitmapCache instance, so a downloaded icon is cached across rows.
     */
    private ImageLoader imageLoader;

    /**
     * The long-press menu is rebuilt on every long press. menuList is filled once in the
     * constructor, and its index order must match the position switch in showMenuDialog: entry 0
     * edits and entry 1 deletes.
     */
    private ChoiceListDialog menuDialog;
    private ArrayList<String> menuList = new ArrayList<>();

    /**
     * The rename dialog and its text field are created lazily on the first editDevice call and
     * then reused for later binds of this holder.
     */
    private DeviceNameEditDialog fDialog;
    private EditText mVDeviceName;
    /**
     * Adapter coordinates recorded by bind. adapter.notifyChildChanged and adapter.remove use them
     * to refresh or remove this exact row.
     */
    private int parentPosition, childPosition;

    public boolean isOpenSwipeLayout;

    /**
     * Looks up all row views once and attaches the three listeners to them. The colours are
     * resolved here so bind can switch text colours cheaply.
     */
    public DeviceViewHolder(Context context, DeviceGroupAdapter adapter, @NonNull View itemView) {
        super(itemView);
        this.context = context;
        this.adapter = adapter;
        blueColor = context.getResources().getColor(R.color.blue_text);
        greyColor = context.getResources().getColor(R.color.gray_text);

        deviceRoot = itemView.findViewById(R.id.device_root);
        deviceIconRoot = itemView.findViewById(R.id.device_icon_root);
        deviceIcon = (NetworkImageView) itemView.findViewById(R.id.device_icon);
        name = (TextView) itemView.findViewById(R.id.name);
        stateLabel = (TextView) itemView.findViewById(R.id.tv_state_label);
        deviceState = (TextView) itemView.findViewById(R.id.tv_device_state);
        wifiStatusCheck = (CheckedTextView) itemView.findViewById(R.id.check_wifi_status);
        toggle = (CheckedTextView) itemView.findViewById(R.id.toggle);
        expandIv = (ImageView) itemView.findViewById(R.id.iv_expand);
        // Stores the holder on the toggle view so code holding only the view can get back to this
        // holder.
        toggle.setTag(this);

        imageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());

        deviceRoot.setOnClickListener(deviceClickListener);
        toggle.setOnClickListener(toggleClickListener);
        deviceRoot.setOnLongClickListener(longClickListener);

        // "Edit device" then "Delete device". This order gives positions 0 and 1 in the menu click
        // handler.
        menuList.add("修改设备");
        menuList.add("删除设备");
    }

    /**
     * Fills the row from bridgeDevice and records its adapter position. RecyclerView reuses
     * holders, so any view that a branch leaves untouched keeps whatever the previous bind set on
     * it.
     */
    public void bind(@NonNull BridgeDevice bridgeDevice, int parentPosition, int childPosition) {
        this.bridgeDevice = bridgeDevice;
        this.parentPosition = parentPosition;
        this.childPosition = childPosition;

        // Legacy Wi‑Fi device. Online state comes from DeviceManager, keyed by MAC address. The
        // on/off value comes from DeviceInfoManager, and the icon URL from the product table keyed
        // by the device's type.
        if (bridgeDevice.type == 0) {
            name.setText(bridgeDevice.legacyDevice.getDeviceName());
            toggle.setVisibility(View.GONE);
            expandIv.setVisibility(View.GONE);
            wifiStatusCheck.setVisibility(View.VISIBLE);
            DTDeviceState devicesState = DeviceManager.getDevicesState(bridgeDevice.legacyDevice.getMac());
            com.brilevan.ucanwell.device.DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(bridgeDevice.legacyDevice.getMac());
            // Stays empty when the product has no table entry. The default image set just below
            // then covers both the empty URL and any load error.
            String iconUrl = "";
            ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(bridgeDevice.legacyDevice.getType());
            if (productInfoTable != null) {
                iconUrl = productInfoTable.getIconUrl();
            }
            deviceIcon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
            deviceIcon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
            deviceIcon.setNeedRound(1);
            deviceIcon.setImageUrl(iconUrl, imageLoader);

            stateLabel.setVisibility(View.VISIBLE);
            deviceState.setVisibility(View.VISIBLE);
            //如果是没有绑定的设备 就直接显示离线
            if (devicesState != null && bridgeDevice.legacyDevice.getAccess() != 0) {
                // A MAC address beginning with "-1" marks a device that has never been given a
                // wireless network, as deleteDevice also assumes. It is always shown as offline
                // and off, whatever the push state says.
                if (bridgeDevice.legacyDevice.getMac().startsWith("-1")) {
                    wifiStatusCheck.setChecked(false);
                    wifiStatusCheck.setText("离线");
                    deviceState.setText("关");
                    deviceState.setTextColor(blueColor);
                } else {
                    // Reaching this check means the device has a push-state record, non-zero
                    // access and a real MAC address. The online flag then decides between showing
                    // live switch state and showing offline.
                    if (devicesState.isOnline()) {
                        wifiStatusCheck.setChecked(true);
                        wifiStatusCheck.setText("在线");

                        // A switch state of 0 shows "off" (关). Any other value shows "on" (开).
                        if (deviceInfo.getSwitchState() == 0) {
                            deviceState.setText("关");
                        } else {
                            deviceState.setText("开");
                        }
                        deviceState.setTextColor(blueColor);
                    } else {
                        wifiStatusCheck.setChecked(false);
                        wifiStatusCheck.setText("离线");
                        deviceState.setText("关");
                        deviceState.setTextColor(blueColor);
                    }
                }

            } else {
                // No push state, or access 0, which marks an unbound device. Either case shows
                // offline and off.
                wifiStatusCheck.setChecked(false);
                wifiStatusCheck.setText("离线");
                deviceState.setText("关");
                deviceState.setTextColor(blueColor);
            }
        } else if (bridgeDevice.type == 1) {

            // ZigBee device. Live values come from DeviceStateManager, keyed by the device UId as
            // a string. When that lookup returns null, the name is the only field this branch
            // sets.
            wifiStatusCheck.setVisibility(View.GONE);
            name.setText(bridgeDevice.zigBeeDevice.deviceName);

            DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(bridgeDevice.zigBeeDevice.deviceUId + "");

            if (deviceInfo != null) {
                // A device status above 0 means the device is online. The device state then
                // chooses between "closed" (已关闭) and "opened" (已打开). Many cases in the switch
                // below overwrite this text again.
                if (deviceInfo.getDeviceStatus() > 0) {
                    stateLabel.setVisibility(View.VISIBLE);
                    deviceState.setVisibility(View.VISIBLE);
                    deviceState.setTextColor(blueColor);
                    if (deviceInfo.getDeviceState() == 0) {
                        deviceState.setText("已关闭");
                    } else {
                        deviceState.setText("已打开");
                    }
                } else {
                    // An offline device gets grey "offline" text. Some cases below still replace
                    // it, for example the sensor cases, which write their alarm text in blue.
                    deviceState.setTextColor(greyColor);
                    deviceState.setText("离线");
                }
            }

            // Chooses icon, toggle, expand arrow and state text by the live device id. Ids not
            // listed keep whatever the earlier status block and the previous bind left in place.
            if (deviceInfo != null) {
                switch (deviceInfo.getDeviceId()) {

                    // The toggle mark is only updated while the device reports a non-zero status.
                    // For an offline device the mark keeps its previous value.
                    case 2:

                        deviceIcon.setLocalImageResource(R.drawable.list_icon_switch);
                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);
                        deviceState.setVisibility(View.VISIBLE);
                        if (deviceInfo.getDeviceStatus() != 0) {
                            if (deviceInfo.getDeviceState() == 0) {
                                toggle.setChecked(false);
                            } else {
                                toggle.setChecked(true);
                            }
                        }
                        break;

                    // Shows the expand arrow instead of a toggle and writes only online or offline
                    // text, so the open/closed text set earlier is replaced.
                    case 4:
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_switch);
                        stateLabel.setVisibility(View.VISIBLE);
                        toggle.setVisibility(View.GONE);
                        expandIv.setVisibility(View.VISIBLE);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            if (deviceInfo.getDeviceStatus() > 0) {
                                deviceState.setTextColor(blueColor);
                                deviceState.setText("在线");
                            } else {
                                deviceState.setTextColor(greyColor);
                                deviceState.setText("离线");
                            }
                        }
                        break;

                    // Bulb icon with a toggle. Device state 0 unchecks it and any other value
                    // checks it. The state text written by the earlier status block is kept.
                    case 257:

                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_bulb);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            deviceState.setTextColor(blueColor);
                            if (deviceInfo.getDeviceState() == 0) {
                                toggle.setChecked(false);
                            } else {
                                toggle.setChecked(true);
                            }
                        }
                        break;

                    case 514:

                        // Window icon. State 0 shows "off" (关), 1 shows "on" (开), and 2 shows
                        // "paused" (暂停) with the toggle still checked. Any other value leaves both
                        // the text and the mark unchanged.
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_window);
                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            deviceState.setTextColor(blueColor);
                            if (deviceInfo.getDeviceState() == 0) {// 关
                                deviceState.setText("关");
                                toggle.setChecked(false);
                            } else if (deviceInfo.getDeviceState() == 1) {//开
                                deviceState.setText("开");
                                toggle.setChecked(true);
                            } else if (deviceInfo.getDeviceState() == 2) {//暂停
                                deviceState.setText("暂停");
                                toggle.setChecked(true);
                            }
                        }
                        break;
                    // Plug icon. The toggle follows the same online-only rule as the switch case
                    // above.
                    case 9:

                        deviceIcon.setLocalImageResource(R.drawable.list_icon_plug);
                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);
                        deviceState.setVisibility(View.VISIBLE);
                        if (deviceInfo.getDeviceStatus() != 0) {
                            if (deviceInfo.getDeviceState() == 0) {
                                toggle.setChecked(false);
                            } else {
                                toggle.setChecked(true);
                            }
                        }
                        break;
                    // Security sensors share one device id and are told apart by zoneType. Each
                    // sub-case picks an icon and words its text from getSensorAlarm: 0 gives the
                    // normal wording and 1 gives the alarm wording.
                    case 1026:
                        switch (deviceInfo.zoneType) {
                            // -32768 and 40 share the smoke icon and the texts "normal" (正常) and
                            // "smoke present" (有烟雾).
                            case -32768:
                            case 40: // 烟雾传感器
                            {
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                // Only the two low bits of the sensor data matter here. For
                                // example, sensor data 0x04 gives alarm 0 and shows "normal".
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("正常");
                                } else {
                                    deviceState.setText("有烟雾");
                                }
                                break;
                            }
                            case -32767: {
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_co);
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("正常");
                                } else {
                                    deviceState.setText("气体泄露");
                                }
                                break;
                            }
                            case 43: {
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_gas);
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("正常");
                                } else {
                                    deviceState.setText("气体泄露");
                                }
                                break;
                            }
                            case 42: {
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_water);
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("水位正常");
                                } else {
                                    deviceState.setText("水位异常");
                                }
                                break;
                            }
                            case 44: {
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_emergency);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("正常");
                                } else {
                                    deviceState.setText("有紧急情况");
                                }
                                break;
                            }
                            // Zone types 0 and 13 both use this branch. Alarm 0 shows "nobody"
                            // (无人) and alarm 1 shows "someone present" (有人).
                            case 0:
                            case 13: {
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_hum);
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("无人");
                                } else {
                                    deviceState.setText("有人");
                                }
                                break;
                            }
                            // Door contact: alarm 0 shows "door contact closed" (门磁关) and alarm 1
                            // shows "door contact open" (门磁开).
                            case 21: {
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_door);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("门磁关");
                                } else {
                                    deviceState.setText("门磁开");
                                }
                                break;
                            }
                            // Alarm 0 shows "disarmed" (已撤防) and alarm 1 shows "armed" (已布防).
                            case 277: {
                                deviceIcon.setLocalImageResource(R.drawable.list_icon_security);
                                toggle.setVisibility(View.GONE);
                                expandIv.setVisibility(View.GONE);
                                stateLabel.setVisibility(View.VISIBLE);
                                deviceState.setVisibility(View.VISIBLE);
                                deviceState.setTextColor(blueColor);
                                int alarm = getSensorAlarm(deviceInfo.getSensordata());
                                if (alarm == 0) {
                                    deviceState.setText("已撤防");
                                } else {
                                    deviceState.setText("已布防");
                                }
                                break;
                            }
                            // Any other zone type keeps the icon and text from earlier steps.
                            default:
                                break;
                        }
                        break;

                    // Lock icon with an expand arrow and no toggle. Only online or offline text is
                    // shown, coloured blue or grey.
                    case 10: {
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_lock);
                        stateLabel.setVisibility(View.VISIBLE);
                        toggle.setVisibility(View.GONE);
                        expandIv.setVisibility(View.VISIBLE);
                        deviceState.setTextColor(blueColor);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            if (deviceInfo.getDeviceStatus() > 0) {
                                deviceState.setTextColor(blueColor);
                                deviceState.setText("在线");
                            } else {
                                deviceState.setTextColor(greyColor);
                                deviceState.setText("离线");
                            }
                        }
                        break;
                    }

                    // Remote-control icon. The layout and online/offline text are the same as for
                    // the lock case above.
                    case 353: {
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_remote_control);
                        stateLabel.setVisibility(View.VISIBLE);
                        toggle.setVisibility(View.GONE);
                        expandIv.setVisibility(View.VISIBLE);
                        deviceState.setTextColor(blueColor);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            if (deviceInfo.getDeviceStatus() > 0) {
                                deviceState.setTextColor(blueColor);
                                deviceState.setText("在线");
                            } else {
                                deviceState.setTextColor(greyColor);
                                deviceState.setText("离线");
                            }
                        }
                        break;
                    }

                    // Bulb icon with a toggle that follows device state: 0 unchecks it and
                    // anything else checks it.
                    case 528:
                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_bulb);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            deviceState.setTextColor(blueColor);
                            if (deviceInfo.getDeviceState() == 0) {
                                toggle.setChecked(false);
                            } else {
                                toggle.setChecked(true);
                            }
                        }
                        break;

                    case 544:
                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_bulb);
                        if (deviceInfo != null) {
                            deviceState.setVisibility(View.VISIBLE);
                            deviceState.setTextColor(blueColor);
                            if (deviceInfo.getDeviceState() == 0) {
                                toggle.setChecked(false);
                            } else {
                                toggle.setChecked(true);
                            }
                        }
                        break;

                    // Temperature and humidity sensor. The state label is hidden because the text
                    // carries its own labels. When the sensor data is 0, no text is written at
                    // all.
                    case 770: {
                        toggle.setVisibility(View.GONE);
                        expandIv.setVisibility(View.GONE);

                        deviceIcon.setLocalImageResource(R.drawable.list_icon_tem_hum);
                        if (deviceInfo != null) {
                            stateLabel.setVisibility(View.GONE);
                            deviceState.setVisibility(View.VISIBLE);
                            deviceState.setTextColor(blueColor);
                            if (deviceInfo.getSensordata() != 0) {
                                // 低16位为温度，高16位为湿度，单位均为0.01
                                int temperature = (int) ((double) (short) (deviceInfo.getSensordata() & 0xFFFF) / 100);
                                // The low 16 bits are read as a signed short, so temperatures
                                // below zero work. The cast to int truncates toward zero. For
                                // example, data (6000 << 16) | 2600 gives 26° and 60%, and a low
                                // half of 0xFF9C (-100) gives -1°. The high half is masked and is
                                // never negative.
                                int humidity = (int) ((double) (deviceInfo.getSensordata() >> 16 & 0xFFFF) / 100);

                                // The text is "温度:  26°  湿度:  60%". It uses double spaces so the
                                // span indices below can find each part.
                                String string = "温度:  " + temperature + "°  湿度:  " + humidity + "%";
                                SpannableString style = new SpannableString(string);

                                // firstIndex is the first space after "温度:" (temperature).
                                // isNowIndex is where "  湿度:  " (humidity) starts. lastIndex is
                                // the final space before the humidity value. With these, both
                                // labels become grey and both values blue.
                                int firstIndex = string.indexOf(" ");
                                int isNowIndex = string.indexOf("  湿度:  ");
                                int lastIndex = string.lastIndexOf(" ");
                                // All three indices are always positive for this fixed format. The
                                // check only protects the setSpan calls if the format ever
                                // changes.
                                if (firstIndex > 0 && isNowIndex > 0 && lastIndex > 0) {
                                    style.setSpan(new ForegroundColorSpan(greyColor), 0, firstIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    style.setSpan(new ForegroundColorSpan(blueColor), firstIndex, isNowIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    style.setSpan(new ForegroundColorSpan(greyColor), isNowIndex, lastIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                    style.setSpan(new ForegroundColorSpan(blueColor), lastIndex, string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                }
                                deviceState.setText(style);
                            }
                        }
                        break;
                    }

                    // Light sensor: the raw sensor data is shown as the light intensity value,
                    // without scaling.
                    case 262:
                        int light = deviceInfo.getSensordata();
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_optical_sensor);

                        toggle.setVisibility(View.GONE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.GONE);

                        deviceState.setVisibility(View.VISIBLE);
                        deviceState.setTextColor(blueColor);
                        String sLight = "光照强度: " + light;
                        SpannableString style = new SpannableString(sLight);
                        // In "光照强度: " (light intensity) the first space comes right after the
                        // colon, at index 5. The label up to it is coloured grey and the number
                        // after it blue.
                        int firstIndex = sLight.indexOf(" ");

                        if (firstIndex > 0) {
                            style.setSpan(new ForegroundColorSpan(greyColor), 0, firstIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            style.setSpan(new ForegroundColorSpan(blueColor), firstIndex, sLight.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        deviceState.setText(style);

                        break;
                    // Sound-and-light alarm icon. Device state 0 shows "normal" (正常) and an
                    // unchecked toggle. Any other state shows "alarm" (报警) and a checked toggle.
                    case 1027:
                        deviceIcon.setLocalImageResource(R.drawable.list_icon_sound_light);

                        toggle.setVisibility(View.VISIBLE);
                        expandIv.setVisibility(View.GONE);
                        stateLabel.setVisibility(View.VISIBLE);

                        deviceState.setVisibility(View.VISIBLE);
                        deviceState.setTextColor(blueColor);
                        if (deviceInfo.getDeviceState() == 0) {
                            deviceState.setText("正常");
                        } else {
                            deviceState.setText("报警");
                        }
                        if (deviceInfo.getDeviceState() == 0) {
                            toggle.setChecked(false);
                        } else {
                            toggle.setChecked(true);
                        }
                        break;
                }
            }
        } else {//摄像头
            // Camera row: name and a fixed icon only. The toggle, expand arrow, state texts and
            // Wi‑Fi badge are all hidden.
            name.setText(bridgeDevice.ipcDevice.getContactName());
            toggle.setVisibility(View.GONE);
            expandIv.setVisibility(View.GONE);
            deviceState.setVisibility(View.GONE);
            stateLabel.setVisibility(View.GONE);
            wifiStatusCheck.setVisibility(View.GONE);
            deviceIcon.setImageResource(R.drawable.list_icon_ipc);
        }
    }

    // 门磁等等报警器的状态
    public static int getSensorAlarm(int paramInt) {
        // Returns 1 when bit 0 or bit 1 of the sensor data is set, otherwise 0. For example, 0x01,
        // 0x02 and 0x03 give 1, while 0x04 and 0 give 0.
        int alarm = 0;
        if (((paramInt & 0x01) == 1) || ((paramInt & 0x02) == 2)) {
            alarm = 1;
        }
        return alarm;
    }

    /**
     * Called only from the toggle listener, and only for ZigBee rows. It does not touch the toggle
     * view; the toggle mark changes only when bind runs again after new state arrives.
     */
    private void switchAction(final Device deviceInfoTable) {

        // Live state is needed to know the current on/off value. Without it a toast is shown and
        // no command is sent.
        final DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(deviceInfoTable.deviceUId + "");
        if (deviceInfo == null) {
            ToastUtils.showToast("deviceInfo is null");
            return;
        }

        // The serial command runs on a new thread so the wait and the write do not block the UI
        // thread.
        new Thread(() -> {
            SystemClock.sleep(150);
            // Inverts the state: any value above 0 sends 0, and 0 or below sends 1. For example, a
            // device in state 2 is sent 0.
            MyApp.getInstance().getSerial().setDeviceState(deviceInfo, (deviceInfo.getDeviceState() > 0) ? 0 : 1);
        }).start();
    }

    /********************************
     * 当要跳转到设备控制界面时，如果本地没有全局包或对应产品的控制页面程序包，就去下载;
     * 返回true表示需要下载对应的资源包.
     * 通过产品的ProductId找到对应的产品,然后下载
     *********************************************************/
    public boolean downloadProductPackIfNeed(int productId) {
        // A download is needed unless both the global pack and this product's pack are already on
        // disk. It returns true when a download has started, and the caller then waits for
        // onFileDownListener instead of opening a screen itself.
        boolean needDownload = !(ProductInfoBusiness.getInstance().hasGlobalPack() && ProductInfoBusiness.getInstance().hasProductPack(productId));
        if (needDownload) {
            ProductInfoTable table = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(productId);
            ProductInfoBusiness.getInstance().downloadProductPack(context, table, onFileDownListener);
        }
        // The caller runs updateProductPackIfNeed only when this returns false. This way a missing
        // pack is downloaded before any update check.
        return needDownload;
    }

    public boolean updateProductPackIfNeed(int productId) {
        // An update is needed if either the global pack or the product pack has a newer version.
        // When it returns true, onUpdateDownListener opens the screen after the update finishes.
        boolean needUpdate = ProductInfoBusiness.getInstance().hasNewGlobalPack() || ProductInfoBusiness.getInstance().hasNewProductPack(productId);
        if (needUpdate) {
            ProductInfoTable table = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(productId);
            ProductInfoBusiness.getInstance().updateProductPack(context, table, onUpdateDownListener);
        }
        return needUpdate;
    }

    /**
     * Completion callback for first-time pack downloads. Cancelling does nothing, so the user
     * stays on the list without a screen being opened.
     */
    public DownloadProductPackDialog.OnFileDownListener onFileDownListener = new DownloadProductPackDialog.OnFileDownListener() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onError() {
            ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        }

        @Override
        public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
            // The branch reads the shared field at completion time, not at the time of the click.
            // The OPEN_CONNECT branch takes the device name from MyApp's current control device,
            // which deviceClickListener sets before it starts the download.
            if (openWhatAfterDownlandedProductPackage == OPEN_CONTROL) {

                String root = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
                String url = "file://" + root + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                //打开设备控制页面
                ActivityShowUtils.showDeviceWebViewActivity(context, url, root, false);
            } else if (openWhatAfterDownlandedProductPackage == OPEN_CONNECT) {
                DeviceConnectionActivity_.intent(context).deviceName(MyApp.getInstance().getCurrentControlDevice().getDeviceName()).start();
            }
        }

    };

    /**
     * Callback for pack updates. It behaves the same as onFileDownListener, with the same error
     * toast and the same choice of screen after completion.
     */
    public DownloadProductPackDialog.OnFileDownListener onUpdateDownListener = new DownloadProductPackDialog.OnFileDownListener() {
        @Override
        public void onCancel() {

        }

        @Override
        public void onError() {
            ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
        }

        @Override
        public void onResult(ProductInfoTable productInfoTable, String saveFilePath) {
            if (openWhatAfterDownlandedProductPackage == OPEN_CONTROL) {

                String root = ProductInfoBusiness.getInstance().getProductPackDir(productInfoTable.getProductID());
                String url = "file://" + root + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                ActivityShowUtils.showDeviceWebViewActivity(context, url, root, false);
            } else if (openWhatAfterDownlandedProductPackage == OPEN_CONNECT) {
                DeviceConnectionActivity_.intent(context).deviceName(MyApp.getInstance().getCurrentControlDevice().getDeviceName()).start();
            }
        }
    };


    /**
     * Delayed message 1 opens the soft keyboard on the name field. editDevice posts it 300 ms
     * after showing the dialog so the field is on screen first. The same handler is also passed to
     * FList.delete when a camera is deleted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                InputMethodUtils.showOrHideInputMethod((Activity) context, mVDeviceName, true);
            }
        }
    };

    /**
     * Cameras go to their own modify activity with the contact as an extra. The other two device
     * kinds open the shared rename dialog, pre-filled with the current name.
     */
    public void editDevice() {
        if (bridgeDevice.type == 2) {
            Intent modify = new Intent();//设备修改
            modify.setClass(context, IpcModifyActivity_.class);
            modify.putExtra("contact", bridgeDevice.ipcDevice);//摄像头联系人
            modify.putExtra("isEditorWifiPwd", false);
            context.startActivity(modify);
        } else {
            // The dialog, its length filter, its button handlers and its text watcher are all set
            // up only once per holder. Later calls just refill the text and show the dialog again.
            if (fDialog == null) {
                // The positive button saves the new name through changeDevice and then hides the
                // keyboard.
                fDialog = new DeviceNameEditDialog(context, 0, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        changeDevice();
                        InputMethodUtils.showOrHideInputMethod((Activity) context, mVDeviceName, false);
                    }
                });
                mVDeviceName = fDialog.getEditText();
                // Limits the name using NameLengthFilter with a limit of 10.
                InputFilter[] filters = {new NameLengthFilter(10)};
                mVDeviceName.setFilters(filters);
                fDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel, (dialog, which) -> {
                    InputMethodUtils.showOrHideInputMethod((Activity) context, mVDeviceName, false);
                });
                // Keeps the positive button enabled only while the field holds at least one
                // character, so an empty name cannot be confirmed.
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
            // The name is refilled on every call because the same holder, and so the same dialog,
            // may now show a different device.
            if (bridgeDevice.type == 0) {
                mVDeviceName.setText(bridgeDevice.legacyDevice.getDeviceName());
            } else if (bridgeDevice.type == 1) {
                mVDeviceName.setText(bridgeDevice.zigBeeDevice.deviceName);
            }
            // Moves the cursor to the end of the pre-filled name so the user can append to it or
            // delete from it.
            Editable editable = mVDeviceName.getText();
            Selection.setSelection(editable, editable.length());
            fDialog.show();
            handler.sendEmptyMessageDelayed(1, 300);
        }
    }

    /**
     * Runs when the dialog's positive button is pressed. The text watcher already blocks empty
     * text, and the empty check here shows a toast as a second guard.
     */
    private void changeDevice() {
        String deviceName = mVDeviceName.getText().toString();
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(R.string.input_device_name_please);
        } else {
            // A legacy device is renamed only in the local database and in the row's name view. No
            // network call is made for it.
            if (bridgeDevice.type == 0) {
                bridgeDevice.legacyDevice.setDeviceName(deviceName);
                name.setText(deviceName);
                DeviceDao.getInstance().update(bridgeDevice.legacyDevice);
            } else if (bridgeDevice.type == 1) {
                // A ZigBee rename needs live device info. Without it, a "device offline" toast is
                // shown and nothing is saved.
                Serial serial = MyApp.getInstance().getSerial();
                DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(bridgeDevice.zigBeeDevice.deviceUId + "");
                if (deviceInfo == null) {
                    ToastUtils.showToast("设备不在线");
                } else {
                    // The name is sent as bytes in the platform default charset. The local record
                    // is then saved and the row refreshed even when there is no serial connection.
                    if (serial != null) serial.ChangeDeviceName(deviceInfo, deviceName.getBytes());
                    bridgeDevice.zigBeeDevice.deviceName = deviceName;
                    bridgeDevice.zigBeeDevice.save();
                    name.setText(deviceName);
                    // Redraws this row through the adapter so the list reflects the saved name.
                    adapter.notifyChildChanged(parentPosition, childPosition);
                }
            }
        }
    }

    /*************************************************************
     * 删除设备解除绑定
     *************************************************************/
    public void deleteDevice() {
        // Each device kind has its own removal path. Any exception is printed and swallowed, so a
        // failure partway through leaves the list in whatever state it had reached.
        try {
            if (bridgeDevice.type == 0) {
                DeviceTable table = bridgeDevice.legacyDevice;
                // A device with a "-1" MAC was never configured on a network, so it is removed
                // locally without a server call. Every other legacy device waits for
                // postRemoveBinding to succeed before its row is removed.
                if (table.getMac().startsWith("-1")) {
                    // 没有配置无线网络的设备, 直接删除.
                    DeviceDao.getInstance().delete(table);
                    DeviceInfoManager.getInstance().removeDeviceInfo(table.getMac());
                    adapter.remove(parentPosition, childPosition);
                } else {
                    postRemoveBinding();
                }
            } else if (bridgeDevice.type == 1) {
                Device zigbeeDevice = bridgeDevice.zigBeeDevice ;
                Serial serial = MyApp.getInstance().getSerial();
                // An offline ZigBee device cannot be deleted. The method returns before the local
                // record or the row is touched.
                DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(zigbeeDevice.deviceUId + "");
                if (deviceInfo == null) {
                    ToastUtils.showToast("设备不在线");
                    return;
                }
                // The local record and the list row are removed first. The serial delete then runs
                // on a background thread, and its outcome is not reported back.
                zigbeeDevice.delete();
                adapter.remove(parentPosition, childPosition);
                if (serial != null) {
                    new Thread(() -> serial.deleteDevice(deviceInfo)).start();
                }
            }else {
                // Cameras are removed from the FList contact list and from the adapter. A null
                // contact leaves both unchanged.
                Contact contact = bridgeDevice.ipcDevice;
                if (contact != null) {
                    FList.getInstance().delete(contact, childPosition, handler);
                    adapter.remove(parentPosition, childPosition);
                }
            }
            prg.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress dialog that deleteDevice dismisses at the end of its try block.
     */
    private ProgressDialog prg;// 加载
    /***
     * 解除服务器上的绑定
     */
    private void postRemoveBinding() {
        // Asks the server to unbind the legacy device, using the current user's uid and token and
        // the device's data id. The local record is deleted only if the response reports success.
        DeviceTable table = bridgeDevice.legacyDevice;
        UserTable user = MyApp.getInstance().getCurrentUser();
        PostRemoveBinding task = new PostRemoveBinding(user.getUid(), user.getToken(), table.getDataId());
        task.setListener(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // A null response is reported with the binding_failed string. A response missing
                // errcode throws and falls through to remove_binding_failed in the catch block.
                JSONObject jsonObject = (JSONObject) response;
                if (jsonObject == null) {
                    ToastUtils.showToast(R.string.binding_failed);
                } else {
                    try {
                        int errcode = jsonObject.getInt("errcode");
                        // errcode 0 and 400011 both lead to deleting the local record, clearing
                        // its cached info and removing the row. Any other code shows the server's
                        // errmsg text.
                        if (errcode == 0 || errcode == 400011) {
                            DeviceDao.getInstance().delete(table);
                            DeviceInfoManager.getInstance().removeDeviceInfo(table.getMac());
                            adapter.remove(parentPosition, childPosition);
                        } else {
                            String errmsg = jsonObject.getString("errmsg");
                            ToastUtils.showToast(errmsg);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ToastUtils.showToast(R.string.remove_binding_failed);
                    }
                }
            }
        });
        // Network failures get a toast: no connection and timeout each have their own message, and
        // every other Volley error shows remove_binding_failed.
        task.setErrorListener(error -> {
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else {
                ToastUtils.showToast(R.string.remove_binding_failed);
            }
        });
        task.execute();
    }

    /**
     * Opens the screen for the tapped device. Legacy devices go through the product-pack download
     * and update checks, ZigBee devices are routed by stored device id, and cameras open the
     * monitor activity.
     */
    private View.OnClickListener deviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = null;
            if (bridgeDevice.type == 0) {

                DeviceTable table = bridgeDevice.legacyDevice;//旧设备表
                // Must be set before any download starts, because the OPEN_CONNECT path in the
                // download listeners reads the device name from this current control device.
                MyApp.getInstance().setCurrentControlDevice(table);
                openWhatAfterDownlandedProductPackage = OPEN_CONTROL;
                String mac = table.getMac();
                /******************************************************
                 * 判断设备是否绑定了无线网络和是否已经连接上了,没有的话，
                 * 跳转到设备连接界面
                 *****************************************************/
                if (table.getAccess() == 0 || TextUtils.isEmpty(table.getMac()) || mac.startsWith("-1")) {

                    // A device with no access, an empty MAC or a "-1" MAC opens the connection
                    // screen instead of the control page. If a pack download or update starts, the
                    // listener opens the connection screen when it finishes.
                    openWhatAfterDownlandedProductPackage = OPEN_CONNECT;
                    boolean download = downloadProductPackIfNeed(table.getType());
                    if (!download) {
                        //确认没有下载之后才去判断是否要更新新版本
                        boolean needUpdate = updateProductPackIfNeed(table.getType());
                        if (!needUpdate) {
                            // The pack is present and current, so the connection activity opens
                            // straight away.
                            DeviceConnectionActivity_.intent(context).deviceName(table.getDeviceName()).start();//设备连接界面
                        }
                    }

                } else {
                    /*******************************************************
                     * 本地没有网页控制包就去下载
                     ********************************************************/
                    boolean download = downloadProductPackIfNeed(table.getType());
                    // For a configured device, the control page opens right away only when no
                    // download and no update had to start. Otherwise onResult opens it later.
                    if (!download) {
                        boolean needUpdate = updateProductPackIfNeed(table.getType());
                        if (!needUpdate) {
                            String root = ProductInfoBusiness.getInstance().getProductPackDir(table.getType());//获取产品对应的包路径
                            String url = "file://" + root + ProductInfoBusiness.getInstance().getDeviceWebViewIndexPath();
                            //打开设备控制页面
                            ActivityShowUtils.showDeviceWebViewActivity(context, url, root, false);
                        }
                    }
                }
            } else if (bridgeDevice.type == 1) {

                Device deviceInfoTable = bridgeDevice.zigBeeDevice;
                DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo(deviceInfoTable.deviceUId + "");
                // The device is recorded as current before the offline check, so it is set even
                // when the screen does not open.
                MyApp.getInstance().setCurrentZigbeeDevice(deviceInfoTable);
                // A missing live record or a status of 0 counts as offline. A toast is shown and
                // nothing opens.
                if (deviceInfo == null || deviceInfo.getDeviceStatus() == 0) {
                    ToastUtils.showToast("设备已离线！");
                    return;
                }
                // Routes by the stored deviceId of the local record, not by the live id that bind
                // uses. Most targets receive the live DeviceInfo under "device" or
                // "extra_device_info".
                switch (deviceInfoTable.deviceId) {

                    case 2:
                        intent = new Intent(context, TimerListActivity_.class);
                        intent.putExtra("device", deviceInfo);
                        break;

                    case 4:
                        intent = new Intent(context, SceneBindActivity_.class);
                        intent.putExtra("device", deviceInfo);
                        break;

                    case 257:
                        intent = new Intent(context, DimmerLightActivity_.class);
                        intent.putExtra("device", deviceInfo);
                        break;

                    // Curtain control, per the existing comment. The device info is stored in
                    // MyApp.mCurrentDeviceInfo, and the page is loaded from the app's bundled
                    // assets instead of a downloaded pack.
                    case 514:

                       //窗帘控制

                        MyApp.mCurrentDeviceInfo = deviceInfo;

                        //控制页面所在目录
                        String url = "file:///android_asset/product/sjg";
                        //窗帘控制页面
                        String winHtml = url + "/view_zh-cn/win.html";


                        // The current device state is passed to the web page activity along with
                        // the page path.
                        int deviceState = 1;
                        if (deviceInfo != null) {
                            deviceState = deviceInfo.getDeviceState();
                        }
                        ActivityShowUtils.showDeviceWebViewActivity(context, winHtml, "view_zh-cn/win.html", url, false, 1, deviceState);

                        break;

                    case 9:

                        intent = new Intent(context, TimerListActivity_.class);
                        intent.putExtra("device", deviceInfo);
                        break;

                    case 1026://安防
                        intent = new Intent(context, SensorMsgActivity_.class);
                        intent.putExtra("extra_device_info", deviceInfo);
                        break;
                    case 528://彩色灯泡
                        intent = new Intent(context, ColorfulLightActivity_.class);
                        intent.putExtra("device", deviceInfo);
                        intent.putExtra("type", 1);
                        break;

                    case 770://温湿度
                    case 567718:
                        intent = new Intent(context, SensorThermostatMsgActivity_.class);
                        intent.putExtra("extra_device_info", deviceInfo);
                        break;
                    case 10://门锁

                        intent = new Intent(context, DoorLockActivity_.class);
                        intent.putExtra("extra_device_info", deviceInfo);
                        break;

                    case 544://彩色灯泡

                        intent = new Intent(context, ColorfulLightActivity_.class);
                        intent.putExtra("device", deviceInfo);
                        intent.putExtra("type", 2);
                        break;
                    case 353://红外遥控
                        // The IR list activity receives no extras. It reads the device from
                        // MyApp.mCurrentDeviceInfo, which is set just above.
                        MyApp.mCurrentDeviceInfo = deviceInfo;
                        intent = new Intent(context, IRDeviceListActivity.class);
                        break;
                    default:
                        break;
                }
                // Device ids not listed, and the curtain case that opens its own page, leave the
                // intent null, so no activity is started here.
                if (intent != null) {
                    context.startActivity(intent);
                }
            } else {
                intent = new Intent(context, IpcMonitorActivity_.class);
                Contact contact = bridgeDevice.ipcDevice;
                // A row without a camera contact shows "camera offline" instead of opening the
                // monitor.
                if (contact == null) {
                    ToastUtils.showToast("摄像头已离线！");
                } else {
                    intent.putExtra("contact", contact);
                    context.startActivity(intent);
                }
            }
        }
    };

    /**
     * Only ZigBee rows send a command when the toggle is tapped. Taps on the toggle of other kinds
     * do nothing.
     */
    private View.OnClickListener toggleClickListener = v -> {
        if (bridgeDevice.type == 1) {
            switchAction(bridgeDevice.zigBeeDevice);
        }
    };

    /**
     * Returning true consumes the long press, so deviceRoot does not also fire its normal click.
     */
    private View.OnLongClickListener longClickListener = v -> {
        showMenuDialog();
        return true;
    };

    /**
     * Cancels any menu still showing before building a new one, so two menus are never stacked for
     * this holder.
     */
    public void showMenuDialog() {
        if (menuDialog != null) {
            if (menuDialog.isShowing()) {
                menuDialog.cancel();
            }
        }
        // The context must be an Activity, because the dialog constructor takes one.
        menuDialog = new ChoiceListDialog((Activity) context, menuList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        editDevice();
                        break;
                    case 1:
                        // The menu is closed before deleting. Editing leaves the menu open under
                        // the rename dialog.
                        menuDialog.dismiss();
                        deleteDevice();
                        break;
                    default:
                        break;
                }
            }
        });
        menuDialog.show();
    }

    /**
     * Hides or shows the row by changing its layout size. When hidden, the row is INVISIBLE with
     * zero width and height, so it takes no space. Showing it restores full width and content
     * height.
     */
    public void setVisibility(boolean isVisible) {
        // 利用LayoutParams对象设置LayoutParams改变View大小达到收缩效果
        RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        if (isVisible) {
            param.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            param.width = RecyclerView.LayoutParams.MATCH_PARENT;
            itemView.setVisibility(View.VISIBLE);

        } else {
            itemView.setVisibility(View.INVISIBLE);
            param.height = 0;
            param.width = 0;
        }
        // Assigning the params back makes the item measure and lay out again at the new size.
        itemView.setLayoutParams(param);
    }
}
