/*
 * Holds one decoded JSON object whose private fields Gson fills by the keys in the SerializedName
 * annotations. The fields cover transaction identifiers and amounts, customer and billing details,
 * a nested PaymentData, ThreedView and Merchant, and a list of CustomerCardList entries. Decoding
 * needs no setters, so fields that have only a getter are populated solely from the payload, while
 * the setters let code fill or overwrite values afterward. Absent keys leave fields null. Only
 * getResponseCode and getResult pass through FUtils.clearNull, so null handling differs between
 * getters.
 */
package com.jaltavio.models;

import com.jaltavio.util.FUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ModelData {
    /**
     * The JSON key is "authentication" while the field and getter say authorization; with
     * SerializedName present Gson reads only that key, so editing the annotation changes which
     * payload value is picked up.
     */
    @SerializedName("authentication")
    private String authorization;

    @SerializedName("auth_token")
    private String authToken;

    /**
     * Decoded as a nested object; when "payment_data" is missing or null the field stays null, so
     * callers of getPaymentData must check before reading referenceId or gatewayUrl.
     */
    @SerializedName("payment_data")
    private PaymentData paymentData;

    @SerializedName("reference_token")
    private String referenceToken;

    /**
     * Read through getApiReferenceNO but written through setApiTransactionNo; both names act on
     * this one field.
     */
    @SerializedName("api_transaction_reference_no")
    private String apiReferenceNO;

    @SerializedName("transaction_id")
    private String transactionId;

    @SerializedName("transaction_no")
    private String transactionNo;

    /**
     * Kept as text rather than a boolean, so checks must compare strings; Gson's String adapter
     * reads a JSON true as the text "true".
     */
    @SerializedName("success")
    private String success;

    /**
     * threed_secure, success and redirect_url have getters but no setters, so their values come
     * only from decoding.
     */
    @SerializedName("threed_secure")
    private String threed_secure;

    @SerializedName("redirect_url")
    private String redirect_url;

    /**
     * Amounts stay strings exactly as the payload sends them; nothing in this class parses or
     * rounds them, so callers convert and handle malformed numbers themselves.
     */
    @SerializedName("transaction_amount")
    private String transactionAmt;

    @SerializedName("payable_amount_in_sender_currency")
    private String payable_amount_in_sender_currency;

    /**
     * Has both a getter and a setter, so a decoded value can be replaced in memory before later
     * use.
     */
    @SerializedName("secret_key")
    private String secretKey;

    /**
     * Nested ThreedView decoded from "threed_view"; it is null when the key is absent and can be
     * replaced afterward through setThreeDView.
     */
    @SerializedName("threed_view")
    private ThreedView threeDView;

    /**
     * No plain getter exposes this field; it is read only through getResponseCode, which applies
     * FUtils.clearNull.
     */
    @SerializedName("response_code")
    private String responseCode;

    @SerializedName("billing_country")
    private String billing_country;

    @SerializedName("billing_state")
    private String billing_state;

    @SerializedName("billing_postal_code")
    private String billing_postal_code;

    /**
     * This key also appears in each CustomerCardList entry; the two are separate fields, and
     * nothing here links them.
     */
    @SerializedName("customer_unique_reference")
    private String customer_unique_reference;

    @SerializedName("currency_code")
    private String currency_code;

    @SerializedName("sender_currency")
    private String sender_currency;

    /**
     * card_list is a single string, distinct from the structured customerCardListList; the two are
     * decoded from different keys and are not kept in sync.
     */
    @SerializedName("card_list")
    private String card_list;

    @SerializedName("customer_address_id")
    private String customer_address_id;

    /**
     * Mobile number and phone code are held as two separate strings; nothing here joins them.
     */
    @SerializedName("customer_mobile")
    private String customer_mobile;

    @SerializedName("customer_phone_code")
    private String customer_phone_code;

    @SerializedName("customer_email")
    private String customer_email;

    @SerializedName("customer_city")
    private String customer_city;

    @SerializedName("customer_name")
    private String customer_name;

    @SerializedName("customer_address")
    private String customer_address;

    /**
     * These location fields use the keys "country", "city", "countryCode", "regionName" and "zip",
     * whose spelling and case differ from the snake_case keys above; Gson matches keys exactly, so
     * a payload sending "country_code" would leave countryCode null.
     */
    @SerializedName("country")
    private String country;

    @SerializedName("city")
    private String city;


    @SerializedName("countryCode")
    private String countryCode;


    @SerializedName("regionName")
    private String regionName;


    @SerializedName("zip")
    private String zip;

    @SerializedName("payload_option")
    private String payloadOption;


    /**
     * The field is public as well as reachable through its getter and setter; the setter stores
     * the given list reference itself, so later changes to that list show through this object.
     */
    @SerializedName("customer_card_list")
    public List<CustomerCardList> customerCardListList;


    /**
     * merchant and result carry no SerializedName, so Gson uses the field names themselves as JSON
     * keys under its default naming.
     */
    private Merchant merchant;
    private String result;


    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getPayable_amount_in_sender_currency() {
        return payable_amount_in_sender_currency;
    }

    public void setPayable_amount_in_sender_currency(String payable_amount_in_sender_currency) {
        this.payable_amount_in_sender_currency = payable_amount_in_sender_currency;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPayloadOption() {
        return payloadOption;
    }

    public void setPayloadOption(String payloadOption) {
        this.payloadOption = payloadOption;
    }

    public String getCustomer_city() {
        return customer_city;
    }

    public void setCustomer_city(String customer_city) {
        this.customer_city = customer_city;
    }

    public String getCustomer_email() {
        return customer_email;
    }

    public void setCustomer_email(String customer_email) {
        this.customer_email = customer_email;
    }

    public String getCustomer_address() {
        return customer_address;
    }

    public void setCustomer_address(String customer_address) {
        this.customer_address = customer_address;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getCustomer_mobile() {
        return customer_mobile;
    }

    public void setCustomer_mobile(String customer_mobile) {
        this.customer_mobile = customer_mobile;
    }

    public String getCustomer_phone_code() {
        return customer_phone_code;
    }

    public void setCustomer_phone_code(String customer_phone_code) {
        this.customer_phone_code = customer_phone_code;
    }

    public String getSender_currency() {
        return sender_currency;
    }

    public void setSender_currency(String sender_currency) {
        this.sender_currency = sender_currency;
    }

    public String getCurrency_code() {
        return currency_code;
    }

    public void setCurrency_code(String currency_code) {
        this.currency_code = currency_code;
    }

    public String getCustomer_address_id() {
        return customer_address_id;
    }

    public void setCustomer_address_id(String customer_address_id) {
        this.customer_address_id = customer_address_id;
    }

    public List<CustomerCardList> getCustomerCardListList() {
        return customerCardListList;
    }

    public void setCustomerCardListList(List<CustomerCardList> customerCardListList) {
        this.customerCardListList = customerCardListList;
    }

    public String getRedirect_url() {
        return redirect_url;
    }

    public String getCard_list() {
        return card_list;
    }

    public void setCard_list(String card_list) {
        this.card_list = card_list;
    }

    public String getThreed_secure() {
        return threed_secure;
    }

    public String getSuccess() {
        return success;
    }

    public String getBilling_country() {
        return billing_country;
    }

    public void setBilling_country(String billing_country) {
        this.billing_country = billing_country;
    }

    public String getBilling_state() {
        return billing_state;
    }

    public void setBilling_state(String billing_state) {
        this.billing_state = billing_state;
    }

    public String getCustomer_unique_reference() {
        return customer_unique_reference;
    }

    public void setCustomer_unique_reference(String customer_unique_reference) {
        this.customer_unique_reference = customer_unique_reference;
    }

    public String getBilling_postal_code() {
        return billing_postal_code;
    }

    public void setBilling_postal_code(String billing_postal_code) {
        this.billing_postal_code = billing_postal_code;
    }

    public void setTransactionAmt(String transactionAmt) {
        this.transactionAmt = transactionAmt;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getReferenceToken() {
        return referenceToken;
    }

    public PaymentData getPaymentData() {
        return paymentData;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getApiReferenceNO() {
        return apiReferenceNO;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public void setReferenceToken(String referenceToken) {
        this.referenceToken = referenceToken;
    }

    public void setApiTransactionNo(String apiTransactionNo) {
        this.apiReferenceNO = apiTransactionNo;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    /**
     * Returns responseCode through FUtils.clearNull instead of the raw field, unlike most getters
     * here; getResult below does the same for result.
     */
    public String getResponseCode() {
        return FUtils.clearNull(responseCode);
    }

    public String getResult() {
        return FUtils.clearNull(result);
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public ThreedView getThreeDView() {
        return threeDView;
    }

    public void setThreeDView(ThreedView threeDView) {
        this.threeDView = threeDView;
    }

    public String getTransactionAmt() {
        return transactionAmt;
    }

    /**
     * Holds one saved card entry from the "customer_card_list" array. Because the class is static,
     * Gson can create it without an enclosing ModelData instance. Gson calls its implicit no-arg
     * constructor, which lets the card_cvv initializer run.
     */
    public static class CustomerCardList {
        @SerializedName("user_id")
        private String user_id;

        @SerializedName("card_ref_no")
        private String card_ref_no;

        @SerializedName("card_no")
        private String card_no;

        @SerializedName("card_type")
        private String card_type;

        @SerializedName("card_validity")
        private String card_validity;


        @SerializedName("customer_unique_reference")
        private String customer_unique_reference;


        /**
         * card_customer_token, card_customer_email and card_customer_password are stored and
         * returned exactly as given; nothing here transforms them.
         */
        @SerializedName("card_customer_token")
        private String card_customer_token;

        @SerializedName("card_customer_email")
        private String card_customer_email;

        @SerializedName("card_customer_password")
        private String card_customer_password;


        @SerializedName("customer_address_id")
        private String customer_address_id;


        /**
         * The entry's own "id" key, separate from user_id and card_ref_no; all are strings, and
         * Gson reads a numeric JSON value into them as its text.
         */
        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getCard_ref_no() {
            return card_ref_no;
        }

        public void setCard_ref_no(String card_ref_no) {
            this.card_ref_no = card_ref_no;
        }

        public String getCard_no() {
            return card_no;
        }

        public void setCard_no(String card_no) {
            this.card_no = card_no;
        }

        public String getCard_type() {
            return card_type;
        }

        public void setCard_type(String card_type) {
            this.card_type = card_type;
        }

        public String getCard_validity() {
            return card_validity;
        }

        public void setCard_validity(String card_validity) {
            this.card_validity = card_validity;
        }

        public String getCustomer_unique_reference() {
            return customer_unique_reference;
        }

        public void setCustomer_unique_reference(String customer_unique_reference) {
            this.customer_unique_reference = customer_unique_reference;
        }

        public String getCard_customer_token() {
            return card_customer_token;
        }

        public void setCard_customer_token(String card_customer_token) {
            this.card_customer_token = card_customer_token;
        }

        public String getCard_customer_email() {
            return card_customer_email;
        }

        public void setCard_customer_email(String card_customer_email) {
            this.card_customer_email = card_customer_email;
        }

        public String getCard_customer_password() {
            return card_customer_password;
        }

        public void setCard_customer_password(String card_customer_password) {
            this.card_customer_password = card_customer_password;
        }

        public String getCustomer_address_id() {
            return customer_address_id;
        }

        public void setCustomer_address_id(String customer_address_id) {
            this.customer_address_id = customer_address_id;
        }

        /**
         * card_cvv has no SerializedName, so its JSON key is "card_cvv". Since Gson builds entries
         * through the no-arg constructor, a card decoded without that key starts as "" rather than
         * null, and code may fill it later through this public field.
         */
        public String card_cvv = "";
    }
}
