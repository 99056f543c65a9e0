/*
 * Runs a card checkout screen that collects card and billing details, sends them to a payment
 * backend and reports the result to the listener returned by JaltavioPay.getPayListener(). Startup
 * goes one of two ways. With order data it looks up an address, posts initialize-setup, saves the
 * returned reference token and then requests access. With a reference token it looks up an address
 * and then requests access. The access response fills the form, picks the theme colour and shows
 * either the saved-card list or the new-card form. A new card is BIN-checked before the payment
 * request, and a 3-D Secure reply loads a WebView that ends on a return URL.
 */
package com.jaltavio.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.R;
import com.jaltavio.models.ApiAddressDetails;
import com.jaltavio.models.Customer;
import com.jaltavio.models.Merchant;
import com.jaltavio.models.ModelData;
import com.jaltavio.models.OrderData;
import com.jaltavio.models.ThreedView;
import com.jaltavio.util.FAddressRestApi;
import com.jaltavio.util.FApiResult;
import com.jaltavio.util.FPreference;
import com.jaltavio.util.FRestApi;
import com.jaltavio.util.FUtils;
import com.jaltavio.util.ResponseCode;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import io.seon.androidsdk.exception.SeonException;
import io.seon.androidsdk.service.Seon;
import io.seon.androidsdk.service.SeonBuilder;
import io.tutelar.Tutelar;
import io.tutelar.TutelarListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActJaltavioPay extends AppCompatActivity implements ActivityListener {
    /**
     * URL prefixes that mark the end of a 3-D Secure page in the WebView; MyWebViewClient matches
     * a finished page's URL against each one with startsWith.
     */
    private static final String[] RETURN_URLS = new String[]{"https://jaltavio.com/PaytabPci/success",
            "https://www.jaltavio.com/success", "https://www.jaltavio.com/cancel"};


    /**
     * Request codes for updateAction; SavedCardListAdapter sends DELETE_CARD_DETAILS from a row's
     * delete icon, and updateAction treats every code other than SAVE_CARD_CVV as a delete.
     */
    public static final int SAVE_CARD_CVV = 1080, DELETE_CARD_DETAILS = 1081;
    private static final int[] IP_TYPES = new int[]{4096, 3, 4096};
    /**
     * Accepts only '#' followed by exactly six hex digits, so "#1654C3" matches while "#FFF" and
     * "#801654C3" do not; it guards every Color.parseColor call that uses a colour from
     * preferences or from the merchant.
     */
    private final String colorCodeRegex = "^#([A-Fa-f0-9]{6})$";
    private View viewProgress, viewCard;
    private LinearLayout viewState, viewEState, addressBillingLayout, saveThisCardLayout, editBillingLayout, saveCardLayout;
    private ProgressBar progressBar;
    private ModelData modelData;
    private OrderData orderData;
    private FPreference fPreference;
    private Customer customer;
    private FRestApi fRestApi;
    private FAddressRestApi fAddressRestApi;
    private WebView webView;
    private ImageView imgCard;
    private AlertDialog alertDialog;
    /**
     * deviceId holds ANDROID_ID and feeds the MD5 device hash. The two payload strings start empty
     * and are filled later by asynchronous fingerprint callbacks, so a payment sent before those
     * callbacks arrive carries empty payloads.
     */
    private String deviceId, tutelarPayLoadResponse = "", seonPayLoadResponse = "";
    private EditText txtFName, txtAddress, txtCNo, txtExp, txtCvv, edtState, txtCity, txtZip;
    /**
     * Theme colour used for the header, buttons, status bar, check marks and progress bars; an
     * empty value means no usable colour is known yet, and ResponseAccessReq always leaves it
     * non-empty.
     */
    private String customColor = "";
    private String fName, cardNo, cardExp, cardCvv, address, cardHolderName, city, state, stateTxt, zipCode, country;
    /**
     * Sent as card_save with a new card; it is "Yes" or "No", and the save-this-card toggle and
     * the access response keep it in step with isSaveCard.
     */
    private String cardSave = "Yes";
    private TextView txtCountry, txtState, titleTextView, addNewCardTextView;
    private Button btnPay, saveCardPayButton;

    private ImageView saveThisCardCheckBoxImageView, checkBoxImageView;

    private RelativeLayout titleLayout;
    private ImageView backIconImageView;
    private FragmentManager manager;
    /**
     * isLoading decides whether onPageFinished leaves the progress view showing; isSaveCard
     * records the save-this-card toggle.
     */
    private boolean isLoading, isSaveCard = true;
    private RecyclerView cardListRecyclerView;
    private NestedScrollView newCardScrollView;

    private StateTxtWatcher stateTxtWatcher;
    /**
     * Id of the card whose deletion is in flight; ResponseDeleteCard uses it to find the row to
     * remove once the server answers.
     */
    private String deleteCardID;
    /**
     * Credentials of the selected saved card, copied in by the adapter when it binds the selected
     * row and sent by saveCardViaPayment instead of a card number.
     */
    private String saveCardAddressID, cardCustomerToken, cardCustomerEmail, cardCustomerPassword;
    /**
     * Index of the selected saved-card row. The adapter, saveCardViaPayment and ResponseDeleteCard
     * all share it, and it must stay below the list size.
     */
    private int selectedPosition = 0;

    /**
     * List the adapter reads from; the SavedCardListAdapter constructor points this field at the
     * list it is given, so after binding it is the same object as customerCardDetails.
     */
    public List<ModelData.CustomerCardList> customerCardListList = new ArrayList<>();
    /**
     * Owned copy of the saved cards from the access response; deletions remove from it and the
     * adapter is rebuilt over it.
     */
    public List<ModelData.CustomerCardList> customerCardDetails = new ArrayList<>();


    /**
     * Blocking spinner dialog used while a card deletion is in flight, created lazily on first use
     * and reused after that.
     */
    private Dialog progressDialog;
    /**
     * Shared debounce clock for both pay buttons and the delete icons; a tap within 1000 ms of any
     * earlier accepted tap is ignored, so a pay tap also briefly blocks a delete tap.
     */
    private long mLastClickTime = 0;
    /**
     * Device attributes collected once in getDeviceSuperInfo and sent with every payment request
     * as the map's toString text.
     */
    HashMap<Object, Object> deviceDetails = new HashMap<>();
    /**
     * Wi-Fi IPv4 address in dotted form, sent as browserIP and ip_address.
     */
    private String ipAddress;
    private int screenHeight = 0;
    private int screenWidth = 0;
    /**
     * Filled from the WebView's settings in setWebSettings and sent as browserUserAgent; it stays
     * empty if that step fails.
     */
    private String browserUserAgent = "";

    /**
     * Only inflates the layout; every view lookup and all startup logic run in onPostCreate, after
     * the content view is in place.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_payment);
    }

    /**
     * Binds the views, then collects device data, and only after that wires the listeners that
     * start the network flow. The payment requests read the screen size, device id and user agent
     * captured here.
     */
    @SuppressLint("HardwareIds")
    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        titleTextView = findViewById(R.id.titleTextView);
        addNewCardTextView = findViewById(R.id.addNewCardTextView);
        saveCardLayout = findViewById(R.id.saveCardLayout);
        txtCvv = findViewById(R.id.edt_cvv);
        txtZip = findViewById(R.id.edt_zip);
        btnPay = findViewById(R.id.btn_pay);
        saveCardPayButton = findViewById(R.id.saveCardPayButton);
        newCardScrollView = findViewById(R.id.newCardScrollView);
        checkBoxImageView = findViewById(R.id.checkBoxImageView);
        saveThisCardCheckBoxImageView = findViewById(R.id.saveThisCardCheckBoxImageView);
        txtCNo = findViewById(R.id.edt_c_no);
        webView = findViewById(R.id.web_view);
        imgCard = findViewById(R.id.img_card);
        txtCity = findViewById(R.id.edt_city);
        viewCard = findViewById(R.id.view_pay);
        edtState = findViewById(R.id.edt_state);
        txtState = findViewById(R.id.txt_state);
        txtCountry = findViewById(R.id.txt_cty);
        txtExp = findViewById(R.id.edt_c_expiry);
        txtFName = findViewById(R.id.edt_f_name);
        viewState = findViewById(R.id.view_state);
        editBillingLayout = findViewById(R.id.editBillingLayout);
        saveThisCardLayout = findViewById(R.id.saveThisCardLayout);
        addressBillingLayout = findViewById(R.id.addressBillingLayout);
        viewEState = findViewById(R.id.view_s_edt);
        txtAddress = findViewById(R.id.edt_address);
        progressBar = findViewById(R.id.progress_bar);
        viewProgress = findViewById(R.id.view_progress);
        backIconImageView = findViewById(R.id.backIconImageView);
        titleLayout = findViewById(R.id.titleLayout);
        cardListRecyclerView = findViewById(R.id.cardListRecyclerView);
        // The screen size must be read before getDeviceSuperInfo, which copies screenHeight and
        // screenWidth into deviceDetails; both are also sent as browser screen dimensions.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.screenHeight = displayMetrics.heightPixels;
        this.screenWidth = displayMetrics.widthPixels;

        // ANDROID_ID is needed before getDeviceSuperInfo, which hashes it; a missing id makes that
        // method stop early and leaves deviceDetails partly filled.
        deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        getDeviceSuperInfo();

        // setupListener also starts the whole startup network sequence through initPaymentSetup,
        // so it must come after the views are bound.
        setupListener();
        // The system back action first walks back through 3-D Secure pages in the WebView; only
        // when there is no WebView history does it show the dialog from FUtils.showAlertDialog,
        // kept in alertDialog so later steps can dismiss it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                try {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        alertDialog = FUtils.showAlertDialog(ActJaltavioPay.this);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires every control and ends by calling initPaymentSetup. Any exception aborts the remaining
     * wiring and the setup call together, because one try block covers both.
     */
    private void setupListener() {
        try {
            // Runs first so browserUserAgent is captured before any payment request is built.
            setWebSettings(webView);
            manager = getSupportFragmentManager();

            // The zip watcher starts in type 0, the same type that showHideState sets for
            // countries other than USA and Canada; onCountrySelected changes it later through
            // showHideState.
            stateTxtWatcher = new StateTxtWatcher();
            stateTxtWatcher.setType(0);
            txtZip.addTextChangedListener(stateTxtWatcher);

            btnPay.setOnClickListener(v -> onPayClick());
            saveCardPayButton.setOnClickListener(v -> saveCardViaPayment());

            txtState.setOnClickListener(v -> onStateClick());

            webView.setWebViewClient(new MyWebViewClient());
            txtExp.addTextChangedListener(new ExpTxtWatcher());
            txtCNo.addTextChangedListener(new CardTxtWatcher(txtCNo, imgCard));

            backIconImageView.setOnClickListener(v -> backIconClick());

            // Toggles the billing-address block, tinting its check box with the theme colour when
            // shown and grey when hidden; the tint relies on customColor already holding a valid
            // colour.
            editBillingLayout.setOnClickListener(v -> {
                hideKeyBoard(ActJaltavioPay.this);
                if (addressBillingLayout.getVisibility() == View.GONE) {
                    addressBillingLayout.setVisibility(View.VISIBLE);
                    checkBoxImageView.setColorFilter(Color.parseColor(customColor));
                } else {
                    addressBillingLayout.setVisibility(View.GONE);
                    checkBoxImageView.setColorFilter(getResources().getColor(R.color.checkbox_gray));
                }
            });

            // Flips the save-this-card choice and keeps isSaveCard, cardSave and the check-box
            // tint in step; proceedPayment sends the resulting cardSave as card_save.
            saveThisCardLayout.setOnClickListener(v -> {
                hideKeyBoard(ActJaltavioPay.this);
                if (isSaveCard) {
                    isSaveCard = false;
                    cardSave = "No";
                    saveThisCardCheckBoxImageView.setColorFilter(getResources().getColor(R.color.checkbox_gray));
                } else {
                    isSaveCard = true;
                    cardSave = "Yes";
                    saveThisCardCheckBoxImageView.setColorFilter(Color.parseColor(customColor));
                }
            });

            // Switches from the saved-card list to the new-card form and restores the standard
            // payment title.
            addNewCardTextView.setOnClickListener(v -> {
                newCardScrollView.setVisibility(View.VISIBLE);
                saveCardLayout.setVisibility(View.GONE);
                titleTextView.setText(getResources().getString(R.string.fls_p_tt));
            });

            // Opens the country picker sheet; a chosen country comes back through
            // onCountrySelected.
            findViewById(R.id.view_cty).setOnClickListener(v -> {
                BottomSheetDialogFragment bottomSheetDialog = new FCountries();
                bottomSheetDialog.show(manager, "");
            });
            // Called last so every listener and the WebView client exist before any response
            // callback can touch them.
            initPaymentSetup();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same behaviour as the system back callback, for the on-screen back icon.
     */
    private void backIconClick() {
        try {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                alertDialog = FUtils.showAlertDialog(ActJaltavioPay.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pays with the selected saved card. The card is identified by the stored token, email,
     * password and address id, and only the CVV typed into the selected row travels with them. The
     * request is otherwise built like proceedPayment's and shares its callback.
     */
    private void saveCardViaPayment() {

        try {


            // Debounce: a second tap within 1000 ms of the last accepted tap is dropped, so one
            // quick double tap cannot send two payment requests.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            city = getEdtValue(txtCity);
            fName = getEdtValue(txtFName);
            cardExp = getEdtValue(txtExp);
            zipCode = getEdtValue(txtZip);
            state = FUtils.clearNull(state);
            stateTxt = getEdtValue(edtState);
            address = getEdtValue(txtAddress);
            cardNo = getEdtValue(txtCNo).replaceAll("\\s", "");
            // The CVV comes from the selected row's model, written by that row's text watcher;
            // fewer than 3 characters stops the request with a toast.
            if (customerCardListList.get(selectedPosition).card_cvv.length() < 3) {
                showToast(R.string.fls_inv_cvv);
            } else {
                hideKeyBoard(this);
                showProgress();

                JSONObject order = new JSONObject();
                JSONObject cardJson = new JSONObject();
                cardJson.put("card_cvv", customerCardListList.get(selectedPosition).card_cvv);

                // Splits the customer name at the first space, so "Ana Maria Lopez" gives first
                // name "Ana" and last name "Maria Lopez"; a name with no space is sent as both
                // first and last name.
                int index = fName.indexOf(' ');
                if (index == -1) {
                    cardJson.put("first_name", fName);
                    cardJson.put("last_name", fName);
                } else {
                    String fName = this.fName.substring(0, index);
                    String lName = this.fName.substring(index + 1);

                    cardJson.put("first_name", fName);
                    cardJson.put("last_name", lName);
                }
                // A saved card is sent with card_save "No" regardless of the save-this-card
                // toggle.
                cardJson.put("card_save", "No");
                order.put("card", cardJson);

                JSONObject customerJson = new JSONObject();
                customerJson.put("address", address);
                customerJson.put("city", city);
                customerJson.put("country", country);
                customerJson.put("phone_number", modelData.getCustomer_mobile());
                customerJson.put("email", modelData.getCustomer_email());
                customerJson.put("name", fName);
                customerJson.put("phone_code", modelData.getCustomer_phone_code());
                customerJson.put("postal_code", zipCode.toUpperCase());

                // Sends the typed state when the free-text state field is visible; otherwise it
                // sends the code picked in the state sheet, which is used for USA and Canada.
                customerJson.put("state", viewEState.getVisibility() == View.VISIBLE ? stateTxt : state);

                order.put("customer", customerJson);

                // These fields replace the card number and expiry: the stored card credentials,
                // the saved address id and pay_via_saved "Yes".
                JSONObject paymentJson = new JSONObject();

                paymentJson.put("card_customer_email", cardCustomerEmail);
                paymentJson.put("card_customer_password", cardCustomerPassword);
                paymentJson.put("card_customer_token", cardCustomerToken);
                paymentJson.put("customer_address_id", saveCardAddressID);
                paymentJson.put("customer_unique_reference", modelData.getCustomer_unique_reference());
                paymentJson.put("pay_via_saved", "Yes");

                order.put("payment", paymentJson);

                JSONObject transactionJson = new JSONObject();

                transactionJson.put("cancel_url", "");
                transactionJson.put("reference_token", modelData.getReferenceToken());
                transactionJson.put("success_url", "");

                order.put("transaction", transactionJson);

                // 3-D Secure browser data: the user agent, screen size and IP come from the
                // device, while the remaining values are fixed constants.
                JSONObject browserDetails = new JSONObject();
                browserDetails.put("deviceChannel", "APP");
                browserDetails.put("threeDSCompInd", "Y");
                browserDetails.put("notificationURL", "https://notificationURL.com");

                JSONObject browserInfo = new JSONObject();

                browserInfo.put("browserAcceptHeader", "application/json");
                browserInfo.put("browserJavaEnabled", true);
                browserInfo.put("browserLanguage", "en");
                browserInfo.put("browserTZ", "0");
                browserInfo.put("browserUserAgent", browserUserAgent);
                browserInfo.put("browserColorDepth", "30");
                browserInfo.put("browserScreenHeight", String.valueOf(screenHeight));
                browserInfo.put("browserScreenWidth", String.valueOf(screenWidth));
                browserInfo.put("browserJavascriptEnabled", true);
                browserInfo.put("browserIP", ipAddress);
                browserInfo.put("challengeWindowSize", "05");

                browserDetails.put("browserInfo", browserInfo);

                // Top-level body: both fingerprint payloads as they stand right now, which may
                // still be empty strings, plus the order and device details.
                JSONObject request = new JSONObject();

                request.put("browserDetails", browserDetails);
                request.put("order", order);
                request.put("tutelar_payload", tutelarPayLoadResponse);
                request.put("payload", seonPayLoadResponse);
                request.put("samsung_pay_token", "");
                request.put("access_from", "android_sdk");
                // HashMap.toString gives text of the form {key=value, ...}, with entries in no
                // fixed order, not a JSON object.
                request.put("deviceDetails", deviceDetails.toString());

                // A fresh FRestApi is made for each call and stored in the field, so onDestroy can
                // cancel only the most recent request.
                fRestApi = new FRestApi(this);
                fRestApi.setSecretKey(modelData.getSecretKey());
                fRestApi.setCallBackListener(new RequestPaymentResponse());
                fRestApi.hideReference();
                fRestApi.paymentRequestSApi("payment-request", request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the state sheet, telling it whether the current country code is USA so it can show the
     * matching list; a pick comes back through onStateSelected.
     */
    private void onStateClick() {
        try {
            FStates bottomSheetDialog = new FStates();
            bottomSheetDialog.setUsa("usa".equalsIgnoreCase(country));
            bottomSheetDialog.show(manager, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the startup path from the stored payment type. "OrderData" (case-insensitive) reads
     * an OrderData parcel and begins with the "initialize" address lookup; any other type reads a
     * reference token and begins with the "getAccess" lookup. A missing parcel or empty token
     * reports the error and closes the screen.
     */
    private void initPaymentSetup() {
        try {
            fPreference = new FPreference();
            modelData = new ModelData();
            customColor = fPreference.getCustomColor();

            // The order path needs a non-null order and its customer before the address callback
            // runs, because that callback reads both.
            if (fPreference.getMakePaymentType().equalsIgnoreCase("OrderData")) {
                orderData = getOrderData(getIntent());
                if (orderData == null) {
                    sendError("Order data is invalid.", null, ResponseCode.INVALID_ORDER_DATA_CODE);
                    return;
                }
                customer = orderData.getCustomer();
                // A colour matching #RRGGBB is applied to the progress bar and status bar; any
                // other non-empty colour is still passed to FUtils.changeProgressColor, but its
                // result is thrown away and customColor is cleared, so the merchant theme or the
                // default decides later.
                if (!TextUtils.isEmpty(customColor)) {
                    if (customColor.matches(colorCodeRegex)) {
                        customColor = FUtils.changeProgressColor(progressBar, customColor);
                        statusBarColorChange(customColor);
                    } else {
                        customColor = FUtils.changeProgressColor(progressBar, customColor);
                        customColor = "";
                    }
                }
                getAddressDetails("initialize");
            } else {
                if (!TextUtils.isEmpty(customColor)) {
                    if (customColor.matches(colorCodeRegex)) {
                        customColor = FUtils.changeProgressColor(progressBar, customColor);
                        statusBarColorChange(customColor);
                    } else {
                        customColor = FUtils.changeProgressColor(progressBar, customColor);
                        customColor = "";
                    }
                }


                // The reference token is saved to preferences before the lookup, since the later
                // access request runs without this token in hand.
                String transRef = getReferenceTokenData(getIntent());
                if (!TextUtils.isEmpty(transRef)) {
                    fPreference.saveRefToken(transRef);
                    getAddressDetails("getAccess");
                } else {
                    sendError("Reference token can not be empty", null, ResponseCode.INVALID_REFERENCE_CODE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the status bar; the flag is needed for setStatusBarColor to take effect, and callers
     * pass only colours that have matched colorCodeRegex.
     */
    private void statusBarColorChange(String customColor) {
        Window window = ActJaltavioPay.this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(customColor));
    }

    /**
     * Starts the address lookup whose result drives the next step, labelled by apiModule:
     * "initialize" fills the form and posts initialize-setup, and anything else goes on to the
     * access request. Without a network it only shows a toast and the flow stops there.
     */
    private void getAddressDetails(String apiModule) {
        try {
            if (FUtils.isNetworkAvailable(this)) {
                fAddressRestApi = new FAddressRestApi();
                fAddressRestApi.setTypeGet();
                fAddressRestApi.setSecretKey(fPreference.getMerchantKey());
                fAddressRestApi.setCallBackListener(new AddressDetailsResponse(apiModule));
                fAddressRestApi.getAddressApi("json?key=ADDRESS_API_KEY");
            } else {
                showToast(R.string.no_internet_connection);
            }

        } catch (Exception e) {
            // If building or sending the lookup throws, the form falls back to the fixed defaults
            // from defaultValueSet so the user can still enter details.
            try {
                e.printStackTrace();
                defaultValueSet();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Callback for the address lookup; apiModule carries the label that getAddressDetails was
     * given, which picks the branch.
     */
    public class AddressDetailsResponse implements FAddressRestApi.ResponseListener {

        String apiModule;

        public AddressDetailsResponse(String apiModule) {
            this.apiModule = apiModule;
        }

        @Override
        public void onResponse(ApiAddressDetails apiAddressDetails) {
            try {
                if (apiAddressDetails.isSuccess()) {
                    // The "initialize" label comes only from the order path, so orderData and
                    // customer are set here.
                    if (apiModule.equalsIgnoreCase("initialize")) {

                        // The customer's own city wins; otherwise the looked-up city is shown and
                        // saved back to the customer.
                        String city = customer.getCity().trim();
                        if (!TextUtils.isEmpty(city)) {
                            txtCity.setText(city);

                        } else {
                            txtCity.setText(apiAddressDetails.getCity());
                            customer.setCity(apiAddressDetails.getCity().trim());

                        }

                        // An empty address is filled with the looked-up city name, not a street
                        // address, and saved back to the customer.
                        String addres = customer.getAddress().trim();
                        if (!TextUtils.isEmpty(addres)) {
                            txtAddress.setText(addres);
                        } else {
                            txtAddress.setText(apiAddressDetails.getCity());
                            customer.setAddress(apiAddressDetails.getCity().trim());
                        }

                        // Order country, then looked-up country code, then the fixed code "ARE".
                        // It is stored lowercase on the order and matched case-insensitively by
                        // setDefaultCountry.
                        String countryCode = orderData.getCountry();
                        if (countryCode.isEmpty()) {
                            countryCode = apiAddressDetails.getCountryCode();
                            if (TextUtils.isEmpty(countryCode)) {
                                countryCode = "ARE";
                            }
                        }
                        orderData.setCountry(countryCode.toLowerCase());
                        // The country must be set before the zip and state. onCountrySelected
                        // clears the zip, state and typed-state fields whenever the country
                        // changes, so setting it afterwards would wipe them.
                        setDefaultCountry(countryCode);

                        // Order postal code first, otherwise the looked-up zip, kept in zipCode,
                        // in the order and in the field.
                        zipCode = orderData.getPostalCode().trim();
                        if (!TextUtils.isEmpty(zipCode)) {
                            txtZip.setText(zipCode);
                        } else {
                            zipCode = apiAddressDetails.getZip();
                            orderData.setPostalCode(apiAddressDetails.getZip());
                            txtZip.setText(apiAddressDetails.getZip());
                            orderData.setPostalCode(apiAddressDetails.getZip());
                        }


                        // Order state first, otherwise the looked-up region name, which fills both
                        // the picker label and the state field.
                        state = orderData.getState().trim();
                        if (!TextUtils.isEmpty(state)) {
                            txtState.setText(state);
                        } else {
                            orderData.setState(apiAddressDetails.getRegionName());
                            state = apiAddressDetails.getRegionName();
                            txtState.setText(apiAddressDetails.getRegionName());
                            orderData.setState(apiAddressDetails.getRegionName());

                        }


                        // Reads the order state again after the block above, so this fallback runs
                        // only when the earlier block left the order's state empty.
                        stateTxt = orderData.getState().trim();
                        if (!TextUtils.isEmpty(stateTxt)) {
                            edtState.setText(stateTxt);
                        } else {
                            edtState.setText(apiAddressDetails.getRegionName());
                            orderData.setState(apiAddressDetails.getRegionName());
                        }

                        if (!TextUtils.isEmpty(customColor)) {
                            changeColor(customColor);
                        }
                        // Posts initialize-setup, which sends the values just written back into
                        // orderData and customer.
                        initializeSetup();

                    } else {
                        // The token path skips form filling here; ResponseAccessReq fills the form
                        // and uses these lookup details as its fallback.
                        callGetAccessReq(apiModule, apiAddressDetails);
                    }
                } else {
                    // When the lookup fails, the same order of preference applies, but the
                    // fallbacks are fixed values: "Dubai" for city, address and state, "ARE" for
                    // country and "00000" for zip.
                    if (apiModule.equalsIgnoreCase("initialize")) {

                        String city = customer.getCity().trim();
                        if (!TextUtils.isEmpty(city)) {
                            txtCity.setText(city);
                        } else {
                            customer.setCity("Dubai");
                            txtCity.setText("Dubai");
                        }

                        String addres = customer.getAddress().trim();
                        if (!TextUtils.isEmpty(addres)) {
                            txtAddress.setText(addres);
                        } else {
                            customer.setAddress("Dubai");
                            txtAddress.setText("Dubai");
                        }

                        String countryCode = orderData.getCountry();
                        if (TextUtils.isEmpty(countryCode)) {
                            countryCode = "ARE";
                        }
                        orderData.setCountry(countryCode.toLowerCase());
                        setDefaultCountry(countryCode);

                        zipCode = orderData.getPostalCode().trim();
                        if (!TextUtils.isEmpty(zipCode)) {
                            txtZip.setText(zipCode);
                        } else {
                            // The placeholder zip keeps initialize-setup from sending an empty
                            // postal code.
                            zipCode = "00000";
                            orderData.setPostalCode("00000");
                            txtZip.setText("00000");
                        }
                        state = orderData.getState().trim();
                        if (!TextUtils.isEmpty(state)) {
                            txtState.setText(state);
                        } else {
                            orderData.setState("Dubai");
                            state = "Dubai";
                            txtState.setText("Dubai");
                        }

                        stateTxt = orderData.getState().trim();
                        if (!TextUtils.isEmpty(stateTxt)) {
                            edtState.setText(stateTxt);
                        } else {
                            edtState.setText("Dubai");
                            orderData.setState("Dubai");
                        }

                        if (!TextUtils.isEmpty(customColor)) {
                            changeColor(customColor);
                        }
                        initializeSetup();

                    } else {
                        // With a failed lookup, ResponseAccessReq gets null and uses its own fixed
                        // fallbacks.
                        callGetAccessReq(apiModule, null);
                    }
                }

            } catch (Exception e) {
                // Any failure while filling the form falls back to fixed defaults so the card form
                // is still usable.
                e.printStackTrace();
                defaultValueSet();
            }

        }
    }

    /**
     * Shows the new-card form with fixed billing defaults. The country is set first because
     * changing the country clears the state and zip, which are filled after it.
     */
    private void defaultValueSet() {
        try {
            FUtils.dismissDialog(alertDialog);
            titleTextView.setText(getResources().getString(R.string.fls_p_tt));
            viewCard.setVisibility(View.VISIBLE);
            viewProgress.setVisibility(View.GONE);
            newCardScrollView.setVisibility(View.VISIBLE);
            saveCardLayout.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(fName)) {
                txtFName.setText(fName);
            }
            setDefaultCountry("ARE");
            edtState.setText("Dubai");
            state = "Dubai";
            txtState.setText("Dubai");

            zipCode = "00000";
            modelData.setBilling_postal_code("00000");
            txtZip.setText("00000");

            txtCity.setText("Dubai");
            txtAddress.setText("Dubai");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setDefaultCountry() {
        try {
            String simCountry = "";
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simCountry = FUtils.clearNull(tm.getSimCountryIso());
            }
            if (simCountry.isEmpty()) {
                Locale currentLocale = getResources().getConfiguration().locale;
                simCountry = currentLocale == null ? "" : FUtils.clearNull(currentLocale.getISO3Country());
            }
            if (!simCountry.isEmpty()) {
                setDefaultCountry(simCountry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first entry in Countries.COUNTRIES whose three-letter or two-letter code equals
     * the input, ignoring case, and selects it. A code with no match closes the screen with an
     * invalid-country toast, so it acts as a hard stop for startup.
     */
    private void setDefaultCountry(String simCountry) {
        try {
            boolean isMatched = false;
            Country selectedCountry = null;
            simCountry = simCountry.toLowerCase();
            for (Country country : Countries.COUNTRIES) {
                if (simCountry.equalsIgnoreCase(country.getAlpha3()) || simCountry.equalsIgnoreCase(country.getAlpha2())) {
                    selectedCountry = country;
                    isMatched = true;
                    break;
                }
            }
            if (!isMatched) {
                FUtils.dismissDialog(alertDialog);
                viewCard.setVisibility(View.GONE);
                viewProgress.setVisibility(View.GONE);
                finish();
                showToast(R.string.invalid_country);
                return;
            }
            onCountrySelected(selectedCountry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the theme colour to the header, both pay buttons, the status bar and the save-card
     * check box. A colour Color.parseColor cannot read throws, and the catch stops the remaining
     * steps.
     */
    private void changeColor(String customColor) {
        try {
            titleLayout.setBackgroundColor(Color.parseColor(customColor));
            btnPay.setBackgroundColor(Color.parseColor(customColor));
            saveCardPayButton.setBackgroundColor(Color.parseColor(customColor));
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(customColor));
            saveThisCardCheckBoxImageView.setColorFilter(Color.parseColor(customColor));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the order parcel under PayHandler.ORDER_DATA; null when the intent or extra is
     * missing.
     */
    private OrderData getOrderData(Intent intent) {
        if (intent == null) return null;
        return intent.getParcelableExtra(PayHandler.ORDER_DATA);
    }

    /**
     * Reads the reference token extra; null when absent, which the caller's isEmpty check treats
     * as empty.
     */
    private String getReferenceTokenData(Intent intent) {
        if (intent == null) return null;
        return intent.getStringExtra(PayHandler.REFERENCE_TOKEN);
    }

    /**
     * Order path only. It rejects a zero or negative amount by closing the screen, then posts the
     * order, customer and billing values to initialize-setup. ResponseInitializeSetup continues
     * from the reply.
     */
    private void initializeSetup() {
        try {
            // The amount is compared after rounding to two decimals, so 0.004 formats to "0.00"
            // and is rejected like zero.
            if (Double.parseDouble(getOrderAmt()) == 0 || Double.parseDouble(getOrderAmt()) < 0) {

                showToast(R.string.valid_amount);
                FUtils.dismissDialog(alertDialog);
                viewCard.setVisibility(View.GONE);
                viewProgress.setVisibility(View.GONE);
                this.finish();
                return;
            }
            if (FUtils.isNetworkAvailable(this)) {
                // Removes "-", "+", ".", "^", ":" and "," from the phone code, so "+44" becomes
                // "44"; an empty code falls back to "971".
                String phoneCode = customer.getPhoneCode().trim();
                if (!TextUtils.isEmpty(phoneCode)) {
                    phoneCode = phoneCode.replaceAll("[-+.^:,]", "");
                } else {
                    phoneCode = "971";
                }
                // Billing fields are read from orderData and customer, which
                // AddressDetailsResponse has just completed, so none of them is empty here.
                JSONObject request = new JSONObject();
                request.put("redirect_url", "");
                request.put("optional1", orderData.getOrderId().trim());
                request.put("description", orderData.getOrderDescription().trim());
                request.put("currency", orderData.getCurrencyCode().trim());
                request.put("customer_name", customer.getName().trim());
                request.put("customer_email", customer.getEmail().trim());
                request.put("customer_mobile", customer.getMobile().trim());
                request.put("customer_phone_code", phoneCode);
                request.put("customer_unique_identifier", FUtils.clearNull(orderData.getCustomerUniqueReference()));
                request.put("transaction_amount", getOrderAmt());
                request.put("customer_address", customer.getAddress().trim());
                request.put("customer_city", customer.getCity().trim());
                request.put("billing_state", orderData.getState().trim());
                request.put("billing_country", orderData.getCountry().trim());
                request.put("billing_postal_code", orderData.getPostalCode().trim());
                request.put("source", "android_sdk");
                fRestApi = new FRestApi(this);
                fRestApi.setCallBackListener(new ResponseInitializeSetup());
                fRestApi.requestSApi("initialize-setup", request);
            } else {
                showToast(R.string.no_internet_connection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Formats the order amount with two decimals and an English locale, so 12.5 becomes "12.50"
     * and never uses a comma decimal separator.
     */
    private String getOrderAmt() {
        return String.format(Locale.ENGLISH, "%.2f", orderData.getOrderAmount());
    }

    /**
     * Requests the payment session with the stored merchant key, and the callback keeps apiModule
     * and the optional lookup details. This is the last network step before the form becomes
     * usable.
     */
    private void callGetAccessReq(String apiModule, ApiAddressDetails apiAddressDetails) {
        try {
            if (FUtils.isNetworkAvailable(this)) {
                fRestApi = new FRestApi(this);
                fRestApi.setTypeGet();
                fRestApi.setSecretKey(fPreference.getMerchantKey());
                fRestApi.setCallBackListener(new ResponseAccessReq(apiModule, apiAddressDetails));
                fRestApi.requestApi("web/get-access-request");
            } else {
                showToast(R.string.no_internet_connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles the access response: it checks the customer data, fills modelData and the form, and
     * chooses the theme. It shows either saved cards or the new-card form, then starts device
     * fingerprinting. It also receives the Tutelar fingerprint result as a TutelarListener.
     */
    public class ResponseAccessReq implements FRestApi.ResponseListener, TutelarListener {

        String apiModuleType;
        ApiAddressDetails apiAddressDetails;

        public ResponseAccessReq(String apiModuleType, ApiAddressDetails apiAddressDetails) {
            this.apiModuleType = apiModuleType;
            this.apiAddressDetails = apiAddressDetails;
        }

        @Override
        public void onResponse(FApiResult response) {
            try {
                if (response.isDataSuccess()) {
                    ModelData data = response.getData();
                    Merchant merchant = data.getMerchant();
                    // The secret key is set to an empty string here, and the later BIN and payment
                    // calls pass modelData's key on to FRestApi.
                    modelData.setSecretKey("");
                    modelData.setReferenceToken(data.getReferenceToken());
                    modelData.setTransactionAmt(data.getTransactionAmt());
                    modelData.setApiTransactionNo(data.getTransactionNo());
                    modelData.setCustomer_unique_reference(data.getCustomer_unique_reference());
                    modelData.setCard_list(data.getCard_list());
                    modelData.setCustomer_mobile(data.getCustomer_mobile());
                    modelData.setBilling_postal_code(data.getBilling_postal_code());
                    modelData.setCustomer_email(data.getCustomer_email());
                    modelData.setCustomer_phone_code(data.getCustomer_phone_code());
                    saveCardAddressID = data.getCustomer_address_id();
                    String customer_name = response.getData().getCustomer_name().trim();
                    String customer_email = response.getData().getCustomer_email().trim();
                    String customer_mobile = response.getData().getCustomer_mobile().trim();
                    // Parsed only to reject a malformed transaction amount
                    Double.parseDouble(data.getTransactionAmt());
                    // The amount shown on the button and checked below is the payable amount in
                    // the sender currency, not the transaction amount.
                    double payableAmount = Double.parseDouble(data.getPayable_amount_in_sender_currency());
                    String payloadOption = response.getData().getPayloadOption();
                    // Name must start with a letter and contain only letters, underscores and
                    // spaces, so "Ana Lopez" passes while "O'Neil" or a name with accented letters
                    // fails.
                    if (!customer_name.matches("^[a-zA-Z][a-zA-Z_ ]*$")) {
                        showToast(R.string.fls_inv_customer_name);

                        finish();
                        return;
                    }
                    // Checks run in order: email present, email well-formed, mobile present, then
                    // a payable amount above zero; the first failure closes the screen.
                    if (TextUtils.isEmpty(customer_email)) {
                        finish();
                        showToast(R.string.customer_email_empty);
                        return;
                    }
                    if (!validEmail(customer_email)) {
                        finish();
                        showToast(R.string.customer_email_invalid);
                        return;
                    }
                    if (TextUtils.isEmpty(customer_mobile)) {
                        finish();
                        showToast(R.string.customer_mobile_number_empty);
                        return;
                    }
                    if (payableAmount < 0 || payableAmount == 0) {
                        finish();

                        showToast(R.string.order_amount_invalid);
                        return;
                    }

                    // Button label is the fls_pay string, the amount with two decimals and the
                    // sender currency, so 25 gives "... 25.00 ..." on both pay buttons.
                    String newPayBtn = getString(R.string.fls_pay) + " " + String.format(Locale.ENGLISH, "%.2f", payableAmount) + " " + data.getSender_currency();
                    btnPay.setText(newPayBtn);
                    saveCardPayButton.setText(newPayBtn);

                    // fName becomes the customer name from the server; saveCardViaPayment splits
                    // it for the card holder, and both payment requests send it as the customer
                    // name.
                    fName = data.getCustomer_name().trim();

                    if (!TextUtils.isEmpty(fName)) {
                        txtFName.setText(fName);
                    }

                    // A colour from preferences wins. Otherwise the merchant theme colour is used
                    // if it matches #RRGGBB, and anything else becomes "#1654C3", so customColor
                    // is never left empty past this point.
                    if (!TextUtils.isEmpty(customColor)) {
                        changeColor(customColor);
                    } else {
                        String pColor = merchant.getThemeColor().trim();
                        if (!pColor.isEmpty()) {
                            if (!pColor.matches(colorCodeRegex)) {
                                customColor = "#1654C3";
                                changeColor(customColor);
                            } else {
                                customColor = pColor;
                                changeColor(customColor);
                            }

                        } else {
                            customColor = "#1654C3";
                            changeColor(customColor);


                        }
                    }


                    // Card saving is offered only when the server returned a customer unique
                    // reference; without one, cardSave is "No" and the toggle is hidden.
                    if (!TextUtils.isEmpty(data.getCustomer_unique_reference())) {
                        cardSave = "Yes";
                        saveThisCardLayout.setVisibility(View.VISIBLE);
                    } else {
                        cardSave = "No";
                        saveThisCardLayout.setVisibility(View.GONE);
                    }

                    // No saved cards shows the new-card form; otherwise the saved-card list is
                    // shown with its own title and the new-card form is hidden.
                    List<ModelData.CustomerCardList> customerCardDetails = data.getCustomerCardListList();

                    if (customerCardDetails == null || customerCardDetails.size() == 0) {
                        FUtils.dismissDialog(alertDialog);
                        titleTextView.setText(getResources().getString(R.string.fls_p_tt));
                        viewCard.setVisibility(View.VISIBLE);
                        viewProgress.setVisibility(View.GONE);
                        newCardScrollView.setVisibility(View.VISIBLE);
                        saveCardLayout.setVisibility(View.GONE);


                    } else {
                        FUtils.dismissDialog(alertDialog);
                        titleTextView.setText(getResources().getString(R.string.save_cards_list));
                        viewCard.setVisibility(View.VISIBLE);
                        newCardScrollView.setVisibility(View.GONE);
                        saveCardLayout.setVisibility(View.VISIBLE);
                        viewProgress.setVisibility(View.GONE);

                        // Copies the server list into the activity's own list, which the adapter
                        // then shares through customerCardListList.
                        ActJaltavioPay.this.customerCardDetails.clear();
                        ActJaltavioPay.this.customerCardDetails.addAll(customerCardDetails);
                        saveCardListAdapter(ActJaltavioPay.this.customerCardDetails);
                    }


                    // Billing country order: server billing country, then server country code,
                    // then either "ARE" or the looked-up code depending on whether a lookup result
                    // was passed in.
                    String country = data.getBilling_country().trim();

                    // No lookup data, which covers both the order path (passed null by
                    // ResponseInitializeSetup) and a failed lookup, so the fixed "Dubai" and
                    // "00000" fallbacks apply.
                    if (apiAddressDetails == null) {
                        if (country.isEmpty()) {
                            country = data.getCountryCode();
                            if (TextUtils.isEmpty(country)) {
                                country = "ARE";
                            }
                        }
                        // Set before the state and zip because a country change clears those
                        // fields.
                        setDefaultCountry(country);

                        String state = data.getBilling_state().trim();
                        String zipCodeData = data.getBilling_postal_code().trim();

                        if (!TextUtils.isEmpty(state)) {
                            edtState.setText(state);
                        } else {
                            edtState.setText("Dubai");

                        }
                        if (!TextUtils.isEmpty(state)) {
                            ActJaltavioPay.this.state = state;
                            txtState.setText(state);
                        } else {
                            ActJaltavioPay.this.state = "Dubai";
                            txtState.setText("Dubai");
                        }

                        if (!TextUtils.isEmpty(zipCodeData)) {
                            txtZip.setText(zipCodeData);
                        } else {
                            zipCode = "00000";
                            modelData.setBilling_postal_code("00000");
                            txtZip.setText("00000");
                        }

                        String city = data.getCustomer_city().trim();
                        if (!TextUtils.isEmpty(city)) {
                            txtCity.setText(city);
                        } else {
                            txtCity.setText("Dubai");

                        }

                        String addres = data.getCustomer_address().trim();
                        if (!TextUtils.isEmpty(addres)) {
                            txtAddress.setText(addres);
                        } else {
                            txtAddress.setText("Dubai");

                        }
                    } else {
                        // Lookup data is available, so each empty server field falls back to the
                        // looked-up region, zip or city instead of a fixed value.
                        if (country.isEmpty()) {
                            country = data.getCountryCode();
                            if (TextUtils.isEmpty(country)) {
                                country = apiAddressDetails.getCountryCode();
                            }
                        }
                        setDefaultCountry(country);

                        String state = data.getBilling_state().trim();
                        String zipCodeData = data.getBilling_postal_code().trim();

                        if (!TextUtils.isEmpty(state)) {
                            edtState.setText(state);
                        } else {

                            edtState.setText(apiAddressDetails.getRegionName());
                        }
                        if (!TextUtils.isEmpty(state)) {
                            ActJaltavioPay.this.state = state;
                            txtState.setText(state);
                        } else {
                            ActJaltavioPay.this.state = apiAddressDetails.getRegionName();
                            txtState.setText(apiAddressDetails.getRegionName());
                        }

                        if (!TextUtils.isEmpty(zipCodeData)) {
                            txtZip.setText(zipCodeData);
                        } else {
                            zipCode = apiAddressDetails.getZip();
                            modelData.setBilling_postal_code(apiAddressDetails.getZip());
                            txtZip.setText(apiAddressDetails.getZip());
                        }


                        String city = data.getCustomer_city().trim();
                        if (!TextUtils.isEmpty(city)) {
                            txtCity.setText(city);
                        } else {

                            txtCity.setText(apiAddressDetails.getCity());
                        }

                        String addres = data.getCustomer_address().trim();
                        if (!TextUtils.isEmpty(addres)) {
                            txtAddress.setText(addres);
                        } else {

                            txtAddress.setText(apiAddressDetails.getCity());
                        }
                    }

                    // "tutelar" runs only the Tutelar fingerprint and "seon" only the Seon one
                    // with logging off; any other value, including null, runs both with Seon
                    // logging on. Results arrive later through callbacks.
                    if ("tutelar".equals(payloadOption)) {
                        Tutelar tutelar = new Tutelar(ActJaltavioPay.this, "TUTELAR_PUBLIC_KEY");
                        tutelar.getDeviceDetails(this);
                    } else if ("seon".equals(payloadOption)) {
                        // Session id prefers mobile, then email, then name; an empty mobile has
                        // already closed the screen above, so the mobile number is the one used.
                        String sessionId = customer_name;
                        if (!TextUtils.isEmpty(customer_mobile)) {
                            sessionId = customer_mobile;
                        } else if (!TextUtils.isEmpty(customer_email)) {
                            sessionId = customer_email;
                        }

                        Seon seon = new SeonBuilder()
                                .withContext(getApplicationContext())
                                .withSessionId(sessionId)
                                .build();
                        seon.setLoggingEnabled(false);

                        try {
                            // The Base64 fingerprint is stored when the callback fires; a
                            // SeonException thrown here leaves seonPayLoadResponse as an empty
                            // string.
                            seon.getFingerprintBase64(payloadBase64 -> seonPayLoadResponse = payloadBase64);
                        } catch (SeonException s) {

                            s.printStackTrace();
                        }
                    } else {
                        // Both Tutelar and Seon payloads
                        Tutelar tutelar = new Tutelar(ActJaltavioPay.this, "TUTELAR_PUBLIC_KEY");
                        tutelar.getDeviceDetails(this);

                        String sessionId = customer_name;
                        if (!TextUtils.isEmpty(customer_mobile)) {
                            sessionId = customer_mobile;
                        } else if (!TextUtils.isEmpty(customer_email)) {
                            sessionId = customer_email;
                        }

                        Seon seon = new SeonBuilder()
                                .withContext(getApplicationContext())
                                .withSessionId(sessionId)
                                .build();
                        seon.setLoggingEnabled(true);

                        try {
                            seon.getFingerprintBase64(payloadBase64 -> seonPayLoadResponse = payloadBase64);
                        } catch (SeonException s) {

                            s.printStackTrace();
                        }
                    }


                } else {
                    // Maps three known server messages, compared case-insensitively, to error
                    // codes; any other message is reported with NO_RESPONSE_CODE, and the screen
                    // closes.
                    String message = response.getMessage();
                    String errorCode = ResponseCode.NO_RESPONSE_CODE;

                    if (message.equalsIgnoreCase("Unauthorized access/Invalid reference token")) {
                        errorCode = ResponseCode.INVALID_REFERENCE_CODE;
                    } else if (message.equalsIgnoreCase("Invalid Integration settings! Kindly check both jaltavio merchant application settings and your integration keys")) {
                        errorCode = ResponseCode.INTEGRATION_SETTINGS_CODE;
                    } else if (message.equalsIgnoreCase("Invalid Application settings")) {

                        errorCode = ResponseCode.INTEGRATION_SETTINGS_CODE;
                    }
                    sendPayError(response, null, errorCode);
                }

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    defaultValueSet();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }

        /**
         * Stores the Tutelar device payload; later payment requests send whatever is stored at the
         * moment they are built.
         */
        @Override
        public void onSuccess(@NonNull String s) {
            tutelarPayLoadResponse = s;
        }

        @Override
        public void onFailure(@NonNull String s) {

        }
    }

    /**
     * Handles the initialize-setup reply on the order path. It saves the new reference token and
     * moves on to the access request, and a missing token or a failure is reported and closes the
     * screen.
     */
    public class ResponseInitializeSetup implements FRestApi.ResponseListener {
        private ResponseInitializeSetup() {
        }

        @Override
        public void onResponse(FApiResult response) {
            try {
                if (response.isDataSuccess()) {
                    if (!TextUtils.isEmpty(response.getData().getReferenceToken())) {
                        fPreference.saveRefToken(response.getData().getReferenceToken());
                        if (FUtils.isNetworkAvailable(ActJaltavioPay.this)) {
                            // The empty module label and null lookup details make
                            // ResponseAccessReq use its fixed fallbacks for any billing field the
                            // server leaves empty.
                            callGetAccessReq("", null);
                        } else {
                            showToast(R.string.no_internet_connection);
                        }
                    } else {
                        sendPayError(response, null, ResponseCode.NO_RESPONSE_CODE);
                    }
                } else {
                    String message = response.getMessage();
                    String errorCode = ResponseCode.NO_RESPONSE_CODE;
                    if (message.equalsIgnoreCase("Unauthorized access/Invalid reference token")) {
                        errorCode = ResponseCode.INVALID_REFERENCE_CODE;
                    } else if (message.equalsIgnoreCase("Invalid Integration settings! Kindly check both jaltavio merchant application settings and your integration keys")) {
                        errorCode = ResponseCode.INTEGRATION_SETTINGS_CODE;
                    } else if (message.equalsIgnoreCase("Invalid Application settings")) {
                        errorCode = ResponseCode.INTEGRATION_SETTINGS_CODE;
                    }
                    sendPayError(response, null, errorCode);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new adapter is attached each time; its constructor also repoints customerCardListList at
     * the given list.
     */
    private void saveCardListAdapter(List<ModelData.CustomerCardList> customerCardDetails) {
        SavedCardListAdapter savedCardListAdapter = new SavedCardListAdapter(customerCardDetails, this);
        cardListRecyclerView.setAdapter(savedCardListAdapter);
        cardListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Reads and trims every field, then validates them in a fixed order, stopping at the first
     * failure with a toast. When all pass, it rewrites the expiry and starts the BIN check, which
     * leads to proceedPayment.
     */
    private void onPayClick() {

        try {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Same rule as the server-side name check: letters first, then letters, underscores or
            // spaces.
            String validName = "^[a-zA-Z][a-zA-Z_ ]*$";

            hideKeyBoard(this);
            city = getEdtValue(txtCity);
            cardHolderName = getEdtValue(txtFName);
            cardExp = getEdtValue(txtExp);
            cardCvv = getEdtValue(txtCvv);
            zipCode = getEdtValue(txtZip);
            state = FUtils.clearNull(state);
            stateTxt = getEdtValue(edtState);
            address = getEdtValue(txtAddress);
            cardNo = getEdtValue(txtCNo).replaceAll("\\s", "");
            // The holder check fails only when both the server name and the typed name are empty;
            // the next check still requires the typed name to match validName.
            if (fName.isEmpty() && cardHolderName.isEmpty()) {
                showToast(R.string.fls_inv_ch);
            } else if (!cardHolderName.matches(validName)) {
                showToast(R.string.fls_inv_name);
            } else if (cardNo.isEmpty()) {
                showToast(R.string.fls_entr_cno);
            } else if (cardNo.length() < 8) {
                showToast(R.string.fls_inv_cno);
            } else if (TextUtils.isEmpty(cardExp)) {
                showToast(R.string.fls_entr_exp);
            } else if (cardExp.length() < 5 || !isValidExp()) {
                showToast(R.string.fls_inv_exp);
            } else if (TextUtils.isEmpty(cardCvv)) {
                showToast(R.string.fls_entr_cvv);
            } else if (cardCvv.length() < 3) {
                showToast(R.string.fls_inv_cvv);
            } else if (txtCountry.getText().toString().isEmpty()) {
                showToast(R.string.fls_inv_cty);
            } else if (address.isEmpty()) {
                showToast(R.string.fls_add);
            } else if (city.isEmpty()) {
                showToast(R.string.fls_inv_city);
            } else if (stateTxt.isEmpty() && viewEState.getVisibility() == View.VISIBLE) {
                showToast(R.string.fls_inv_state);
            } else if (state.isEmpty() && viewState.getVisibility() == View.VISIBLE) {
                showToast(R.string.fls_inv_s_state);
            } else if (TextUtils.isEmpty(zipCode)) {
                showToast(R.string.fls_enter_zip);
            } else {
                // Rewrites "MM/YY" as "YYMM" for the request, so "07/27" becomes "2707"; this runs
                // after isValidExp, which needs the slash form.
                String[] d = cardExp.split("/");
                cardExp = d[1] + d[0];
                if (FUtils.isNetworkAvailable(this)) {
                    cardValidationAPI(cardNo);
                } else {
                    showToast(R.string.no_internet_connection);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the first eight digits for BIN verification and shows the progress view;
     * CardValidationResponse continues to proceedPayment on success.
     */
    private void cardValidationAPI(String cardNo) {
        try {
            String cardBin = cardNo.substring(0, 8);
            showProgress();
            JSONObject binVerify = new JSONObject();
            binVerify.put("card_bin", cardBin);
            fRestApi = new FRestApi(ActJaltavioPay.this);
            fRestApi.setSecretKey(modelData.getSecretKey());
            fRestApi.setCallBackListener(new CardValidationResponse());
            fRestApi.hideReference();
            fRestApi.paymentRequestSApi("card/bin-verify", binVerify);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Hides the soft keyboard for the focused view so toasts and the progress view are not
     * covered.
     */
    private void hideKeyBoard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = activity.getCurrentFocus();
            // With nothing focused, a new view is created so the call still has a view to take a
            // window token from.
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles the BIN check: success goes on to the payment request, and a "Bin response" failure
     * returns the user to the form. Any other failure is reported and closes the screen.
     */
    public class CardValidationResponse implements FRestApi.ResponseListener {
        private CardValidationResponse() {
        }

        @Override
        public void onResponse(FApiResult response) {
            try {
                if (response.isSuccess()) {
                    if (FUtils.isNetworkAvailable(ActJaltavioPay.this)) {
                        proceedPayment();
                    } else {
                        showToast(R.string.no_internet_connection);
                    }
                } else {
                    String msg = response.getMessage();
                    if (!TextUtils.isEmpty(msg)) {
                        // A "Bin response" failure hides the progress and WebView and shows the
                        // card form again with an invalid-number toast, so the user can correct
                        // the number.
                        if (!response.isSuccess() && msg.equalsIgnoreCase("Bin response")) {
                            FUtils.dismissDialog(alertDialog);
                            isLoading = false;
                            webView.setVisibility(View.GONE);
                            viewCard.setVisibility(View.VISIBLE);
                            viewProgress.setVisibility(View.GONE);
                            showToast(R.string.fls_inv_cno);
                            return;
                        }
                    }
                    // Any other failure is reported to the pay listener, and sendError closes the
                    // screen.
                    sendPayError(response, null, ResponseCode.NO_RESPONSE_CODE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks an "MM/YY" expiry against today's month and two-digit year. A card stays valid
     * through its expiry month, and anything without a slash or with non-numeric parts is false.
     */
    private boolean isValidExp() {
        try {

            if (cardExp.contains("/")) {
                String[] exp = cardExp.split("/");
                String expMonth = exp[0].trim();
                String expYear = exp[1].trim();
                // Both parts need two digits, so "7/27" is rejected even though the month is
                // valid.
                if (expMonth.length() < 2 || expYear.length() < 2) {
                    return false;
                }
                int expiredMonth = Integer.parseInt(expMonth);
                if (expiredMonth > 12 || expiredMonth < 1) {
                    return false;
                }

                int expiredYear = Integer.parseInt(expYear);
                Calendar calendar = Calendar.getInstance();
                int currentMonth = calendar.get(Calendar.MONTH) + 1;
                // Two-digit year so it compares directly with "YY"; the month is shifted by 1
                // because Calendar months start at 0.
                int currentYear = calendar.get(Calendar.YEAR) % 100;
                // With currentMonth 6 and currentYear 30: "06/30" passes (same year, 6 <= 6),
                // "05/30" fails, and "01/31" passes because the year is later.
                if (currentYear == expiredYear) {
                    return currentMonth <= expiredMonth;
                } else {
                    return currentYear < expiredYear;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean isValidZip() {
        try {
            return zipCode.length() > 2;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Builds the new-card payment request from the fields onPayClick validated, with the expiry
     * already in "YYMM" form. Saved-card fields are empty and pay_via_saved is "No". The reply
     * goes to RequestPaymentResponse.
     */
    private void proceedPayment() {
        try {
            showProgress();
            JSONObject order = new JSONObject();
            JSONObject cardJson = new JSONObject();
            cardJson.put("card_cvv", cardCvv);
            cardJson.put("card_exp", cardExp);
            cardJson.put("card_number", cardNo);

            // Splits the typed card holder name at the first space, so "Ana Maria Lopez" gives
            // "Ana" and "Maria Lopez"; with no space, the whole name fills both fields.
            int index = cardHolderName.indexOf(' ');
            if (index == -1) {
                cardJson.put("first_name", cardHolderName);
                cardJson.put("last_name", cardHolderName);
            } else {
                String fName = cardHolderName.substring(0, index);
                String lName = cardHolderName.substring(index + 1);

                cardJson.put("first_name", fName);
                cardJson.put("last_name", lName);
            }
            // Sends the current save-this-card choice, unlike the saved-card flow which always
            // sends "No".
            cardJson.put("card_save", cardSave);
            order.put("card", cardJson);

            JSONObject customerJson = new JSONObject();
            customerJson.put("address", address);
            customerJson.put("city", city);
            customerJson.put("country", country);
            customerJson.put("phone_number", modelData.getCustomer_mobile());
            customerJson.put("email", modelData.getCustomer_email());
            customerJson.put("name", fName);
            customerJson.put("phone_code", modelData.getCustomer_phone_code());
            customerJson.put("postal_code", zipCode.toUpperCase());

            customerJson.put("state", viewEState.getVisibility() == View.VISIBLE ? stateTxt : state);

            order.put("customer", customerJson);

            JSONObject paymentJson = new JSONObject();

            // A new card has no stored credentials, so these are sent as empty strings while the
            // customer reference still goes along.
            paymentJson.put("card_customer_email", "");
            paymentJson.put("card_customer_password", "");
            paymentJson.put("card_customer_token", "");
            paymentJson.put("customer_address_id", "");
            paymentJson.put("customer_unique_reference", modelData.getCustomer_unique_reference());
            paymentJson.put("pay_via_saved", "No");

            order.put("payment", paymentJson);

            JSONObject transactionJson = new JSONObject();

            transactionJson.put("cancel_url", "");
            transactionJson.put("reference_token", modelData.getReferenceToken());
            transactionJson.put("success_url", "");

            order.put("transaction", transactionJson);

            JSONObject browserDetails = new JSONObject();
            browserDetails.put("deviceChannel", "APP");
            browserDetails.put("threeDSCompInd", "Y");
            browserDetails.put("notificationURL", "https://notificationURL.com");

            JSONObject browserInfo = new JSONObject();

            browserInfo.put("browserAcceptHeader", "application/json");
            browserInfo.put("browserJavaEnabled", true);
            browserInfo.put("browserLanguage", "en");
            browserInfo.put("browserTZ", "0");
            browserInfo.put("browserUserAgent", browserUserAgent);
            browserInfo.put("browserColorDepth", "30");
            browserInfo.put("browserScreenHeight", String.valueOf(screenHeight));
            browserInfo.put("browserScreenWidth", String.valueOf(screenWidth));
            browserInfo.put("browserJavascriptEnabled", true);
            browserInfo.put("browserIP", ipAddress);
            browserInfo.put("challengeWindowSize", "05");

            browserDetails.put("browserInfo", browserInfo);

            JSONObject request = new JSONObject();
            request.put("browserDetails", browserDetails);
            request.put("order", order);
            request.put("tutelar_payload", tutelarPayLoadResponse);
            request.put("samsung_pay_token", "");
            // Payload strings are read at this moment; fingerprint callbacks that have not fired
            // yet leave them empty.
            request.put("deviceDetails", deviceDetails.toString());
            request.put("payload", seonPayLoadResponse);

            request.put("access_from", "android_sdk");

            fRestApi = new FRestApi(this);
            fRestApi.setSecretKey(modelData.getSecretKey());
            fRestApi.setCallBackListener(new RequestPaymentResponse());
            fRestApi.hideReference();
            fRestApi.paymentRequestSApi("payment-request", request);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads an input field as trimmed text; String.valueOf turns a null Editable into "null"
     * instead of throwing.
     */
    private String getEdtValue(EditText editTextField) {
        return String.valueOf(editTextField.getText()).trim();
    }

    /**
     * Handles the payment reply. success "1" either finishes without 3-D Secure or loads a 3-D
     * Secure page chosen by threed_secure, and any other result reports a failure and closes the
     * screen.
     */
    public class RequestPaymentResponse implements FRestApi.ResponseListener {
        private RequestPaymentResponse() {
        }

        @Override
        public void onResponse(FApiResult response) {
            try {
                if (response.isDataSuccess()) {
                    FUtils.dismissDialog(alertDialog);
                    isLoading = false;
                    viewProgress.setVisibility(View.GONE);
                    if (response.isDataSuccess()) {
                        String success = response.getData().getSuccess();
                        String threedSecure = response.getData().getThreed_secure();
                        final ThreedView threeDView = response.getData().getThreeDView();
                        // The flag is compared as the string "1"; any other value counts as a
                        // failed payment.
                        if (success.equals("1")) {
                            // threed_secure "0" means no challenge: success goes straight to the
                            // listener, the stored custom colour is cleared for the next session,
                            // and the screen closes even with no listener.
                            if (threedSecure.equals("0")) {
                                FPayListener fPayListener = JaltavioPay.getPayListener();
                                if (fPayListener != null) {
                                    fPreference.setCustomColor("");
                                    fPayListener.onTransactionSuccess(response.getData().getTransactionNo(), ResponseCode.SUCCESS_CODE);
                                }
                                finish();
                            } else if (threedSecure.equals("1") && threeDView != null) {
                                webView.setVisibility(View.VISIBLE);
                                webView.loadDataWithBaseURL(null, getPostUrl(threeDView), "text/html", "utf-8", "about:blank");

                            } else if (threedSecure.equals("1")) {
                                String redirectUrl = response.getData().getRedirect_url();
                                if (!TextUtils.isEmpty(redirectUrl)) {
                                    webView.setVisibility(View.VISIBLE);
                                    webView.loadUrl(redirectUrl);
                                }

                            } else if (threedSecure.equals("2")) {
                                webView.setVisibility(View.VISIBLE);
                                webView.loadDataWithBaseURL(null, challengePostURL(threeDView), "text/html", "utf-8", "about:blank");
                            } else {
                                webView.setVisibility(View.VISIBLE);
                                webView.loadDataWithBaseURL(null, getPostUrl(threeDView), "text/html", "utf-8", "about:blank");
                            }
                        } else {
                            sendError(getString(R.string.payment_error), response.getData().getTransactionNo(), ResponseCode.FAILURE_CODE);
                            isLoading = false;
                            viewProgress.setVisibility(View.GONE);
                            finish();
                        }
                    } else {
                        sendError(getString(R.string.payment_error), response.getData().getTransactionNo(), ResponseCode.FAILURE_CODE);
                        isLoading = false;
                        viewProgress.setVisibility(View.GONE);
                        finish();
                    }
                } else {
                    // An unsuccessful reply still passes on a transaction number when one came
                    // back, otherwise an empty one; sendError closes the screen.
                    if (response.getData() != null && !response.getData().getTransactionNo().isEmpty()) {
                        sendError(getString(R.string.payment_error), response.getData().getTransactionNo(), ResponseCode.FAILURE_CODE);
                    } else {
                        sendError(getString(R.string.payment_error), "", ResponseCode.FAILURE_CODE);
                    }
                    return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds an HTML page whose body onload submits a hidden POST form to the ACS URL carrying
     * PaReq, TermUrl and MD. Loading it in the WebView therefore moves straight on to the card
     * issuer's page.
     */
    private String getPostUrl(ThreedView model) {
        String html = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"utf-8\"/>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "</head>" +
                "<body onload=\"loadthreedView()\">" +
                "<form id=\"threedViewScript\" action=\"";
        try {
            // TermUrl is URL-decoded before it goes into the form, while the other values are
            // inserted as received; a null model throws and the catch returns an empty page.
            html += model.getAcsUrl() + "\" method=\"POST\" enctype=\"application/x-www-form-urlencoded\">" +
                    "<input type=\"hidden\" id=\"PaReq\" name=\"PaReq\" value=\"" + model.getAcsPageReq() + "\">" +
                    "<input type=\"hidden\" id=\"TermUrl\" name=\"TermUrl\" value=\"" + decodeURIComponent(model.getTempUrl()) + "\">" +
                    "<input type=\"hidden\" id=\"MD\" name=\"MD\" value=\"" + model.getAcsMd() + "\">" +
                    "</form>" +
                    "<script>" +
                    "function loadthreedView(){" +
                    "document.getElementById(\"threedViewScript\").submit();" +
                    "}" +
                    "</script>" +
                    "</body>" +
                    "</html>";
        } catch (Exception e) {
            html = "";
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Same auto-submitting page as getPostUrl, but it posts a single creq field, used for
     * threed_secure "2".
     */
    private String challengePostURL(ThreedView model) {
        String html = "<!DOCTYPE html>" +
                "<html>" +
                "<head>" +
                "<meta charset=\"utf-8\"/>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "</head>" +
                "<body onload=\"loadthreedView()\">" +
                "<form id=\"threedViewScript\" action=\"";
        try {
            html += model.getAcsUrl() + "\" method=\"POST\" enctype=\"application/x-www-form-urlencoded\">" +
                    "<input type=\"hidden\" id=\"CReq\" name=\"creq\" value=\"" + model.getCReq() + "\">" +
                    "</form>" +
                    "<script>" +
                    "function loadthreedView(){" +
                    "document.getElementById(\"threedViewScript\").submit();" +
                    "}" +
                    "</script>" +
                    "</body>" +
                    "</html>";
        } catch (Exception e) {
            html = "";
            e.printStackTrace();
        }
        return html;
    }

    /**
     * Decodes percent escapes and turns '+' into a space, so "a%2Fb+c" becomes "a/b c"; the
     * encoding error returns an empty string.
     */
    private String decodeURIComponent(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Recolours the progress bar and then switches to the progress view on the UI thread, so
     * callers on other threads can use it too.
     */
    private void showProgress() {
        if (!TextUtils.isEmpty(customColor)) {
            customColor = FUtils.changeProgressColor(progressBar, customColor);
        }
        runOnUiThread(() -> {
            webView.setVisibility(View.GONE);
            viewCard.setVisibility(View.GONE);
            viewProgress.setVisibility(View.VISIBLE);
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebSettings(WebView webView) {
        try {

            WebSettings settings = webView.getSettings();
            settings.setAllowFileAccess(true);
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setSupportMultipleWindows(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            // Captured here so both payment requests can send the WebView's real user agent in
            // browserInfo.
            browserUserAgent = settings.getUserAgentString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Watches 3-D Secure pages: it shows progress while a page loads. When a page matching a
     * return URL prefix finishes, it reads the result from the query string, reports it and closes
     * the screen.
     */
    public class MyWebViewClient extends WebViewClient {
        private MyWebViewClient() {
        }

        /**
         * Prefix test, so a URL that carries a query string after a return path still matches.
         */
        private boolean isReturnUrl(String url) {
            for (String returnUrl : RETURN_URLS) {
                if (url.startsWith(returnUrl)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            viewProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isReturnUrl(url)) {
                webView.stopLoading();
                // Parses the WebView's current URL rather than the url argument, so status and
                // transaction_no come from where the view ended up.
                final Uri uri = Uri.parse(webView.getUrl());
                FPayListener fPayListener = JaltavioPay.getPayListener();
                if (fPayListener != null) {
                    viewProgress.setVisibility(View.GONE);
                    String status = uri.getQueryParameter("status");
                    String transaction_no = uri.getQueryParameter("transaction_no");
                    fPreference.setCustomColor("");
                    // Only status "1" counts as success; any other or missing status reports
                    // transaction_failed with whatever transaction number was present.
                    if ("1".equals(status)) {
                        fPayListener.onTransactionSuccess(transaction_no, ResponseCode.SUCCESS_CODE);
                    } else {
                        fPayListener.onTransactionFailure(getString(R.string.transaction_failed), transaction_no, ResponseCode.FAILURE_CODE);
                    }
                }
                // Closes the screen on a return URL even when no pay listener is registered.
                finish();
            } else {
                super.onPageFinished(view, url);
            }
            // After any page finishes, the progress view stays only while isLoading is true.
            viewProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Switches the billing form between a state picker and a typed state. The varargs are read by
     * position: 0 is the zip watcher type, 1 the maximum zip length and 2 the hint resource, so
     * fewer than three values throws inside the try.
     */
    private void showHideState(boolean isStateTyped, int... zipTypeLengthHint) {
        try {
            stateTxtWatcher.setType(zipTypeLengthHint[0]);
            txtZip.setFilters(new InputFilter[]{new InputFilter.LengthFilter(zipTypeLengthHint[1])});
            txtZip.setHint(zipTypeLengthHint[2]);

            // Clears both state values and the zip so no value from the previous country is sent;
            // callers must fill the zip and state after this runs.
            state = "";
            stateTxt = "";
            txtZip.setText("");
            edtState.setText("");
            txtState.setText("");
            // isStateTyped true shows the free-text state and hides the picker; false does the
            // opposite.
            viewState.setVisibility(isStateTyped ? View.GONE : View.VISIBLE);
            viewEState.setVisibility(isStateTyped ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the selected country as an uppercase three-letter code and shows its name. It then
     * sets up the zip and state inputs for that country.
     */
    public void onCountrySelected(Country country) {
        try {
            String countryCode = country.getAlpha3().toUpperCase();
            // Nothing happens when the same country is chosen again, so already-filled zip and
            // state values survive repeated calls.
            if (!countryCode.equalsIgnoreCase(this.country)) {
                this.country = countryCode;
                String countryName = country.getName();
                if (!TextUtils.isEmpty(countryName)) {
                    txtCountry.setText(countryName);
                }
                // USA gets the picker, watcher type 1 and up to 10 zip characters; Canada gets the
                // picker, type 2 and 7 characters; every other country gets a typed state, type 0
                // and 10 characters.
                if ("usa".equalsIgnoreCase(countryCode)) {
                    showHideState(false, 1, 10, R.string.fls_u_zip);
                } else if ("can".equalsIgnoreCase(countryCode)) {
                    showHideState(false, 2, 7, R.string.fls_c_zip);
                } else {
                    showHideState(true, 0, 10, R.string.fls_zip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The state code is what gets sent while the picker is visible, and the name is only
     * displayed.
     */
    public void onStateSelected(State state) {
        this.state = state.getCode();
        txtState.setText(state.getName());
    }

    /**
     * Callback used by the saved-card adapter. SAVE_CARD_CVV takes card credentials and a CVV from
     * a String array, and every other code deletes the card described by the array.
     */
    @Override
    public void updateAction(int requestCode, Object itemObject) {
        if (requestCode == SAVE_CARD_CVV) {
            try {
                // Expects at least six entries: 2 is the token, 3 the email, 4 the password and 5
                // the CVV, while entries 0 and 1 are not read.
                String[] customerDetails = (String[]) itemObject;
                cardCustomerToken = customerDetails[2];
                cardCustomerEmail = customerDetails[3];
                cardCustomerPassword = customerDetails[4];
                cardCvv = customerDetails[5];

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            try {
                String[] cardDetails = (String[]) itemObject;
                deleteCardID = cardDetails[0];
                String cardCustomerToken = cardDetails[1];
                String customerUniqueReference = cardDetails[2];
                if (FUtils.isNetworkAvailable(this)) {
                    JSONObject request = new JSONObject();
                    try {
                        showProgressDialog();

                        request.put("card_id", deleteCardID);
                        request.put("card_customer_token", cardCustomerToken);
                        request.put("customer_unique_reference", customerUniqueReference);
                        fRestApi = new FRestApi(this);
                        fRestApi.setCallBackListener(new ResponseDeleteCard());
                        fRestApi.cardDeleteRequestSApi("card/delete", request);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(R.string.no_internet_connection);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the delete reply. On success, or when the message alone says the card was deleted,
     * the first card with the matching id is removed and the list or the new-card form is shown.
     * Any other failure is reported and closes the screen.
     */
    public class ResponseDeleteCard implements FRestApi.ResponseListener {
        private ResponseDeleteCard() {
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onResponse(FApiResult response) {
            try {
                hideProgressDialog();
                if (response.isDataSuccess()) {
                    // A successful delete returns a new reference token, which replaces the stored
                    // one.
                    fPreference.saveRefToken(response.getData().getReferenceToken());

                    // Removes only the first card whose id matches deleteCardID and stops there.
                    for (int i = 0; i < customerCardDetails.size(); i++) {
                        if (customerCardDetails.get(i).getId().equals(deleteCardID)) {
                            customerCardDetails.remove(i);
                            // Keeps the selection in range: with three cards and row 2 selected,
                            // deleting any card leaves two, and 2 >= 2 resets the selection to row
                            // 0.
                            if (selectedPosition >= customerCardDetails.size()) selectedPosition = 0;
                            break;
                        }
                    }

                    // When the last card is removed, the screen switches to the new-card form and
                    // its title.
                    if (customerCardDetails == null || customerCardDetails.size() == 0) {
                        viewCard.setVisibility(View.VISIBLE);
                        viewProgress.setVisibility(View.GONE);
                        newCardScrollView.setVisibility(View.VISIBLE);
                        saveCardLayout.setVisibility(View.GONE);
                        titleTextView.setText(getResources().getString(R.string.fls_p_tt));
                    } else {
                        viewCard.setVisibility(View.VISIBLE);
                        newCardScrollView.setVisibility(View.GONE);
                        saveCardLayout.setVisibility(View.VISIBLE);
                        viewProgress.setVisibility(View.GONE);
                        saveCardListAdapter(customerCardDetails);
                    }
                } else {
                    // A failure reply with this exact message (case-insensitive) is still treated
                    // as a delete, though no new token is saved.
                    if (response.getMessage().equalsIgnoreCase("Card deleted successfully")) {
                        for (int i = 0; i < customerCardDetails.size(); i++) {
                            if (customerCardDetails.get(i).getId().equals(deleteCardID)) {
                                customerCardDetails.remove(i);
                                if (selectedPosition >= customerCardDetails.size()) selectedPosition = 0;
                                break;
                            }
                        }

                        if (customerCardDetails == null || customerCardDetails.size() == 0) {
                            viewCard.setVisibility(View.VISIBLE);
                            viewProgress.setVisibility(View.GONE);
                            newCardScrollView.setVisibility(View.VISIBLE);
                            saveCardLayout.setVisibility(View.GONE);
                            titleTextView.setText(getResources().getString(R.string.fls_p_tt));
                        } else {
                            viewCard.setVisibility(View.VISIBLE);
                            newCardScrollView.setVisibility(View.GONE);
                            saveCardLayout.setVisibility(View.VISIBLE);
                            viewProgress.setVisibility(View.GONE);
                            saveCardListAdapter(customerCardDetails);
                        }
                    } else {
                        // Any other failure goes to the pay listener, and sendError closes the
                        // screen.
                        sendPayError(response, null, ResponseCode.NO_RESPONSE_CODE);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists saved cards with masked numbers, a tick and a CVV field on the selected row, and a
     * delete icon per row. Selection state lives in the activity's selectedPosition, and deletes
     * are passed through ActivityListener.
     */
    public class SavedCardListAdapter extends RecyclerView.Adapter<SavedCardListAdapter.ViewHolder> {

        private final ActivityListener activityListener;

        /**
         * Assigns the outer customerCardListList, so the activity's saved-card code and this
         * adapter read the same list object.
         */
        public SavedCardListAdapter(List<ModelData.CustomerCardList> customerCardList, ActivityListener activityListener) {
            customerCardListList = customerCardList;
            this.activityListener = activityListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_card_list_adapter, parent, false);

            return new ViewHolder(view);
        }


        @SuppressLint("NotifyDataSetChanged")
        private void itemCheckChanged(View view) {
            selectedPosition = ((Integer) view.getTag());
            notifyDataSetChanged();
        }


        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {

                ModelData.CustomerCardList listData = customerCardListList.get(position);
                if (listData != null) {
                    // Shows a fixed masked prefix followed by the stored card_no; the text is set
                    // only when card_no is non-empty.
                    String cardNo = "XXXX XXXX XXXX ";
                    if (!TextUtils.isEmpty(listData.getCard_no())) {
                        cardNo = cardNo + listData.getCard_no();
                        holder.cardNumberTextView.setText(cardNo);
                    }
                    // Binding the selected row is what copies its token, email and password into
                    // the fields saveCardViaPayment sends.
                    if (position == selectedPosition) {
                        cardCustomerToken = customerCardListList.get(selectedPosition).getCard_customer_token();
                        cardCustomerEmail = customerCardListList.get(selectedPosition).getCard_customer_email();
                        cardCustomerPassword = customerCardListList.get(selectedPosition).getCard_customer_password();

                        holder.tickImageView.setVisibility(View.VISIBLE);
                        holder.cvvEditText.setVisibility(View.VISIBLE);
                    } else {
                        holder.tickImageView.setVisibility(View.GONE);
                        holder.cvvEditText.setVisibility(View.GONE);
                    }
                    // Clears the stored CVV on every bind, so a tap that changes the selection
                    // discards a CVV typed earlier.
                    listData.card_cvv = "";
                    // The old watcher is removed before the field is cleared. Otherwise clearing
                    // would trigger it, and recycled holders would pile up watchers.
                    holder.cvvEditText.removeTextChangedListener(holder.cvvWatcher);
                    holder.cvvEditText.setText("");
                    // Tick tint needs customColor to be a valid colour, which ResponseAccessReq
                    // ensures before the list is shown.
                    holder.tickImageView.setColorFilter(Color.parseColor(customColor));

                    // Tags carry the adapter position into the shared click handlers.
                    holder.cardSelectorLayout.setTag(position);
                    holder.deleteImageView.setTag(position);

                    // Kept on the holder so the next bind can remove it; only the selected row's
                    // CVV field is visible, so writing to selectedPosition reaches the card being
                    // typed into.
                    holder.cvvEditText.addTextChangedListener(holder.cvvWatcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            String cvv = editable.toString().trim();
                            customerCardListList.get(selectedPosition).card_cvv = cvv;
                        }
                    });


                    // Shares the activity's debounce clock and sends {id, token, customer
                    // reference} to updateAction for deletion.
                    holder.deleteImageView.setOnClickListener(v -> {

                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        int pos = (Integer) v.getTag();
                        String cardID = customerCardListList.get(pos).getId();
                        String cardCustomerToken = customerCardListList.get(pos).getCard_customer_token();
                        String customerUniqueReference = customerCardListList.get(pos).getCustomer_unique_reference();
                        String[] cardDetails = {cardID, cardCustomerToken, customerUniqueReference};

                        if (this.activityListener != null) {
                            this.activityListener.updateAction(DELETE_CARD_DETAILS, cardDetails);
                        }

                    });


                    // Tapping anywhere in the row selects it through itemCheckChanged.
                    holder.cardSelectorLayout.setOnClickListener(this::itemCheckChanged );

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return customerCardListList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final ImageView tickImageView, deleteImageView;
            private final TextView cardNumberTextView;
            private final EditText cvvEditText;
            private final LinearLayout cardSelectorLayout;
            /**
             * The watcher attached during the last bind, held so it can be detached on the next
             * one.
             */
            private TextWatcher cvvWatcher;


            public ViewHolder(View itemView) {
                super(itemView);
                tickImageView = itemView.findViewById(R.id.tickImageView);
                cardNumberTextView = itemView.findViewById(R.id.cardNumberTextView);
                cvvEditText = itemView.findViewById(R.id.cvvEditText);
                cardSelectorLayout = itemView.findViewById(R.id.cardSelectorLayout);
                deleteImageView = itemView.findViewById(R.id.deleteImageView);
            }
        }
    }

    /**
     * Dismisses both dialogs and cancels the most recent request, since each call replaces
     * fRestApi and earlier ones are no longer referenced here.
     */
    @Override
    public void onDestroy() {
        try {
            FUtils.dismissDialog(alertDialog);
            hideProgressDialog();
            if (fRestApi != null) {
                fRestApi.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Closes the screen first, then reports the failure if a pay listener is registered; with
     * none, the screen simply closes.
     */
    private void sendError(String message, String transaction_no, String errorCode) {
        try {
            finish();
            FPayListener fPayListener = JaltavioPay.getPayListener();
            if (fPayListener != null)
                fPayListener.onTransactionFailure(message, transaction_no, errorCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the platform email pattern and requires the whole string to match.
     */
    public boolean validEmail(String customer_email) {
        return Patterns.EMAIL_ADDRESS.matcher(customer_email).matches();
    }

    /**
     * Reports a failure using the server's own message as the text.
     */
    private void sendPayError(FApiResult response, String transaction_no, String errorCode) {
        sendError(response.getMessage(), transaction_no, errorCode);
    }

    private void showToast(int textRes) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Collects the device attributes sent with each payment. It needs deviceId and the screen size
     * set before it runs, and an exception partway through leaves only the entries added so far.
     */
    private void getDeviceSuperInfo() {
        try {

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // formatIpAddress turns the Wi-Fi integer address into dotted IPv4 text.
            ipAddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

            // The device hash is the uppercase hex MD5 of ANDROID_ID.
            String deviceHash = MD5(deviceId).toUpperCase();

            deviceDetails.put("screen_height", screenHeight);
            deviceDetails.put("screen_width", screenWidth);
            deviceDetails.put("os_version", System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
            deviceDetails.put("board", Build.BOARD);
            deviceDetails.put("brand", Build.BRAND);
            deviceDetails.put("os_api_level", Build.VERSION.SDK_INT);
            deviceDetails.put("device", Build.DEVICE);
            deviceDetails.put("model_and_product", Build.MODEL + " (" + Build.PRODUCT + ")");
            deviceDetails.put("release", Build.VERSION.RELEASE);
            deviceDetails.put("display", Build.DISPLAY);
            deviceDetails.put("unknown", "unknown");
            deviceDetails.put("hardware", Build.HARDWARE);
            deviceDetails.put("build_id", Build.ID);
            deviceDetails.put("manufacturer", Build.MANUFACTURER);
            deviceDetails.put("serial", Build.SERIAL);
            deviceDetails.put("user", Build.USER);
            deviceDetails.put("host", Build.HOST);
            deviceDetails.put("fingerPrint", Build.FINGERPRINT);
            deviceDetails.put("ip_address", ipAddress);
            deviceDetails.put("device_hash", deviceHash);
            deviceDetails.put("id", Build.ID);
            deviceDetails.put("radio", Build.RADIO);
            deviceDetails.put("tags", Build.TAGS);
            deviceDetails.put("time", Build.TIME);
            deviceDetails.put("type", Build.TYPE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the text's bytes, 32 characters for the 16-byte digest, or
     * null if MD5 is unavailable.
     */
    public String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // OR-ing with 0x100 forces three hex digits and substring keeps the last two, so
                // byte 0x0A gives "10a" then "0a", and byte -1 gives 0x1FF then "ff".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a non-cancelable spinner dialog, building it on first use with a transparent,
     * wrap-content window; the theme colour is applied only when it is built.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(this);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.custom_progressbar);
            ProgressBar pgrBar = progressDialog.findViewById(R.id.progressBar);
            if (!TextUtils.isEmpty(customColor)) {
                customColor = FUtils.changeProgressColor(pgrBar, customColor);
            }

            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Non-cancelable, so the user cannot dismiss it while a deletion is pending;
        // ResponseDeleteCard or onDestroy hides it.
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the spinner only if it exists and is showing, so calling it more than once does
     * nothing extra.
     */
    public void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
