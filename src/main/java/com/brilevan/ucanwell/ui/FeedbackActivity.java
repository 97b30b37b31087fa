/*
 * Collects feedback text, a contact value and the type of the device that has the problem, then
 * posts them with the current user's uid and token. The device comes from ChooseDeviceActivity_,
 * started for a result. onResult stores that device's type in typeId, and submit refuses to send
 * until typeId is set and content and contact are not empty. A progress dialog held in prg is
 * shown while the request runs. Both Volley listeners dismiss it, and onDestroy dismisses it if
 * the screen closes first.
 */
package com.brilevan.ucanwell.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;
import com.brilevan.ucanwell.net.http.PostFeedback;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    @ViewById(R.id.btn_send)
    Button btnSend;
    @ViewById(R.id.et_feedback)
    EditText etFeedback;
    @ViewById(R.id.et_contact)
    EditText etContact;
    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.deviceName)
    TextView tvDeviceName;
    @ViewById(R.id.ll_chose_trouble_device)
    View vChooseTroubleDevice;

    /**
     * prg is assigned only in submit. The listeners call dismiss on it without a null check, so
     * they rely on submit having run first.
     */
    private ProgressDialog prg;
    /**
     * An empty string means no device has been chosen yet. Only a successful onResult fills it.
     */
    private String typeId = "";
    private NetworkProgressDialog mVProgressDialog;

    private static final int CONTENT_MAX_LEN = 500;
    public static final int REQUEST_TROUBLE_DEVICE = 1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @AfterViews
    public void init() {
        ivBack.setOnClickListener(this);
        vChooseTroubleDevice.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        etFeedback.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initData() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void onDestroy() {
        if (prg != null) {
            prg.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_chose_trouble_device:
                // 选择出问题的设备
                intent.setClass(this, ChooseDeviceActivity_.class);
                // The request code sends the result to onResult, which reads the chosen device
                // from the "key_device" extra.
                startActivityForResult(intent, REQUEST_TROUBLE_DEVICE);
                break;
            case R.id.btn_send:
                submit();
                break;
            default:
                break;
        }
    }

    @OnActivityResult(REQUEST_TROUBLE_DEVICE)
    void onResult(int resultCode, @OnActivityResult.Extra("key_device") DeviceTable value) {
        // A cancelled chooser leaves typeId and the label unchanged, so an earlier choice stays in
        // effect.
        if (resultCode == RESULT_OK) {
            typeId = "" + value.getType();
            // Removes any compound icons from the device label once a real device name replaces
            // the prompt.
            tvDeviceName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            tvDeviceName.setText(value.getDeviceName());
        }
    }

    private void submit() {
        String content = etFeedback.getText().toString();
        String contact = etContact.getText().toString();
        // Only content is trimmed. Content of only spaces is rejected, but a contact of only
        // spaces still passes the check below.
        content = content.trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast("请输入内容");
            return;
        }
        if (TextUtils.isEmpty(contact)) {
            ToastUtils.showToast("请输入联系方式");
            return;
        }
        if (TextUtils.isEmpty(typeId)) {
            ToastUtils.showToast("请选择问题设备");
            return;
        }

        // The dialog is cancelable, but cancelling only hides it. The request keeps running, and
        // the listeners still call dismiss.
        prg = ProgressDialog.show(this, "", "正在提交...", true, true);
        UserTable currentUser = MyApp.getInstance().getCurrentUser();
        PostFeedback post = new PostFeedback(currentUser.getUid(), currentUser.getToken(),
                content, contact, typeId);

        post.setErrorListener(mErrorListener);
        post.setListener(mListener);
        post.execute();
    }

    private Response.Listener<JSONObject> mListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {

            // A null reply counts as a failed submit and closes the dialog before returning.
            if (response == null) {
                ToastUtils.showToast("提交失败");
                prg.dismiss();
                return;
            }

            try {
                int errcode = response.getInt("errcode");
                if (errcode == 0) {

                    ToastUtils.showToast("提交成功");
                    FeedbackActivity.this.finish();

                } else {
                    // If errmsg is missing, getString throws JSONException, and the catch shows
                    // the generic failure message.
                    String errmsg = response.getString("errmsg");
                    ToastUtils.showToast(errmsg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showToast("提交失败");
            }
            // Runs after both branches and after a caught exception, so the dialog closes on every
            // non-null reply, even on success after finish.
            prg.dismiss();

        }
    };
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            // A null error skips the toast, but the dialog is still dismissed below.
            if (error != null) {
                Debugger.logD("store edit", error.toString());
                ToastUtils.showToast("提交失败");
            }
            prg.dismiss();
        }
    };
}
