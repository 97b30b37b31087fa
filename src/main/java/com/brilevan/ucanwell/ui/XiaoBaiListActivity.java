/*
 * Shows the user's bound-device list in a swipeable recycler view, reloading it from the server on
 * each resume and letting rows be renamed or unbound through swipe menu buttons. initData fetches
 * the list, and xiaobaiListResult refills the shared datas list that the adapter reads, then
 * switches between the empty view and the list. The swipe menu listener opens a rename or delete
 * dialog, each of which sends a request. When the reply arrives, indexOfEntry finds the row again
 * by id, so the right entry is updated or removed even if the list changed while the request was
 * in flight.
 */
package com.brilevan.ucanwell.ui;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.XiaoBaiListAdapter;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.XiaoBaiListResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;
import com.yanzhenjie.recyclerview.swipe.Closeable;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_xiao_bai_list)
public class XiaoBaiListActivity extends BaseActivity {
    private UCanWellService uCanwellService = ServiceGenerator.createService(UCanWellService.class);
    /**
     * The adapter is given this same list instance, so it must be changed in place (clear, addAll,
     * remove); assigning a new list would leave the adapter showing the old one.
     */
    private List<XiaoBaiListResult.DataBean> datas = new ArrayList<>();
    private XiaoBaiListAdapter adapter;
    /**
     * Row index the next edit or unbind result applies to; it is -1 when indexOfEntry no longer
     * finds the entry, and the result handlers then leave the list alone.
     */
    private int editPosition;
    /**
     * Detached copy of the row being renamed; it carries the new name until the server accepts it.
     */
    private XiaoBaiListResult.DataBean editBean;

    @ViewById(R.id.recycler_view) SwipeMenuRecyclerView mRecyclerView;
    @ViewById(R.id.recycler_top_line) View topLineView;
    @ViewById(R.id.view_empty) View viewEmpty;
    @ViewById(R.id.iv_back) ImageView ivBack;
    @ViewById(R.id.iv_add) ImageView ivAdd;

