/*
 * The geolocation service's reply for the caller's address, filled by Gson. The service answers
 * "status" "success" with the location, or "fail" with a message; an empty object (no reply) is
 * not a success.
 */
package com.jaltavio.models;

import com.jaltavio.util.FUtils;
import com.google.gson.annotations.SerializedName;

public class ApiAddressDetails {
    @SerializedName("status")
    private String status;

    @SerializedName("city")
    private String city;

    @SerializedName("countryCode")
    private String countryCode;

    @SerializedName("zip")
    private String zip;

    @SerializedName("regionName")
    private String regionName;

    public boolean isSuccess() {
        return "success".equalsIgnoreCase(status);
    }

    public String getCity() {
        return FUtils.clearNull(city);
    }

    public String getCountryCode() {
        return FUtils.clearNull(countryCode);
    }

    public String getZip() {
        return FUtils.clearNull(zip);
    }

    public String getRegionName() {
        return FUtils.clearNull(regionName);
    }
}
