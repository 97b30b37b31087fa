/*
 * Lets the user try one candidate TV remote code model after another and save the one that works
 * as a new device in the current group. The model list comes from MyApp: each entry of
 * mSmatchIndexList is parsed as an index into mCmdDataList. Each remote button sets a key code in
 * mKey and calls work(). work() resolves the model at the current brand position, builds the IR
 * bytes with ParseTV through getCmd, and transmits them over the serial link. The previous, next
 * and auto buttons move mPos and resend volume up, with auto cycling on a background thread.
 * save() names the device, fills in all 25 keys, and persists the page.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.InputDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.BinaryUtils;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETKey;
import com.eltezo.ir.etclass.ParseTV;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 自动学习电视
 */
@EActivity(R.layout.activity_ir_step_know_tv)
public class IrStepKnowTVActivity extends BaseActivity {

    @ViewById(R.id.iv_back)
    View backIv;

    @ViewById(R.id.tv_title)
    TextView mTitleName;

    @ViewById(R.id.tv_save)
    TextView saveTv;

    // 电视按钮
    @ViewById(R.id.power)
    ImageView powerIv;// 开关机
    @ViewById(R.id.tvav)
    ImageView tvavIv;// tv/AV
    @ViewById(R.id.menu)
    ImageView menuIv;// 菜单
    @ViewById(R.id.sound)
    ImageView soundIv;// 静音键

    @ViewById(R.id.up)
    ImageView upIv;// 上
    @ViewById(R.id.left)
    ImageView leftIv;// 左
    @ViewById(R.id.ok)
    ImageView okIv;// 确定
    @ViewById(R.id.right)
    ImageView rightIv;// 右
    @ViewById(R.id.down)
    ImageView downIv;// 下

    // 底部
    @ViewById(R.id.add)
    ImageView addIv;// 音量+
    @ViewById(R.id.min)
    ImageView minIv;// 音量-
    @ViewById(R.id.next)
    ImageView nextIv;// 频道+
    @ViewById(R.id.forward)
    ImageView forwardIv;// 频道-
    @ViewById(R.id.bt_back)
    ImageView bkIv;// 返回

    // 数字键盘
    @ViewById(R.id.bt1)
    ImageView bt1Iv;// 1
    @ViewById(R.id.bt2)
    ImageView bt2Iv;// 2
    @ViewById(R.id.bt3)
    ImageView bt3Iv;// 3
    @ViewById(R.id.bt4)
    ImageView bt4Iv;// 4
    @ViewById(R.id.bt5)
    ImageView bt5Iv;// 5
    @ViewById(R.id.bt6)
    ImageView bt6Iv;// 6
    @ViewById(R.id.bt7)
    ImageView bt7Iv;// 7
    @ViewById(R.id.bt8)
    ImageView bt8Iv;// 8
    @ViewById(R.id.bt9)
    ImageView bt9Iv;// 9
    @ViewById(R.id.bt0)
    ImageView bt0Iv;// 0
    @ViewById(R.id.num)
    ImageView numIv;// #

    @ViewById(R.id.scroll_all)
    View scrollView;// 滑动区域

    // 切换
    @ViewById(R.id.text_layout_bottom_next)
    TextView textViewNext;// 下一个
    @ViewById(R.id.text_layout_bottom_up)
    TextView textViewUp;// 上一个
    @ViewById(R.id.text_layout_bottom_auto)
    TextView textViewSaveAuto;// 自动

