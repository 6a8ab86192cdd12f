/*
 * Holds app-wide state as the Application object: the API base URL, session values set after
 * sign-in, and the report list's sort and filter settings, which FilterReportActivity reads and
 * replaces. Getters return the stored array or map itself and setters keep the reference passed
 * in, so every caller shares one instance until a setter swaps it.
 */
package com.renvolia.wecare;

import android.app.Application;

import java.util.HashMap;

public class GlobalClass extends Application {

    /**
     * Read once when the application object is built; the wecare.url system property overrides the
     * default base, and screens append endpoint paths such as /get_listaction.php to it.
     */
    private String URL = System.getProperty("wecare.url", "http://api.example");

    private String NPK;
    private String token;
    private String name;
    private boolean IS_CREATE;
    private boolean IS_VERIFY;
    private boolean IS_ACTION;

    private boolean isSortDesc = true;
    /**
     * Default means no status filter: slot 0 is false and every later slot is true.
     */
    private boolean[] filterStatus = new boolean[] {false, true, true, true, true, true};
    private HashMap<String, Boolean> filterCat = new HashMap<String, Boolean>() {{
        put("NM", true);
        put("UA", true);
        put("UC", true);
    }};
    /**
     * {0,0} means no date range; once picked, each slot holds epoch milliseconds.
     */
    private long[] filterDate = new long[] {0,0};

    public long[] getFilterDate() {
        return filterDate;
    }
    public void setFilterDate(long[] filterDate) {
        this.filterDate = filterDate;
    }

    public HashMap<String, Boolean> getFilterCat() {
        return filterCat;
    }
    public void setFilterCat(HashMap<String, Boolean> filterCat) {
        this.filterCat = filterCat;
    }

    public boolean[] getFilterStatus() {
        return filterStatus;
    }
    public void setFilterStatus(boolean[] filterStatus) {
        this.filterStatus = filterStatus;
    }

    public boolean isSortDesc() {
        return isSortDesc;
    }
    public void setSortDesc(boolean sortDesc) {
        isSortDesc = sortDesc;
    }

    public String getNPK() {
        return NPK;
    }
    public void setNPK(String NPK) {
        this.NPK = NPK;
    }

    public String getURL() {
        return URL;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void SET_CREATE(boolean value) {
        this.IS_CREATE = value;
    }

    public void SET_VERIFY(boolean value) {
        this.IS_VERIFY = value;
    }

    public void SET_ACTION(boolean value) {
        this.IS_ACTION = value;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public boolean isCreate() {
        return IS_CREATE;
    }

    public boolean isVerify() {
        return IS_VERIFY;
    }

    public boolean isAction() {
        return IS_ACTION;
    }
}
