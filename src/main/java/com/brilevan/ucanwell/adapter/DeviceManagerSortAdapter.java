/*
 * Shows the user's devices as a drag-sortable list with an icon, name, online state and a delete
 * button for each row. The adapter holds the caller's list by reference, so drag moves and
 * deletions change that same list. During a drag, onItemMove swaps the rows' ids along with their
 * places, and nothing is written until save() updates every row in the database. Deleting asks for
 * confirmation, then removes the device locally or through a remote unbinding request whose
 * response removes the row later.
 */
package com.brilevan.ucanwell.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.cache.BitmapCache;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.ProductInfoTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.net.http.PostRemoveBinding;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.NetworkImageView;
import com.brilevan.ucanwell.view.itemhelper.ItemTouchHelperAdapter;
import com.brilevan.ucanwell.view.itemhelper.ItemTouchHelperViewHolder;
import com.brilevan.ucanwell.view.itemhelper.OnStartDragListener;
import com.brilevan.ucanwell.volley.DtVolley;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTDeviceState;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class DeviceManagerSortAdapter extends RecyclerView.Adapter<DeviceManagerSortAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {
    /**
     * Shared with the caller, not copied; onItemMove and the delete paths change it in place.
     */
    private List<DeviceTable> deviceTables;
    private final OnStartDragListener mDragStartListener;
    private final ImageLoader imageLoader;
    private Context context;

    public DeviceManagerSortAdapter(Context context, List<DeviceTable> deviceTables, final OnStartDragListener dragListener) {
        this.context = context;
        this.deviceTables = deviceTables;
        this.mDragStartListener = dragListener;
        // One loader, built once with the shared request queue and bitmap cache, serves the icons
        // of every row.
        imageLoader = new ImageLoader(DtVolley.getInstance().getRequestQueue(), BitmapCache.getInstace());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_manager_sort, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final DeviceTable item = deviceTables.get(position);
        String iconUrl = "";
        // The icon URL comes from the product info matched by the device's type; when no match is
        // found the URL stays empty.
        ProductInfoTable productInfoTable = ProductInfoBusiness.getInstance().getProductInfoTableByProductId(item.getType());
        if (productInfoTable != null) {
            iconUrl = productInfoTable.getIconUrl();
        }
        holder.deviceIcon.setDefaultImageResId(R.drawable.sidemenu_avatar_default);
        holder.deviceIcon.setErrorImageResId(R.drawable.sidemenu_avatar_default);
        holder.deviceIcon.setNeedRound(1);
        holder.deviceIcon.setImageUrl(iconUrl, imageLoader);
        holder.name.setText(item.getDeviceName());
        // A null state from DeviceManager is shown the same as offline.
        DTDeviceState devicesState = DeviceManager.getDevicesState(item.getMac());
        if (devicesState != null && devicesState.isOnline()) {
            holder.deviceState.setText("在线");
            holder.deviceState.setTextColor(ContextCompat.getColor(holder.deviceState.getContext(), R.color.blue_text));
        } else {
            holder.deviceState.setText("离线");
            holder.deviceState.setTextColor(ContextCompat.getColor(holder.deviceState.getContext(), R.color.gray_text));
        }

        // Starting the drag on ACTION_DOWN lets the handle drag at once without a long press;
        // returning false leaves the touch unconsumed.
        holder.flDrag.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });

        holder.ivDelete.setOnClickListener(view -> {
            // Items moved by dragging are not rebound, so read the current position here
            int currentPosition = holder.getAdapterPosition();
            // NO_POSITION means the holder is no longer tied to an adapter item, for example while
            // a removal is being laid out, so the click is ignored.
            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }
            final DeviceTable clickedDevice = deviceTables.get(currentPosition);
            new AlertDialog.Builder(context).setTitle(R.string.tip).setMessage(R.string.confirm_delete).
                    setPositiveButton(R.string.dialog_button_ok, (dialog, which) -> {
                        // The row is captured at click time and looked up again here, since the
                        // list can change before the dialog is confirmed.
                        int index = deviceTables.indexOf(clickedDevice);
                        if (index >= 0) {
                            deleteDevice(index);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        });
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Swaps the id fields before swapping the rows, so each list position keeps its id while the
     * device data moves. Example: A(id 1) at 0 and B(id 2) at 1, moved 0 to 1, becomes B(id 1) at
     * 0 and A(id 2) at 1. Nothing is saved here; save() must be called to write the new ids.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        int fromPositionTableId = deviceTables.get(fromPosition).getId();
        int toPositionTableId = deviceTables.get(toPosition).getId();
        deviceTables.get(fromPosition).setId(toPositionTableId);
        deviceTables.get(toPosition).setId(fromPositionTableId);
        Collections.swap(deviceTables, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return deviceTables == null ? 0 : deviceTables.size();
    }

    /**
     * View holder that implements {@link ItemTouchHelperViewHolder} and has a "handle" view that initiates a drag event when touched.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final View ivDelete;
        public final NetworkImageView deviceIcon;
        public final TextView name;
        public final TextView deviceState;
        public final View flDrag;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            deviceIcon = (NetworkImageView) itemView.findViewById(R.id.device_icon);
            name = (TextView) itemView.findViewById(R.id.name);
            deviceState = (TextView) itemView.findViewById(R.id.tv_device_state);
            flDrag = itemView.findViewById(R.id.fl_drag);
        }


        @Override
        public void onItemSelected() {
            // Highlights the row while it is being dragged; onItemClear resets it.
            itemView.setBackgroundColor(Integer.MAX_VALUE);
        }


        @Override
        public void onItemClear() {
            // Clears the highlight set in onItemSelected when the drag or swipe ends.
            itemView.setBackgroundColor(0);
        }
    }

    /**
     * Writes every row back through DeviceDao, including the ids swapped by onItemMove. Without
     * this call a reorder only lasts for the life of the list.
     */
    public void save() {
        for (DeviceTable deviceTable : deviceTables) {
            DeviceDao.getInstance().update(deviceTable);
        }
    }

    /**
     * Takes the position found again by the dialog. The catch also covers postRemoveBinding's
     * setup, so an exception there, such as a null current user, ends in the failure toast.
     */
    private void deleteDevice(int position) {
        try {
            DeviceTable deviceTable = deviceTables.get(position);
            // Devices with a "-1" MAC prefix are removed locally without a server call
            if (deviceTable.getMac().startsWith("-1")) {
                // Local removal: the database row, the cached device info and the list row are all
                // removed at once.
                DeviceDao.getInstance().delete(deviceTable);
                DeviceInfoManager.getInstance().removeDeviceInfo(deviceTable.getMac());
                deviceTables.remove(position);
                notifyItemRemoved(position);
            } else {
                // Remote removal: the row stays until the server answers.
                postRemoveBinding(position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ToastUtils.showToast(R.string.remove_binding_failed);
        }
    }

    private void postRemoveBinding(int position) {
        // The device object is captured rather than the position, because the list can change
        // while the request is pending.
        DeviceTable device = deviceTables.get(position);
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        PostRemoveBinding postRemoveBinding = new PostRemoveBinding(currentUser.getUid(), currentUser.getToken(), device.getDataId());
        postRemoveBinding.setListener(o -> {
            JSONObject response = (JSONObject) o;
            if (response == null) {
                ToastUtils.showToast(R.string.binding_failed);
            } else {
                try {
                    int errcode = response.getInt("errcode");
                    // Both 0 and 400011 are handled as a successful unbinding, and the device is
                    // then removed locally.
                    if (errcode == 0 || errcode == 400011) {
                        DeviceDao.getInstance().delete(device);
                        DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
                        // The index is looked up again because rows may have moved or been removed
                        // since the request was sent; if the device is gone nothing is removed.
                        int index = deviceTables.indexOf(device);
                        if (index >= 0) {
                            deviceTables.remove(index);
                            notifyItemRemoved(index);
                        }
                    } else {
                        // Any other code shows the server's errmsg; a missing field throws and
                        // falls to the generic failure toast below.
                        String errmsg = response.getString("errmsg");
                        ToastUtils.showToast(errmsg);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastUtils.showToast(R.string.remove_binding_failed);
                }
            }
        });
        // Network failures are split by cause: no connection and timeout each get their own
        // message, and any other error gets the generic one.
        postRemoveBinding.setErrorListener((VolleyError error) -> {
            if (error instanceof NoConnectionError) {
                ToastUtils.showToast("网络异常，请检查网络是否可用");
            } else if (error instanceof TimeoutError) {
                ToastUtils.showToast("请求超时，请检查网络是否可用");
            } else {
                ToastUtils.showToast(R.string.remove_binding_failed);
            }
        });
        // The request runs asynchronously, so deleteDevice returns before either listener runs.
        postRemoveBinding.execute();
    }
}
