/*
 * Runs the same one-request-per-instance flow as FAddressRestApi, reading the same header tokens
 * from FPreference. Here the reply is parsed into FApiResult for the listener. Failures also reach
 * the listener as an FApiResult, whose message depends on how the request failed. isNetworkError
 * carries that failure kind from the background step to onPostExecute.
 */
package com.jaltavio.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class FRestApi extends AsyncTask<String, Integer, String> {
    // The system properties jaltavio.base.url and jaltavio.address.url point the SDK at other servers.
    private static final String BASE_URL = System.getProperty("jaltavio.base.url", "https://api.payments.example/aggregatorapi/");
    private static final String ADDRESS_DETAILS_URL = System.getProperty("jaltavio.address.url", "https://pro.ip-api.com/");
    /**
     * Created in the constructor; its tokens are read only when doInBackground builds the headers.
     */
    private final FPreference preference;
    /**
     * POST unless setTypeGet is called before the request is started; in GET mode requestBody is
     * ignored.
     */
    private REQ_TYPE httpType = REQ_TYPE.POST;
    private ResponseListener listener;
    private RequestBody requestBody;
    private boolean isReference = true;
    // Set when the request failed through a timeout or unreachable service
    private boolean isNetworkError = false;
    private String secretKey;

    public FRestApi(Activity activity) {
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
     * Adds the "web/" prefix, so a method name of "x" becomes the first base address plus "web/x".
     */
    public void requestSApi(String methodName, JSONObject jsonObject) {
        requestApi("web/" + methodName, jsonObject);
    }

    public void cardDeleteRequestSApi(String methodName, JSONObject jsonObject) {
        requestApi("web/" + methodName, jsonObject);
    }

    /**
     * No "web/" prefix here, and the request goes to the second base address.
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

    public void requestApi(String methodName) {
        String baseUrl = BASE_URL + methodName;
        // execute may run only once per AsyncTask, so each FRestApi object serves exactly one
        // request.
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
            // A new client is built per call, with caching off and redirects followed.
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
                builder.addHeader("auth_token", preference.getToken());
                builder.addHeader("Authorization", "Bearer " + preference.getAuthorizationToken());
                if (isReference)
                    builder.addHeader("reference_token", preference.getRefToken());
                // An unset secret key is sent as an empty header, because clearNull never returns
                // null.
                builder.addHeader("secret_key", FUtils.clearNull(secretKey));
                builder.addHeader("merchant_key", preference.getMerchantKey());
            }
            if (httpType == REQ_TYPE.GET) {
                builder.get();
            } else {
                builder.post(requestBody);
            }
            responseBody = client.newCall(builder.build()).execute().body();
            // An empty body is reported like a failure, through the empty-result branch of
            // onPostExecute.
            if (responseBody == null) {
                return "";
            }
            return FUtils.clearNull(responseBody.string());
        } catch (SocketTimeoutException | UnknownServiceException | UnknownHostException | ConnectException e) {
            isNetworkError = true;
            e.printStackTrace();
        } catch (Exception e) {
            // Every other failure clears isNetworkError, which selects the generic payment message.
            isNetworkError = false;
        }
        return "";
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (listener != null) {
                // Example: after a timeout, result is "" and isNetworkError is true, so the listener
                // gets "Network Connection Error. Please Try Again". A server that answers with no
                // body leaves isNetworkError false and gives "Payment Error".
                if (result.isEmpty()) {
                    FApiResult apiResult = new FApiResult();
                    if (isNetworkError) {
                        apiResult.setMessage("Network Connection Error. Please Try Again");
                    } else {
                        apiResult.setMessage("Payment Error");
                    }
                    listener.onResponse(apiResult);
                    return;
                }
                // Malformed JSON makes Gson throw, and the catch block then sends an FApiResult
                // with the message "Payment Error".
                listener.onResponse(getGSONObj().fromJson(result, FApiResult.class));
            }
        } catch (Exception e) {
            FApiResult apiResult = new FApiResult();
            apiResult.setMessage("Payment Error");
            listener.onResponse(apiResult);
            e.printStackTrace();
        }
    }

    public Gson getGSONObj() {
        return new GsonBuilder().create();
    }

    /**
     * Called on the main thread from onPostExecute; with no listener set, the result is dropped.
     */
    public interface ResponseListener {
        void onResponse(FApiResult response);
    }

    public enum REQ_TYPE {
        POST, GET
    }
}
