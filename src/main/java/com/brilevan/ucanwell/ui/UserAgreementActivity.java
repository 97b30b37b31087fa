/*
 * Shows the user agreement layout, with its views looked up by hand in onCreate instead of being
 * injected. The back arrow closes it.
 */
package com.brilevan.ucanwell.ui;

import android.os.Bundle;
import android.view.View;

import com.brilevan.ucanwell.R;

/**
 * 用户协议
 */
public class UserAgreementActivity extends BaseActivity {

    private View mVBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // initViews must run first, because initEvents sets a listener on the view that initViews
        // finds.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.iv_back);
    }

    @Override
    protected void initEvents() {
        mVBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
