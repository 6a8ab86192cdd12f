/*
 * Holds one detail report deserialized by Gson from JSON, with each field bound to its JSON key by
 * @SerializedName rather than by its Java name. There is no constructor and there are no setters,
 * and every field is private, so values arrive only through Gson's reflective field writes and are
 * read back through the getters. A key missing from the JSON leaves the Java default: null for
 * strings and arrays, 0 for ints and false for booleans. Fields cover the submit, verify and close
 * stages, the risk description, the recommendation flags and the latest action.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class modelDetailReport {
    /**
     * Parsed as an int, so a missing key yields 0, and a non-numeric value makes Gson fail the
     * whole parse.
     */
    @SerializedName("statusCode")private int statusCode;
    @SerializedName("statusDesc")private String statusDesc;
    @SerializedName("submitDt")private String submitDt;
    @SerializedName("submitNPK")private String submitNPK;
    @SerializedName("submitName")private String submitName;
    @SerializedName("verifyDt")private String verifyDt;
    @SerializedName("verifyNPK")private String verifyNPK;
    /**
     * Bound to the JSON key verifyName while the field and its getter are spelled verfiyName;
     * renaming the Java field alone does not change the key, because the annotation fixes it.
     */
    @SerializedName("verifyName")private String verfiyName;
    @SerializedName("closeDt")private String closeDt;
    @SerializedName("closeNPK")private String closeNPK;
    @SerializedName("closeName")private String closeName;
    @SerializedName("unitName")private String unitName;
    @SerializedName("areaName")private String areaName;
    @SerializedName("areaDetail")private String areaDetail;
    @SerializedName("riskCat")private String riskCat;
    @SerializedName("riskDet")private String riskDet;
    @SerializedName("riskDetOth")private String riskDetOth;
    @SerializedName("suggestion")private String suggestion;
    /**
     * Photo references as a JSON array; this is null, not empty, when the key is absent, so check
     * it before iterating.
     */
    @SerializedName("submitPhoto")private String[] submitPhoto;
    /**
     * This flag and the other booleans read false whenever the server omits their key, which
     * cannot be told apart from an explicit false.
     */
    @SerializedName("isNeedRecom")private boolean isNeedRecom;
    @SerializedName("recommendation")private String recommendation;
    @SerializedName("rejectReason")private String rejectReason;
    @SerializedName("isAllowVerify")private boolean isAllowVerify;
    @SerializedName("isAllowAction")private boolean isAllowAction;
    @SerializedName("isRecomAttach")private boolean isRecomAttach;
    @SerializedName("recomURL")private String recomURL;
    @SerializedName("ttlAct")private int ttlAct;
    /**
     * From here down to lastActValidateDT the fields describe only the most recent action, with
     * submitter, validator and outcome kept as separate strings and booleans.
     */
    @SerializedName("lastActID")private String lastActID;
    @SerializedName("lastActSubmitNPK")private String lastActSubmitNPK;
    @SerializedName("lastActSubmitName")private String lastActSubmitName;
    @SerializedName("lastActSubmitDT")private String lastActSubmitDT;
    @SerializedName("lastActDetail")private String lastActDetail;
    @SerializedName("lastActPhoto")private String[] lastActPhoto;
    /**
     * Read through isLastActChecked, so the getter name differs from both the field and the JSON
     * key.
     */
    @SerializedName("lastActIsChecked")private boolean lastActIsChecked;
    @SerializedName("lastActIsAccepted")private boolean lastActIsAccepted;
    @SerializedName("lastActNote")private String lastActNote;
    @SerializedName("lastActValidateNPK")private String lastActValidateNPK;
    @SerializedName("lastActValidateName")private String lastActValidateName;
    @SerializedName("lastActValidateDT")private String lastActValidateDT;

    /**
     * Declared apart from the other lastAct fields but still read through getLastActUnitRelated.
     */
    @SerializedName("lastActUnitRelated")private String lastActUnitRelated;
    @SerializedName("isActionSubmitted")private boolean isActionSubmitted;
    @SerializedName("isAllowValidateAct")private boolean isAllowValidateAct;

    public boolean isRecomAttach() {
        return isRecomAttach;
    }

    public String getRecomURL() {
        return recomURL;
    }

    public String getLastActID() {
        return lastActID;
    }

    public boolean isAllowValidateAct() {
        return isAllowValidateAct;
    }

    public String getLastActNote() {
        return lastActNote;
    }

    public boolean isActionSubmitted() {
        return isActionSubmitted;
    }

    public int getTtlAct() {
        return ttlAct;
    }

    public String getLastActSubmitNPK() {
        return lastActSubmitNPK;
    }

    public String getLastActSubmitDT() {
        return lastActSubmitDT;
    }

    public String getLastActDetail() {
        return lastActDetail;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that writes into it changes
     * this report.
     */
    public String[] getLastActPhoto() {
        return lastActPhoto;
    }

    public boolean isLastActChecked() {
        return lastActIsChecked;
    }

    public boolean isLastActAccepted() {
        return lastActIsAccepted;
    }

    public String getLastActValidateNPK() {
        return lastActValidateNPK;
    }

    public String getLastActValidateDT() {
        return lastActValidateDT;
    }

    public String getLastActSubmitName() {
        return lastActSubmitName;
    }

    public String getLastActValidateName() {
        return lastActValidateName;
    }

    public String getLastActUnitRelated() {
        return lastActUnitRelated;
    }

    public boolean isAllowVerify() {
        return isAllowVerify;
    }

    public boolean isAllowAction() {
        return isAllowAction;
    }

    public String getAreaDetail() {
        return areaDetail;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getSubmitDt() {
        return submitDt;
    }

    public String getSubmitNPK() {
        return submitNPK;
    }

    public String getSubmitName() {
        return submitName;
    }

    public String getVerifyDt() {
        return verifyDt;
    }

    public String getVerifyNPK() {
        return verifyNPK;
    }

    /**
     * The getter keeps the verfiyName spelling, and callers must use this exact name.
     */
    public String getVerfiyName() {
        return verfiyName;
    }

    public String getCloseDt() {
        return closeDt;
    }

    public String getCloseNPK() {
        return closeNPK;
    }

    public String getCloseName() {
        return closeName;
    }

    public String getUnitName() {
        return unitName;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getRiskCat() {
        return riskCat;
    }

    public String getRiskDet() {
        return riskDet;
    }

    public String getRiskDetOth() {
        return riskDetOth;
    }

    public String getSuggestion() {
        return suggestion;
    }

    /**
     * Like getLastActPhoto, this returns the live array, or null.
     */
    public String[] getSubmitPhoto() {
        return submitPhoto;
    }

    public boolean isNeedRecom() {
        return isNeedRecom;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public String getRejectReason() {
        return rejectReason;
    }
}
