/*
 * Shows a dialog that cannot be dismissed by back or outside touch, offering an app update. The
 * message and the outcome of declining depend on MyApp's need-update flag, which is read when the
 * dialog is built. OK closes this dialog and opens the APK download dialog. Cancel either finishes
 * every activity on the stack, when the update is required, or moves on from the welcome screen.
 */
package com.brilevan.ucanwell.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.ui.WelcomeActivity;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;

public class UpdateDialog extends Dialog implements View.OnClickListener {
    private TextView mVContent;
    private Button mBtOk;
    private Button mBtCancel;

    private String mText;

    /**
     * Filled by initData in the constructor. setNeedUpdate later changes only the Cancel
     * behaviour, not the message already shown.
     */
    boolean isNeedUpdate = false;

    @SuppressLint("InflateParams")
    public UpdateDialog(Context context) {
        super(context, R.style.Theme_CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(v);

        initViews(v);
        initEvents();
        initData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ok:
            downloadApk();
            break;
        case R.id.cancel:
            cancel();
            // A required update that is declined closes the whole app.
            if (isNeedUpdate) {
                Activitystack.finishAll();
            } else {
                final WelcomeActivity welcome = (WelcomeActivity) Activitystack.getWelcomeActivity();
                // Nothing happens if no welcome activity is on the stack.
                if (welcome != null) {
                    startHomeActivity(welcome);
                }

            }
            break;

        default:
            break;
        }
    }

    private void startHomeActivity(final WelcomeActivity welcome) {
        // Posted to the main looper with a 1000 ms delay, so the switch happens one second after
        // the dialog closes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                UserTable userTable = MyApp.getInstance().getCurrentUser();
                // With no current user, the welcome screen is finished and the login screen is
                // opened. Otherwise the main screen is opened and the welcome screen is left
                // running.
                if (userTable == null) {
                    welcome.finish();
                    ActivityShowUtils.showLoginActivity(welcome);
                } else {
                    ActivityShowUtils.showMainActivity(welcome);
                }
            }
        }, 1000);

    }

    protected void initViews(View view) {
        mVContent = (TextView) view.findViewById(R.id.content);
        mBtOk = (Button) view.findViewById(R.id.ok);
        mBtCancel = (Button) view.findViewById(R.id.cancel);
    }

    protected void initEvents() {
        mBtOk.setOnClickListener(this);
        mBtCancel.setOnClickListener(this);
    }

    private void initData() {
        mText = MyApp.getInstance().getUpdateContent();
        isNeedUpdate = MyApp.getInstance().isNeedUpdate();
        // The text shown comes from one of two string resources chosen by the flag, so the text
        // read from getUpdateContent is replaced either way.
        if (isNeedUpdate) {
            mText = getContext().getString(R.string.update_tip_need);
        } else {
            mText = getContext().getString(R.string.update_tip);
        }
        if (mText != null) {
            mVContent.setText(mText);
        }
    }

    public boolean isNeedUpdate() {
        return isNeedUpdate;
    }

    public void setNeedUpdate(boolean isNeedUpdate) {
        this.isNeedUpdate = isNeedUpdate;
    }

    private void downloadApk() {
        // Closes this dialog before the download dialog opens, using the same context.
        cancel();
        ActivityShowUtils.showDownloadApkDialog(getContext());
    }
}
