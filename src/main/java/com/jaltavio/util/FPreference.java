/*
 * Keeps the SDK's tokens, merchant key, payment type and custom colour as strings in a private
 * SharedPreferences file named after the host app's package. The REST classes read them back as
 * request headers. Reads never return null.
 */
package com.jaltavio.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.jaltavio.core.JaltavioPay;

public class FPreference {
    private static final String AUTHORIZATION = "authorization";
    private static final String AUTH_TOKEN = "auth_token";
    private static final String REF_TOKEN = "ref_token";
    private static final String MERCHANT_KEY = "key_jaltavio_merchant";
    private static final String STORE_PAYMENT_KEY = "payment_type";
    private static final String CUSTOM_COLOR = "custom_color";
    private final SharedPreferences preference;
    /**
     * One editor is kept for the instance's lifetime, and each store puts one value and applies it
     * at once.
     */
    private final SharedPreferences.Editor editor;

    /**
     * JaltavioPay must already hold a context, since getPackageName is called on it directly; for
     * example, package "a.b" gives the file "jaltavio_sdk_prefs_a.b".
     */
    public FPreference() {
        Context context = JaltavioPay.getContext();
        String prefsName = "jaltavio_sdk_prefs_" + context.getPackageName();
        PreferenceManager preferenceManager = new PreferenceManager(context);
        preferenceManager.setSharedPreferencesName(prefsName);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        preference = preferenceManager.getSharedPreferences();
        editor = preference.edit();
        editor.apply();
    }

    private void storeString(String key, String data) {
        editor.putString(key, data);
        editor.apply();
    }

    /**
     * Example: a stored "  abc " reads back as "abc", and a key never written reads back as "".
     */
    private String getString(String key) {
        return FUtils.clearNull(preference.getString(key, ""));
    }

    /**
     * Removes every key in this file, tokens included, so later requests send empty header values.
     */
    public void clearAll() {
        editor.clear();
        editor.apply();
    }

    public void setMerchantKey(String key) {
        storeString(MERCHANT_KEY, key);
    }

    public String getMerchantKey() {
        return getString(MERCHANT_KEY);
    }

    public void setCustomColor(String color) {
        storeString(CUSTOM_COLOR, color);
    }

    public String getCustomColor() {
        return getString(CUSTOM_COLOR);
    }

    public void storePaymentType(String type) {
        storeString(STORE_PAYMENT_KEY, type);
    }

    public String getMakePaymentType() {
        return getString(STORE_PAYMENT_KEY);
    }

    public String getRefToken() {
        return getString(REF_TOKEN);
    }

    public void saveRefToken(String token) {
        storeString(REF_TOKEN, token);
    }

    public String getAuthorizationToken() {
        return getString(AUTHORIZATION);
    }

    public void saveAuthorizationToken(String token) {
        storeString(AUTHORIZATION, token);
    }

    public String getToken() {
        return getString(AUTH_TOKEN);
    }

    public void saveToken(String token) {
        storeString(AUTH_TOKEN, token);
    }
}
