/*
 * Gson model of one area, binding JSON key "areaId" to areaID and "areaName" to areaName.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelAreaList {
    @SerializedName("areaId")
    String areaID;
    @SerializedName("areaName")
    String areaName;

    public String getAreaID() {
        return areaID;
    }

    public String getAreaName() {
        return areaName;
    }
}
