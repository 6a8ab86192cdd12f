/*
 * Carries a login response parsed by Gson: a response code and description as strings, a token, a
 * name and three boolean flags keyed by uppercase JSON names.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelLogin {
    @SerializedName("resCode")String resCode;
    @SerializedName("resDesc")String resDesc;
    @SerializedName("token")String token;
    @SerializedName("name")String name;
    /**
     * Absent keys leave these flags false; the fields are package-private, so code in the same
     * package can also set them directly.
     */
    @SerializedName("CREATE")boolean CREATE;
    @SerializedName("VERIFY")boolean VERIFY;
    @SerializedName("ACTION")boolean ACTION;

    public String getResCode() {
        return resCode;
    }

    public String getResDesc() {
        return resDesc;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public boolean isCREATE() {
        return CREATE;
    }

    public boolean isVERIFY() {
        return VERIFY;
    }

    public boolean isACTION() {
        return ACTION;
    }
}
