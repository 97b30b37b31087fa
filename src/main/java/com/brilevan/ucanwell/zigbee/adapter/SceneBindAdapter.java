/*
 * Backs a two-group expandable list in which the device held in deviceInfo is bound either to one
 * scene (group 0) or to up to three other devices (group 1). getGroupView and getChildView draw
 * the rows and mark checked ones from the shared checkedGroupPosition and
 * checkedSceneOrDeviceIdList. onChildClick updates that selection at once, refreshes the list,
 * shows a progress dialog and calls saveBind. saveBind runs the serial call on a new thread, then
 * on the UI thread reports the result, closes the dialog and undoes the click on failure. The
 * context must be an Activity, because saveBind casts it to post back to the UI thread.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.zigbee.activity.SceneAddActivity;
import com.brilevan.ucanwell.zigbee.db.Device;
import com.brilevan.ucanwell.zigbee.db.Scene;
import com.eltezo.utils.DeviceStateManager;
import com.eltezo.zllctl.DeviceInfo;
import com.eltezo.zllctl.Serial;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene binding dialogue data adapter
 */
public class SceneBindAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {

    private Context context;

    /**
     * Device being configured; it is the first argument of every serial call in saveBind.
     */
    private DeviceInfo deviceInfo;
    
    /** 情景列表 */
    private List<Scene> sceneList;
    /** 设备列表 */
    private List<Device> deviceList;

    /** 被选择分组的索引 */
    private int checkedGroupPosition = -1;
    /** 被选择的情景Id或设备Id */
    private List<Integer> checkedSceneOrDeviceIdList = new ArrayList<>();

    /**
     * The id list reference is stored as given, so the in-place changes made by onChildClick and
     * saveBind are seen by whoever passed it in.
     */
    public SceneBindAdapter(Context context, DeviceInfo deviceInfo, List<Scene> sceneList, List<Device> deviceList, int checkedGroupPosition, List<Integer> checkedSceneOrDeviceIdList) {
        this.deviceInfo = deviceInfo;
        this.sceneList = sceneList;
        this.deviceList = deviceList;
        this.context = context;
        this.checkedGroupPosition = checkedGroupPosition;
        this.checkedSceneOrDeviceIdList = checkedSceneOrDeviceIdList;
    }

    /**
     * Only changes which group shows checks; it does not call notifyDataSetChanged, so the caller
     * must refresh the list.
     */
    public void setCheckedGroupPosition(int checkedGroupPosition) {
        this.checkedGroupPosition = checkedGroupPosition;
    }

    @Override
    public int getGroupCount() {
        // Group 0 is scenes and group 1 is devices; every other group test treats any nonzero
        // position as the device group.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0 ? sceneList.size() : deviceList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Rows are drawn straight from sceneList and deviceList by position, so group and child
        // objects and ids are not needed here.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_head_scene_bind_list, null);
        }
        // Header views are recycled, so the title is set on every call.
        if (groupPosition == 0) {
            ((TextView) convertView.findViewById(R.id.name)).setText(R.string.select_binding_scene);
        } else {
            ((TextView) convertView.findViewById(R.id.name)).setText(R.string.select_binding_device);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Holder holder = null;
        // The Holder is kept in the row's tag, so findViewById runs only when a row is first
        // inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_bind_list, null);
            holder = new Holder();
            holder.deviceIcon = (NetworkImageView) convertView.findViewById(R.id.device_icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.check = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Scene ids and device uIds share one checked list, so the group check below keeps equal
        // ids from the two lists apart.
        int sceneOrDeviceId = 0;
        if (groupPosition == 0) {
            Scene scene = sceneList.get(childPosition);
            sceneOrDeviceId = scene.sceneId;
            // 如果有#号，说明是自己使用的图片名后面需要把#号及其后面的去掉
            int sharpIndex = scene.sceneName.lastIndexOf("#");
            String sceneName = scene.sceneName;
            // The name is cut at the last '#', e.g. "Kitchen#3" shows as "Kitchen" and "A#B#2" as
            // "A#B"; a name without '#' is shown whole.
            if (sharpIndex >= 0 && sharpIndex < scene.sceneName.length()) {
                sceneName = scene.sceneName.substring(0, sharpIndex);
            }
            holder.name.setText(sceneName);
            setSceneIcon(holder.deviceIcon, scene);
        } else {
            Device device = deviceList.get(childPosition);
            sceneOrDeviceId = device.deviceUId;
            holder.name.setText(device.deviceName);
            setDeviceIcon(holder.deviceIcon, device);
        }
        // 设置选中
        if (groupPosition == checkedGroupPosition && checkedSceneOrDeviceIdList.contains(sceneOrDeviceId)) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows keep their earlier visibility, so the check must be hidden explicitly.
            holder.check.setVisibility(View.GONE);
        }
        return convertView;
    }

