/*
 * Robolectric tests that drive a started payment screen through its form helpers: the country and
 * state bottom-sheet pickers, the typing formatters for the card number, expiry and postal code,
 * and the billing and save-card toggles. Each test opens the screen through usOrder. Where a test
 * pays, it reads the JSON the local test server recorded for that tap, which shows what the screen
 * actually sent, not only what it displayed. The pick helper opens a sheet, checks its title and
 * row count, taps one row and checks that the sheet closed.
 */
package com.jaltavio.core;

import static com.jaltavio.core.TestHost.click;
import static com.jaltavio.core.TestHost.text;
import static com.jaltavio.core.TestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.jaltavio.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The country and state pickers, the typing helpers and the toggles. */
@RunWith(RobolectricTestRunner.class)
public class FormHelpersTest {

    /**
     * The colour "#AA00FF" passed here is the tint that togglesSwitchTheBillingSectionAndSaveCard
     * expects on a checked toggle, so the two must stay in step.
     */
    private static ActJaltavioPay usOrder() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "#AA00FF");
        return TestHost.payment(host, TestHost.order("c"));
    }

    /** Opens the sheet behind the view, checks its title and length, and taps the row at that position. */
    private static void pick(ActJaltavioPay activity, View opener, String title, int rows, int position) {
        click(opener);
        // Runs the sheet's pending fragment transaction at once so that the fragment is in the
        // manager's list before it is read below.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Lets queued main-thread work run, such as showing the dialog, before its state is
        // checked.
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // Relies on the sheet being the most recently added fragment.
        BottomSheetDialogFragment sheet = (BottomSheetDialogFragment) fragments.get(fragments.size() - 1);
        assertTrue(sheet.getDialog().isShowing());
        assertEquals(title, ((TextView) sheet.getView().findViewById(R.id.txt_title)).getText().toString());
        RecyclerView list = sheet.getView().findViewById(R.id.list_view);
        assertEquals(rows, list.getAdapter().getItemCount());
        list.scrollToPosition(position);
        list.measure(0, 0);
        // RecyclerView creates no rows until it is measured and laid out. Without the 480 by 800
        // layout, findViewHolderForAdapterPosition would return null for the scrolled-to position.
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Tapping a row must also close the sheet, which is checked once the looper has run the
        // dismissal.
        assertFalse(sheet.isAdded());
    }

    /**
     * Looks up the row by alpha-3 code instead of by a fixed index, because the list's length and
     * order come from the platform's locale data. An unknown code fails with an AssertionError
     * that names the code.
     */
    private static int countryPosition(String alpha3) {
        for (int i = 0; i < Countries.COUNTRIES.size(); i++)
            if (Countries.COUNTRIES.get(i).getAlpha3().equals(alpha3)) return i;
        throw new AssertionError(alpha3);
    }

    @Test
    public void countryPickerChoosesTheCountryAndItsStateField() throws Exception {
        ActJaltavioPay activity = usOrder();
        // Picking Canada switches the state input from the free-text field (view_s_edt) to the
        // picker (view_state) and gives the postal code a letter-and-digit hint.
        pick(activity, activity.findViewById(R.id.view_cty), "Select Country", Countries.COUNTRIES.size(), countryPosition("CAN"));
        assertEquals("Canada", text(activity, R.id.txt_cty));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_state).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.view_s_edt).getVisibility());
        assertEquals("Postal code (A1B 2C3)", ((EditText) activity.findViewById(R.id.edt_zip)).getHint().toString());

        // Picking Germany reverses the switch, showing the free-text state field and the plain
        // "Postal code" hint.
        pick(activity, activity.findViewById(R.id.view_cty), "Select Country", Countries.COUNTRIES.size(), countryPosition("DEU"));
        assertEquals("Germany", text(activity, R.id.txt_cty));
        assertEquals(View.GONE, activity.findViewById(R.id.view_state).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_s_edt).getVisibility());
        assertEquals("Postal code", ((EditText) activity.findViewById(R.id.edt_zip)).getHint().toString());
    }

    @Test
    public void statePickerShowsTheNameAndPaysWithTheCode() throws Exception {
        ActJaltavioPay activity = usOrder();
        // Texas is position 43 of the 51 US rows in State.USA.
        pick(activity, activity.findViewById(R.id.txt_state), "Select State", 51, 43);
        assertEquals("Texas", text(activity, R.id.txt_state));

        pick(activity, activity.findViewById(R.id.view_cty), "Select Country", Countries.COUNTRIES.size(), countryPosition("CAN"));
        // After switching to Canada, the same opener lists the 13 provinces and territories, with
        // Ontario at position 8.
        pick(activity, activity.findViewById(R.id.txt_state), "Select State", 13, 8);
        assertEquals("Ontario", text(activity, R.id.txt_state));

        TestHost.fillCard(activity, "4111111111111111", "1230", "123");
        type(activity.findViewById(R.id.edt_zip), "M5V2T6");
        List<JsonObject> sent = TestHost.server().paymentRequests;
        // Requests from earlier screens may already be recorded, so this count marks where the
        // request for this tap will appear.
        int before = sent.size();
        click(activity.findViewById(R.id.btn_pay));
        TestHost.waitFor(() -> activity.isFinishing());
        // The screen shows "Ontario", but the request carries the code from State.getCode.
        assertEquals("ON", sent.get(before).getAsJsonObject("order")
                .getAsJsonObject("customer").get("state").getAsString());
    }

    @Test
    public void typingHelpersFormatTheCardExpiryAndPostalCode() throws Exception {
        ActJaltavioPay activity = usOrder();
        EditText cardNo = activity.findViewById(R.id.edt_c_no);
        type(cardNo, "5555555555554444");
        assertEquals("5555 5555 5555 4444", cardNo.getText().toString());
        // Shows that the brand image follows the typed digits, here the Mastercard image for a
        // number starting with 55.
        assertEquals(R.drawable.card_mastercard, shadowOf(((ImageView) activity.findViewById(R.id.img_card)).getDrawable()).getCreatedFromResId());
        EditText expiry = activity.findViewById(R.id.edt_c_expiry);
        type(expiry, "0731");
        // Four digits typed as "0731" are shown as month and year with a slash between them.
        assertEquals("07/31", expiry.getText().toString());
        EditText zip = activity.findViewById(R.id.edt_zip);
        type(zip, "9410512345");
        // Ten US digits are cut to nine and shown in ZIP+4 form: "9410512345" becomes
        // "94105-1234".
        assertEquals("94105-1234", zip.getText().toString());

        pick(activity, activity.findViewById(R.id.view_cty), "Select Country", Countries.COUNTRIES.size(), countryPosition("CAN"));
        // For Canada the same field keeps six characters with a space after the third, so the
        // trailing "X" is dropped: "K1A0B1X" becomes "K1A 0B1".
        type(zip, "K1A0B1X");
        assertEquals("K1A 0B1", zip.getText().toString());
    }

    @Test
    public void togglesSwitchTheBillingSectionAndSaveCard() throws Exception {
        ActJaltavioPay activity = usOrder();
        PorterDuffColorFilter on = new PorterDuffColorFilter(Color.parseColor("#AA00FF"), PorterDuff.Mode.SRC_ATOP);
        // PorterDuffColorFilter compares by colour and mode, so these expected filters can be
        // checked against the views' filters with assertEquals.
        PorterDuffColorFilter off = new PorterDuffColorFilter(activity.getResources().getColor(R.color.checkbox_gray), PorterDuff.Mode.SRC_ATOP);
        ImageView billingCheck = activity.findViewById(R.id.checkBoxImageView);
        // The billing section starts hidden. The first tap shows it and tints its check with the
        // custom colour, and the second tap reverses both.
        click(activity.findViewById(R.id.editBillingLayout));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addressBillingLayout).getVisibility());
        assertEquals(on, billingCheck.getColorFilter());
        click(activity.findViewById(R.id.editBillingLayout));
        assertEquals(View.GONE, activity.findViewById(R.id.addressBillingLayout).getVisibility());
        assertEquals(off, billingCheck.getColorFilter());

        ImageView saveCheck = activity.findViewById(R.id.saveThisCardCheckBoxImageView);
        // Save-card starts checked. One tap unchecks it, and the payment request then carries
        // card_save "No".
        assertEquals(on, saveCheck.getColorFilter());
        click(activity.findViewById(R.id.saveThisCardLayout));
        assertEquals(off, saveCheck.getColorFilter());
        TestHost.fillCard(activity, "4111111111111111", "1230", "123");
        List<JsonObject> sent = TestHost.server().paymentRequests;
        int before = sent.size();
        click(activity.findViewById(R.id.btn_pay));
        TestHost.waitFor(activity::isFinishing);
        assertEquals("No", sent.get(before).getAsJsonObject("order")
                .getAsJsonObject("card").get("card_save").getAsString());
    }
}
