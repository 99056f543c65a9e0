/*
 * Plain holder pairing a merchant key with a custom color string; both start null and are returned
 * exactly as they were set.
 */
package com.jaltavio.models;

public class InitData {
    private String merchantKey;
    private String customColor;

    public String getMerchantKey() {
        return merchantKey;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public String getCustomColor() {
        return customColor;
    }

    public void setCustomColor(String customColor) {
        this.customColor = customColor;
    }
}
