/*
 * Static entry point for host apps. init sets up the shared PayHandler and saves the merchant key
 * and custom color, and the listener, payment and clear calls then delegate to it. Each delegating
 * call first checks that init has run. When init has not run, or an argument is missing, it only
 * logs and returns instead of throwing.
 */
package com.jaltavio.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.jaltavio.models.InitData;
import com.jaltavio.models.OrderData;
import com.jaltavio.util.FUtils;

/**
 * SDK Main class to interact
 */

public class JaltavioPay {

    /**
     * Null until init passes both of its checks; the other methods test it to detect a missing
     * init.
     */
    @SuppressLint("StaticFieldLeak")
    private static PayHandler handler;

    /**
     * This init is mandatory to call to initialise the SDK
     * @param context context
     * @param initData initialise required data
     */
    public static void init(Context context, InitData initData) {
        if (context == null) {
            JaltavioLog.v("Context should not be null");
            return;
        }
        // A key that is empty after clearNull stops init here and leaves handler unset, so later
        // calls only log.
        if (FUtils.clearNull(initData.getMerchantKey()).isEmpty()) {
            JaltavioLog.v("Merchant Key should not be empty");
            return;
        }
        // getInstance returns the existing handler on a repeated init. The application context of
        // the first successful call is kept, while the key and color are stored again each time.
        handler = PayHandler.getInstance(context);
        handler.storeMerchantKey(initData.getMerchantKey());
        handler.storeCustomColor(initData.getCustomColor());
    }

    /**
     * Listener to listen to the status of the order
     * @param listener {@link FPayListener}
     */
    public static void setPaymentListener(FPayListener listener) {
        if (handler == null) {
            JaltavioLog.needInit();
            return;
        }
        handler.setPayListener(listener);
    }

    /**
     * Once the init is completed, this can make the order payment.
     * @param orderData OrderData instance
     */
    public static void makePayment(OrderData orderData) {
        if (handler == null) {
            JaltavioLog.needInit();
            return;
        }
        if (orderData == null) {
            JaltavioLog.v("Builder or Order Data is null");
            return;
        }
        handler.makePayment(orderData);
    }

    /**
     * Once the init is completed, this can make the order payment with reference token.
     * @param referenceToken reference token
     */
    public static void makePaymentWithReferenceToken(String referenceToken) {
        if (handler == null) {
            JaltavioLog.needInit();
            return;
        }
        // Only null is rejected here; an empty token is logged and dropped by the handler.
        if (referenceToken == null) {
            JaltavioLog.v("Reference token is null");
            return;
        }
        handler.makePaymentWithReferenceToken(referenceToken);
    }

    /**
     * Getting the listener that has been stored
     * @return listener
     */
    public static FPayListener getPayListener() {
        if (handler == null) return null;
        return handler.getPayListener();
    }

    /**
     * Use this in case if we needed to clear the user actions in the sdk
     */
    public static void clearUserData() {
        try {
            if (handler == null) JaltavioLog.needInit();
            else handler.clearUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the context held by the shared handler, the application context of the one passed
     * to the first successful init, or null before init.
     */
    public static Context getContext() {
        if (handler == null) return null;
        return handler.getContext();
    }
}
