/*
 * Gson target for one risk detail entry: an id and a name, plus a label, an array of values and a
 * boolean, all under riskDetOth keys.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelRiskDet {
    @SerializedName("riskDetId")String riskDetID;
    @SerializedName("riskDetName")String riskDetName;
    @SerializedName("riskDetOthLabel")String riskDetOthLabel;
    @SerializedName("riskDetOthVal")String[] riskDetOthVal;
    @SerializedName("riskDetOthMultiple")boolean riskDetOthMultiple;

    public String getRiskDetID() {
        return riskDetID;
    }

    public String getRiskDetName() {
        return riskDetName;
    }

    /**
     * Returns the parsed array itself, or null when the JSON omits riskDetOthVal.
     */
    public String[] getRiskDetOthVal() {
        return riskDetOthVal;
    }

    public String getRiskDetOthLabel() {
        return riskDetOthLabel;
    }

    public boolean isRiskDetOthMultiple() {
        return riskDetOthMultiple;
    }
}
