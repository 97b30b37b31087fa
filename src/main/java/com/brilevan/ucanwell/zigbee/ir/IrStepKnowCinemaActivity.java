/*
 * Lets the user find which stored infrared code set operates the target device by trying
 * candidates one at a time, then saves the match as a device. init takes the candidate positions
 * and code-set strings from MyApp and points mDevice at position 0. The remote buttons, the
 * previous/next buttons and the hold-to-scan button each set mKey and the brand position, then
 * call work(), which resolves the code set, builds the key bytes through ParseDVD and sends them
 * over the serial link. A background scan thread and the click handler share mPos, mKey and
 * mDevice under the activity's lock, while mHandler refreshes the position/count title on the main
 * thread. save() names the device, fills in all 19 keys from the last resolved code set and
 * persists it to the current group.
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
import com.eltezo.ir.etclass.ParseDVD;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_ir_step_know_cinema)
public class IrStepKnowCinemaActivity extends BaseActivity {

    @ViewById(R.id.tv_title)
    TextView mTitleName;

    @ViewById(R.id.iv_back)
    View backIv;
    @ViewById(R.id.tv_save)
    TextView saveTv;
    @ViewById(R.id.scroll_all)
    View scrollView;

    @ViewById(R.id.text_layout_bottom_up)
    TextView textViewUp;
    @ViewById(R.id.text_layout_bottom_auto)
    TextView textViewSaveAuto;
    @ViewById(R.id.text_layout_bottom_next)
    TextView textViewNext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag ends the scan thread's loop at its next check, so it stops sending
        // codes once the activity is gone.
        mIsRun = false;
        super.onDestroy();
    }

    private String Name;

    @AfterViews
    public void init() {
        // Starts at the first candidate. work() reads the brand position from mDevice, so
        // SetBrandPos(mPos) below keeps the two in agreement.
        mPos = 0;
        mGroup = ETGlobal.mPage.GetGroup(ETGlobal.mCurrentGroupIndex);
        mDevice = new ETDevice();
        // Fixed type, state and resolution values that are stored with the saved device; they are
        // set before any keys are added.
        mDevice.SetDeviceType(33554434);
        mDevice.SetDeviceState(50331651);
        mDevice.SetDeviceRes(1);
        mDevice.SetBrandPos(mPos);
        // These assign MyApp's own list objects, replacing the empty lists the fields were created
        // with. mIndexCount is fixed from the list size at this moment.
        mSmatchIndexList = MyApp.mSmatchIndexList;
        mCmdDataList = MyApp.mCmdDataList;
        mIndexCount = mSmatchIndexList.size();
        // Until a key is sent, save() stores the model at the start position.
        if (mIndexCount > 0) {
            // Entries are decimal strings that index mCmdDataList; for example, entry "7" selects
            // the eighth code-set string.
            mCodeIndex = Integer.parseInt(mSmatchIndexList.get(mPos));
            mCmdData = mCmdDataList.get(mCodeIndex);
        }
    }

    @Override
    @AfterViews
    public void initViews() {
        backIv.setOnClickListener(this);
        saveTv.setOnClickListener(this);
        
        // A touch that ends on the scroll area also stops a running scan. Returning false leaves
        // the event to the view, so scrolling still works.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    mIsRun = false;
                    break;
                default:
                    break;
                }
                return false;
            }
        });
                
        textViewUp.setOnClickListener(this);
        textViewSaveAuto.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Only one scan starts per press: ACTION_DOWN while a scan is running does
                    // nothing. The generation number lets a thread from an earlier press exit even
                    // if a new press sets mIsRun back to true before that thread wakes from its
                    // sleep.
                    if (!mIsRun) {
                        mIsRun = true;
                        final int gen = ++mRunGen;
                        // Cycles through the candidate code sets while the button is held
                        new Thread(() -> {
                            while (mIsRun && gen == mRunGen) {
                                try {
                                    // onClick locks the same object, so setting mKey and the brand
                                    // position and sending form one step that a tap cannot
                                    // interleave with. The sleep sits outside the lock, so taps
                                    // can run between steps.
                                    synchronized (IrStepKnowCinemaActivity.this) {
                                    // Each scan step sends key 24609, the same code that the del
                                    // button and the previous/next buttons send.
                                    mKey = 24609;
                                    mDevice.SetBrandPos(mPos);
                                    // The title is refreshed through the handler because views may
                                    // only be changed on the main thread.
                                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
                                    work();
                                    // Wraps to the first candidate after the last one. With 3
                                    // candidates, the positions sent are 0, 1, 2, 0, 1 and so on.
                                    if (mPos < mIndexCount - 1) {
                                        mPos++;
                                    } else {
                                        mPos = 0;
                                    }
                                    }
                                    // While the button stays down, a new candidate is sent about
                                    // every 800 ms.
                                    Thread.sleep(800);
                                } catch (Exception e) {
                                }
                            }
                        })
                                .start();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Releasing or losing the touch stops the loop after its current step.
                case MotionEvent.ACTION_UP:
                    mIsRun = false;
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        textViewNext.setOnClickListener(this);
        
        powerIv.setOnClickListener(this);
        sysIv.setOnClickListener(this);
        cinemaTittleIv.setOnClickListener(this);
        cinemaDelIv.setOnClickListener(this);
        cinemaMenuIv.setOnClickListener(this);
        okIv.setOnClickListener(this);
        upIv.setOnClickListener(this);
        downIv.setOnClickListener(this);
        leftIv.setOnClickListener(this);
        rightIv.setOnClickListener(this);
        cinemaBackIv.setOnClickListener(this);
        playIv.setOnClickListener(this);
        pauseIv.setOnClickListener(this);
        stopIv.setOnClickListener(this);
        soundIv.setOnClickListener(this);
        preIv.setOnClickListener(this);
        nextIv.setOnClickListener(this);
        rewindIv.setOnClickListener(this);
        forwardIv.setOnClickListener(this);
        
        // Shows the starting "1/N" title before any key is sent.
        mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
    }

    @Override
    @AfterViews
    protected void initEvents() {

    }

    @ViewById(R.id.power)
    ImageView powerIv;
    @ViewById(R.id.sys)
    ImageView sysIv;
    @ViewById(R.id.cinema_title)
    ImageView cinemaTittleIv;
    @ViewById(R.id.del)
    ImageView cinemaDelIv;
    @ViewById(R.id.cinema_menu)
    ImageView cinemaMenuIv;
    @ViewById(R.id.ok)
    ImageView okIv;
    @ViewById(R.id.up)
    ImageView upIv;
    @ViewById(R.id.down)
    ImageView downIv;
    @ViewById(R.id.left)
    ImageView leftIv;
    @ViewById(R.id.right)
    ImageView rightIv;
    @ViewById(R.id.cinema_back)
    ImageView cinemaBackIv;
    @ViewById(R.id.play)
    ImageView playIv;
    @ViewById(R.id.pause)
    ImageView pauseIv;
    @ViewById(R.id.stop)
    ImageView stopIv;
    @ViewById(R.id.sound)
    ImageView soundIv;
    @ViewById(R.id.pre)
    ImageView preIv;
    @ViewById(R.id.next)
    ImageView nextIv;
    @ViewById(R.id.rewind)
    ImageView rewindIv;
    @ViewById(R.id.forward)
    ImageView forwardIv;
    
    
    @Override
    public void onClick(View v) {
            // Holds the same monitor as the scan thread, so a tap cannot change mKey or the brand
            // position midway through a scan step.
            synchronized (this) {
            switch (v.getId()) {
            // Remote buttons send with whatever brand position was last set and do not move it.
            // The code for each button here is the one addKeyToDevice later stores under that
            // button's name.
            case R.id.power:
                mKey = 24587;
                work();
                break;
            case R.id.sys:
                mKey = 24603;
                work();
                break;
            case R.id.cinema_title:
                mKey = 24607;
                work();
                break;
            case R.id.del:
                mKey = 24609;
                work();
                break;
            case R.id.cinema_menu:
                mKey = 24611;
                work();
                break;
            case R.id.ok:
                mKey = 24581;
                work();
                break;  
            case R.id.up:
                mKey = 24579;
                work();
                break;  
            case R.id.down:
                mKey = 24583;
                work();
                break;  
            case R.id.left:
                mKey = 24577;
                work();
                break;
            case R.id.right:
                mKey = 24585;
                work();
                break;
            case R.id.cinema_back:
                mKey = 24613;
                work();
                break;
            case R.id.play:
                mKey = 24593;
                work();
                break;
            case R.id.pause:
                mKey = 24605;
                work();
                break;
            case R.id.stop:
                mKey = 24599;
                work();
                break;
            case R.id.sound:
                mKey = 24589;
                work();
                break;
            case R.id.pre:
                mKey = 24597;
                work();
                break;
            case R.id.next:
                mKey = 24601;
                work();
                break;
            case R.id.rewind:
                mKey = 24591;
                work();
                break;
            case R.id.forward:
                mKey = 24595;
                work();
                break;
                
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                save();
                break;
                
            case R.id.text_layout_bottom_up:
                try {
                    // Previous stops at the first candidate rather than wrapping, so tapping it at
                    // position 0 resends candidate 0.
                    if (mPos > 0) {
                        mPos--;
                    }
                    mDevice.SetBrandPos(mPos);
                    mKey = 24609;
                    work();
                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.text_layout_bottom_next:
                try {
                    // Next stops at the last candidate. With 5 candidates, mPos stays at 4 and
                    // candidate 4 is resent.
                    if (mPos < mIndexCount - 1) {
                        mPos++;
                    }
                    mDevice.SetBrandPos(mPos);
                    mKey = 24609;
                    work();
                    mHandler.sendEmptyMessage(MSG_UPDATE_COUNT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
            }
    }

    /**
     * Looks up the code set at the current brand position. Each entry of mSmatchIndexList must be
     * a decimal integer that indexes mCmdDataList. This sets mCodeIndex and mCmdData, which getCmd
     * and save() read later, so a saved device uses the code set that was sent last (before any
     * send, the start position's, which init sets).
     */
    final void work() {
        byte[] key = null;
        try {
            // The position comes from mDevice rather than mPos, so every caller sets the brand
            // position first.
            String temp = mSmatchIndexList.get(mDevice.GetBrandPos());
            mCodeIndex = Integer.parseInt(temp);
            mCmdData = mCmdDataList.get(mCodeIndex);

            // The bytes depend on both the resolved code set and the key code in mKey.
            key = getCmd(mKey);
            String keyHex = BinaryUtils.bytesToHexString(key);
            // Records the last hex string built for each key code, keyed by that code.
            keyBytes.put(mKey, keyHex);
            System.out.println("keyHex = " + keyHex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Nothing is transmitted if the lookup threw before key was assigned, or if getCmd
        // returned null.
        if (key != null) {
            MyApp.getInstance().getSerial().Transmit(MyApp.mCurrentDeviceInfo, key);
        }
    }
    
    /**
     * Returns null instead of throwing when ParseDVD fails. work() then skips sending, and
     * addKeyToDevice stores the null.
     */
    private byte[] getCmd(int irkey) {
        byte[] data = null;
        try {
            data = ParseDVD.search(mCodeIndex, mCmdData, irkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    private void save() {
        InputDialog inputDialog = new InputDialog();
        final AlertDialog alertDialog = inputDialog.createAlertDialog(this, "设置名称");
        alertDialog.show();
        inputDialog.setDialogInterface(new InputDialog.DialogInterface() {

            @Override
            public void setOnPositiveButtonListener(String name) {
                // An empty name shows a toast and returns before dismiss() is called, so nothing
                // is added or saved.
                if (name.length() < 1) {
                    Toast.makeText(IrStepKnowCinemaActivity.this, "名字长度不能为0", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Keys are built before the device joins the group. Like the code index and
                    // data stored next, they come from the last work() call, or from init if
                    // nothing was sent.
                    addKeyToDevice();
                    mDevice.SetDeviceName(name.toString());
                    mDevice.SetCodeGroupIndex(mCodeIndex);
                    mDevice.SetCmdData(mCmdData);

                    // The group's UId is taken from the current Zigbee device at save time.
                    mGroup.AddDevice(mDevice);
                    int uId = MyApp.getInstance().getCurrentZigbeeDevice().deviceUId;
                    mGroup.SetUid(uId); //设置UId
                    // Persists the whole page, including this group, then closes the screen.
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

    private void addKeyToDevice() {
        // Key codes run from 24577 to 24613 in steps of 2
        int irkey = 24577;
        String keyName = null;
        // Example: at i = 5, irkey is 24577 + 10 = 24587, which is named as power, and the key is
        // stored in slot 5. Each of the 19 values reached matches a case, so every key gets a
        // name.
        for (int i = 0; i < 19; i++) {
            switch (irkey) {
            case 24587:
                keyName = getString(R.string.str_other_power);
                break;
            case 24603:
                keyName = getString(R.string.str_other_standard);
                break;
            case 24607:
                keyName = getString(R.string.str_other_title);
                break;
            case 24609:
                keyName = getString(R.string.str_other_oc);
                break;
            case 24611:
                keyName = getString(R.string.str_other_menu);
                break;
            case 24581:
                keyName = getString(R.string.str_other_ok);
                break;
            case 24613:
                keyName = getString(R.string.str_other_back);
                break;
            case 24593:
                keyName = getString(R.string.str_media_play);
                break;
            case 24599:
                keyName = getString(R.string.str_media_stop);
                break;
            case 24595:
                keyName = getString(R.string.str_media_ff);
                break;
            case 24597:
                keyName = getString(R.string.str_media_front);
                break;
            case 24605:
                keyName = getString(R.string.str_media_pause);
                break;
            case 24591:
                keyName = getString(R.string.str_media_fb);
                break;
            case 24601:
                keyName = getString(R.string.str_media_next);
                break;
            case 24589:
                keyName = getString(R.string.str_other_mute);
                break;
            case 24579:
                keyName = getString(R.string.str_dir_up);
                break;
            case 24583:
                keyName = getString(R.string.str_dir_down);
                break;
            case 24577:
                keyName = getString(R.string.str_dir_left);
                break;
            case 24585:
                keyName = getString(R.string.str_dir_right);
                break;
            default:
                break;
            }
            // Uses mCodeIndex and mCmdData from the last work() call, or from init. If the lookup
            // throws, the key is stored with a null value.
            byte[] data = getCmd(irkey);
            ETKey key = new ETKey();
            key.SetKey(irkey);
            key.SetKeyName(keyName);
            key.SetKeyValue(data);
            mDevice.AddKey(i, key);
            // Moves to the next code. After i = 18, irkey has reached 24613, the back key.
            irkey += 2;
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPDATE_COUNT:
                try {
                    // Shows the one-based position over the count; for example, mPos 0 with 12
                    // candidates reads "1/12".
                    mTitleName.setText((Integer.valueOf(mPos + 1)).toString() + "/" + mIndexCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    private static final int MSG_UPDATE_COUNT = 0x1;

    /**
     * Set while the scan button is held. It is volatile so the scan thread sees changes made on
     * the main thread.
     */
    volatile boolean mIsRun = false;
    /**
     * Incremented each time a scan starts; a scan thread keeps running only while the value it
     * captured still matches.
     */
    volatile int mRunGen;

    ETDevice mDevice;
    private ETGroup mGroup;
    /**
     * Key code that work() builds and sends, written under the activity lock by both onClick and
     * the scan thread.
     */
    int mKey;
    /**
     * Code set resolved by init or by the last work() call; save() stores it on the device.
     */
    private int mCodeIndex;
    private String mCmdData;
    /**
     * Index into mSmatchIndexList of the candidate being tried. When candidates exist, it stays
     * between 0 and mIndexCount - 1.
     */
    int mPos;
    int mIndexCount;

    public List<String> mCmdDataList = new ArrayList<>();
    public List<String> mSmatchIndexList = new ArrayList<>();

    SparseArray<String> keyBytes = new SparseArray<>();
}
