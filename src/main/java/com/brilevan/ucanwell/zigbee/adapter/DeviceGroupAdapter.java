/*
 * Drives an expandable list of device groups, each a parent row with BridgeDevice children. Parent
 * rows are inflated from a section layout and child rows from a device layout, and each binds
 * through its holder; child holders also receive the context and this adapter. remove() deletes a
 * child both from its group and from the app-wide WiFi or gateway device list chosen by the
 * group's name, then reports the change to the base adapter.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.zigbee.device.BridgeDevice;
import com.brilevan.ucanwell.zigbee.section.DeviceGroup;
import com.brilevan.ucanwell.zigbee.section.DeviceGroupViewHolder;
import com.brilevan.ucanwell.zigbee.section.DeviceViewHolder;

import java.util.List;

public class DeviceGroupAdapter extends ExpandableRecyclerAdapter<DeviceGroup, BridgeDevice, DeviceGroupViewHolder, DeviceViewHolder> {
    private List<DeviceGroup> deviceGroups;//设备列表
    private Context context;
    private LayoutInflater inflater;
    /**
     * isParentViewType treats only PARENT_NORMAL as a parent type, so every other type is built by
     * onCreateChildViewHolder.
     */
    private static final int PARENT_NORMAL = 0;
    private static final int CHILD_NORMAL = 1;

    /**
     * childPos indexes the group's child list and, for the two named groups, the matching app-wide
     * list too, so both must hold the devices in the same order. For example, with children [a,
     * b], remove(0, 1) leaves [a] and reports one child removal. A later remove(0, 0) empties the
     * group, which is then dropped.
     */
    public void remove(int parentPos, int childPos) {
        DeviceGroup parent = deviceGroups.get(parentPos);
        List<BridgeDevice> chidList = parent.getChildList();
        chidList.remove(childPos);
        // Group names are matched against the localized string resources; a group with any other
        // name only loses the child from its own list.
        if (parent.getName().equals(context.getString(R.string.wifi_device))) {
            MyApp.getInstance().getDeviceList().remove(childPos);
        } else if (parent.getName().equals(context.getString(R.string.smart_gateway))) {
            MyApp.getInstance().getZigbeeDeviceList().remove(childPos);
        }
        // When the group's last child is removed, the group leaves the parent list and the whole
        // parent row is reported as removed instead of a single child.
        if (chidList.isEmpty()) {
            deviceGroups.remove(parentPos);
            notifyParentRemoved(parentPos);
        } else {
            notifyChildRemoved(parentPos, childPos);
        }
    }

    public DeviceGroupAdapter(Context context, @NonNull List<DeviceGroup> parentList) {
        super(parentList);
        this.deviceGroups = parentList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list that remove() indexes into, hands it to the base adapter's rows and
     * redraws every row.
     */
    public void setDeviceGroups(List<DeviceGroup> deviceGroups) {
        this.deviceGroups = deviceGroups;
        setParentList(deviceGroups, true);
    }

    @UiThread
    @NonNull
    @Override
    public DeviceGroupViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        View view = null;
        switch (viewType) {
            case PARENT_NORMAL:
                view = inflater.inflate(R.layout.item_device_section, parentViewGroup, false);
                break;
        }
        return new DeviceGroupViewHolder(view);
    }

    @UiThread
    @NonNull
    @Override
    public DeviceViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view = null;
        switch (viewType) {
            case CHILD_NORMAL:
                view = inflater.inflate(R.layout.wifi_adapter_device_manager, childViewGroup, false);
                break;
        }
        return new DeviceViewHolder(context, this, view);
    }

    @UiThread
    @Override
    public void onBindParentViewHolder(@NonNull DeviceGroupViewHolder parentViewHolder, int parentPosition, @NonNull DeviceGroup parent) {
        parentViewHolder.bind(parent);
    }

    @UiThread
    @Override
    public void onBindChildViewHolder(@NonNull DeviceViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull final BridgeDevice child) {
        childViewHolder.bind(child, parentPosition, childPosition);
    }

    @Override
    public boolean isParentViewType(int viewType) {
        return viewType == PARENT_NORMAL;
    }
}
