/*
 * Shows a web page whose address comes from the starting intent's "url" extra, loading it into the
 * WebView once views are bound, while the back icon finishes the activity.
 */
package com.brilevan.ucanwell.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.dialog.NetworkProgressDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_experience_item)
public class ExperienceItemActivity extends BaseActivity implements View.OnClickListener {

    private static final int CONTENT_MAX_LEN = 500;
    private static final int REQUEST_CODE_PHONE_PERMISSIONS = 1;
    public static final int REQUEST_TROUBLE_DEVICE = 1;
    @ViewById(R.id.iv_back)
    ImageView ivBack;
    @ViewById(R.id.webview)
    WebView webView;
    private NetworkProgressDialog mVProgressDialog;
    private String typeId = "";


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {

    }

    @AfterViews
    public void init() {
        // No null check is made: whatever the extra holds, including null when it is missing, goes
        // to loadUrl.
        final String webUrl = getIntent().getStringExtra("url");
        webView.getSettings();
        webView.loadUrl(webUrl);
        // The back icon is the only view that uses this listener.
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id other than the back icon falls through and does nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }
}
