/*
 * Gson target for one risk category entry, mapping the JSON key riskId to the field riskID and
 * riskName unchanged.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelRiskCat {
    @SerializedName("riskId")String riskID;
    @SerializedName("riskName")String riskName;

    public String getRiskID() {
        return riskID;
    }

    public String getRiskName() {
        return riskName;
    }
}
