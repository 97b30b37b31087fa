/*
 * Hosts two child fragments, a smart gateway page and a single product page, and shows one of them
 * at a time in the container layout, chosen by a radio group. onCreateView reuses the cached view,
 * then runs initView, initListener and initFragment in that order; initFragment must come after
 * initView because it reads the radio group's current selection. Each pick in the radio group
 * replaces the container's content through the child fragment manager. The add button is passed on
 * to whichever child is selected, which relies on index 0 of the list holding the gateway fragment
 * and index 1 the single product fragment.
 */
package com.brilevan.ucanwell.zigbee.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseFragment;
import com.brilevan.ucanwell.view.FitSystemWindowsHelper;

import java.util.ArrayList;
import java.util.List;

public class RoomFragmentRoot extends BaseFragment implements View.OnClickListener {

    private static final String TAG = RoomFragmentRoot.class.getSimpleName();

    protected RadioButton smartGatewayRb;
    protected RadioButton singleProductRb;
    protected RadioGroup roomGroup;
    protected ImageView ivAdd;
    protected LinearLayout container;

    private List<Fragment> fragments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A View can have only one parent, so a cached view kept from an earlier creation must be
        // detached from its old parent before it is returned again; otherwise adding it to the new
        // parent throws IllegalStateException.
        if (mContent != null) {
            ViewGroup parent = (ViewGroup) mContent.getParent();
            if (parent != null) {
                parent.removeView(mContent);
            }
        } else {
            mContent = inflater.inflate(R.layout.fragment_room_root, container, false);
        }

        // The spacer height comes from the shared helper and is handed to the base class, so the
        // title bar leaves room for the system bar.
        int emptyTitleBarHeight = FitSystemWindowsHelper.getInstance().getEmptyViewHeight();
        onUpdateTitleBarEmptyView(emptyTitleBarHeight);

        initView(mContent); // 初始化视图
        initListener(); // 初始化事件监听器
        // Builds new child instances on every view creation, so the children created for an
        // earlier view are dropped from the list.
        initFragment(); // 初始化Fragment

        return mContent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAdd:
                // With no button checked this is -1, neither branch matches, and the click is
                // ignored.
                int checkedRadioButtonId = roomGroup.getCheckedRadioButtonId();
                Fragment fragment;
                if (checkedRadioButtonId == R.id.smart_gateway_rb) {
                    fragment = fragments.get(0);
                    ((RoomFragmentSmartGateway) fragment).onClick(v);
                } else if (checkedRadioButtonId == R.id.single_product_rb) {
                    fragment = fragments.get(1);
                    ((RoomFragmentSingleProduct) fragment).onClick(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化视图
     */
    private void initView(View rootView){
        smartGatewayRb = (RadioButton) rootView.findViewById(R.id.smart_gateway_rb);
        singleProductRb = (RadioButton) rootView.findViewById(R.id.single_product_rb);
        roomGroup = (RadioGroup) rootView.findViewById(R.id.roomGroup);
        ivAdd = (ImageView) rootView.findViewById(R.id.ivAdd);
        // 选项内容容器
        container = (LinearLayout) rootView.findViewById(R.id.container);
    }

    /**
     * 初始化事件监听器
     */
    private void initListener() {
        ivAdd.setOnClickListener(this);
        // replace removes whatever child the container currently holds before adding the chosen
        // one, so only one page is attached at a time.
        roomGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                if (checkedId == R.id.smart_gateway_rb) {
                    transaction.replace(R.id.container, fragments.get(0));
                    transaction.commit();
                } else if (checkedId == R.id.single_product_rb) {
                    transaction.replace(R.id.container, fragments.get(1));
                    transaction.commit();
                }
            }
        });
    }

    /**
     * 初始化Fragment
     */
    private void initFragment() {
        // Clearing first keeps the list at exactly two entries, so the fixed indexes 0 and 1 used
        // by the listeners stay valid.
        fragments.clear();
        fragments.add(new RoomFragmentSmartGateway());
        fragments.add(new RoomFragmentSingleProduct());

        // The first page shown follows the checked state set in the layout; if nothing is checked
        // the container stays empty until the user picks a tab.
        int checkedRadioButtonId = roomGroup.getCheckedRadioButtonId();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (checkedRadioButtonId == R.id.smart_gateway_rb) {
            transaction.replace(R.id.container, fragments.get(0));
            transaction.commit();
        } else if (checkedRadioButtonId == R.id.single_product_rb) {
            transaction.replace(R.id.container, fragments.get(1));
            transaction.commit();
        }
    }

}
