/*
 * Robolectric tests of the static JaltavioPay calls a host app makes: init, setPaymentListener,
 * makePayment, makePaymentWithReferenceToken, clearUserData, and JaltavioLog's switch. Refusals
 * are observed only through the log lines under the SDK's tag and through the fact that no
 * activity was started. Accepted calls are checked through the started intent and the values
 * FPreference reads back. setUp turns logging on and clears the captured log so each test sees
 * only its own lines.
 */
package com.jaltavio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.jaltavio.models.InitData;
import com.jaltavio.models.OrderData;
import com.jaltavio.util.FPreference;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The calls a host app makes. */
@RunWith(RobolectricTestRunner.class)
public class JaltavioPayTest {
    /**
     * The Robolectric application, used as the context for init and to inspect which activities
     * were started.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // JaltavioLog's visibility is static, and setLogVisibleSilencesTheSdk turns it off.
        // Restoring it here keeps later tests from finding an empty log.
        JaltavioLog.setLogVisible(true);
        ShadowLog.clear();
    }

    private static List<String> sdkLogs() {
        // Only lines under the tag "Jaltavio SDK ::" count, so log output from other code does not
        // affect the assertions.
        return ShadowLog.getLogsForTag("Jaltavio SDK ::").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String lastLog() {
        List<String> logs = sdkLogs();
        // Returns null when nothing was logged, so an assertEquals against a message fails with a
        // null value instead of throwing.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1);
    }

    @Test
    public void initStoresTheKeyAndColourAndRefusesWhatIsMissing() throws Exception {
        // Starting with a null key and colour leaves the SDK uninitialised, which the following
        // checks depend on.
        TestHost.start(null, null);
        InitData noKey = new InitData();
        noKey.setMerchantKey("  ");
        // The context is checked before the key, so a null context is reported even though the key
        // is also blank.
        JaltavioPay.init(null, noKey);
        assertEquals("Context should not be null", lastLog());
        JaltavioPay.init(app, noKey);
        // A key of only spaces counts as empty.
        assertEquals("Merchant Key should not be empty", lastLog());
        JaltavioPay.setPaymentListener(new TestHost());
        assertEquals("Jaltavio Pay is not initialized yet. Call JaltavioPay.init()", lastLog());
        assertNull(JaltavioPay.getPayListener());
        JaltavioPay.makePayment(TestHost.order("c"));
        JaltavioPay.makePaymentWithReferenceToken("t");
        JaltavioPay.clearUserData();
        // Each of the four calls after the failed init (setPaymentListener, makePayment,
        // makePaymentWithReferenceToken and clearUserData) logs its own "not initialized" line.
        assertEquals(4, sdkLogs().stream().filter(m -> m.contains("not initialized")).count());
        assertNull(shadowOf(app).getNextStartedActivity());

        TestHost host = TestHost.start("key-1", "#FF0000");
        FPreference preference = new FPreference();
        assertEquals("key-1", preference.getMerchantKey());
        assertEquals("#FF0000", preference.getCustomColor());
        assertSame(host, JaltavioPay.getPayListener());
    }

    /**
     * Builds a valid order, applies one fault and expects that exact last log line with no
     * activity started. This shows each check reports its own message before anything is launched.
     */
    private void assertRefused(String message, Consumer<OrderData> fault) {
        OrderData order = TestHost.order("c");
        fault.accept(order);
        JaltavioPay.makePayment(order);
        assertEquals(message, lastLog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void makePaymentChecksTheOrderInItsWrittenOrder() throws Exception {
        TestHost.start("key-1", "");
        JaltavioPay.makePayment(null);
        assertEquals("Builder or Order Data is null", lastLog());
        // The id is blank and the amount is zero, yet the id message wins, which proves the id is
        // checked before the amount.
        assertRefused("Order id should not be empty", o -> {
            o.setOrderId(" ");
            o.setOrderAmount(0);
        });
        assertRefused("Order amount should be greater than zero", o -> o.setOrderAmount(-1));
        assertRefused("Currency code should not be empty", o -> o.setCurrencyCode(null));
        assertRefused("Customer should not be null", o -> o.setCustomer(null));
        assertRefused("Customer name should not be empty", o -> o.getCustomer().setName(""));
        // A name containing a digit is refused, with the message taken from the
        // fls_inv_customer_name string resource.
        assertRefused(app.getString(com.jaltavio.R.string.fls_inv_customer_name), o -> o.getCustomer().setName("J4ne"));
        assertRefused("Customer email should not be empty", o -> o.getCustomer().setEmail(null));
        assertRefused("Customer email is invalid", o -> o.getCustomer().setEmail("jane@"));
        assertRefused("Customer mobile number should not be empty", o -> o.getCustomer().setMobile(""));
        // With no active network, a fully valid order is still refused. Connectivity is therefore
        // checked only after every order field has passed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertRefused("No internet connection", o -> { });
    }

    @Test
    public void makePaymentStartsThePaymentScreenWithTheOrder() throws Exception {
        TestHost.start("key-1", "");
        JaltavioPay.makePayment(TestHost.order("cust-9"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ActJaltavioPay.class.getName(), intent.getComponent().getClassName());
        // The payment screen must be started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        OrderData sent = intent.getParcelableExtra(PayHandler.ORDER_DATA);
        assertEquals("ORD-1", sent.getOrderId());
        assertEquals("Jane Doe", sent.getCustomer().getName());
        assertEquals("+1", sent.getCustomer().getPhoneCode());
        assertEquals("cust-9", sent.getCustomerUniqueReference());
        // makePayment records "orderData" as the payment type, and the token call below records
        // "referenceToken".
        assertEquals("orderData", new FPreference().getMakePaymentType());
    }

    @Test
    public void makePaymentWithReferenceTokenStartsThePaymentScreenWithTheToken() throws Exception {
        TestHost.start("key-1", "");
        JaltavioPay.makePaymentWithReferenceToken(null);
        // Null and empty tokens get different messages, and neither starts an activity.
        assertEquals("Reference token is null", lastLog());
        JaltavioPay.makePaymentWithReferenceToken("");
        assertEquals("Reference token should not be empty", lastLog());
        assertNull(shadowOf(app).getNextStartedActivity());

        JaltavioPay.makePaymentWithReferenceToken("tok-1");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("tok-1", intent.getStringExtra(PayHandler.REFERENCE_TOKEN));
        assertEquals("referenceToken", new FPreference().getMakePaymentType());
    }

    @Test
    public void clearUserDataKeepsOnlyTheMerchantKey() throws Exception {
        TestHost.start("key-1", "#123456");
        FPreference preference = new FPreference();
        preference.saveRefToken("ref");
        preference.saveToken("auth");
        preference.saveAuthorizationToken("bearer");
        JaltavioPay.makePaymentWithReferenceToken("tok-1");
        JaltavioPay.clearUserData();
        assertEquals("", preference.getRefToken());
        assertEquals("", preference.getToken());
        assertEquals("", preference.getAuthorizationToken());
        assertEquals("", preference.getMakePaymentType());
        assertEquals("", preference.getCustomColor());
        assertEquals("key-1", preference.getMerchantKey());
    }

    @Test
    public void setLogVisibleSilencesTheSdk() throws Exception {
        TestHost.start("key-1", "");
        // With logging off, the same refused call that logs one line below logs nothing.
        JaltavioLog.setLogVisible(false);
        JaltavioPay.makePaymentWithReferenceToken("");
        assertTrue(sdkLogs().isEmpty());
        JaltavioLog.setLogVisible(true);
        JaltavioPay.makePaymentWithReferenceToken("");
        assertEquals(1, sdkLogs().size());
    }
}
