/*
 * Lets the user teach a TV remote's buttons to an infrared device and then save the result as a
 * named device. init registers the study broadcast receiver and the button listeners, and
 * initDatas prepares the countdown dialog and the device being taught; onResume then marks buttons
 * whose keys are already learned. A click stores the button's key code in mKey, and work starts a
 * study request, shows the dialog and arms a 20 s timer. The receiver joins a 64-byte and a
 * 48-byte packet, which must arrive in that order and share mFirstPackageIRdata, and stores the
 * converted code under mKey before opening a test screen. save names the device, adds it to the
 * current group and persists it.
 */
package com.brilevan.ucanwell.zigbee.ir;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.CountDownTimerDialog;
import com.brilevan.ucanwell.dialog.InputDialog;
import com.brilevan.ucanwell.ui.BaseActivity;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.eltezo.ir.bean.ETDevice;
import com.eltezo.ir.bean.ETGlobal;
import com.eltezo.ir.bean.ETGroup;
import com.eltezo.ir.bean.ETKey;

import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.activity_ir_study_tv_device)
public class IRStudyTvDeviceActivity extends BaseActivity
{
    /**
     * The receiver filters on this action; each study response carries its packet length in the
     * "KeyIRcurlength" extra and its bytes in "KeyIRdata".
     */
    public static final String ACTION_IR_STUDY_DATA_RSP = "com.demo.ir.StepStudyDVDActivity.ir_study_rsp";

    @ViewById(R.id.back)
    View backV;
    @ViewById(R.id.tv_save)
    TextView saveTv;
    /**
     * Each CheckedTextView below is one remote button; its checked state shows that mDevice
     * already holds a used key for it, and its id picks the key code in onClick.
     */
    @ViewById(R.id.power)
    CheckedTextView powerIv;
    @ViewById(R.id.tvav)
    CheckedTextView mVTvav;
    @ViewById(R.id.menu)
    CheckedTextView mVMenu;
    @ViewById(R.id.sound)
    CheckedTextView mVSound;
    @ViewById(R.id.bt1)
    CheckedTextView mVBt1;
    @ViewById(R.id.bt2)
    CheckedTextView mVBt2;
    @ViewById(R.id.bt3)
    CheckedTextView mVBt3;
    @ViewById(R.id.bt4)
    CheckedTextView mVBt4;
    @ViewById(R.id.bt5)
    CheckedTextView mVBt5;
    @ViewById(R.id.bt6)
    CheckedTextView mVBt6;
    @ViewById(R.id.bt7)
    CheckedTextView mVBt7;
    @ViewById(R.id.bt8)
    CheckedTextView mVBt8;
    @ViewById(R.id.bt9)
    CheckedTextView mVBt9;
    @ViewById(R.id.bt0)
    CheckedTextView mVBt0;
    @ViewById(R.id.num)
    CheckedTextView mVNum;
    @ViewById(R.id.bt_back)
    CheckedTextView mVBtBack;
    @ViewById(R.id.add)
    CheckedTextView mVAdd;
    @ViewById(R.id.min)
    CheckedTextView mVMin;
    @ViewById(R.id.up)
    CheckedTextView mVUp;
    @ViewById(R.id.down)
    CheckedTextView mVDown;
    @ViewById(R.id.left)
    CheckedTextView mVLeft;
    @ViewById(R.id.right)
    CheckedTextView mVRight;
    @ViewById(R.id.ok)
    CheckedTextView mVOK;
    @ViewById(R.id.next)
    CheckedTextView mVNext;
    @ViewById(R.id.forward)
    CheckedTextView mVForward;

    @ViewById(R.id.title)
    TextView titleTv;
    /**
     * Built in initDatas, shown by work, and dismissed either by the receiver when the second
     * packet arrives or by the 20 s timer.
     */
    private CountDownTimerDialog mAlertDialog;
    /**
     * Replaced on every work call after the previous one is cancelled, so only the newest timeout
     * is pending.
     */
    private Timer mTimer;

    /**
     * Device whose keys are being taught: the global current device when re-studying, otherwise a
     * new one; learned keys are added here and save stores it.
     */
    private ETDevice mDevice;
    protected ETGroup mGroup;
    /**
     * 正在学习的键值
     */
    private int mKey;
    /**
     * Stored as the key's name together with mKey when a study succeeds.
     */
    private String mKeyName;
    // 首包数据
    private byte[] mFirstPackageIRdata = new byte[64];

