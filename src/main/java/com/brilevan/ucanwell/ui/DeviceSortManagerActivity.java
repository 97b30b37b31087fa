/*
 * Shows the cached Wi-Fi device list in a vertical RecyclerView and lets the rows be reordered by
 * dragging. The adapter gets this activity as its drag listener, so a touch on a row's handle
 * comes back through onStartDrag and starts an ItemTouchHelper drag. Each step of the drag passes
 * the two adapter positions to the adapter's onItemMove. Rows are told when they are picked up and
 * when they are let go, so they can change how they look. The complete button calls the adapter's
 * save() before closing, and back closes without it.
 */
package com.brilevan.ucanwell.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.DeviceManagerSortAdapter;
import com.brilevan.ucanwell.view.itemhelper.ItemTouchHelperViewHolder;
import com.brilevan.ucanwell.view.itemhelper.OnStartDragListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Wi-Fi 设备排序：按住行的把手拖动，点"完成"时由适配器的 save() 写入新顺序；返回则不保存。
 * 列表就是 MyApp 缓存的设备列表，拖动直接改动它。
 */
@EActivity(R.layout.activity_device_sort_manager)
public class DeviceSortManagerActivity extends BaseActivity implements OnStartDragListener {

    @ViewById(R.id.recycler_view)
    RecyclerView mRecyclerView;

    /**
     * Created in init before the helper is attached, because the drag callback's onMove reads it.
     */
    private DeviceManagerSortAdapter mAdapter;

    private ItemTouchHelper mItemTouchHelper;

    @AfterViews
    void init() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceManagerSortAdapter(this, MyApp.getInstance().getDeviceList(), this);
        mRecyclerView.setAdapter(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drags may go up or down only. The swipe flags are 0, so rows cannot be swiped
                // away, and onSwiped stays empty.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Positions are read from the holders at each step of the drag. For example,
                // dragging row 2 over row 1 calls onItemMove(2, 1), and the boolean returned tells
                // ItemTouchHelper whether the move was accepted.
                return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // 拖动只从把手开始（onStartDrag）
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // When a drag ends this is called with ACTION_STATE_IDLE and a null holder. The
                // instanceof check also rejects null.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Runs once the drag has finished and the base class has reset the view, so the
                // row can undo its selected look.
                if (viewHolder instanceof ItemTouchHelperViewHolder) {
                    ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
                }
            }
        });
        // Attaching after the adapter is set lets the helper receive touches on the list.
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter calls this when a handle is touched. It is the only way a drag starts,
        // because long-press drag is off.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Left empty because AndroidAnnotations binds the views and init sets them up.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    @Click({R.id.iv_back, R.id.complete})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete:
                mAdapter.save();
                finish();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }
}
