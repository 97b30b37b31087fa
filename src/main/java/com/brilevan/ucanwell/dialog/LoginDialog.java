package com.brilevan.ucanwell.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

/**
 * A login dialog with username and password fields and its own OK and Cancel buttons, mapped to
 * the standard positive and negative button ids. setButton attaches labels and DialogInterface
 * click listeners to those buttons. A click on either one calls its listener and then closes the
 * dialog. Callers read the entered text through getUserName and getPassword.
 */
public class LoginDialog extends Dialog implements View.OnClickListener, android.content.DialogInterface {
    private TextView mTitle;
    private EditText mUserName;
    private EditText mPassword;
    private Button mBtOk;
    private Button mBtCancel;

    /**
     * Set only through setButton. The constructor fills the positive listener; the negative one
     * stays null until it is set.
     */
    private android.content.DialogInterface.OnClickListener mBtOkListener;
    private android.content.DialogInterface.OnClickListener mBtCancelListener;

    @SuppressLint("InflateParams")
    public LoginDialog(Context context, int titleResId, int btText,
            android.content.DialogInterface.OnClickListener btListener) {
        super(context, R.style.Theme_CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        mTitle = (TextView) v.findViewById(R.id.tv_dlg_title);
        mUserName = (EditText) v.findViewById(R.id.username);
        mPassword = (EditText) v.findViewById(R.id.password);

        mBtOk = (Button) v.findViewById(R.id.ok);
        mBtCancel = (Button) v.findViewById(R.id.cancel);

        mTitle.setText(context.getString(titleResId));
        mBtOk.setOnClickListener(this);
        mBtCancel.setOnClickListener(this);
        // A btText of zero or less falls back to the default OK label.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(btText > 0 ? btText : R.string.dialog_button_ok),
                btListener);

        this.setContentView(v);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public Button getButton(int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            return mBtOk;
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            return mBtCancel;
        } else {
            // Any id other than positive or negative gets null.
            return null;
        }
    }

    public EditText getUserName() {
        return mUserName;
    }

    public EditText getPassword() {
        return mPassword;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            if (mBtOkListener != null) {
                // The listener gets this dialog and BUTTON_POSITIVE, as the standard AlertDialog
                // callback does.
                mBtOkListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        } else if (v.getId() == R.id.cancel) {
            if (mBtCancelListener != null) {
                mBtCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
        }
        // Every click closes the dialog through the base cancel(), whether or not a listener is set.
        super.cancel();
        dismiss();
    }

    @Override
    public void cancel() {
        // Cancelling by any route, such as the back key, notifies the negative listener first.
        if (mBtCancelListener != null) {
            mBtCancelListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
        super.cancel();
    }

    public void setButton(int whichButton, int text, android.content.DialogInterface.OnClickListener btListener) {
        CharSequence charSequence = getContext().getResources().getString(text);
        setButton(whichButton, charSequence, btListener);
    }

    /**
     * Two separate ifs: an id that matches neither button changes nothing.
     */
    public void setButton(int whichButton, CharSequence text,
            android.content.DialogInterface.OnClickListener btListener) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            mBtOk.setText(text);
            mBtOkListener = btListener;
        }
        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            mBtCancel.setText(text);
            mBtCancelListener = btListener;
        }
    }
}
