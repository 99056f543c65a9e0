/*
 * Groups a card number in fours as it is typed, so "4111111111111111" shows as
 * "4111 1111 1111 1111", and shows the image of the card brand its first digits name.
 */
package com.jaltavio.core;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaltavio.R;

class CardTxtWatcher implements TextWatcher {

    private static final char space = ' ';
    private final EditText editText;
    private final ImageView imageView;

    public CardTxtWatcher(EditText editText, ImageView imageView) {
        this.editText = editText;
        this.imageView = imageView;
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
            String digits = editable.toString().replaceAll("\\D", "");
            StringBuilder grouped = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                if (i > 0 && i % 4 == 0) grouped.append(space);
                grouped.append(digits.charAt(i));
            }
            // The replace calls this watcher again, which then finds nothing left to change.
            if (!grouped.toString().equals(editable.toString())) {
                editable.replace(0, editable.length(), grouped);
                editText.setSelection(editable.length());
            }
            imageView.setImageResource(brandImage(digits));
        } catch (Exception ignore) { }
    }

    private static int brandImage(String digits) {
        if (digits.startsWith("4")) return R.drawable.card_visa;
        if (digits.matches("(5[1-5]|2[2-7]).*")) return R.drawable.card_mastercard;
        if (digits.matches("3[47].*")) return R.drawable.card_amex;
        if (digits.matches("6(011|5).*")) return R.drawable.card_discover;
        return R.drawable.card_default;
    }
}
