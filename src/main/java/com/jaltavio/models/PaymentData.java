/*
 * Holds a reference id and a gateway URL decoded from the JSON keys "reference_id" and "url", and
 * lets them travel as a Parcelable. The only constructor is private and reads a Parcel, so
 * instances come from decoding or from CREATOR.
 */
package com.jaltavio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PaymentData implements Parcelable {
    public static final Creator<PaymentData> CREATOR = new Creator<PaymentData>() {
        @Override
        public PaymentData createFromParcel(Parcel source) {
            return new PaymentData(source);
        }

        @Override
        public PaymentData[] newArray(int size) {
            return new PaymentData[size];
        }
    };
    @SerializedName("reference_id")
    private String referenceId;
    @SerializedName("url")
    private String gatewayUrl;

    /**
     * Reads referenceId and then gatewayUrl, matching the write order in writeToParcel.
     */
    private PaymentData(Parcel in) {
        referenceId = in.readString();
        gatewayUrl = in.readString();
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getGatewayUrl() {
        return gatewayUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(referenceId);
        dest.writeString(gatewayUrl);
    }
}
