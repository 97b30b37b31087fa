/*
 * Shows a chooser screen for adding an IP camera and routes all three of its taps (back, manual
 * entry, smart config) through one click handler. Picking an option opens the matching screen and
 * closes this one. After that, going back from the new screen skips the chooser.
 */
package com.brilevan.ucanwell.zigbee.ipc;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.ui.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * @Description: (选择添加ip摄像头方式)
 */
@EActivity(R.layout.activity_ipc_add_option)
public class IpcAddOptionActivity extends BaseActivity implements
        View.OnClickListener {

    @ViewById(R.id.iv_nav_back)
    ImageView navBackIv;

    @ViewById(R.id.tv_title)
    TextView titleTv;

    @ViewById(R.id.lay_add_manually)
    View addManuallyV;

    @ViewById(R.id.lay_smart_config)
    View smartConfigV;

    /**
     * AndroidAnnotations calls this after binding the views, so the injected fields are non-null
     * only from here on.
     */
    @AfterViews
    public void init() {
        navBackIv.setOnClickListener(this);
        titleTv.setText(R.string.add_camera);

        addManuallyV.setOnClickListener(this);
        smartConfigV.setOnClickListener(this);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_nav_back:
                finish();
                break;
            case R.id.lay_add_manually:
                // finish() after start() takes the chooser off the back stack.
                IpcAddManuallyActivity_.intent(this).start();
                finish();
                break;
            case R.id.lay_smart_config:
                IpcRadarAddActivity_.intent(this).start();
                finish();
                break;
            default:
                break;
        }
    }

}
