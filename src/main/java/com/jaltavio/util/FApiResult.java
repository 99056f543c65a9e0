/*
 * The payment server's reply, filled by Gson: a success flag, a message and the "data" object.
 * FRestApi also builds one by hand, with only a message, when a request fails.
 */
package com.jaltavio.util;

import com.jaltavio.models.ModelData;
import com.google.gson.annotations.SerializedName;

public class FApiResult {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private ModelData data;

    public boolean isSuccess() {
        return success;
    }

    /**
     * A success that also carries its data object.
     */
    public boolean isDataSuccess() {
        return success && data != null;
    }

    public ModelData getData() {
        return data;
    }

    public String getMessage() {
        return FUtils.clearNull(message);
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
