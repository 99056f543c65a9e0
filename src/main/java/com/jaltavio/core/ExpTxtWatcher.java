/*
 * Keeps a single slash after the first two characters of typed text, adding it automatically or
 * removing one typed by hand in the wrong place.
 */
package com.jaltavio.core;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class ExpTxtWatcher implements TextWatcher {

    private static final char slash = '/';

    public ExpTxtWatcher() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    // get the input text change the text according as per our need
    @Override
    public void afterTextChanged(Editable editable) {
        try {
            int len = editable.length();
            char lastChar = editable.charAt(len - 1);

            // A slash typed as the third character is deleted, so "12/" becomes "12". On empty
            // text, charAt throws and the catch leaves the text unchanged.
            if (len > 0 && lastChar == slash && len % 3 == 0)
                editable.delete(len - 1, len);      // Remove the '/'

            // A third character that is a digit, with no slash yet, is pushed right, so "123"
            // becomes "12/3". At length 6 the existing slash blocks a second one.
            if (len > 0 && len % 3 == 0 && Character.isDigit(lastChar)) {
                if (TextUtils.split(editable.toString(), String.valueOf(slash)).length <= 1)
                    editable.insert(len - 1, String.valueOf(slash));  // Auto set the '/'
            }
        } catch (Exception ignore) { }
    }
}
