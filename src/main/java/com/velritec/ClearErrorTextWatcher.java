/*
 * A TextWatcher that removes one EditText's error message after any edit, so the error stays until
 * the user types.
 */
package com.velritec;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error shown on a field as soon as its text changes.
 */
public class ClearErrorTextWatcher implements TextWatcher {
    private final EditText editText;

    public ClearErrorTextWatcher(EditText editText) {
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
        // Checked first, so an edit to a field with no error makes no setError call.
        if (editText.getError() != null) {
            editText.setError(null);
        }
    }
}
