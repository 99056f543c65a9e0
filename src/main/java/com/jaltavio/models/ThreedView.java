/*
 * Read-mostly holder for values decoded from JSON keys such as "acs_url", "acs_md" and "c_req".
 * Every getter returns its field as stored, and only CReq can be replaced afterward, through
 * setCReq.
 */
package com.jaltavio.models;

import com.google.gson.annotations.SerializedName;

public class ThreedView {
    @SerializedName("acs_url")
    private String acsUrl;

    @SerializedName("acs_page_req")
    private String acsPageReq;

    @SerializedName("acs_md")
    private String acsMd;

    @SerializedName("temp_url")
    private String tempUrl;

    @SerializedName("c_req")
    private String CReq;

    public String getCReq() {
        return CReq;
    }

    public void setCReq(String CReq) {
        this.CReq = CReq;
    }

    public String getAcsUrl() {
        return acsUrl;
    }

    public String getAcsPageReq() {
        return acsPageReq;
    }

    public String getAcsMd() {
        return acsMd;
    }

    public String getTempUrl() {
        return tempUrl;
    }
}
