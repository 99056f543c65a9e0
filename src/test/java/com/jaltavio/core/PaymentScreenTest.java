/*
 * Robolectric tests of the payment screen from start to result, run against a local test server
 * that stands in for the payment API, the geolocation service and the 3-D Secure ACS. Starting
 * tests check where the form's values come from: first the order or the reference-token
 * transaction, then the geolocation reply, then the built-in defaults. Other tests check refusals
 * at start, the field checks, a paid or declined new card with its device data, and the 3-D Secure
 * path through the web view. Outcomes are read from host.events, whose entries read as outcome,
 * message, transaction number and code joined by spaces, such as "failure Payment Error  1001"
 * when there is no transaction number.
 */
package com.jaltavio.core;

import static com.jaltavio.core.TestHost.click;
import static com.jaltavio.core.TestHost.fillCard;
import static com.jaltavio.core.TestHost.payment;
import static com.jaltavio.core.TestHost.text;
import static com.jaltavio.core.TestHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.jaltavio.R;
import com.jaltavio.models.OrderData;
import com.jaltavio.util.FPreference;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The payment screen's start, a new card, 3-D Secure and the device data. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {

    /**
     * Assumes the title bar's background is a ColorDrawable; any other drawable would make this
     * cast throw.
     */
    private static int titleColour(ActJaltavioPay activity) {
        return ((ColorDrawable) activity.findViewById(R.id.titleLayout).getBackground()).getColor();
    }

    /**
     * The stateView parameter picks the state widget: txt_state for the US and Canada pickers, or
     * edt_state for free text elsewhere.
     */
    private static void assertBilling(ActJaltavioPay activity, String country, int stateView, String state, String zip, String city) {
        assertEquals(country, text(activity, R.id.txt_cty));
        assertEquals(state, text(activity, stateView));
        assertEquals(zip, text(activity, R.id.edt_zip));
        assertEquals(city, text(activity, R.id.edt_city));
    }

    /** Opens the screen while the geolocation service knows no place for this machine. */
    private static ActJaltavioPay unlocated(Callable<ActJaltavioPay> open) throws Exception {
        // Removes this machine's entry so that the lookup finds no place. The finally block puts
        // it back even if opening fails, so later tests still get the San Francisco reply.
        JsonObject here = TestHost.server().locations.remove("127.0.0.1");
        try {
            return open.call();
        } finally {
            TestHost.server().locations.put("127.0.0.1", here);
        }
    }

    @Test
    public void orderStartFillsTheFormFromTheOrderFirst() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        OrderData order = TestHost.order("cust-1");
        order.setCountry("CAN");
        order.setState("ON");
        order.setPostalCode("M5V 2T6");
        order.getCustomer().setCity("Toronto");
        order.getCustomer().setAddress("1 King St");
        ActJaltavioPay activity = payment(host, order);

        // Starting from an order obtains a reference token and stores it before the form is shown.
        assertTrue(new FPreference().getRefToken().length() > 0);
        assertEquals("Pay 25.50 USD", text(activity, R.id.btn_pay));
        assertEquals("Jane Doe", text(activity, R.id.edt_f_name));
        // The order's own country, state, postal code and city are used ahead of the geolocation
        // reply, and the state is shown exactly as the order gave it.
        assertBilling(activity, "Canada", R.id.txt_state, "ON", "M5V 2T6", "Toronto");
        assertEquals("1 King St", text(activity, R.id.edt_address));
        // No custom colour was given, so the title bar keeps its default colour.
        assertEquals(0xFF00796B, titleColour(activity));
        // The save-card option is shown for this order, which has a customer reference. The next
        // test, with a null reference, expects it to be gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveThisCardLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newCardScrollView).getVisibility());
    }

    @Test
    public void orderStartFallsBackToTheGeolocationThenToTheDefaults() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "#AA00FF");
        ActJaltavioPay activity = payment(host, TestHost.order(null));
        // An order with no address fields is filled from the geolocation reply for this machine.
        assertBilling(activity, "United States", R.id.txt_state, "California", "94105", "San Francisco");
        assertEquals(0xFFAA00FF, titleColour(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.saveThisCardLayout).getVisibility());
        // The geolocation service is an outside host: it gets none of the tokens or keys.
        Headers lookup = TestHost.server().geolocationRequests.get(TestHost.server().geolocationRequests.size() - 1);
        // Checks the header names the screen's own requests use.
        for (String header : new String[]{"merchant_key", "secret_key", "auth_token", "Authorization", "reference_token"})
            assertFalse(header, lookup.containsKey(header));

        // A geolocation service that stops answering is given up after the read timeout.
        TestHost.server().stalled.add("/json");
        activity = payment(TestHost.start(TestHost.MERCHANT_KEY, ""), TestHost.order("cust-1"));
        // After the geolocation lookup times out, the built-in defaults are used. Their country is
        // neither the US nor Canada, so the state is shown in the free-text field.
        assertBilling(activity, "United Arab Emirates", R.id.edt_state, "Dubai", "00000", "Dubai");

        activity = unlocated(() -> payment(TestHost.start(TestHost.MERCHANT_KEY, ""), TestHost.order("cust-1")));
        assertBilling(activity, "United Arab Emirates", R.id.edt_state, "Dubai", "00000", "Dubai");
        // The amount still comes from the order when the location falls back to the defaults.
        assertEquals("Pay 25.50 USD", text(activity, R.id.btn_pay));
    }

    @Test
    public void tokenStartFillsTheFormFromTheTransactionThenTheGeolocation() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        JSONObject body = new JSONObject().put("transaction_amount", "40").put("currency", "EUR")
                .put("customer_name", "John Smith").put("customer_email", "john@example.com")
                .put("customer_mobile", "301234567").put("customer_city", "Berlin")
                .put("customer_address", "Unter den Linden 1").put("billing_country", "DEU")
                .put("billing_state", "Berlin").put("billing_postal_code", "10115");
        // The token is built from the merchant key and the transaction body, so the screen's start
        // reads these fields back from the server.
        String token = TestHost.merchantToken(TestHost.MERCHANT_KEY, body);
        JaltavioPay.makePaymentWithReferenceToken(token);
        ActJaltavioPay activity = TestHost.open(host);
        assertEquals(token, new FPreference().getRefToken());
        // The amount "40" is shown with two decimals, followed by the transaction's currency.
        assertEquals("Pay 40.00 EUR", text(activity, R.id.btn_pay));
        assertEquals("John Smith", text(activity, R.id.edt_f_name));
        assertBilling(activity, "Germany", R.id.edt_state, "Berlin", "10115", "Berlin");
        assertEquals("Unter den Linden 1", text(activity, R.id.edt_address));

        // Removing the transaction's address fields makes the token start fall back to
        // geolocation, in the same order as the order start.
        for (String key : new String[]{"customer_city", "customer_address", "billing_country", "billing_state", "billing_postal_code"})
            body.remove(key);
        JaltavioPay.makePaymentWithReferenceToken(TestHost.merchantToken(TestHost.MERCHANT_KEY, body));
        activity = TestHost.open(host);
        assertBilling(activity, "United States", R.id.txt_state, "California", "94105", "San Francisco");

        // The token is created inside unlocated so that both creating the token and opening the
        // screen happen while the location is missing.
        activity = unlocated(() -> {
            JaltavioPay.makePaymentWithReferenceToken(TestHost.merchantToken(TestHost.MERCHANT_KEY, body));
            return TestHost.open(host);
        });
        assertBilling(activity, "United Arab Emirates", R.id.edt_state, "Dubai", "00000", "Dubai");
    }

    @Test
    public void refusalsAtStartReachTheListenerWithTheirCodes() throws Exception {
        TestHost host = TestHost.start("unknown-merchant", "");
        ActJaltavioPay activity = payment(host, TestHost.order("c"));
        // An unknown merchant key is refused at start with code 1003 and no transaction number,
        // and the screen closes.
        assertEquals("failure Invalid Integration settings! Kindly check both jaltavio merchant application settings and your integration keys null 1003", host.events.get(0));
        assertTrue(activity.isFinishing());

        host = TestHost.start(TestHost.MERCHANT_KEY, "");
        JaltavioPay.makePaymentWithReferenceToken("no-such-token");
        TestHost.open(host);
        // An unknown reference token is reported with code 1004.
        assertEquals("failure Unauthorized access/Invalid reference token null 1004", host.events.get(0));

        host = TestHost.start(TestHost.MERCHANT_KEY, "");
        JaltavioPay.makePayment(TestHost.order("c"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Removing the order extra from the real launch intent shows that a screen started without
        // order data reports code 1006 and closes.
        intent.removeExtra(PayHandler.ORDER_DATA);
        activity = Robolectric.buildActivity(ActJaltavioPay.class, intent).setup().get();
        assertEquals("failure Order data is invalid. null 1006", host.events.get(0));
        assertTrue(activity.isFinishing());

        host = TestHost.start(TestHost.MERCHANT_KEY, "");
        OrderData order = TestHost.order("c");
        order.setCountry("XYZ");
        activity = payment(host, order);
        assertTrue(activity.isFinishing());
        // An unsupported country code closes the screen with a toast instead of a listener event.
        assertEquals("Country is not supported", ShadowToast.getTextOfLatestToast());
        // The closed screen still finishes its start requests, and meets the country again.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void eachFieldCheckShowsItsToast() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = payment(host, TestHost.order("c"));
        fillCard(activity, "4111111111111111", "1230", "123");
        // Each row gives a field, a bad value, the toast it must raise and a good value. The good
        // value is typed back afterwards, so that on the next row only that row's field is bad.
        // The rows follow the order of the screen's checks.
        Object[][] cases = {
                {R.id.edt_f_name, "J4ne", "Card holder name is invalid", "Jane Doe"},
                {R.id.edt_c_no, "", "Enter the card number", "4111"},
                {R.id.edt_c_no, "4111", "Card number is invalid", "4111111111111111"},
                {R.id.edt_c_expiry, "", "Enter the expiry date", "1330"},
                {R.id.edt_c_expiry, "1330", "Expiry date is invalid", "0120"},
                {R.id.edt_c_expiry, "0120", "Expiry date is invalid", "1230"},
                {R.id.edt_cvv, "", "Enter the CVV", "12"},
                {R.id.edt_cvv, "12", "CVV is invalid", "123"},
                {R.id.edt_address, "", "Enter the address", "1 Main St"},
                {R.id.edt_city, "", "Enter the city", "Springfield"},
                {R.id.edt_zip, "", "Enter the postal code", "94105"},
        };
        for (Object[] c : cases) {
            type(activity.findViewById((Integer) c[0]), (String) c[1]);
            click(activity.findViewById(R.id.btn_pay));
            assertEquals((String) c[2], ShadowToast.getTextOfLatestToast());
            type(activity.findViewById((Integer) c[0]), (String) c[3]);
        }
        // No recorded request carries "Springfield", which shows that a failed field check stops
        // the payment before anything is sent.
        assertTrue(TestHost.server().paymentRequests.stream().noneMatch(r -> r.toString().contains("Springfield")));

        // This number's refusal appears only once view_pay is visible again. No listener event is
        // sent, so the screen stays open for another try.
        fillCard(activity, "9111111111111111", "1230", "123");
        click(activity.findViewById(R.id.btn_pay));
        TestHost.waitFor(() -> activity.findViewById(R.id.view_pay).getVisibility() == View.VISIBLE);
        assertEquals("Card number is invalid", ShadowToast.getTextOfLatestToast());
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void aNewCardIsPaidOrDeclinedWithTheDeviceData() throws Exception {
        TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = payment(host, TestHost.order("c"));
        // The expiry is typed with its slash this time, and it is accepted as well.
        fillCard(activity, "4111111111111111", "12/30", "123");
        type(activity.findViewById(R.id.edt_zip), "10001");
        click(activity.findViewById(R.id.btn_pay));
        TestHost.waitFor(() -> !host.events.isEmpty());
        // A paid card reports "success", a transaction number and code 1000, and the screen
        // closes.
        assertTrue(host.events.get(0).matches("success TXN\\d+ 1000"));
        assertTrue(activity.isFinishing());

        JsonObject sent = TestHost.server().paymentRequests.get(TestHost.server().paymentRequests.size() - 1);
        assertEquals("10001", sent.getAsJsonObject("order").getAsJsonObject("customer").get("postal_code").getAsString());
        String androidId = "a1b2c3d4e5f60718";
        // The expected device hash is the MD5 of the Android id written as 32 uppercase hex
        // digits. BigInteger(1, …) keeps the value positive, and %032X keeps any leading zeros.
        String hash = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(androidId.getBytes())));
        assertTrue(sent.get("deviceDetails").getAsString().contains("device_hash=" + hash));
        assertTrue(new JSONObject(sent.get("tutelar_payload").getAsString()).getString("device_id").equals(androidId));
        // The payload field is Base64-encoded JSON, and its session_id must equal this value.
        String seon = new String(Base64.decode(sent.get("payload").getAsString(), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertEquals("5551234567", new JSONObject(seon).getString("session_id"));

        // This merchant key gives a different title colour and a declined payment with code 1001.
        // Its request sends an empty payload but still sends tutelar_payload with the device id.
        TestHost tutelarOnly = TestHost.start(TestHost.TUTELAR_MERCHANT_KEY, "");
        activity = payment(tutelarOnly, TestHost.order("c"));
        assertEquals(0xFF1654C3, titleColour(activity));
        fillCard(activity, "4111111111111112", "12/30", "123");
        click(activity.findViewById(R.id.btn_pay));
        TestHost.waitFor(() -> !tutelarOnly.events.isEmpty());
        assertTrue(tutelarOnly.events.get(0).matches("failure Payment Error TXN\\d+ 1001"));
        sent = TestHost.server().paymentRequests.get(TestHost.server().paymentRequests.size() - 1);
        assertEquals("", sent.get("payload").getAsString());
        assertTrue(sent.get("tutelar_payload").getAsString().contains(androidId));

        // A payment server that stops answering is given up after the read timeout.
        TestHost stalled = TestHost.start(TestHost.MERCHANT_KEY, "");
        activity = payment(stalled, TestHost.order("c"));
        fillCard(activity, "4111111111111111", "12/30", "123");
        // Only the payment-request path is stalled, so the screen's start requests above have
        // already been answered.
        TestHost.server().stalled.add("/aggregatorapi/web/payment-request");
        click(activity.findViewById(R.id.btn_pay));
        TestHost.waitFor(() -> !stalled.events.isEmpty());
        // The two spaces come from an empty transaction number, since no transaction was made.
        assertEquals("failure Payment Error  1001", stalled.events.get(0));
    }

    /** What the web view's page does: sends the form, or opens the URL, and follows the ACS back. */
    private static String throughAcs(WebView webView) throws Exception {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        Request.Builder request = new Request.Builder();
        if (page == null) {
            request.url(shadowOf(webView).getLastLoadedUrl());
        } else {
            FormBody.Builder form = new FormBody.Builder();
            // Reads each input as a name="…" value="…" pair in that order. An input written with
            // other attribute order or quoting would be left out of the post.
            Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page.data);
            while (input.find()) form.add(input.group(1), input.group(2));
            // The pattern's . does not match line breaks, so the action can be pulled out this way
            // only when the page data is on a single line.
            request.url(page.data.replaceAll(".*action=\"([^\"]*)\".*", "$1")).post(form.build());
        }
        try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(request.build()).execute()) {
            return response.header("Location");
        }
    }

    @Test
    public void threeDSecureShowsTheAcsAndReportsTheReturnUrl() throws Exception {
        String acsUrl = "http://127.0.0.1:" + TestHost.server().getPort() + "/acs";
        // Each card is paired with text its ACS page must contain. A null marks a card whose ACS
        // is opened by URL instead of by a posted form.
        String[][] cards = {
                {"4000000000003220", "action=\"" + acsUrl + "\""},
                {"5200000000001096", "name=\"creq\""},
                {"4000000000003063", null},
        };
        for (String[] card : cards) {
            TestHost host = TestHost.start(TestHost.MERCHANT_KEY, "");
            ActJaltavioPay activity = payment(host, TestHost.order("c"));
            fillCard(activity, card[0], "12/30", "123");
            click(activity.findViewById(R.id.btn_pay));
            WebView webView = activity.findViewById(R.id.web_view);
            TestHost.waitFor(() -> webView.getVisibility() == View.VISIBLE);
            if (card[1] == null) {
                assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(acsUrl + "?MD=TXN"));
            } else {
                String form = shadowOf(webView).getLastLoadDataWithBaseURL().data;
                assertTrue(form.contains(card[1]));
                // For the first card, the form must also carry the TermUrl return address, a
                // non-empty PaReq and an MD holding the transaction number.
                if (card[0].equals("4000000000003220")) {
                    assertTrue(form.contains("name=\"TermUrl\" value=\"https://www.jaltavio.com/success\""));
                    assertTrue(form.matches(".*name=\"PaReq\" value=\"[^\"]+\".*name=\"MD\" value=\"TXN\\d+\".*"));
                }
            }
            String returnUrl = throughAcs(webView);
            assertTrue(returnUrl.startsWith("https://www.jaltavio.com/success?status=1&transaction_no=TXN"));
            webView.loadUrl(returnUrl);
            // The shadow web view does not run the page, so the test calls onPageFinished itself.
            // That lets the screen see the return URL and report the result.
            shadowOf(webView).getWebViewClient().onPageFinished(webView, returnUrl);
            // The reported transaction number is the transaction_no query parameter of the return
            // URL.
            assertEquals("success " + Uri.parse(returnUrl).getQueryParameter("transaction_no") + " 1000", host.events.get(0));
            assertTrue(activity.isFinishing());
        }

        TestHost refused = TestHost.start(TestHost.MERCHANT_KEY, "");
        ActJaltavioPay activity = payment(refused, TestHost.order("c"));
        WebView otherView = activity.findViewById(R.id.web_view);
        // A cancel URL with status 0 reported through the web view client is enough, without any
        // card being paid, to produce the failure with code 1001 and close the screen.
        otherView.loadUrl("https://www.jaltavio.com/cancel?status=0&transaction_no=TXN1");
        shadowOf(otherView).getWebViewClient().onPageFinished(otherView, "https://www.jaltavio.com/cancel?status=0&transaction_no=TXN1");
        assertEquals("failure Transaction failed TXN1 1001", refused.events.get(0));
        assertTrue(activity.isFinishing());
    }
}