    /**
     * Runs after the annotated views are bound, so every view field is non-null here, and it runs
     * before onResume, so mDevice exists by the time initKeys reads it.
     */
    @AfterViews
    public void init()
    {
        // Registered before any button can start a study so no response is missed; onDestroy
        // unregisters the same receiver.
        registerBroadcast();
        backV.setOnClickListener(this);
        saveTv.setOnClickListener(this);

        powerIv.setOnClickListener(this);
        mVTvav.setOnClickListener(this);
        mVMenu.setOnClickListener(this);
        mVSound.setOnClickListener(this);
        mVBt1.setOnClickListener(this);
        mVBt2.setOnClickListener(this);
        mVBt3.setOnClickListener(this);
        mVBt4.setOnClickListener(this);
        mVBt5.setOnClickListener(this);
        mVBt6.setOnClickListener(this);
        mVBt7.setOnClickListener(this);
        mVBt8.setOnClickListener(this);
        mVBt9.setOnClickListener(this);
        mVBt0.setOnClickListener(this);
        mVNum.setOnClickListener(this);
        mVBtBack.setOnClickListener(this);
        mVAdd.setOnClickListener(this);
        mVMin.setOnClickListener(this);
        mVUp.setOnClickListener(this);
        mVDown.setOnClickListener(this);
        mVLeft.setOnClickListener(this);
        mVRight.setOnClickListener(this);
        mVOK.setOnClickListener(this);
        mVNext.setOnClickListener(this);
        mVForward.setOnClickListener(this);

        // Must run last in init because it creates mAlertDialog and mDevice, which work, initKeys
        // and the receiver all use.
        initDatas();
    }

