/*
 * Gson model for one action on a report, each field bound to the JSON key in its @SerializedName
 * and filled by reflection, so the class has getters only. Besides the action itself it holds its
 * validation and acceptance state and a reject reason. Keys missing from the JSON leave the
 * strings and the photo array null and both booleans false.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelActionList {
    @SerializedName("validateDT")
    private String validateDT;
    @SerializedName("validateNPK")
    private String validateNPK;
    @SerializedName("validateName")
    private String validateName;
    @SerializedName("isChecked")
    private boolean isChecked;

    @SerializedName("rejectReason")
    private String rejectReason;
    @SerializedName("isAccepted")
    private boolean isAccepted;
    @SerializedName("actionNPK")
    private String actionNPK;
    @SerializedName("actionDT")
    private String actionDT;
    @SerializedName("actionDetail")
    private String actionDetail;
    @SerializedName("unitCC")
    private String unitCC;
    @SerializedName("photo")
    private String[] photo;
    @SerializedName("actionName")
    private String actionName;

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public String getActionNPK() {
        return actionNPK;
    }

    public String getActionDT() {
        return actionDT;
    }

    public String getActionDetail() {
        return actionDetail;
    }

    public String getUnitCC() {
        return unitCC;
    }

    /**
     * Returns the same array Gson built, so a caller that changes its elements changes this model
     * too.
     */
    public String[] getPhoto() {
        return photo;
    }

    public String getValidateNPK() {
        return validateNPK;
    }

    public String getValidateName() {
        return validateName;
    }

    public String getValidateDT() {
        return validateDT;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    public String getActionName() {
        return actionName;
    }
}
