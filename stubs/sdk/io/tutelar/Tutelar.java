/*
 * Stand-in for the Tutelar device-fingerprint SDK, which no registry here serves. It reads the
 * details of the device it runs on and hands them to the listener as one JSON text.
 */
package io.tutelar;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONObject;

public class Tutelar {
    private final Context context;
    private final String publicKey;

    public Tutelar(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public void getDeviceDetails(TutelarListener listener) {
        try {
            JSONObject details = new JSONObject();
            details.put("public_key", publicKey);
            details.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            details.put("package", context.getPackageName());
            details.put("manufacturer", Build.MANUFACTURER);
            details.put("model", Build.MODEL);
            details.put("os_version", Build.VERSION.RELEASE);
            details.put("sdk_int", Build.VERSION.SDK_INT);
            details.put("locale", context.getResources().getConfiguration().locale.toString());
            listener.onSuccess(details.toString());
        } catch (Exception e) {
            listener.onFailure(String.valueOf(e.getMessage()));
        }
    }
}