    private void registerBroadcast()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_IR_STUDY_DATA_RSP);
        registerReceiver(mReceiver, filter);
    }

    @StringRes(R.string.str_study_info)
    String studyInfoStr;

    private void initDatas()
    {
        // save adds the named device to this group.
        mGroup = ETGlobal.mCurrentGroup;

        // 初始化学习对话框
        mAlertDialog = new CountDownTimerDialog();
        // 20000 ms total with a 1000 ms tick, matching the 20000 ms timer scheduled in work.
        mAlertDialog.createAlertDialog(this, studyInfoStr, 20000L, 1000L);

        // 判断是否是重新学习
        if (null == ETGlobal.mCurrentDevice)
        {
            // Keeping the existing global device on a re-study preserves its learned keys, so
            // initKeys shows them as checked.
            mDevice = new ETDevice();
        }
        else
        {
            mDevice = ETGlobal.mCurrentDevice;
        }

        // 根据设备类型，设置相应的值
        mDevice.SetDeviceType(33554439);

        // These settings are applied on every entry, so a reused device gets the same type, state
        // and resource values as a new one.
        mDevice.SetDeviceState(50331650);

        mDevice.SetDeviceRes(6);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Done in onResume rather than once, so coming back from the test screen refreshes the
        // check marks for keys learned in the meantime.
        initKeys();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling the timer stops a pending timeout from dismissing the dialog after the
        // activity has gone.
        unregisterReceiver(mReceiver);
        // 清空学习状态
        cancelTimer();
    }

    @Override
    protected void initViews()
    {
    }

    @Override
    protected void initEvents()
    {
    }


    /**
     * Looks up each button's key code in mDevice and checks the button if that key is learned; the
     * codes here are the same ones onClick assigns, so a code changed in one place must be changed
     * in the other.
     */
    private void initKeys()
    {
        ETKey key = mDevice.Found(8203);
        setKeyIsUse(key, powerIv);
        key = mDevice.Found(8229);
        setKeyIsUse(key, mVTvav);
        key = mDevice.Found(8197);
        setKeyIsUse(key, mVMenu);
        key = mDevice.Found(8205);
        setKeyIsUse(key, mVSound);
        key = mDevice.Found(8227);
        setKeyIsUse(key, mVBt0);
        key = mDevice.Found(8207);
        setKeyIsUse(key, mVBt1);
        key = mDevice.Found(8209);
        setKeyIsUse(key, mVBt2);
        key = mDevice.Found(8211);
        setKeyIsUse(key, mVBt3);
        key = mDevice.Found(8213);
        setKeyIsUse(key, mVBt4);
        key = mDevice.Found(8215);
        setKeyIsUse(key, mVBt5);
        key = mDevice.Found(8217);
        setKeyIsUse(key, mVBt6);
        key = mDevice.Found(8219);
        setKeyIsUse(key, mVBt7);
        key = mDevice.Found(8221);
        setKeyIsUse(key, mVBt8);
        key = mDevice.Found(8223);
        setKeyIsUse(key, mVBt9);
        key = mDevice.Found(8225);
        setKeyIsUse(key, mVNum);
        key = mDevice.Found(8231);
        setKeyIsUse(key, mVBtBack);
        key = mDevice.Found(8201);
        setKeyIsUse(key, mVAdd);
        key = mDevice.Found(8193);
        setKeyIsUse(key, mVMin);
        key = mDevice.Found(8235);
        setKeyIsUse(key, mVUp);
        key = mDevice.Found(8241);
        setKeyIsUse(key, mVDown);
        key = mDevice.Found(8237);
        setKeyIsUse(key, mVLeft);
        key = mDevice.Found(8239);
        setKeyIsUse(key, mVRight);
        key = mDevice.Found(8233);
        setKeyIsUse(key, mVOK);
        key = mDevice.Found(8195);
        setKeyIsUse(key, mVNext);
        key = mDevice.Found(8199);
        setKeyIsUse(key, mVForward);
    }

    protected void setKeyIsUse(ETKey key, View view)
    {
        // A button is checked only when Found returns a key and that key reports isUsed; otherwise
        // its state is left as it is.
        if (key != null && key.isUsed())
        {
            ((CheckedTextView) view).setChecked(true);
        }
        view.setOnClickListener(this);
    }

    // 取消对话框
    protected void dismissDialog()
    {
        mAlertDialog.dismiss();
    }

    // 取消定时器
    protected void cancelTimer()
    {
        // mTimer stays null until the first work call, so the check lets onDestroy run before any
        // study has started.
        if (null != mTimer)
        {
            mTimer.cancel();
        }
    }

    /**
     * ---------------------------------------监听数据---------------------------------------
     */

    // 设备红外学习的监听
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        // Runs on the main thread. A 64-byte packet is stored as the first half; a 48-byte packet
        // completes a 112-byte buffer, bytes 0-63 from the stored packet and 64-111 from the new
        // one; any other length is ignored.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(ACTION_IR_STUDY_DATA_RSP))
            {
                // 第一个包的长度
                final int packageOneLength = 0x40;
                // 第二个包的长度
                final int packageTwoLength = 0x30;

                // 截取数据长度
                final int curlen = intent.getIntExtra("KeyIRcurlength", 0);
                byte[] reveiveData = intent.getByteArrayExtra("KeyIRdata");
                if (reveiveData == null)
                {
                    // A response without data is dropped, leaving any stored first packet in place
                    // for the next second packet.
                    return;
                }

                if (curlen == packageOneLength)
                {
                    // 首包
                    int i;

                    // Zeroing first means a short first payload cannot leave bytes from an earlier
                    // study in the buffer.
                    for (i = 0; i < mFirstPackageIRdata.length; i++)
                    {
                        mFirstPackageIRdata[i] = 0;
                    }

                    // Caps the copy at the buffer size; for example, a 70-byte payload copies only
                    // 64 bytes and a 40-byte one leaves bytes 40-63 at zero.
                    int firstLen = Math.min(reveiveData.length, mFirstPackageIRdata.length);
                    for (i = 0; i < firstLen; i++)
                    {
                        mFirstPackageIRdata[i] = reveiveData[i];
                    }
                }
                else if (curlen == packageTwoLength)
                {
                    // 在第二个包接收完成后发送数据
                    byte IRStudydata[] = new byte[112];
                    // 存放第一个包
                    for (int j = 0; j < mFirstPackageIRdata.length; j++)
                    {
                        IRStudydata[j] = mFirstPackageIRdata[j];
                    }

                    // There is room for 112 - 64 = 48 bytes; a 60-byte payload copies 48, and a
                    // 20-byte one copies 20 and leaves the last 28 bytes at zero.
                    int secondLen = Math.min(reveiveData.length, IRStudydata.length - packageOneLength);
                    for (int i = 0; i < secondLen; i++)
                    {
                        IRStudydata[packageOneLength + i] = reveiveData[i];
                    }
                    // The dialog and timer are closed whether the study timed out or succeeded.
                    dismissDialog();
                    cancelTimer();

                    // 判断学习是否超时
                    if (!isStudyTimeOut(IRStudydata[0], IRStudydata[1]))
                    {
                        // 保存学习到的键值到当前设备
                        ETKey key = mDevice.Found(mKey);
                        // An existing key with this code is overwritten, so re-studying a button
                        // replaces its code instead of adding a second key.
                        if (null == key)
                        {
                            key = new ETKey();
                            mDevice.AddKey(key);
                        }

                        // The joined 112 bytes go through the serial object's IRlearndatainout,
                        // and the bytes it returns are what the key stores.
                        byte[] data = MyApp.getInstance().getSerial()
                                .IRlearndatainout(IRStudydata);

                        byte datavalue[] = data;
                        key.SetKey(mKey);
                        key.SetKeyName(mKeyName);
                        key.SetKeyValue(datavalue);

                        // Publishing the device globally lets the test screen and a later return
                        // here see the newly learned key.
                        ETGlobal.mCurrentDevice = mDevice;

                        // Opens the test screen for the key just learned, passing its code as
                        // "key".
                        Intent i = new Intent();
                        i.setClass(IRStudyTvDeviceActivity.this, IrStudyTestActivity_.class);
                        i.putExtra("key", mKey);
                        i.putExtra("type", 33554436);
                        startActivity(i);
                    }
                }
            }
        }
    };

    // 设备超时：前两个字节都为0表示学习超时
    protected boolean isStudyTimeOut(byte data1, byte data2)
    {
        boolean istimeout = false;
        // A result is a timeout when its first two bytes are both zero; the non-short-circuit &
        // evaluates both comparisons, which have no side effects.
        if ((data2 == 0x00) & (data1 == 0x00))
        {
            // The Handler binds to the calling thread's looper, which is the main thread when
            // called from onReceive, so the toast is posted there.
            Handler mHandler = new Handler();
            mHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    ToastUtils.showToast("学习超时");
                }
            });

            istimeout = true;
        }
        return istimeout;
    }

    /**
     * ---------------------------------------点击动作--------------------------------------------
     */
    @Override
    public void onClick(View v)
    {
        // Each study button sets mKey to its code and calls work, and the receiver later stores
        // the learned code under that mKey; back closes the screen and tv_save opens the naming
        // dialog.
        switch (v.getId())
        {
            case R.id.up:
                mKey = 8235;
                work();
                break;
            case R.id.add:
                mKey = 8201;
                work();
                break;

            case R.id.left:
                mKey = 8237;
                work();
                break;

            case R.id.right:
                mKey = 8239;
                work();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.tv_save:
                save(mDevice);
                break;
            case R.id.power:
                mKey = 8203;
                work();
                break;
            case R.id.min:
                mKey = 8193;
                work();
                break;

            case R.id.ok:
                mKey = 8233;
                work();
                break;
            case R.id.down:
                mKey = 8241;
                work();
                break;
            case R.id.sound:
                mKey = 8205;
                work();
                break;

            case R.id.next:
                mKey = 8195;
                work();
                break;
            case R.id.forward:
                mKey = 8199;
                work();
                break;
            case R.id.tvav:
                mKey = 8229;
                work();
                break;
            case R.id.menu:
                mKey = 8197;
                work();
                break;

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
            case R.id.num:
                mKey = 8225;
                work();
                break;

            case R.id.bt_back:
                mKey = 8231;
                work();
                break;

            default:
                break;
        }
    }

    protected void work()
    {
        // The study command is sent only when a current device info exists, but the dialog and the
        // timer are started either way.
        if (MyApp.mCurrentDeviceInfo != null)
        {
            MyApp.getInstance().getSerial().IRStudy(MyApp.mCurrentDeviceInfo);
        }
        // 启动定时器计时，20秒后关闭学习对话框
        cancelTimer();
        // The TimerTask runs on the Timer's own thread 20000 ms later unless the receiver or
        // onDestroy cancels it first.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // 学习超时，关闭弹出框
                dismissDialog();
            }
        }, 20000L);
        // 启动对话框
        mAlertDialog.show();
    }

    /**
     * On confirm, an empty name is rejected with a toast and the dialog stays open; any other name
     * is set on the device, which is added to mGroup, and the group's uid is set from the current
     * zigbee device before the page is saved and the activity finishes.
     */
    protected void save(final ETDevice device)
    {
        final InputDialog inputDialog = new InputDialog();
        final android.app.AlertDialog alertDialog = inputDialog
                .createAlertDialog(this, "设置名字");
        alertDialog.show();

        inputDialog.setDialogInterface(new com.brilevan.ucanwell.dialog.InputDialog.DialogInterface()
        {
            @Override
            public void setOnPositiveButtonListener(String name)
            {
                // A length below 1 means the field was left empty.
                if (name.length() < 1)
                {
                    ToastUtils.showToast("设备名字错误");
                }
                else
                {
                    device.SetDeviceName(name.toString());
                    mGroup.AddDevice(device);
                    mGroup.SetUid(MyApp.getInstance().getCurrentZigbeeDevice().deviceUId);
                    // Saved only after the device and the uid are both set on the group, so the
                    // stored page includes them.
                    ETGlobal.mPage.save();
                    alertDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void setOnNegativeButtonListener()
            {
                alertDialog.dismiss();
            }
        });
    }

}
