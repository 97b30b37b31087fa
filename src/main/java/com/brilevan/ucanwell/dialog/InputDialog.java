/*
 * Builds an AlertDialog from a custom layout with a title, a text field and two buttons, and
 * passes clicks on to a caller-supplied DialogInterface. Call createAlertDialog first, because the
 * setters work on views it creates. The buttons themselves do not close the dialog; the callbacks
 * must do that.
 */
package com.brilevan.ucanwell.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilevan.ucanwell.R;

public class InputDialog {
    /**
     * These view fields stay null until createAlertDialog inflates the layout.
     */
    private EditText mInput;
    private DialogInterface mDialogInterface;
    private Button mSure;
    private Button mCancel;

    @SuppressLint("InflateParams")
    public AlertDialog createAlertDialog(Context context, String strTitle) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        TextView title = (TextView) view.findViewById(R.id.dialog_title);
        mInput = (EditText) view.findViewById(R.id.dialog_input);
        mSure = (Button) view.findViewById(R.id.bt_sure);
        mCancel = (Button) view.findViewById(R.id.bt_cancel);

        // A null title leaves whatever text the layout gives the title view.
        if (strTitle != null) {
            title.setText(strTitle);
        }

        AlertDialog alert = new AlertDialog.Builder(context).create();
        // The zero padding lets the custom layout fill the dialog edge to edge.
        alert.setView(view, 0, 0, 0, 0);
        mSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed, so an input of only spaces arrives as an empty
                // string.
                String content = mInput.getText().toString().trim();
                // mDialogInterface must be set before the user taps a button.
                mDialogInterface.setOnPositiveButtonListener(content);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogInterface.setOnNegativeButtonListener();
            }
        });

        return alert;
    }

    public void setInputText(String strInputText) {
        if (strInputText != null) {
            mInput.setText(strInputText);
            // Puts the cursor at the end; for example, "abc" places it at index 3. A null argument
            // leaves the field unchanged.
            mInput.setSelection(strInputText.length());

        }
    }

    /**
     * Hiding uses GONE, so the hidden button also takes up no layout space.
     */
    public void setPositiveButton(boolean visibility, String strText) {
        if (visibility) {
            mSure.setVisibility(View.VISIBLE);
            mSure.setText(strText);
        } else {
            mSure.setVisibility(View.GONE);
        }
    }

    public void setNegativeButton(boolean visibility, String strText) {
        if (visibility) {
            mCancel.setVisibility(View.VISIBLE);
            mCancel.setText(strText);
        } else {
            mCancel.setVisibility(View.GONE);
        }
    }

    public void setDialogInterface(DialogInterface dialogInterface) {
        this.mDialogInterface = dialogInterface;
    }

    public interface DialogInterface {
        public void setOnPositiveButtonListener(String name);

        public void setOnNegativeButtonListener();
    }
}
