/*
 * Holds the single payment session for the SDK, keeping the app context and the listener. It saves
 * the merchant key, color and payment type through FPreference and checks a payment request before
 * opening ActJaltavioPay. Both launch methods log the first problem they find and return without
 * starting anything, so callers get neither an exception nor a result. A request that passes
 * records its payment type and starts the activity in a new task, with the order or token attached
 * as an extra.
 */
package com.jaltavio.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;

import com.jaltavio.R;
import com.jaltavio.models.Customer;
import com.jaltavio.models.OrderData;
import com.jaltavio.util.FPreference;

@SuppressLint("StaticFieldLeak")
class PayHandler {

    /**
     * Intent extra keys under which the token or the order is handed to ActJaltavioPay.
     */
    static final String REFERENCE_TOKEN = "reference_token";
    static final String ORDER_DATA = "order_builder";
    private static PayHandler handler;

    //Private Field
    private FPayListener payListener;
    private final Context context;

    /**
     * Creates the instance on first use; after that, the context argument is ignored.
     */
    public static PayHandler getInstance(Context context) {
        if (handler == null)
            handler = new PayHandler(context);
        return handler;
    }

    private PayHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reports whether the active network can carry traffic. Any error or a missing service counts
     * as offline.
     */
    private static boolean isNetConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            // From Q on, only cellular or Wi-Fi transports count, so an active network of any
            // other transport type gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (nc != null) {
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            } else {
                if (cm.getActiveNetworkInfo() != null)
                    return cm.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public Context getContext() {
        return context;
    }

    public FPayListener getPayListener() {
        return payListener;
    }

    public void storeMerchantKey(String key) {
        new FPreference().setMerchantKey(key);
    }

    public void storeCustomColor(String customColor) {
        new FPreference().setCustomColor(customColor);
    }

    public void storePaymentType(String type) {
        new FPreference().storePaymentType(type);
    }

    public void setPayListener(FPayListener payListener) {
        this.payListener = payListener;
    }

    public void clearUserData() {
        FPreference preference = new FPreference();
        String merchantKey = preference.getMerchantKey();
        preference.clearAll();
        preference.setMerchantKey(merchantKey);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is logged. A null order
     * does nothing at all.
     */
    public void makePayment(OrderData orderData) {
        if (orderData != null) {
            try {
                Customer customer = orderData.getCustomer();
                String orderId = orderData.getOrderId();
                String currencyCode = orderData.getCurrencyCode();
                double orderAmount = orderData.getOrderAmount();

                if (TextUtils.isEmpty(orderId)) {
                    JaltavioLog.v(context.getResources().getString(R.string.order_id_empty));
                }
                else if (orderAmount < 0 || orderAmount == 0) {
                    JaltavioLog.v(context.getResources().getString(R.string.order_amount_invalid));
                }
                else if (TextUtils.isEmpty(currencyCode)) {
                    JaltavioLog.v(context.getResources().getString(R.string.order_currency_code_invalid));
                }
                else if (customer == null) {
                    JaltavioLog.v(context.getResources().getString(R.string.order_customer_null));
                }
                else {
                    // The payment type is recorded here, before the customer fields and the
                    // network are checked, so it is written even when one of those later checks
                    // stops the launch.
                    storePaymentType("orderData");
                    String customerName = customer.getName();
                    String customerEmail = customer.getEmail();
                    // The mobile number is checked only for emptiness, while the name and email
                    // also get format checks.
                    String customerMobileNo = customer.getMobile();
                    // A name must start with a letter and then hold only letters, underscores or
                    // spaces. "Jane Doe" passes, while " Jane" and "J4ne" fail.
                    String namePattern = "^[a-zA-Z][a-zA-Z_ ]*$";
                    if (TextUtils.isEmpty(customerName)) {
                        JaltavioLog.v(context.getResources().getString(R.string.customer_name_empty));
                    } else if (!customerName.matches(namePattern)) {
                        JaltavioLog.v(context.getResources().getString(R.string.fls_inv_customer_name));
                    } else if (TextUtils.isEmpty(customerEmail)) {
                        JaltavioLog.v(context.getResources().getString(R.string.customer_email_empty));
                    } else if (!validEmail(customerEmail)) {
                        JaltavioLog.v(context.getResources().getString(R.string.customer_email_invalid));
                    } else if (TextUtils.isEmpty(customerMobileNo)) {
                        JaltavioLog.v(context.getResources().getString(R.string.customer_mobile_number_empty));
                    } else if (!isNetConnected(context)) {
                        JaltavioLog.v(context.getResources().getString(R.string.no_internet_connection));
                    } else {
                        Intent intent = new Intent(context, ActJaltavioPay.class);
                        intent.putExtra(ORDER_DATA, orderData);
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK, and the stored context need not be one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean validEmail(String strEmail) {
        return Patterns.EMAIL_ADDRESS.matcher(strEmail).matches();
    }

    /**
     * Follows the same pattern as makePayment for a token. An empty token and then the network are
     * checked before the type is stored and the activity is started.
     */
    public void makePaymentWithReferenceToken(String referenceToken) {
        try {
            if (TextUtils.isEmpty(referenceToken)) {
                JaltavioLog.v(context.getResources().getString(R.string.reference_token_empty));
            }
            else if (!isNetConnected(context)) {
                JaltavioLog.v(context.getResources().getString(R.string.no_internet_connection));
            }
            else {
                storePaymentType("referenceToken");
                Intent intent = new Intent(context, ActJaltavioPay.class);
                intent.putExtra(REFERENCE_TOKEN, referenceToken);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
