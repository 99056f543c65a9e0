/*
 * Stand-in for the payment server and the IP geolocation service, which can't be reached here.
 * One JDK HTTP server answers both on this machine: the payment server's web/... methods under
 * /aggregatorapi/, its 3-D Secure ACS page under /acs, and the geolocation lookup under /json.
 * It keeps merchants, transactions and saved cards in memory and computes every answer from the
 * request, in the form FApiResult, ModelData and ApiAddressDetails read.
 *
 * Start it with: port, then merchant key, payload_option and theme colour, once per merchant, e.g.
 *   mvn -q test-compile && mvn -q exec:java -Dexec.classpathScope=test \
 *     -Dexec.mainClass=com.jaltavio.stub.PaymentServerStub -Dexec.args="8080 demo-key both #1654C3"
 * and point the SDK at it with -Djaltavio.base.url=http://127.0.0.1:8080/aggregatorapi/ and
 * -Djaltavio.address.url=http://127.0.0.1:8080/.
 */
package com.jaltavio.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PaymentServerStub {
    static final String INVALID_SETTINGS = "Invalid Integration settings! Kindly check both jaltavio merchant application settings and your integration keys";
    static final String INVALID_TOKEN = "Unauthorized access/Invalid reference token";
    static final String RETURN_URL = "https://www.jaltavio.com/success";
    /**
     * Cards enrolled in 3-D Secure, and how their payment answers: "1" with the ACS form's fields,
     * "2" with a challenge request, or "redirect" with a URL of the ACS page.
     */
    public static final Map<String, String> THREED_SECURE_CARDS = Map.of(
            "4000000000003220", "1", "5200000000001096", "2", "4000000000003063", "redirect");

    private final HttpServer server;
    private final Map<String, String[]> merchants = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> transactions = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> savedCards = new ConcurrentHashMap<>();
    /** The full number of each saved card, by its card_customer_token; the card list shows only the last four digits. */
    private final Map<String, String> savedNumbers = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger(1000);
    /** The geolocation table: caller address to location. */
    public final Map<String, JsonObject> locations = new ConcurrentHashMap<>();
    /** Every payment request body as it came, for a look at what the SDK sent. */
    public final List<JsonObject> paymentRequests = Collections.synchronizedList(new ArrayList<>());
    /** The headers of every geolocation lookup. */
    public final List<Headers> geolocationRequests = Collections.synchronizedList(new ArrayList<>());
    /** Paths whose next request is taken in and never answered, as a stalled server does. */
    public final Set<String> stalled = ConcurrentHashMap.newKeySet();

    public PaymentServerStub(int port) throws IOException {
        locations.put("127.0.0.1", location("United States", "US", "California", "San Francisco", "94105"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/aggregatorapi/web/initialize-setup", ex -> reply(ex, initializeSetup(ex, body(ex))));
        server.createContext("/aggregatorapi/web/get-access-request", ex -> reply(ex, getAccess(ex)));
        server.createContext("/aggregatorapi/web/card/bin-verify", ex -> reply(ex, binVerify(body(ex))));
        server.createContext("/aggregatorapi/web/payment-request", ex -> reply(ex, paymentRequest(body(ex))));
        server.createContext("/aggregatorapi/web/card/delete", ex -> reply(ex, deleteCard(ex, body(ex))));
        server.createContext("/acs", this::acs);
        server.createContext("/json", ex -> reply(ex, geolocation(ex)));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PaymentServerStub stub = new PaymentServerStub(Integer.parseInt(args[0]));
        for (int i = 1; i + 2 < args.length; i += 3)
            stub.addMerchant(args[i], args[i + 1], args[i + 2]);
        System.out.println("Payment server stand-in on http://127.0.0.1:" + stub.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves a merchant: its key, payload_option ("tutelar", "seon" or any other for both) and theme colour. */
    public void addMerchant(String key, String payloadOption, String themeColor) {
        merchants.put(key, new String[]{payloadOption, themeColor});
    }

    public static JsonObject location(String country, String countryCode, String regionName, String city, String zip) {
        JsonObject o = new JsonObject();
        o.addProperty("country", country);
        o.addProperty("countryCode", countryCode);
        o.addProperty("regionName", regionName);
        o.addProperty("city", city);
        o.addProperty("zip", zip);
        return o;
    }

    private JsonObject initializeSetup(HttpExchange ex, JsonObject body) {
        String merchantKey = ex.getRequestHeaders().getFirst("merchant_key");
        if (merchantKey == null || !merchants.containsKey(merchantKey))
            return result(false, INVALID_SETTINGS, null);
        double amount;
        try {
            amount = Double.parseDouble(str(body, "transaction_amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0)
            return result(false, "Invalid transaction amount", null);
        JsonObject tx = new JsonObject();
        String token = UUID.randomUUID().toString();
        String customerRef = str(body, "customer_unique_identifier");
        tx.addProperty("merchant_key", merchantKey);
        tx.addProperty("reference_token", token);
        tx.addProperty("transaction_no", "TXN" + counter.incrementAndGet());
        String formatted = String.format(Locale.ROOT, "%.2f", amount);
        tx.addProperty("transaction_amount", formatted);
        tx.addProperty("payable_amount_in_sender_currency", formatted);
        tx.addProperty("sender_currency", str(body, "currency"));
        tx.addProperty("currency_code", str(body, "currency"));
        for (String key : new String[]{"customer_name", "customer_email", "customer_mobile", "customer_phone_code",
                "customer_city", "customer_address", "billing_country", "billing_state", "billing_postal_code"})
            tx.addProperty(key, str(body, key));
        tx.addProperty("customer_unique_reference", customerRef);
        tx.addProperty("customer_address_id", customerRef.isEmpty() ? "" : "ADDR-" + customerRef);
        transactions.put(token, tx);
        JsonObject data = new JsonObject();
        data.addProperty("reference_token", token);
        data.addProperty("transaction_no", str(tx, "transaction_no"));
        return result(true, "Transaction initialized", data);
    }

    private JsonObject getAccess(HttpExchange ex) {
        String merchantKey = ex.getRequestHeaders().getFirst("merchant_key");
        if (merchantKey == null || !merchants.containsKey(merchantKey))
            return result(false, INVALID_SETTINGS, null);
        JsonObject tx = transactions.get(String.valueOf(ex.getRequestHeaders().getFirst("reference_token")));
        if (tx == null || !merchantKey.equals(str(tx, "merchant_key")))
            return result(false, INVALID_TOKEN, null);
        String[] merchant = merchants.get(merchantKey);
        JsonObject data = tx.deepCopy();
        data.remove("merchant_key");
        data.remove("status");
        data.remove("creq");
        data.addProperty("payload_option", merchant[0]);
        JsonObject merchantJson = new JsonObject();
        merchantJson.addProperty("user_no", merchantKey);
        merchantJson.addProperty("theme_color", merchant[1]);
        data.add("merchant", merchantJson);
        JsonArray cards = new JsonArray();
        String customerRef = str(tx, "customer_unique_reference");
        if (!customerRef.isEmpty())
            savedCards.getOrDefault(customerRef, List.of()).forEach(cards::add);
        data.add("customer_card_list", cards);
        return result(true, "Access granted", data);
    }

    private JsonObject binVerify(JsonObject body) {
        String brand = brand(str(body, "card_bin"));
        if (brand == null)
            return result(false, "Bin response", null);
        JsonObject data = new JsonObject();
        data.addProperty("card_type", brand);
        return result(true, "Bin verified", data);
    }

    private JsonObject paymentRequest(JsonObject body) {
        paymentRequests.add(body);
        JsonObject order = obj(body, "order");
        JsonObject card = obj(order, "card");
        JsonObject payment = obj(order, "payment");
        JsonObject tx = transactions.get(str(obj(order, "transaction"), "reference_token"));
        JsonObject data = new JsonObject();
        if (tx == null) {
            data.addProperty("transaction_no", "");
            return result(false, INVALID_TOKEN, data);
        }
        String transactionNo = str(tx, "transaction_no");
        data.addProperty("transaction_no", transactionNo);
        String customerRef = str(payment, "customer_unique_reference");
        String cvv = str(card, "card_cvv");
        boolean approved;
        String cardNumber;
        if ("Yes".equals(str(payment, "pay_via_saved"))) {
            JsonObject saved = savedCards.getOrDefault(customerRef, List.of()).stream()
                    .filter(c -> str(c, "card_customer_token").equals(str(payment, "card_customer_token")))
                    .findFirst().orElse(null);
            cardNumber = saved == null ? "" : savedNumbers.get(str(saved, "card_customer_token"));
            approved = saved != null && cvv.matches("\\d{3,4}") && notExpired(str(saved, "card_validity"));
        } else {
            cardNumber = str(card, "card_number");
            approved = luhn(cardNumber) && brand(cardNumber) != null && cvv.matches("\\d{3,4}")
                    && notExpired(str(card, "card_exp"));
            if (approved && "Yes".equals(str(card, "card_save")) && !customerRef.isEmpty())
                saveCard(tx, customerRef, cardNumber, str(card, "card_exp"));
        }
        if (!approved) {
            tx.addProperty("status", "declined");
            data.addProperty("success", "0");
            return result(true, "Payment declined", data);
        }
        data.addProperty("success", "1");
        String mode = THREED_SECURE_CARDS.get(cardNumber);
        if (mode != null) {
            String acsUrl = "http://127.0.0.1:" + getPort() + "/acs";
            String challenge = UUID.randomUUID().toString();
            tx.addProperty("status", "3ds");
            tx.addProperty("creq", challenge);
            JsonObject view = new JsonObject();
            view.addProperty("acs_url", acsUrl);
            view.addProperty("acs_page_req", UUID.randomUUID().toString());
            view.addProperty("acs_md", transactionNo);
            view.addProperty("temp_url", URLEncoder.encode(RETURN_URL, StandardCharsets.UTF_8));
            view.addProperty("c_req", challenge);
            data.addProperty("threed_secure", mode.equals("2") ? "2" : "1");
            if (mode.equals("redirect"))
                data.addProperty("redirect_url", acsUrl + "?MD=" + transactionNo);
            else
                data.add("threed_view", view);
            return result(true, "Authentication required", data);
        }
        tx.addProperty("status", "approved");
        data.addProperty("threed_secure", "0");
        return result(true, "Payment approved", data);
    }

    private void saveCard(JsonObject tx, String customerRef, String cardNumber, String exp) {
        JsonObject saved = new JsonObject();
        saved.addProperty("id", String.valueOf(counter.incrementAndGet()));
        saved.addProperty("card_no", cardNumber.substring(cardNumber.length() - 4));
        saved.addProperty("card_type", brand(cardNumber));
        saved.addProperty("card_validity", exp);
        String cardToken = UUID.randomUUID().toString();
        savedNumbers.put(cardToken, cardNumber);
        saved.addProperty("card_customer_token", cardToken);
        saved.addProperty("card_customer_email", str(tx, "customer_email"));
        saved.addProperty("card_customer_password", "");
        saved.addProperty("customer_unique_reference", customerRef);
        saved.addProperty("customer_address_id", str(tx, "customer_address_id"));
        savedCards.computeIfAbsent(customerRef, k -> Collections.synchronizedList(new ArrayList<>())).add(saved);
    }

    private JsonObject deleteCard(HttpExchange ex, JsonObject body) {
        String token = String.valueOf(ex.getRequestHeaders().getFirst("reference_token"));
        if (!transactions.containsKey(token))
            return result(false, INVALID_TOKEN, null);
        List<JsonObject> cards = savedCards.getOrDefault(str(body, "customer_unique_reference"), List.of());
        boolean removed = cards.removeIf(c -> str(c, "id").equals(str(body, "card_id"))
                && str(c, "card_customer_token").equals(str(body, "card_customer_token")));
        if (!removed)
            return result(false, "Card not found", null);
        JsonObject data = new JsonObject();
        data.addProperty("reference_token", token);
        return result(true, "Card deleted successfully", data);
    }

    /**
     * The issuer's page: reached with the form's PaReq, TermUrl and MD, a challenge's creq, or MD in
     * the redirect URL, it authenticates the transaction and sends the browser back to TermUrl.
     */
    private void acs(HttpExchange ex) throws IOException {
        Map<String, String> form = new ConcurrentHashMap<>();
        String params = ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : params.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String termUrl = form.getOrDefault("TermUrl", RETURN_URL);
        JsonObject tx = transactions.values().stream().filter(t -> str(t, "transaction_no").equals(form.getOrDefault("MD", "-"))
                || str(t, "creq").equals(form.getOrDefault("creq", "-"))).findFirst().orElse(null);
        String md = tx == null ? form.getOrDefault("MD", "") : str(tx, "transaction_no");
        String status = tx != null && "3ds".equals(str(tx, "status")) ? "1" : "0";
        if (tx != null) tx.addProperty("status", "1".equals(status) ? "approved" : str(tx, "status"));
        ex.getResponseHeaders().add("Location", termUrl + "?status=" + status + "&transaction_no=" + URLEncoder.encode(md, StandardCharsets.UTF_8));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private JsonObject geolocation(HttpExchange ex) {
        geolocationRequests.add(ex.getRequestHeaders());
        // Only addresses put in locations resolve here, and any other caller gets status "fail",
        // whereas a real geolocation service places most public addresses from its own data.
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        JsonObject found = locations.get(address);
        JsonObject reply = found == null ? new JsonObject() : found.deepCopy();
        reply.addProperty("status", found == null ? "fail" : "success");
        if (found == null) reply.addProperty("message", "no location for this address");
        reply.addProperty("query", address);
        return reply;
    }

    static String brand(String number) {
        if (number.matches("4\\d*")) return "visa";
        if (number.matches("(5[1-5]|2[2-7])\\d*")) return "mastercard";
        if (number.matches("3[47]\\d*")) return "amex";
        if (number.matches("6(011|5)\\d*")) return "discover";
        return null;
    }

    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The SDK sends the expiry as YYMM. */
    static boolean notExpired(String yymm) {
        if (!yymm.matches("\\d{2}(0[1-9]|1[0-2])")) return false;
        YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2)));
        return !expiry.isBefore(YearMonth.now());
    }

    private static JsonObject result(boolean success, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("message", message);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private void reply(HttpExchange ex, JsonObject json) throws IOException {
        if (stalled.remove(ex.getRequestURI().getPath())) return;
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
