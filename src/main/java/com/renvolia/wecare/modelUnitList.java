/*
 * Gson target for one unit entry, mapping the JSON key unitId to unitID and unitName to a field of
 * the same name.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelUnitList {
    @SerializedName("unitId")String unitID;
    @SerializedName("unitName")String unitName;

    public String getUnitID() {
        return unitID;
    }

    public String getUnitName() {
        return unitName;
    }
}
