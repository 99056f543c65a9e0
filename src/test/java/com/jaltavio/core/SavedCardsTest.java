/*
 * Drives the payment screen end to end against the shared PaymentServerStub. payAndSave seeds
 * saved cards for a customer reference by paying once per card. Each test then starts a fresh
 * host, opens the screen for that reference and checks the saved-card list, deletion, the switch
 * to the card form or the cancel prompt. Every reference carries System.nanoTime() because the
 * server lives for the whole JVM, so cards saved in one test would otherwise appear in another.
 * Outcomes are read from the listener strings TestHost records in host.events.
 */
package com.jaltavio.core;

import static com.jaltavio.core.TestHost.click;
import static com.jaltavio.core.TestHost.text;
import static com.jaltavio.core.TestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.jaltavio.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Saved cards, deleting one, adding a new card, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class SavedCardsTest {

    /** Pays with a new card and "save this card" on, as the customer with that reference. */
    private static void payAndSave(String customerRef, String number) throws Exception {
        // Each call builds its own host, which resets the SDK's static handler, so this payment's
        // result is the only event in this host's list.
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = TestHost.payment(host, TestHost.order(customerRef));
        TestHost.fillCard(activity, number, "1230", "123");
        click(activity.findViewById(R.id.btn_pay));
        // Blocks until the listener fires, up to waitFor's limit; only the first event is checked.
        TestHost.waitFor(() -> !host.events.isEmpty());
        assertTrue(host.events.get(0).startsWith("success"));
    }

    private static <T extends View> T row(ActJaltavioPay activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.cardListRecyclerView);
        // Lets the RecyclerView lay out its rows before they are read. getChildAt counts attached
        // child views, not adapter positions, so position matches list order only while every row
        // is on screen from the top, as with the two cards here.
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position).findViewById(id);
    }

    @Test
    public void aSavedCardIsListedAndPaysWithItsCvv() throws Exception {
        String customerRef = "saved-" + System.nanoTime();
        payAndSave(customerRef, "5555555555554444");
        // The card saved first, ending 4444, is expected as row 0 below, so the list is taken to
        // keep the order in which cards were saved.
        payAndSave(customerRef, "6011111111111117");
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = TestHost.payment(host, TestHost.order(customerRef));
        // With saved cards, the screen opens on the saved-card layout instead of the new-card
        // form.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveCardLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.newCardScrollView).getVisibility());
        assertEquals("Saved Cards", text(activity, R.id.titleTextView));
        assertEquals("XXXX XXXX XXXX 4444", ((android.widget.TextView) row(activity, 0, R.id.cardNumberTextView)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 0, R.id.cvvEditText).getVisibility());

        // Two digits: the pay tap must be refused with a toast and must report nothing to the
        // listener.
        type(row(activity, 0, R.id.cvvEditText), "12");
        click(activity.findViewById(R.id.saveCardPayButton));
        assertEquals("CVV is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(host.events.isEmpty());

        type(row(activity, 0, R.id.cvvEditText), "123");
        // Another row bound again, as on a scroll, keeps the CVV typed for the selected card.
        ((RecyclerView) activity.findViewById(R.id.cardListRecyclerView)).getAdapter().notifyItemChanged(1);
        click(activity.findViewById(R.id.saveCardPayButton));
        TestHost.waitFor(() -> !host.events.isEmpty());
        // The pattern accepts any digits after TXN, so the server's transaction numbering can vary
        // without failing the test.
        assertTrue(host.events.get(0).matches("success TXN\\d+ 1000"));
        // The last recorded request is this payment, not the two seeding payments, so its payment
        // block must mark it as a saved-card payment for this customer.
        JsonObject payment = TestHost.server().paymentRequests.get(TestHost.server().paymentRequests.size() - 1)
                .getAsJsonObject("order").getAsJsonObject("payment");
        assertEquals("Yes", payment.get("pay_via_saved").getAsString());
        assertEquals(customerRef, payment.get("customer_unique_reference").getAsString());
    }

    @Test
    public void deletingSavedCardsUpdatesTheListThenShowsTheForm() throws Exception {
        String customerRef = "delete-" + System.nanoTime();
        payAndSave(customerRef, "4111111111111111");
        payAndSave(customerRef, "378282246310005");
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = TestHost.payment(host, TestHost.order(customerRef));
        RecyclerView list = activity.findViewById(R.id.cardListRecyclerView);
        // Two seeded cards in save order: row 0 ends 1111 and row 1 is the second card.
        assertEquals(2, list.getAdapter().getItemCount());

        // The selected card, last in the list, is deleted. Tapped without idling the looper after
        // it, so the server's answer can't close the dialog first.
        click(row(activity, 1, R.id.cardSelectorLayout));
        // Fetched first because row() idles the looper. The wait below moves the clock past the
        // screen's one-second tap guard, which click() would otherwise do.
        View delete = row(activity, 1, R.id.deleteImageView);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        delete.performClick();
        // The latest dialog is the progress shown while the delete request runs; waitFor idles
        // until the server's answer dismisses it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestHost.waitFor(() -> !progress.isShowing());
        // One card is left, the first one saved, and it shows the CVV field as the selected card
        // did.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("XXXX XXXX XXXX 1111", ((android.widget.TextView) row(activity, 0, R.id.cardNumberTextView)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, 0, R.id.cvvEditText).getVisibility());
        // The progress dialog keeps the merchant's theme colour for the screen.
        assertEquals(new PorterDuffColorFilter(0xFF00796B, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row(activity, 0, R.id.tickImageView)).getColorFilter());

        // Deleting the only remaining card leaves nothing to list, so the screen must switch to
        // the new-card form and its title.
        click(row(activity, 0, R.id.deleteImageView));
        TestHost.waitFor(() -> activity.findViewById(R.id.newCardScrollView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.saveCardLayout).getVisibility());
        assertEquals("Card Payment", text(activity, R.id.titleTextView));

        // A card the server no longer has: the refusal reaches the listener as 1005.
        activity.updateAction(ActJaltavioPay.DELETE_CARD_DETAILS, new String[]{"0", "gone", customerRef});
        // Waits for the listener result of the direct updateAction call. Nothing was reported
        // earlier in this test, so it is event 0.
        TestHost.waitFor(() -> !host.events.isEmpty());
        assertEquals("failure Card not found null 1005", host.events.get(0));
    }

    @Test
    public void addNewCardShowsTheCardForm() throws Exception {
        String customerRef = "add-" + System.nanoTime();
        payAndSave(customerRef, "4111111111111111");
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = TestHost.payment(host, TestHost.order(customerRef));
        // The link switches to the card form even while saved cards exist.
        click(activity.findViewById(R.id.addNewCardTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newCardScrollView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.saveCardLayout).getVisibility());
        assertEquals("Card Payment", text(activity, R.id.titleTextView));
    }

    @Test
    public void cancelAsksFirstAndYesReportsTheCancel() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = TestHost.payment(host, TestHost.order("c"));

        WebView webView = activity.findViewById(R.id.web_view);
        // While the WebView has history, back must step the WebView back once instead of asking to
        // cancel.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);

        // With no WebView history, back opens the cancel prompt.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button only closes the prompt: the activity stays open and the listener
        // hears nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(host.events.isEmpty());

        // The toolbar back icon opens the same prompt. Its positive button finishes the activity
        // and reports the cancel with the string ending 1002.
        click(activity.findViewById(R.id.backIconImageView));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals("cancelled 1002", host.events.get(0));
    }
}
