/*
 * Gson-mapped certificate record; buildCertRequest sends its expireDate and oaidVersion, as empty
 * strings when null, in the signed request.
 */
package com.dorrevik.oaid;

import com.google.gson.annotations.SerializedName;

class CertInfo {
    @SerializedName("newExpireDate")
    public Long newExpireDate;

    @SerializedName("content")
    public String content;

    @SerializedName("expireDate")
    public String expireDate;

    @SerializedName("oaidVersion")
    public String oaidVersion;
}
