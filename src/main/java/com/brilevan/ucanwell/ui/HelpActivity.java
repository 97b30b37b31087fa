/*
 * Shows the help layout. Its only behavior is closing when the back arrow is tapped.
 */
package com.brilevan.ucanwell.ui;

import android.view.View;
import android.widget.ImageView;

import com.brilevan.ucanwell.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 帮助：常见问题
 */
@EActivity(R.layout.activity_help)
public class HelpActivity extends BaseActivity {

    @ViewById(R.id.iv_back)
    ImageView ivBack;

    @AfterViews
    void init() {
        // The activity itself is the listener, so onClick has to check the view id.
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }
    }
}