    /**
     * The only message code mHandler handles; it refreshes the title counter.
     */
    private static final int MSG_UPDATE_COUNT = 1;

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_COUNT:
                    try {
                        mTitleName.setText(Integer.valueOf(mPos + 1).toString() + "" + "/" + "" + mIndexCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Written by the touch listeners and onDestroy and read by the auto-run loop. Being volatile,
     * a cleared value is seen by the loop at its next check.
     */
    volatile boolean mIsRun = false;
    /**
     * Holds the thread of the current auto-run loop. A loop keeps running only while it is still
     * the thread stored here.
     */
    private volatile Thread mAutoThread;
    /**
     * Current brand position. The code keeps it between 0 and mIndexCount - 1.
     */
    int mPos;
    private int mCodeIndex;
    private String mCmdData;
    private ETGroup mGroup;
    private String Name;

    public List<String> mCmdDataList = new ArrayList<String>();
    public List<String> mSmatchIndexList = new ArrayList<String>();
    int mIndexCount;
    ETDevice mDevice;
    /**
     * Key code sent by the next work() call. Callers set it and call work() while holding the
     * activity's lock.
     */
    int mKey;
    /**
     * Holds the hex form of the most recent command built for each key code sent.
     */
    SparseArray<String> keyBytes = new SparseArray<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running auto-run loop once it next checks the flag.
        mIsRun = false;

    }

    @AfterViews
    public void init() {
        mPos = 0;

        // The group that save() adds the finished device to.
        mGroup = ETGlobal.mPage.GetGroup(ETGlobal.mCurrentGroupIndex);

        // The device starts at brand position 0; the type, state and res values are fixed here.
        mDevice = new ETDevice();
        mDevice.SetDeviceType(33554439);
        mDevice.SetDeviceState(50331651);
        mDevice.SetDeviceRes(6);
        mDevice.SetBrandPos(mPos);

        // 这是获得的设备型号的Index列表和CMD数据
        mSmatchIndexList = MyApp.mSmatchIndexList;
        mCmdDataList = MyApp.mCmdDataList;
        mIndexCount = mSmatchIndexList.size();
        // Until a key is sent, save() stores the model at the start position.
        if (mIndexCount > 0) {
            mCodeIndex = Integer.parseInt(mSmatchIndexList.get(mPos));
            mCmdData = mCmdDataList.get(mCodeIndex);
        }
    }

    @AfterViews
    @Override
    public void initViews() {
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        // Lifting a finger anywhere in the scroll area also stops auto-run. Returning false leaves
        // the event to normal scroll handling.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        mIsRun = false;
                        break;

                }
                return false;
            }

        });
        textViewUp.setOnClickListener(this);
        // 按住时自动轮流发送每个型号的音量+，松开后停止
        textViewSaveAuto.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A second ACTION_DOWN while a loop is already running starts no extra
                        // thread.
                        if (!mIsRun) {
                            mIsRun = true;
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The loop ends when the flag is cleared or a newer auto-run
                                    // thread has replaced this one.
                                    while (mIsRun && mAutoThread == Thread.currentThread()) {
                                        try {
                                            // Locks the same monitor as onClick and the save
                                            // dialog, so the key, position and device are not
                                            // changed halfway through a send.
                                            synchronized (IrStepKnowTVActivity.this) {
                                                mKey = 8201;

                                                mDevice.SetBrandPos(mPos);
                                                mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);

                                                work();

                                                // Wraps past the last model. With 3 models the
                                                // sequence is 0, 1, 2, 0, and so on.
                                                if (mPos < mIndexCount - 1) {
                                                    mPos++;
                                                } else {
                                                    mPos = 0;
                                                }
                                            }

                                            // The 800 ms pause sits outside the lock, so button
                                            // clicks can run between sends. Any exception,
                                            // including an interrupt, is swallowed and the loop
                                            // checks its condition again.
                                            Thread.sleep(800);
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            });
                            // Stored before start(), so the new thread's first identity check
                            // passes.
                            mAutoThread = t;
                            t.start();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mIsRun = false;
                        break;

                }
                // Returning false lets the view go on with its own touch handling.
                return false;
            }

        });
        textViewNext.setOnClickListener(this);
        powerIv.setOnClickListener(this);
        tvavIv.setOnClickListener(this);
        menuIv.setOnClickListener(this);
        soundIv.setOnClickListener(this);

        bt1Iv.setOnClickListener(this);
        bt2Iv.setOnClickListener(this);
        bt3Iv.setOnClickListener(this);
        bt4Iv.setOnClickListener(this);
        bt5Iv.setOnClickListener(this);
        bt6Iv.setOnClickListener(this);
        bt7Iv.setOnClickListener(this);
        bt8Iv.setOnClickListener(this);
        bt9Iv.setOnClickListener(this);
        bt0Iv.setOnClickListener(this);
        numIv.setOnClickListener(this);
        bkIv.setOnClickListener(this);

        addIv.setOnClickListener(this);
        minIv.setOnClickListener(this);
        okIv.setOnClickListener(this);
        upIv.setOnClickListener(this);
        downIv.setOnClickListener(this);
        leftIv.setOnClickListener(this);
        rightIv.setOnClickListener(this);
        forwardIv.setOnClickListener(this);
        nextIv.setOnClickListener(this);
    }

    @Override
    @AfterViews
    protected void initEvents() {
    }

    @Override
    public synchronized void onClick(View v) {
        switch (v.getId()) {
            // 上
            case R.id.up:
                mKey = 8235;
                work();
                break;
            // 音量+
            case R.id.add:
                mKey = 8201;
                work();
                break;
            // 左
            case R.id.left:
                mKey = 8237;
                work();
                break;
            // 右
            case R.id.right:
                mKey = 8239;
                work();
                break;
            // 返回
            case R.id.iv_back:
                finish();
                break;
            // 返回键
            case R.id.bt_back:
                mKey = 8231;
                work();
                break;
            case R.id.tv_save:
                save();
                break;
            // 开关机
            case R.id.power:
                mKey = 8203;
                work();
                break;
            // 音量-
            case R.id.min:
                mKey = 8193;
                work();
                break;
            // 确定
            case R.id.ok:
                mKey = 8233;
                work();
                break;
            // 下
            case R.id.down:
                mKey = 8241;
                work();
                break;
            // 静音
            case R.id.sound:
                mKey = 8205;
                work();
                break;
            // 频道+
            case R.id.next:
                mKey = 8195;
                work();
                break;
            // 频道-
            case R.id.forward:
                mKey = 8199;
                work();
                break;
            // 上一个
            case R.id.text_layout_bottom_up:
                try {
                    if (mPos > 0) {
                        mPos--;
                    }
                    mDevice.SetBrandPos(mPos);
                    mKey = 8201;
                    work();
                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // 下一个
            case R.id.text_layout_bottom_next:
                try {
                    // Steps forward but stops at the last model; unlike auto-run it does not wrap
                    // to 0.
                    if (mPos < mIndexCount - 1) {
                        mPos++;
                    }
                    mDevice.SetBrandPos(mPos);
                    mKey = 8201;
                    work();
                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // tv/av
            case R.id.tvav:
                mKey = 8229;
                work();
                break;
            // 菜单
            case R.id.menu:
                mKey = 8197;
                work();
                break;

            // 数字
            case R.id.bt1:
                mKey = 8207;
                work();
                break;
            case R.id.bt2:
                mKey = 8209;
                work();
                break;
            case R.id.bt3:
                mKey = 8211;
                work();
                break;
            case R.id.bt4:
                mKey = 8213;
                work();
                break;
            case R.id.bt5:
                mKey = 8215;
                work();
                break;
            case R.id.bt6:
                mKey = 8217;
                work();
                break;
            case R.id.bt7:
                mKey = 8219;
                work();
                break;
            case R.id.bt8:
                mKey = 8221;
                work();
                break;
            case R.id.bt9:
                mKey = 8223;
                work();
                break;
            case R.id.bt0:
                mKey = 8227;
                work();
                break;
            // #
            case R.id.num:
                mKey = 8225;
                work();
                break;

        }

    }

    /**
     * Sends the command for mKey using the model at the device's brand position. Callers set mKey
     * and the brand position first.
     */
    final void work() {

        byte[] key = null;
        try {
            // The brand position picks an entry of mSmatchIndexList, and that entry is parsed as
            // an integer index into mCmdDataList. For example, brand position 2 holding "7"
            // selects mCmdDataList.get(7). mCodeIndex and mCmdData keep the last model sent (the
            // start position's until then), and save() stores exactly these on the device.
            String temp = mSmatchIndexList.get(mDevice.GetBrandPos());
            int index = Integer.parseInt(temp);
            mCodeIndex = index;
            String cmd = mCmdDataList.get(index);
            mCmdData = cmd;

            // getCmd reads mCodeIndex and mCmdData, so they must be updated above before this
            // call.
            key = getCmd(mKey);

            String keyHex = BinaryUtils.bytesToHexString(key);
            keyBytes.put(mKey, keyHex);
            System.out.println("keyHex = " + keyHex);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Nothing is transmitted when the lookup above threw or no command was found for the key.
        if (key == null) {
            return;
        }
        // Sent to the device info currently held in MyApp.
        MyApp.getInstance().getSerial().Transmit(MyApp.mCurrentDeviceInfo, key);
    }

    /**
     * Looks up the command bytes for one key code in the current model. Returns null when
     * ParseTV.search throws.
     */
    private byte[] getCmd(int irkey) {
        // 从codeGroupIndex和cmdData中取得
        byte[] data = null;
        try {
            data = ParseTV.search(mCodeIndex, mCmdData, irkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;

    }

    /**
     * Opens a naming dialog; the device is stored only when a non-empty name is confirmed.
     */
    private void save() {
        final InputDialog inputDialog = new InputDialog();
        final AlertDialog alertDialog = inputDialog.createAlertDialog(this, "设置名称");
        alertDialog.show();

        inputDialog.setDialogInterface(new InputDialog.DialogInterface() {
            @Override
            public void setOnPositiveButtonListener(String name) {
                // An empty name shows a toast and leaves the dialog open for another try.
                if (name.length() < 1) {
                    Toast.makeText(IrStepKnowTVActivity.this, "名字长度不能为0", Toast.LENGTH_LONG).show();
                } else {
                    // Locked, so a running auto-run loop cannot change mCodeIndex or mCmdData
                    // while they are copied onto the device.
                    synchronized (IrStepKnowTVActivity.this) {
                        addKeyToDevice();
                        mDevice.SetDeviceName(name.toString()); // 设备名称
                        mDevice.SetCodeGroupIndex(mCodeIndex); // 设备编号的索引
                        mDevice.SetCmdData(mCmdData);
                    }
                    // Adds the device, tags the group with the current Zigbee device's UID and
                    // persists the page, then closes the dialog and the activity.
                    mGroup.AddDevice(mDevice);
                    mGroup.SetUid(MyApp.getInstance().getCurrentZigbeeDevice().deviceUId);
                    ETGlobal.mPage.save();

                    alertDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void setOnNegativeButtonListener() {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Fills the device with 25 keys whose codes run from 8193 to 8241 in steps of 2. Each code in
     * that range has a matching case in the switch below that sets its display name. Key i gets
     * code 8193 + 2i, so i = 4 gives 8201, named with str_other_voladd.
     */
    private void addKeyToDevice() {
        int irkey = 8193;
        String keyName = null;

        byte[] data = null;

        for (int i = 0; i < 25; i++) {
            switch (irkey) {
                case 8227:
                    keyName = getString(R.string.str_num_0);
                    break;
                case 8207:
                    keyName = getString(R.string.str_num_1);
                    break;
                case 8209:
                    keyName = getString(R.string.str_num_2);
                    break;
                case 8211:
                    keyName = getString(R.string.str_num_3);
                    break;
                case 8213:
                    keyName = getString(R.string.str_num_4);
                    break;
                case 8215:
                    keyName = getString(R.string.str_num_5);
                    break;
                case 8217:
                    keyName = getString(R.string.str_num_6);
                    break;
                case 8219:
                    keyName = getString(R.string.str_num_7);
                    break;
                case 8221:
                    keyName = getString(R.string.str_num_8);
                    break;
                case 8223:
                    keyName = getString(R.string.str_num_9);
                    break;
                case 8203:
                    keyName = getString(R.string.str_other_power);
                    break;
                case 8197:
                    keyName = getString(R.string.str_other_menu);
                    break;
                case 8205:
                    keyName = getString(R.string.str_other_mute);
                    break;
                case 8225:
                    keyName = getString(R.string.str_other_select);
                    break;
                case 8229:
                    keyName = getString(R.string.str_other_av);
                    break;
                case 8231:
                    keyName = getString(R.string.str_other_back);
                    break;
                case 8233:
                    keyName = getString(R.string.str_other_ok);
                    break;
                case 8201:
                    keyName = getString(R.string.str_other_voladd);
                    break;
                case 8193:
                    keyName = getString(R.string.str_other_volsub);
                    break;
                case 8195:
                    keyName = getString(R.string.str_other_chadd);
                    break;
                case 8199:
                    keyName = getString(R.string.str_other_chsub);
                    break;

                case 8235:
                    keyName = getString(R.string.str_dir_up);
                    break;
                case 8241:
                    keyName = getString(R.string.str_dir_down);
                    break;
                case 8237:
                    keyName = getString(R.string.str_dir_left);
                    break;
                case 8239:
                    keyName = getString(R.string.str_dir_right);
                    break;
            }

            // The bytes come from the model currently held in mCodeIndex and mCmdData. If the
            // lookup fails, the key is still added with a null value.
            data = getCmd(irkey);

            ETKey key = new ETKey();
            key.SetKey(irkey);// 按钮类型
            key.SetKeyName(keyName); // 按钮名称
            key.SetKeyValue(data); // 按钮Cmd数据
            mDevice.AddKey(i, key);
            // Moves to the next code in the sequence, matching the step of 2 between codes.
            irkey += 2;
        }
    }

}
