/*
 * Gson model for one row of the report list; each SerializedName maps a JSON key to a field, and
 * the no-argument constructor lets Gson build instances.
 */
package com.renvolia.wecare;

import com.google.gson.annotations.SerializedName;

public class ReportList {
    @SerializedName("reportId")
    private String reportID;
    @SerializedName("submitDt")
    private String submitDatetime;
    @SerializedName("riskCat")
    private String riskCategory;
    @SerializedName("statusDesc")
    private String statusDesc;
    /**
     * statusCode is kept as a string here, unlike the integer status code the detail screen reads.
     */
    @SerializedName("statusCode")
    private String statusCode;
    @SerializedName("needRecom")
    private boolean isNeedRecom;

    public ReportList(){
    }

    public String getReportID() {
        return reportID;
    }

    public String getSubmitDatetime() {
        return submitDatetime;
    }

    public String getRiskCategory() {
        return riskCategory;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public boolean isNeedRecom() {
        return isNeedRecom;
    }

    /**
     * Setters cover only status and needRecom, so only those can be changed on an existing row.
     */
    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public void setNeedRecom(boolean needRecom) {
        isNeedRecom = needRecom;
    }


}