    private void setSceneIcon(NetworkImageView deviceIcon, Scene scene) {
        // #号后面是图片序号
        int sharpIndex = scene.sceneName.lastIndexOf("#");
        int sceneImgNo = 0;
        if (sharpIndex >= 0 && sharpIndex < scene.sceneName.length()) {
            // Text after the last '#' that is not an integer, e.g. for "Hall#", uses image 0.
            try {
                sceneImgNo = Integer.valueOf(scene.sceneName.substring(sharpIndex + 1));
            } catch (NumberFormatException e) {
                sceneImgNo = 0;
            }
        }
        // The number wraps into the image array and a negative one is made positive; with an array
        // of 8, "Room#10" gives 2 and "Room#-3" gives 3. A suffix too large for an int throws
        // NumberFormatException and uses 0.
        sceneImgNo = Math.abs(sceneImgNo % SceneAddActivity.sceneImg.length);
        deviceIcon.setLocalImageResource(SceneAddActivity.sceneImg[sceneImgNo]);
    }

    private void setDeviceIcon(NetworkImageView deviceIcon, Device device) {
        // Device state is looked up by the decimal string of deviceUId.
        DeviceInfo deviceInfo = DeviceStateManager.getInstance().getDeviceInfo("" + device.deviceUId);
        // If the id is unknown or the device id is unlisted, no image is set, so the row's icon
        // stays cleared.
        deviceIcon.setLocalImageResource(0);
        if (deviceInfo != null) {
            // Several ids share an image, e.g. 528, 544 and 257 all show the bulb, and 2 and 4
            // both show the switch.
            switch (deviceInfo.getDeviceId()) {
            case 770:
                // 温湿度设备
                deviceIcon.setLocalImageResource(R.drawable.list_icon_tem_hum);
                break;
            case 262:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_optical_sensor);
                break;
            case 353:
                // 遥控器
                deviceIcon.setLocalImageResource(R.drawable.list_icon_remote_control);
                break;
            case 528:
            case 544:
            case 257:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_bulb);
                break;
            case 2:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_switch);
                break;
            case 514:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_window);
                break;
            case 4:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_switch);
                break;
            case 10:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_lock);
                break;
            case 9:
                deviceIcon.setLocalImageResource(R.drawable.list_icon_plug);
                break;
            case 1026:
                // The 0x8000 and 0x8001 labels are cast to short, giving -32768 and -32767, so
                // they match zoneType as a signed 16-bit value.
                switch (deviceInfo.zoneType) {
                case (short) 0x000d:// 湿度
                // Zone type 0 shares the image of 0x000d.
                case 0:
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_hum);
                    break;
                case (short) 0x0015:// 门磁
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_door);
                    break;
                case (short) 0x0028:// SmokeSensor
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);
                    break;
                case (short) 0x002a:// WaterSensor
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_water);
                    break;
                case (short) 0x002b:// GasSensor
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_gas);
                    break;
                case (short) 0x002c:// 紧急按钮
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_emergency);
                    break;
                case (short) 0x0115:
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_security);
                    break;
                case (short) 0x8000:// 烟感
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_smoke);
                    break;
                case (short) 0x8001:
                    deviceIcon.setLocalImageResource(R.drawable.list_icon_co);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // A scene click replaces the selection with that scene and never unchecks it. A device
        // click first clears the list when the scene group was checked, then toggles: with [5, 7,
        // 9] checked, clicking 7 leaves [5, 9] and unbinds 7, while clicking 11 shows the limit
        // toast and changes nothing.
        Boolean isUnbind = false;
        int sceneOrDeviceId = 0;
        if (groupPosition == 0) {
            checkedSceneOrDeviceIdList.clear();
            sceneOrDeviceId = sceneList.get(childPosition).sceneId;
            checkedSceneOrDeviceIdList.add(sceneOrDeviceId);
        } else {
            if (checkedGroupPosition != groupPosition) {
                checkedSceneOrDeviceIdList.clear();
            }
            Device device = deviceList.get(childPosition);
            sceneOrDeviceId = device.deviceUId;
            if (checkedSceneOrDeviceIdList.contains(sceneOrDeviceId)) {
                // Integer.valueOf makes this remove(Object) by value; a bare int would call
                // remove(int) and remove by index.
                checkedSceneOrDeviceIdList.remove(Integer.valueOf(sceneOrDeviceId));
                isUnbind = true;
                showPrg();
            } else {
                isUnbind = false;
                if (checkedSceneOrDeviceIdList.size() >= 3) {
                    ToastUtils.showToast("最多可以绑定3个设备！");
                    // Returns before checkedGroupPosition is updated or anything is saved.
                    return false;
                } else {
                    checkedSceneOrDeviceIdList.add(sceneOrDeviceId);
                    showPrg();
                }
            }
        }
        // The selection is shown before saving, and saveBind undoes it if the save fails.
        checkedGroupPosition = groupPosition;
        notifyDataSetChanged();
        saveBind(checkedGroupPosition, sceneOrDeviceId, isUnbind);
        return true;
    }

    private ProgressDialog prg;

    @UiThread
    public void showPrg() {
        // Any earlier dialog is dismissed first, so prg refers to the only one open; it is
        // indeterminate and cancelable.
        if (prg != null) {
            prg.dismiss();
        }
        prg = ProgressDialog.show(context, "", "正在保存...", true, true);
    }

    @UiThread
    public void closePrg() {
        // prg is not cleared, so calling again dismisses the same dialog again.
        if (prg != null) {
            prg.dismiss();
        }
    }

    /**
     * The parameter checkedGroupPosition shadows the field, so the thread uses the group as it was
     * at click time even if the field changes later.
     */
    private void saveBind(final int checkedGroupPosition, final int sceneOrDevieId, final Boolean isUnbind) {
        new Thread(() -> {
            Serial serial = MyApp.getInstance().getSerial();
            // A negative result is a failure.
            int result;
            if (checkedGroupPosition == 0) {
                // The scene id is narrowed to a byte, so ids above 127 wrap, e.g. 200 is sent as
                // -56.
                result = serial.ModifySceneSwitchZCL(deviceInfo, (byte) 0x04, (byte) sceneOrDevieId);
                System.out.println("bindResult scene = " + result);
            } else {
                DeviceInfo targetInfo = DeviceStateManager.getInstance().getDeviceInfo("" + sceneOrDevieId);
                // If the target device is not known to the state manager, no serial call is made
                // and its id is dropped from the selection on the UI thread.
                if(targetInfo == null) {
                    ((Activity) context).runOnUiThread(()->{
                        ToastUtils.showToast("未找到设备");
                        closePrg();
                        // 删除刚添加的id
                        checkedSceneOrDeviceIdList.remove(Integer.valueOf(sceneOrDevieId));
                        notifyDataSetChanged();
                    });
                    return;
                }
                if (isUnbind) {
                    result = serial.unBindDevice(deviceInfo, targetInfo);
                    System.out.println("unbindResult device = " + result);
                } else {
                    result = serial.bindDevices(deviceInfo, targetInfo);
                    System.out.println("bindResult device = " + result);
                }
            }
            // The result is copied into a final local so the UI lambda can read it.
            final boolean failed = result < 0;
            ((Activity) context).runOnUiThread(()->{
                if (failed) {
                    ToastUtils.showToast(R.string.save_failed);
                    // 还原这次点击的勾选
                    if (isUnbind) {
                        // Undoes this click: an unbind restores the id and a bind removes it by
                        // value.
                        checkedSceneOrDeviceIdList.add(sceneOrDevieId);
                    } else {
                        checkedSceneOrDeviceIdList.remove(Integer.valueOf(sceneOrDevieId));
                    }
                    notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(R.string.save_successfully);
                }
                // The dialog is closed whatever the outcome.
                closePrg();
            });
        }).start();
    }

    /**
     * Views of one child row, stored as that row's tag.
     */
    class Holder {
        NetworkImageView deviceIcon;
        TextView name;
        ImageView check;
    }
}
