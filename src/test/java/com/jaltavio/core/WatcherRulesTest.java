/*
 * Checks the text watchers by attaching each one to a shared EditText, typing keys through
 * TestHost.type and comparing the resulting text. The card cases also check which drawable the
 * watcher put into an ImageView.
 */
package com.jaltavio.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaltavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The typing helpers' formatting rules, key by key. */
@RunWith(RobolectricTestRunner.class)
public class WatcherRulesTest {
    private final EditText field = new EditText(RuntimeEnvironment.getApplication());

    /**
     * The watcher is removed after typing, so the next case on the same field runs with only its
     * own watcher.
     */
    private String typed(TextWatcher watcher, String keys) {
        field.addTextChangedListener(watcher);
        TestHost.type(field, keys);
        field.removeTextChangedListener(watcher);
        return field.getText().toString();
    }

    private static StateTxtWatcher postal(int type) {
        StateTxtWatcher watcher = new StateTxtWatcher();
        watcher.setType(type);
        return watcher;
    }

    @Test
    public void expiryGetsOneSlashAfterTheMonth() {
        assertEquals("12/3", typed(new ExpTxtWatcher(), "123"));
        // A typed slash is dropped, and the slash is inserted when the third digit arrives, so
        // "12/34" still ends up with one slash.
        assertEquals("12", typed(new ExpTxtWatcher(), "12/"));
        assertEquals("12/34", typed(new ExpTxtWatcher(), "12/34"));
    }

    @Test
    public void postalCodeFollowsTheCountryType() {
        // Type 1 puts a hyphen after five digits and drops a trailing typed hyphen. Type 2 puts a
        // space after three characters and drops a trailing typed space. Type 0 leaves the input
        // as typed.
        assertEquals("12345-6789", typed(postal(1), "123456789"));
        assertEquals("12345", typed(postal(1), "12345-"));
        assertEquals("A1B 2C3", typed(postal(2), "A1B2C3"));
        assertEquals("A1B", typed(postal(2), "A1B "));
        assertEquals("123456", typed(postal(0), "123456"));
    }

    @Test
    public void cardNumberIsGroupedAndShowsItsBrand() {
        ImageView image = new ImageView(RuntimeEnvironment.getApplication());
        String[][] cases = {
                {"4111111111111111", "4111 1111 1111 1111", String.valueOf(R.drawable.card_visa)},
                {"2221000000000009", "2221 0000 0000 0009", String.valueOf(R.drawable.card_mastercard)},
                {"378282246310005", "3782 8224 6310 005", String.valueOf(R.drawable.card_amex)},
                {"6011 1111-1111 1117", "6011 1111 1111 1117", String.valueOf(R.drawable.card_discover)},
                {"9123", "9123", String.valueOf(R.drawable.card_default)},
        };
        for (String[] c : cases) {
            // Typed spaces and hyphens are dropped and the digits regrouped in fours, so the
            // 15-digit number ends with a group of three.
            assertEquals(c[1], typed(new CardTxtWatcher(field, image), c[0]));
            // getCreatedFromResId gives the drawable resource the watcher last set on the shared
            // image.
            assertEquals(Integer.parseInt(c[2]), shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
