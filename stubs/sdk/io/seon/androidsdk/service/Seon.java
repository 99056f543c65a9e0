/*
 * Stand-in for the SEON fraud-prevention SDK, which no registry here serves. It fingerprints the
 * device it runs on, together with the session id, and hands the JSON text Base64-encoded to the
 * callback.
 */
package io.seon.androidsdk.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import io.seon.androidsdk.exception.SeonException;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONObject;

public class Seon {
    private final Context context;
    private final String sessionId;
    private boolean loggingEnabled;

    Seon(Context context, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void getFingerprintBase64(FingerprintCallback callback) throws SeonException {
        if (context == null || TextUtils.isEmpty(sessionId))
            throw new SeonException("A context and a session id are needed");
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            JSONObject fingerprint = new JSONObject();
            fingerprint.put("session_id", sessionId);
            fingerprint.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            fingerprint.put("brand", Build.BRAND);
            fingerprint.put("model", Build.MODEL);
            fingerprint.put("os_version", Build.VERSION.RELEASE);
            fingerprint.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
            fingerprint.put("timezone", TimeZone.getDefault().getID());
            String payload = fingerprint.toString();
            if (loggingEnabled)
                Log.d("Seon", payload);
            callback.onComplete(Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new SeonException(String.valueOf(e.getMessage()));
        }
    }

    public interface FingerprintCallback {
        void onComplete(String payloadBase64);
    }
}
