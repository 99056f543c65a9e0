/*
 * Read-only record filled from JSON by Gson through the annotated keys; it has no setters, and
 * only getThemeColor passes its value through FUtils.clearNull before returning.
 */
package com.jaltavio.models;

import com.jaltavio.util.FUtils;
import com.google.gson.annotations.SerializedName;

public class Merchant {
    @SerializedName("user_no")
    private String userNo;

    @SerializedName("theme_color")
    private String themeColor;

    @SerializedName("payment_gateway")
    private String paymentGateway;

    public String getUserNo() {
        return userNo;
    }

    public String getThemeColor() {
        return FUtils.clearNull(themeColor);
    }

    public String getPaymentGateway() {
        return paymentGateway;
    }
}
