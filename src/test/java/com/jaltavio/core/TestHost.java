/*
 * Sets up the host side of each SDK test and records what the SDK reports back. server() starts
 * one PaymentServerStub per JVM and points the two URL system properties at it. start() then
 * clears the SDK's static handlers, sets the device identity and Wi-Fi, and calls init with the
 * host as listener; after that, payment() or open() drive the screen the SDK launches. Listener
 * callbacks append strings to events in arrival order, and tests wait on that list with waitFor,
 * which keeps the main looper running while background requests complete.
 */
package com.jaltavio.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.jaltavio.R;
import com.jaltavio.models.Customer;
import com.jaltavio.models.InitData;
import com.jaltavio.models.OrderData;
import com.jaltavio.stub.PaymentServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Plays the host app: a device with an ANDROID_ID and Wi-Fi, the SDK initialised, the stand-in server. */
class TestHost implements FPayListener {
    /**
     * Registered on the server with colour #00796B, which the saved-card tests expect as the tick
     * tint; TUTELAR_MERCHANT_KEY is registered with no colour.
     */
    static final String MERCHANT_KEY = "merchant-both";
    static final String TUTELAR_MERCHANT_KEY = "merchant-tutelar";
    /**
     * Shared by every test in the JVM, so data such as saved cards outlives a single test.
     */
    static PaymentServerStub server;

    /**
     * One string per listener callback, in call order: "success <txn> <order>", "failure <txn>
     * <order> <message>" or "cancelled <order>".
     */
    final List<String> events = new ArrayList<>();

    /**
     * Synchronized so that concurrent first calls build only one server. Port 0 is passed, and the
     * actual port is read back with getPort for both URLs.
     */
    static synchronized PaymentServerStub server() throws Exception {
        if (server == null) {
            server = new PaymentServerStub(0);
            server.addMerchant(MERCHANT_KEY, "both", "#00796B");
            server.addMerchant(TUTELAR_MERCHANT_KEY, "tutelar", "");
            System.setProperty("jaltavio.base.url", "http://127.0.0.1:" + server.getPort() + "/aggregatorapi/");
            System.setProperty("jaltavio.address.url", "http://127.0.0.1:" + server.getPort() + "/");
        }
        return server;
    }

    /** A fresh host: the SDK's static state reset, then init with the key and the listener set. */
    static TestHost start(String merchantKey, String customColor) throws Exception {
        server();
        // Clears the static handler field on both classes so that nothing from an earlier test's
        // init survives. If either field is renamed, getDeclaredField throws NoSuchFieldException
        // here.
        for (Class<?> type : new Class<?>[]{JaltavioPay.class, PayHandler.class}) {
            Field field = type.getDeclaredField("handler");
            field.setAccessible(true);
            field.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device a fixed ANDROID_ID and marks the active network as Wi-Fi before init
        // runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        TestHost host = new TestHost();
        // With a null key, the SDK is reset but not initialised, and no listener is set.
        if (merchantKey != null) {
            InitData initData = new InitData();
            initData.setMerchantKey(merchantKey);
            initData.setCustomColor(customColor);
            JaltavioPay.init(app, initData);
            JaltavioPay.setPaymentListener(host);
        }
        return host;
    }

    static OrderData order(String customerRef) {
        Customer customer = new Customer();
        customer.setName("Jane Doe");
        customer.setEmail("jane@example.com");
        customer.setMobile("5551234567");
        customer.setPhoneCode("+1");
        OrderData order = new OrderData();
        order.setOrderId("ORD-1");
        order.setOrderAmount(25.5);
        order.setCurrencyCode("USD");
        order.setCustomer(customer);
        order.setCustomerUniqueReference(customerRef);
        return order;
    }

    /** The activity the SDK started, built from its intent as Android would. */
    static ActivityController<ActJaltavioPay> launched() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call
        // consumes one started activity. setup() takes the activity through create, start and
        // resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) throw new AssertionError("the SDK started no activity");
        return Robolectric.buildActivity(ActJaltavioPay.class, intent).setup();
    }

    /**
     * Runs the main looper until the condition holds, while the SDK's requests run in the
     * background; for over 40 seconds, longer than a request's read timeout.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds with a 20 ms sleep give at least 40 seconds. The condition is tested after
        // each idle, so main-thread work posted by background requests runs first.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The payment screen after its start requests: the form or the saved cards, or closed. */
    static ActJaltavioPay open(TestHost host) throws InterruptedException {
        ActJaltavioPay activity = launched().get();
        // Stops on whichever comes first: the activity finishing, a listener event, or view_pay
        // becoming visible.
        waitFor(() -> activity.isFinishing() || !host.events.isEmpty()
                || activity.findViewById(R.id.view_pay).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The host's makePayment, then the payment screen it opens. */
    static ActJaltavioPay payment(TestHost host, OrderData order) throws InterruptedException {
        JaltavioPay.makePayment(order);
        return open(host);
    }

    /** What a merchant's backend does to get a reference token for makePaymentWithReferenceToken. */
    static String merchantToken(String merchantKey, JSONObject body) throws Exception {
        // Posts the body to the same base URL the SDK's properties point at, with the merchant key
        // as a header.
        Request request = new Request.Builder()
                .url(System.getProperty("jaltavio.base.url") + "web/initialize-setup")
                .header("merchant_key", merchantKey)
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Reads data.reference_token from the JSON reply; a reply without it throws
            // JSONException. The try-with-resources block closes the response.
            return new JSONObject(response.body().string()).getJSONObject("data").getString("reference_token");
        }
    }

    /** A tap, a second after the last one, as the screen ignores taps in quick succession. */
    static void click(View view) {
        // 1100 ms is past the one-second gap the screen needs between taps. The idle after the
        // click runs whatever the click posted.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types the text one key at a time. */
    static void type(EditText field, String text) {
        // Clearing first and then appending one character at a time makes each attached
        // TextWatcher see every keystroke, as a formatting watcher would during real typing.
        field.setText("");
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    static void fillCard(ActJaltavioPay activity, String number, String expiry, String cvv) {
        type(activity.findViewById(R.id.edt_c_no), number);
        type(activity.findViewById(R.id.edt_c_expiry), expiry);
        type(activity.findViewById(R.id.edt_cvv), cvv);
    }

    static String text(ActJaltavioPay activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Override
    public void onTransactionSuccess(String transactionId, String orderId) {
        events.add("success " + transactionId + " " + orderId);
    }

    @Override
    public void onTransactionFailure(String transactionId, String orderId, String message) {
        events.add("failure " + transactionId + " " + orderId + " " + message);
    }

    @Override
    public void onTransactionCancelled(String orderId) {
        events.add("cancelled " + orderId);
    }
}
