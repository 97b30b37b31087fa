package com.brilevan.ucanwell.zigbee.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a name typed into the watched field to MAX_LENGTH characters, the same limit the other
 * gateway names get; anything typed past it is cut off and the cursor stays at the end.
 */
public class NickTextWatcher implements TextWatcher {

    private static final int MAX_LENGTH = 10;

    private final EditText editText;

    public NickTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > MAX_LENGTH) {
            // delete() calls this watcher again, and then the text is within the limit.
            s.delete(MAX_LENGTH, s.length());
            editText.setSelection(s.length());
        }
    }
}