    @Override protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from the add flow or the
        // intro screen.
        initData();
    }

    /**
     * Runs after the views are injected, which creates the adapter that every result handler calls
     * notifyDataSetChanged on.
     */
    @AfterViews void init() {
        initRecyclerView();
    }

    @Override @Click({R.id.iv_back, R.id.iv_add, R.id.bind_right_now}) public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_add:
            // The add icon and the bind button both start the same add flow.
            case R.id.bind_right_now:
                XiaoBaiAddStepOneActivity_.intent(this).start();
                break;
        }
    }

    private void initRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        adapter = new XiaoBaiListAdapter(this, datas);
        // Every row opens the same intro screen; the tapped position is not passed on.
        adapter.setOnItemClickListener(position -> XiaobaiIntroduceActivity_.intent(this).start());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setSwipeMenuCreator(swipeMenuCreator);
        mRecyclerView.setSwipeMenuItemClickListener(menuItemClickListener);
    }

    private void initData() {
        // The request runs on an io thread and its result or error is delivered on the main
        // thread, where the views can be touched.
        addNetSubscription(uCanwellService.xiaoBaiList(ParamsHelper.buildUidTokenParams())
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(o -> xiaobaiListResult(o), o -> netError(o)));
    }

    final void xiaobaiListResult(XiaoBaiListResult result) {
        // Errcode 0 means success; any other code only shows the server message and keeps the
        // current rows.
        if (result.getErrcode() == 0) {
            datas.clear();
            List<XiaoBaiListResult.DataBean> data = result.getData();
            // A null data field is treated like an empty list, which leads to the empty view
            // below.
            if (data != null) {
                datas.addAll(data);
            }
            if (datas.size() == 0) {
                viewEmpty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                // INVISIBLE keeps the divider's space in the layout, whereas GONE on the list
                // removes it.
                topLineView.setVisibility(View.INVISIBLE);
            } else {
                viewEmpty.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                topLineView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    private void showRenameDialog(int position) {
        editPosition = position;
        try {
            // Cloning means the displayed row keeps its old name until the server confirms the
            // rename.
            editBean = (XiaoBaiListResult.DataBean) datas.get(position).clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        new MaterialDialog.Builder(this)
                .title(R.string.rename)
                .content("")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("", editBean.getName(), (dialog, input) -> {
                })
                .positiveColor(ContextCompat.getColor(this, R.color.black))
                .positiveText(R.string.confirm)
                .negativeColor(ContextCompat.getColor(this, R.color.black))
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    String newName = dialog.getInputEditText().getText().toString();
                    editBean.setName(newName);
                    // Captures this dialog's copy, so a later rename dialog that reassigns
                    // editBean cannot redirect this request's reply.
                    XiaoBaiListResult.DataBean bean = editBean;
                    addNetSubscription(uCanwellService.eidtXiaoBai(ParamsHelper.buildEditXiaoBaiParams(editBean.getId(), newName))
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(o -> {
                                // Puts this request's copy back into editBean before
                                // eidtXiaoBaiResult reads its name.
                                editBean = bean;
                                // Looks the row up again by id. For example, if a reload moved the
                                // entry from index 2 to 0, this yields 0, and it yields -1 if the
                                // entry is gone.
                                editPosition = indexOfEntry(bean);
                                eidtXiaoBaiResult(o);
                            }, o -> netError(o)));
                })
                .show();
    }

    private void showDeleDialog(int position) {
        editPosition = position;
        // The entry is kept by reference so the reply can locate it by id instead of trusting the
        // swipe position.
        final XiaoBaiListResult.DataBean target = datas.get(position);
        new MaterialDialog.Builder(this)
                .title(R.string.tip)
                .content(R.string.confirm_delete)
                .positiveColor(ContextCompat.getColor(this, R.color.black))
                .positiveText(R.string.confirm)
                .negativeColor(ContextCompat.getColor(this, R.color.black))
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> addNetSubscription(uCanwellService.unbindXiaoBai(ParamsHelper.buildUnBindParams(target.getId()))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> {
                            editPosition = indexOfEntry(target);
                            unBindResult(o);
                        }, o -> netError(o))))
                .onNegative((dialog, which) -> {
                })
                .show();
    }

    final void eidtXiaoBaiResult(BaseResult result) {
        if (result.getErrcode() == 0) {
            // Copies the confirmed name into the live row only when the entry was still found.
            if (editPosition >= 0) {
                datas.get(editPosition).setName(editBean.getName());
            }
            adapter.notifyDataSetChanged();
            // Keeps the empty-state handling consistent with xiaobaiListResult.
            if (datas.size() == 0) {
                viewEmpty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                topLineView.setVisibility(View.INVISIBLE);
            }
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    final void unBindResult(BaseResult result) {
        if (result.getErrcode() == 0) {
            // Removes the row at editPosition, the current index of the entry the delete dialog was opened for.
            if (editPosition >= 0) {
                datas.remove(editPosition);
            }
            adapter.notifyDataSetChanged();
            if (datas.size() == 0) {
                viewEmpty.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                topLineView.setVisibility(View.INVISIBLE);
            }
        } else {
            ToastUtils.showToast(result.getErrmsg());
        }
    }

    /**
     * Linear scan that returns the first row whose id has the same string form as the given
     * bean's, or -1 when none matches. Comparing via String.valueOf lets this work whatever type
     * getId returns.
     */
    private int indexOfEntry(XiaoBaiListResult.DataBean bean) {
        for (int i = 0; i < datas.size(); i++) {
            if (String.valueOf(datas.get(i).getId()).equals(String.valueOf(bean.getId()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every row gets the same two right-side items, sized to the item_swipe dimension and the full
     * row height. The order of the two addMenuItem calls fixes the menu positions that
     * menuItemClickListener switches on.
     */
    private SwipeMenuCreator swipeMenuCreator = (swipeLeftMenu, swipeRightMenu, viewType) -> {
        int width = getResources().getDimensionPixelSize(R.dimen.item_swipe);
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        SwipeMenuItem editItem = new SwipeMenuItem(this)
                .setBackgroundColor(Color.parseColor("#f0c338"))
                .setText(R.string.edit)
                .setTextColor(Color.WHITE)
                .setWidth(width).setHeight(height);
        swipeRightMenu.addMenuItem(editItem);

        SwipeMenuItem deleteItem = new SwipeMenuItem(this)
                .setBackgroundColor(Color.parseColor("#f89339"))
                .setText(R.string.delete).setTextColor(Color.WHITE)
                .setWidth(width).setHeight(height);
        swipeRightMenu.addMenuItem(deleteItem);
    };

    // Menu position 0 is the edit item, 1 the delete item
    private OnSwipeMenuItemClickListener menuItemClickListener = (closeable, adapterPosition, menuPosition, direction) -> {
        // The menu is closed first so the row is not left swiped open behind the dialog.
        closeable.smoothCloseMenu();
        // Any other menu position does nothing; the swipe direction is not checked because only
        // the right menu has items.
        switch (menuPosition) {
            case 0:
                showRenameDialog(adapterPosition);
                break;
            case 1:
                showDeleDialog(adapterPosition);
                break;
        }
    };
}
