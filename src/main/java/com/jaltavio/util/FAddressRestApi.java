/*
 * Sends one JSON request per instance on a background thread and hands the reply to a listener as
 * ApiAddressDetails. Callers first set options (GET mode, secret key, no reference token,
 * listener). They then call one entry method, which stores a body, appends the method name to one
 * of two base addresses and starts the task. doInBackground copies stored tokens from FPreference
 * into headers, for the payment server only, and returns the trimmed reply text, or an empty
 * string on any failure. onPostExecute runs on the main thread and turns that text into
 * ApiAddressDetails, giving an empty object when the reply is empty or cannot be parsed.
 */
package com.jaltavio.util;

import android.os.AsyncTask;

import com.jaltavio.models.ApiAddressDetails;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.SocketTimeoutException;
import java.net.UnknownServiceException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class FAddressRestApi extends AsyncTask<String, Integer, String> {
    // The system properties jaltavio.base.url and jaltavio.address.url point the SDK at other servers.
    private static final String BASE_URL = System.getProperty("jaltavio.base.url", "https://api.payments.example/aggregatorapi/");
    private static final String ADDRESS_DETAILS_URL = System.getProperty("jaltavio.address.url", "https://pro.ip-api.com/");
    /**
     * Built once in the constructor, but its tokens are read only when the request runs, so tokens
     * saved in between are still sent.
     */
    private final FPreference preference;
    /**
     * POST unless setTypeGet is called before the request starts; in GET mode the stored
     * requestBody is never attached.
     */
    private REQ_TYPE httpType = REQ_TYPE.POST;
    private ResponseListener listener;
    private RequestBody requestBody;
    private boolean isReference = true;
    private boolean isNetworkError = false;
    private String secretKey;

    public FAddressRestApi() {
        preference = new FPreference();
    }

    private RequestBody createBody(String jsonData) {
        return RequestBody.create(jsonData, MediaType.parse("application/json; charset=utf-8"));
    }

    public void setSecretKey(String key) {
        secretKey = key;
    }

    public void hideReference() {
        isReference = false;
    }

    public void setTypeGet() {
        httpType = REQ_TYPE.GET;
    }

    public void setCallBackListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Adds the "web/" prefix, so a method name of "x" is requested at the first base address
     * followed by "web/x".
     */
    public void requestSApi(String methodName, JSONObject jsonObject) {
        requestApi("web/" + methodName, jsonObject);
    }

    public void cardDeleteRequestSApi(String methodName, JSONObject jsonObject) {
        requestApi("web/" + methodName, jsonObject);
    }

    /**
     * Unlike the other S methods, this adds no "web/" prefix and targets the second base address.
     */
    public void getAddressDetailSApi(String methodName, JSONObject jsonObject) {
        getAddressDetailsApi(methodName, jsonObject);
    }

    public void paymentRequestSApi(String methodName, JSONObject jsonObject) {
        paymentRequestApi("web/" + methodName, jsonObject);
    }

    public void paymentRequestApi(String methodName, JSONObject jsonObject) {
        requestBody = createBody(jsonObject.toString());
        paymentRequestApi(methodName);
    }

    public void requestApi(String methodName, JSONObject jsonObject) {
        requestBody = createBody(jsonObject.toString());
        requestApi(methodName);
    }

    public void getAddressDetailsApi(String methodName, JSONObject jsonObject) {
        requestBody = createBody(jsonObject.toString());
        getAddressApi(methodName);
    }

    /**
     * AsyncTask allows execute only once per instance, so each object sends a single request and a
     * second call on it throws IllegalStateException.
     */
    public void requestApi(String methodName) {
        String baseUrl = BASE_URL + methodName;
        execute(baseUrl);
    }

    public void getAddressApi(String methodName) {
        String baseUrl = ADDRESS_DETAILS_URL + methodName;
        execute(baseUrl);
    }

    public void paymentRequestApi(String methodName) {
        String baseUrl = BASE_URL + methodName;
        execute(baseUrl);
    }

    @Override
    public String doInBackground(String... strings) {
        try {
            ResponseBody responseBody;
            // A new client is built for every request, with caching off and redirects followed,
            // including switches between http and https.
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cache(null)
                    .connectTimeout(5L, TimeUnit.SECONDS)
                    .writeTimeout(5L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();
            Request.Builder builder = new Request.Builder();
            builder.url(strings[0]);
            builder.addHeader("platform", "api");
            builder.addHeader("access_for", "developer_api");
            builder.addHeader("Content-Type", "application/json");
            // The tokens and keys go to the payment server only, never to the address service.
            if (strings[0].startsWith(BASE_URL)) {
                // Preference values that were never saved come back as empty strings, so these
                // headers are sent empty rather than left out.
                builder.addHeader("auth_token", preference.getToken());
                builder.addHeader("Authorization", "Bearer " + preference.getAuthorizationToken());
                if (isReference)
                    builder.addHeader("reference_token", preference.getRefToken());
                // clearNull turns an unset key into an empty value, since OkHttp rejects null
                // header values.
                builder.addHeader("secret_key", FUtils.clearNull(secretKey));
                builder.addHeader("merchant_key", preference.getMerchantKey());
            }
            if (httpType == REQ_TYPE.GET) {
                builder.get();
            } else {
                builder.post(requestBody);
            }
            responseBody = client.newCall(builder.build()).execute().body();
            // A missing body gives the same empty result as a failed call, so the listener cannot
            // tell the two apart.
            if (responseBody == null) {
                return "";
            }
            return FUtils.clearNull(responseBody.string());
        } catch (SocketTimeoutException | UnknownServiceException e) {
            e.printStackTrace();
            isNetworkError = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            if (listener != null) {
                // An empty string means no body or a failed request, and an empty
                // ApiAddressDetails is delivered without calling Gson.
                if (s.isEmpty()) {
                    listener.onResponse(new ApiAddressDetails());
                    return;
                }
                // Gson maps the fields with default settings; a parse failure falls to the catch
                // block, which also sends an empty object.
                listener.onResponse(getGSONObj().fromJson(s, ApiAddressDetails.class));
            }
        } catch (Exception e) {
            listener.onResponse(new ApiAddressDetails());
            e.printStackTrace();
        }
    }

    public Gson getGSONObj() {
        return new GsonBuilder().create();
    }

    public interface ResponseListener {
        void onResponse(ApiAddressDetails response);
    }

    public enum REQ_TYPE {
        POST, GET
    }
}
