/*
 * Screen shown after a failed device connection, offering back, an FAQ link and feedback.
 * AndroidAnnotations injects the views, so init wires the listeners from the @AfterViews hook, and
 * onClick routes each click by view id.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilevan.ucanwell.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 连接设备失败的界面
 */
@EActivity(R.layout.activity_device_connected_failed)
public class DeviceConnectedFailedActivity extends BaseActivity
{
    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @ViewById(R.id.ll_feedback)
    LinearLayout llFeedback;

    @ViewById(R.id.btn_check_faq)
    Button btnCheckFaq;

    @AfterViews
    public void init()
    {
        // Called here rather than from onCreate because the injected views stay null until views
        // are bound.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews()
    {

    }

    @Override
    protected void initEvents()
    {
        ivBack.setOnClickListener(this);
        btnCheckFaq.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // One Intent is built for every click, but only the two branches that launch a screen give
        // it a target.
        Intent intent = new Intent();
        switch(v.getId())
        {
            case R.id.iv_back: // 返回键
                finish();
                break;
            case R.id.btn_check_faq: // 常见问题
                // Finishing right after startActivity removes this screen from the back stack, so
                // backing out of help or feedback skips it.
                intent.setClass(this, HelpActivity_.class);
                startActivity(intent);
                finish();
                break;
            case R.id.ll_feedback: // 反馈
                intent.setClass(this, FeedbackActivity_.class);
                startActivity(intent);
                finish();
                break;
        }
    }

}
