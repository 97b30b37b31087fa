/*
 * Lists the app's devices so they can be renamed and deleted, with editDevice and deleteDevice
 * exposed as public entry points for row actions. Renaming uses one dialog built on first use; its
 * positive button writes the new name through the DAO and refreshes the list. Deleting a bind-2
 * device first unbinds it through the cloud and only removes local records when the reply has
 * errcode 0; other devices are removed locally at once. Local removal always covers the DAO row,
 * the DeviceInfo entry keyed by MAC and the item in mDeviceList, followed by notifyDataSetChanged.
 */
package com.brilevan.ucanwell.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.DeviceEditAdapter;
import com.brilevan.ucanwell.dao.DeviceDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.dialog.DeviceNameEditDialog;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.utils.InputMethodUtils;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTRequestResult;

import java.util.List;

/**
 * 已添加设备编辑列表界面
 *
 */
public class DeviceEditActivity extends BaseActivity {

    /**
     * The message code for the delayed keyboard request sent by editDevice.
     */
    private static final int WHAT_SHOW_INPUTMETHOD = 0x100;

    private ListView mVDeviceList;
    private DeviceEditAdapter mAdapter;

    private View mVDeviceEdit;
    private EditText mVDeviceName;
    private NetworkProgressDialog mVProgressDialog;

    private List<DeviceTable> mDeviceList;

    private DeviceTable mCurrentEditDevice;

    private DeviceTable mCurrentDeletedDevice;

    private DeviceNameEditDialog fDialog;

    private View mVBack;    // 返回

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so the
     * delayed keyboard request runs on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_SHOW_INPUTMETHOD) {
                InputMethodUtils.showOrHideInputMethod(DeviceEditActivity.this, mVDeviceName, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_edit);
        initViews();
        initEvents();
        initData();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.back);
        mVDeviceList = (ListView) findViewById(R.id.deviceList);

        // The EditText inflated here only holds the field until the first editDevice call replaces
        // mVDeviceName with the dialog's own field.
        mVDeviceEdit = LayoutInflater.from(this).inflate(R.layout.layout_device_added, null);
        mVDeviceName = (EditText) mVDeviceEdit.findViewById(R.id.name);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.empty);

        // The ListView shows this layout whenever the adapter reports no items.
        mVDeviceList.setEmptyView(linearLayout);
    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        mAdapter = new DeviceEditAdapter(this);
        // Deletions later remove entries from this same list object before notifying the adapter.
        mDeviceList = MyApp.getInstance().getDeviceList();
        mAdapter.setDeviceList(mDeviceList);
        mVDeviceList.setAdapter(mAdapter);
    }

    /**
     * The device is remembered for the positive button. The dialog, its buttons and the watcher
     * are built only on the first call; later calls reuse them and just refill the text.
     */
    public void editDevice(DeviceTable device) {
        mCurrentEditDevice = device;
        if (fDialog == null) {
            fDialog = new DeviceNameEditDialog(this, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button saves; both buttons hide the keyboard.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                changeDevice();
                                InputMethodUtils.showOrHideInputMethod(DeviceEditActivity.this, mVDeviceName, false);
                            }
                        }
                    });
            mVDeviceName = fDialog.getEditText();
            fDialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            InputMethodUtils.showOrHideInputMethod(DeviceEditActivity.this, mVDeviceName, false);
                        }
                    });
            mVDeviceName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Save is enabled only while the field has text, so clearing every character
                    // disables it.
                    if (fDialog != null) {
                        if(s.toString().length() > 0) {
                            fDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            fDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                }
            });
        }
        // The current name is prefilled and the cursor is moved to its end, for example after
        // "Lamp" at position 4.
        mVDeviceName.setText(device.getDeviceName());
        Editable etext = mVDeviceName.getText();
        Selection.setSelection(etext, etext.length());   // set cursor end
        fDialog.show();

        // The keyboard request is delayed 300 ms so the dialog's field is showing before the input
        // method is asked for it.
        mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUTMETHOD, 300);
    }

    public void deleteDevice(DeviceTable device) {
        delete(device);
    }

    /**
     * The name is not trimmed, so a name of only spaces such as " " passes the isEmpty check and
     * is saved.
     */
    private void changeDevice() {
        String name = mVDeviceName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast(R.string.input_device_name_please);
        } else {
            mCurrentEditDevice.setDeviceName(name);
            DeviceDao.getInstance().update(mCurrentEditDevice);
            // update adapter
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除设备
     */
    private void delete(final DeviceTable device) {
        // Only one pending delete is tracked. The unbind's progress dialog cannot be cancelled,
        // so no second delete starts before the callback.
        mCurrentDeletedDevice = device;

        // Bind value 2, set by DeviceConnectionActivity after provisioning, requires a cloud
        // unbind first; any other value is deleted locally at once.
        if (device.getBind() == 2) {
            postRemoveBinding(device);
        } else { // 其它通讯方式直接删除
            DeviceDao.getInstance().delete(device);
            DeviceInfoManager.getInstance().removeDeviceInfo(device.getMac());
            mDeviceList.remove(device);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared by postRemoveBinding and both callback methods, each of which dismisses it.
     */
    ProgressDialog prg;

    private void postRemoveBinding(DeviceTable device) {
        // The progress dialog is not cancelable, so no other delete can start before the callback.
        prg = ProgressDialog.show(this, "", "正在解除绑定...", true, false);
        // The unbind request carries the device's MAC and data id, and its result goes to
        // mDTIOperateCallback, which acts on mCurrentDeletedDevice.
        DeviceManager.unbindDevice(device.getMac(), device.getDataId(), mDTIOperateCallback);
    }

    private DTIOperateCallback mDTIOperateCallback = new DTIOperateCallback() {

        @Override
        public void onSuccess(Object result, int requestId) {
            // onSuccess only means a reply arrived; errcode 0 triggers local removal, while any
            // other code shows the server's message and keeps the device.
            prg.dismiss();
            DTRequestResult res = (DTRequestResult) result;

            int errcode = res.errcode;
            if (errcode == 0) {
                DeviceDao.getInstance().delete(mCurrentDeletedDevice);
                DeviceInfoManager.getInstance().removeDeviceInfo(mCurrentDeletedDevice.getMac());
                mDeviceList.remove(mCurrentDeletedDevice);
                mAdapter.notifyDataSetChanged();
            } else {
                String errmsg = res.errmsg;
                ToastUtils.showToast(errmsg);
            }
        }

        @Override
        public void onFail(Object result, int errcode, String errmsg) {
            // Connection and timeout errors get their own message, other failures get the default
            // one, and in every case the device stays in the list and database.
            String string = "刷新失败,网络繁忙,请稍候再试";
            if (result instanceof NoConnectionError) {
                string = "刷新失败，请检查网络是否可用";
            } else if (result instanceof TimeoutError) {
                string = "刷新失败，请检查网络是否可用";
            }
            ToastUtils.showToast(string);
            prg.dismiss();
        }
    };

}
