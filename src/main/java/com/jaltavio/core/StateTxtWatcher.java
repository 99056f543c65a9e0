/*
 * Formats an input field as it is typed, in a mode picked with setType. Mode 1 inserts a dash
 * before the sixth character and mode 2 a space before the fourth; any other value leaves the text
 * alone.
 */
package com.jaltavio.core;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

class StateTxtWatcher implements TextWatcher {

    private static final char space = ' ';
    private static final char dash = '-';
    /**
     * 0 by default, so nothing is formatted until setType picks 1 or 2.
     */
    private int type = 0;

    public StateTxtWatcher() {

    }

    // get the input text change the text according as per our need
    private void setTypeUSA(Editable editable) {
        int len = editable.length();
        char lastChar = editable.charAt(len - 1);

        // A dash typed as the sixth character is removed, so "12345-" becomes "12345".
        if (len > 0 && len % 6 == 0 && lastChar == dash)
            editable.delete(len - 1, len);      // Remove the dash

        // With no dash yet, a sixth digit is pushed past an inserted dash, so "123456" becomes
        // "12345-6".
        if (len > 0 && len % 6 == 0 && Character.isDigit(lastChar)) {
            if (TextUtils.split(editable.toString(), String.valueOf(dash)).length <= 1)
                editable.insert(len - 1, String.valueOf(dash));  // Auto set the dash
        }
    }

    private void setTypeCAN(Editable editable) {
        int len = editable.length();

        if (len > 0 && len % 4 == 0 && editable.charAt(len - 1) == space)
            editable.delete(len - 1, len);      // Remove the space

        // With no space yet, a fourth character is pushed past an inserted space, so "A1B2"
        // becomes "A1B 2". A space already present blocks another.
        if (len > 0 && len % 4 == 0) {
            char lastChar = editable.charAt(len - 1);
            boolean isLast = len == 3 && Character.isDigit(lastChar);
            if ((len != 3 && TextUtils.split(editable.toString(), String.valueOf(space)).length <= 1) || isLast)
                editable.insert(len - 1, String.valueOf(space));  // Auto set the space
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            if (type == 1) setTypeUSA(editable);
            else if (type == 2) setTypeCAN(editable);
        } catch (Exception ignored) { }
    }
}
