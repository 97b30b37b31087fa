/*
 * Binds a DeviceGroup header row by showing its name, and shows a sort button only for one fixed
 * group name, which opens the sort manager screen. An arrow icon is kept at 90 degrees when the
 * group is expanded and at 0 when collapsed, and the turn is animated on each toggle.
 */
package com.brilevan.ucanwell.zigbee.section;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.DeviceSortManagerActivity_;

/**
 * 分组展开指示器,小箭头.
 * 智能单品分组还有个排序按钮(右侧)
 * 
 */
public class DeviceGroupViewHolder extends ParentViewHolder {
    /**
     * Arrow angles in degrees, used both for the static rotation and as animation endpoints.
     */
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 90f;
    private TextView groupTv;
    @NonNull
    private final ImageView arrowIv;
    private final ImageView sortIv;

    public DeviceGroupViewHolder(@NonNull View itemView) {
        super(itemView);
        groupTv = (TextView) itemView.findViewById(R.id.tv_section);
        arrowIv = (ImageView) itemView.findViewById(R.id.icon_expand);
        sortIv = (ImageView) itemView.findViewById(R.id.iv_sort);
        // The click starts the sort manager activity from the view's own context and passes it no
        // group data.
        sortIv.setOnClickListener(v -> {
            //启动排序管理界面
            v.getContext().startActivity(new Intent(v.getContext(), DeviceSortManagerActivity_.class));
        });
    }

    public void bind(@NonNull DeviceGroup deviceGroup) {
        // Only an exact match on this fixed label shows the button. Every other group uses GONE,
        // so the hidden button takes no layout space.
        if ("智能单品".equals(deviceGroup.getName())) {
            sortIv.setVisibility(View.VISIBLE);
        } else {
            sortIv.setVisibility(View.GONE);
        }
        groupTv.setText(deviceGroup.getName());
    }

    /**
     * Called when the row is bound or reset, so the arrow is set directly without animation to
     * match the stored state.
     */
    @SuppressLint("NewApi")
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // setRotation needs API 11 or later, so on older devices the arrow keeps its default
        // angle.
        if (Build.VERSION.SDK_INT >= 11) {
            if (expanded) {
                arrowIv.setRotation(ROTATED_POSITION);
            } else {
                arrowIv.setRotation(INITIAL_POSITION);
            }
        }
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);

        if (Build.VERSION.SDK_INT >= 11) {
            RotateAnimation rotateAnimation;
            // Expanding animates from 90 to 0 degrees, and collapsing from -90 to 0. Both pivot on
            // the icon's centre, at 0.5 of its width and height.
            if (expanded) { // rotate counterclockwise
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else { // rotate clockwise
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            rotateAnimation.setDuration(200);
            // setFillAfter keeps the final transform after the 200 ms run, instead of snapping
            // back to the pre-animation state.
            rotateAnimation.setFillAfter(true);
            arrowIv.startAnimation(rotateAnimation);
        }
    }
}
