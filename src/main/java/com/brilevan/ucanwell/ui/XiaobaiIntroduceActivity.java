/*
 * Static introduction screen that AndroidAnnotations builds from its layout. The back arrow's
 * click is bound to onClick, which closes the screen.
 */
package com.brilevan.ucanwell.ui;

import android.view.View;

import com.brilevan.ucanwell.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 小白体温贴介绍页，从小白列表的任意一行打开。
 */
@EActivity(R.layout.activity_xiaobai_introduce)
public class XiaobaiIntroduceActivity extends BaseActivity {

    @Override
    protected void initViews() {

    }

    @Override
    protected void initEvents() {

    }

    @Override
    @Click(R.id.iv_back)
    public void onClick(View v) {
        // No id check is needed because iv_back is the only view bound to this method.
        finish();
    }
}
