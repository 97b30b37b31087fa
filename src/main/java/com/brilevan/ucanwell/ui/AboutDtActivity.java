/*
 * Shows the installed version name through the version_name format string and closes on the back
 * icon. The activity itself is the click listener for the icon.
 */
package com.brilevan.ucanwell.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

/**
 * 关于我们：应用名称与版本
 */
public class AboutDtActivity extends BaseActivity {

    private View mVBack;
    private TextView mTvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_dt);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mVBack = findViewById(R.id.iv_back);
        mTvVersion = (TextView) findViewById(R.id.tv_version);
        // If the package lookup fails, the format is filled with an empty name instead of failing.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mTvVersion.setText(getString(R.string.version_name, versionName));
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
