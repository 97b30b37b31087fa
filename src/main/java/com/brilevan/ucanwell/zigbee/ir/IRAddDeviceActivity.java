/*
 * Shows buttons for an air conditioner, a television and a home cinema, and a tap on one opens a
 * dialog listing three ways to add that device. The tap stores a type constant in
 * mCurrentDeviceType and passes a 0–2 index to showAddModeDialog. The position the user picks in
 * the dialog then decides which screen starts. Smart match and manual match both open
 * IRSelectBrandActivity with different extras, while learning opens a study screen for that
 * device.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.ChoiceListDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.eltezo.ir.bean.ETAirDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.etclass.AIR;

import java.util.ArrayList;

/**
 * 追加红外设备activity
 * 空调，电视，家庭影院
 */
public class IRAddDeviceActivity extends BaseActivity {
    // 视图
    // 后退
    private View mVBack;
    // 空调
    private View mVAir;
    // 电视
    private View mVTv;
    // 家庭影院
    private View mVCinema;

    // 弹窗
    private ChoiceListDialog mAddModeDialog;
    // 空调菜单
    private ArrayList<String> mAirMenuList;
    // 电视菜单
    private ArrayList<String> mTvMenuList;
    // 家庭影院菜单
    private ArrayList<String> mCinemaMenuList;

    // 当前设备类型
    private int mCurrentDeviceType = 33554433;
    // 当前添加模式
    private int mCurrentAddMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_add_device);

        // initViews must run before initEvents, because initEvents calls setOnClickListener on the
        // views it looks up, and in the other order those fields would still be null.
        initViews();
        initEvents();
        initData();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Each device button stores a type constant and passes a matching index. For example, tv
        // stores 33554439 and passes 1, and smart match later maps 1 back to 33554439.
        switch (v.getId()) {
            // 后退
            case R.id.back:
                finish();
                break;
            // 空调
            case R.id.air:
                mCurrentDeviceType = 33554433;
                showAddModeDialog(0, mAirMenuList);
                break;
            // 电视
            case R.id.tv:
                mCurrentDeviceType = 33554439;
                showAddModeDialog(1, mTvMenuList);
                break;
            // 家庭影院
            case R.id.cinema:
                mCurrentDeviceType = 33554434;
                showAddModeDialog(2, mCinemaMenuList);
                break;
        }
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);

        mVAir = findViewById(R.id.air);
        mVTv = findViewById(R.id.tv);
        mVCinema = findViewById(R.id.cinema);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Each list holds smart match, manual match and learning at positions 0, 1 and 2. The
        // dialog's switch relies on that order, so reordering entries changes which screen opens.
        mAirMenuList = new ArrayList<String>();
        mAirMenuList.add("智能匹配");
        mAirMenuList.add("手动匹配空调型号");
        mAirMenuList.add("学习现有遥控器");

        mTvMenuList = new ArrayList<String>();
        mTvMenuList.add("智能匹配");
        mTvMenuList.add("手动匹配电视机型号");
        mTvMenuList.add("学习现有遥控器");

        mCinemaMenuList = new ArrayList<String>();
        mCinemaMenuList.add("智能匹配");
        mCinemaMenuList.add("手动匹配家庭影院型号");
        mCinemaMenuList.add("学习现有遥控器");
    }

    @Override
    protected void initEvents() {
        // The activity itself receives these clicks in onClick above.
        mVBack.setOnClickListener(this);

        mVAir.setOnClickListener(this);
        mVTv.setOnClickListener(this);
        mVCinema.setOnClickListener(this);
    }

    /**
     * 选择模式
     * 智能匹配，手动匹配，学习遥控
     * @param deviceType 设备类型
     * @param menuList 菜单列表
     */
    private void showAddModeDialog(final int deviceType, ArrayList<String> menuList) {
        // A dialog that is still showing is cancelled first, so repeated taps never stack two
        // dialogs. The field then points to the new one.
        if (mAddModeDialog != null && mAddModeDialog.isShowing()) {
            mAddModeDialog.cancel();
        }
        mAddModeDialog = new ChoiceListDialog(this, menuList, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is kept in a field and doubles as the extra_mode sent for manual
                // match, where it is always 1.
                mCurrentAddMode = position;
                Intent intent = new Intent();
                switch (mCurrentAddMode) {
                    // 智能匹配
                    case 0:
                        intent = new Intent(IRAddDeviceActivity.this, IRSelectBrandActivity.class);
                        intent.putExtra("is_ir_step_know", true);
                        intent.putExtra("ir_device_type", deviceType);
                        // Here deviceType is the 0–2 index, not the type constant, so it is mapped
                        // back; for example, index 2 becomes 33554434, the value the cinema button
                        // stored. An index outside 0–2 would leave extra_type unset.
                        switch (deviceType) {
                            // 空调
                            case 0:
                                intent.putExtra("extra_type", 33554433);
                                break;
                            // 电视
                            case 1:
                                intent.putExtra("extra_type", 33554439);
                                break;
                            // 家庭影院
                            case 2:
                                intent.putExtra("extra_type", 33554434);
                                break;
                        }
                        startActivity(intent);
                        break;
                    // 手动匹配
                    case 1:
                        intent = new Intent(IRAddDeviceActivity.this, IRSelectBrandActivity.class);
                        // Manual match reads the type constant straight from mCurrentDeviceType,
                        // set by the button that opened this dialog, instead of mapping the index.
                        intent.putExtra("extra_type", mCurrentDeviceType);
                        intent.putExtra("extra_mode", mCurrentAddMode);
                        startActivity(intent);
                        break;
                    // 学习遥控
                    case 2:
                        // Air, TV and cinema each have a learning screen. The learned remote is a
                        // new one, not the remote opened last.
                        ETGlobal.mCurrentDevice = null;
                        // Only the air branch puts a fresh ETAirDevice wrapping a new AIR into
                        // ETGlobal.mCurrentDevice. The TV and cinema branches start their study
                        // screens with it still null.
                        if (deviceType == 0) {
                            ETGlobal.mCurrentDevice = new ETAirDevice(new AIR());
                            intent = new Intent(IRAddDeviceActivity.this,
                                    IRStudyAirDeviceActivity.class);
                            startActivity(intent);
                        } else if (deviceType == 1) {
                            intent = new Intent(IRAddDeviceActivity.this,
                                    IRStudyTvDeviceActivity_.class);
                            startActivity(intent);
                        } else if (deviceType == 2) {
                            intent = new Intent(IRAddDeviceActivity.this,
                                    IrStudyCinemaActivity_.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
        // The dialog is built with the chosen menu list, and its listener runs only when an entry
        // is tapped.
        mAddModeDialog.show();
    }
}
