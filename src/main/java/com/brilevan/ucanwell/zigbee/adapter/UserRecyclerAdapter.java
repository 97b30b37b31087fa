/*
 * Backs a RecyclerView of users with a nickname filter and a delete confirmation. It holds two
 * lists: dataSet is the full list and snapshotDataSet is the one on screen. Both start as the same
 * list, and the filter later replaces snapshotDataSet. Rows are bound from the shown list, while
 * the administrator is always taken as the first entry of the full list. The delete icon opens a
 * ConfirmDialog, and its positive button hands the row position and uid to
 * UserManagementActivity.delGWUser. Row clicks go to the registered listener along with the
 * UserData stored in the row's tag.
 */
package com.brilevan.ucanwell.zigbee.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.ConfirmDialog;
import com.brilevan.ucanwell.zigbee.activity.UserManagementActivity;
import com.brilevan.ucanwell.zigbee.result.UserData;

import java.util.ArrayList;
import java.util.List;

public class UserRecyclerAdapter extends RecyclerView.Adapter<UserRecyclerAdapter.ViewHolder> implements Filterable,
        View.OnClickListener{
    private Context context;
    private List<UserData> snapshotDataSet;
    private List<UserData> dataSet;
    private ConfirmDialog fDialog;
    /**
     * This is the position that showMenuDialog stores and the dialog listener later reads, because
     * the dialog callback does not pass a row position.
     */
    private int operatePos = 0;
    /**
     * This is set only when the context is a UserManagementActivity. Otherwise it stays null.
     */
    private UserManagementActivity userManagementActivity;
    public UserRecyclerAdapter(Context context, List<UserData> dataSet) {
        this.context = context;
        if (this.context instanceof UserManagementActivity)
            userManagementActivity = (UserManagementActivity) context;
        this.dataSet = dataSet;
        // Both fields refer to the same list, so until a filter publishes results, the shown list
        // is the full list.
        this.snapshotDataSet = dataSet;
    }

    private OnRecyclerViewItemClickListener mOnItemClickListener=null;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_user, viewGroup, false);
        // The adapter itself handles clicks on every row. onClick reads the UserData that
        // onBindViewHolder put in the view's tag.
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    public void showMenuDialog(int pos){
        operatePos = pos;
        String message = "确定要删除该用户吗？";
        fDialog = new ConfirmDialog(context, R.drawable.icon_alert, R.string.app_name,
                message, R.string.dialog_button_ok, listener);
        fDialog.show();
    }

    DialogInterface.OnClickListener listener = (dlg, which)->{
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:{
                // operatePos indexes the shown list, which may be filtered. The same position and
                // the uid are passed on, and delGWUser decides what to remove before the list is
                // redrawn.
                UserData userData = snapshotDataSet.get(operatePos);
                userManagementActivity.delGWUser(operatePos, userData.uid);
                notifyDataSetChanged();
                dlg.dismiss();
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:{
                dlg.dismiss();
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL:{
                dlg.dismiss();
                break;
            }
        }
    };

    @Override
    public void onBindViewHolder(ViewHolder itemViewHolder, int position) {
        UserData userData = snapshotDataSet.get(position);
        itemViewHolder.nickTv.setText(userData.nickname);
        itemViewHolder.itemView.setTag(userData);
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        // The first entry of the full list is treated as the administrator. Its row hides the delete
        // icon and shows the admin badge. Other rows get a visible delete icon only when the current
        // user's uid equals that entry's uid.
        UserData adminUser = dataSet.get(0);
        // This is a reference comparison. Filter results hold the same objects as dataSet, so the
        // admin is still recognized in a filtered list.
        if (userData == adminUser){
            itemViewHolder.adminFlagTv.setVisibility(View.VISIBLE);
            itemViewHolder.deleteIv.setVisibility(View.GONE);
        }else {
            itemViewHolder.adminFlagTv.setVisibility(View.GONE);
            // When this check fails, deleteIv is not touched, so a recycled holder keeps whatever
            // visibility it had before.
            if (null!=currentUser && null!=adminUser && currentUser.getUid().equals(adminUser.uid)){
                itemViewHolder.deleteIv.setVisibility(View.VISIBLE);
            }
        }
        // A new listener is attached on each bind. It captures the position of this bind, which
        // showMenuDialog stores.
        itemViewHolder.deleteIv.setOnClickListener(view->{
            showMenuDialog(position);
        });
    }


    @Override
    public int getItemCount() {
        // This counts the shown list, not the full one.
        return snapshotDataSet.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Only the shown list is replaced. dataSet stays whole, so each new filter
                // searches every user again.
                snapshotDataSet = (List<UserData>)results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();
                ArrayList<UserData> filteredResults = new ArrayList<>();
                // Matching ignores case and looks for the text anywhere in the nickname. For
                // example, "al" matches both "Alice" and "Sally". An empty constraint matches
                // every user.
                CharSequence sequence = constraint.toString().toLowerCase();
                UserData data;
                for (int i=0; i<dataSet.size(); i++){
                    data = dataSet.get(i);
                    if (data.nickname.toLowerCase().contains(sequence.toString())){
                        filteredResults.add(data);
                    }
                }
                results.count = filteredResults.size();
                results.values = filteredResults;
                Log.e("VALUES", results.values.toString());

                return results;
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (mOnItemClickListener!=null){
            // If no listener is set, the click is ignored.
            mOnItemClickListener.onItemClick(view, (UserData) view.getTag());
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView nickTv, adminFlagTv;
        ImageView avatarIv, deleteIv;

        public ViewHolder(final View itemView) {
            super(itemView);
            nickTv = (TextView) itemView.findViewById(R.id.tv_nickname);
            avatarIv = (ImageView) itemView.findViewById(R.id.iv_avatar);
            adminFlagTv = (TextView) itemView.findViewById(R.id.tv_admin_flag);
            deleteIv = (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }

    public interface OnRecyclerViewItemClickListener{
        void onItemClick(View view, UserData userData);
    }
}
