/*
 * Wraps one private SharedPreferences file named "shp" with typed getters and setters, one pair
 * per key. Each setter writes through a single shared Editor and commits at once, so values are on
 * disk when it returns. Getters fall back to defaults when a key is absent: 1 for the radio value,
 * "" for the package list and service package, and 0, false or null elsewhere.
 */
package com.ralbeza.applocker.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class UserPref {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * The Editor is created once and reused by every setter; because each setter commits right
     * away, each commit carries one change.
     */
    public UserPref(Context context) {
        sharedPreferences = context.getSharedPreferences("shp", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    private String allAppsInfo;

    private String packageName;

    private String servicePackName;

    private int isLogin;

    private int onRequestPerm;

    private int currAppPermision;

    private boolean firstCall;

    private List<ApplicationInfo> list;
    private ArrayList<CheckedItems> metaData;

    public String getPassword() {
        return sharedPreferences.getString("pass", null);
    }

    public void setPassword(String password) {
        // commit writes synchronously; its boolean result is not checked.
        editor.putString("pass", password).commit();
    }

    /**
     * Holds the JSON array of locked package names that AppLockerService parses on each tick; the
     * default empty string parses to null there.
     */
    public String getPackData() {
        return sharedPreferences.getString("allValue", "");
    }

    public void setPackData(String obj) {
        editor.putString("allValue", obj).commit();
    }

    public void setValue(int i) {
        editor.putInt("val", i).commit();
    }

    /**
     * AppLockerService.clearTask acts only when this is 1 and then resets it to 0.
     */
    public int getValue() {
        return sharedPreferences.getInt("val", 0);
    }

    public void setRadioButtonValue(int val) {
        editor.putInt("radioVal", val).commit();
    }

    /**
     * The default of 1 means AppLockerService polls until a different value is saved.
     */
    public int getRadioButtonValue() {
        return sharedPreferences.getInt("radioVal", 1);
    }

    public void setAppValue(int j) {
        editor.putInt("vall", j).commit();
    }

    public int getAppValue() {
        return sharedPreferences.getInt("vall", 0);
    }

    public void setAllAppsInfo(String allAppsInfo) {
        editor.putString("allAppsInfo", allAppsInfo).commit();
    }

    public String getAllAppsInfo() {
        return sharedPreferences.getString("allAppsInfo", null);
    }

    public void setPackageName(String packageName) {
        editor.putString("packageName", packageName).commit();
    }

    public String getPackageName() {
        return sharedPreferences.getString("packageName", null);
    }


    public void setisLogin(int isLogin) {
        editor.putInt("isLogin", isLogin).commit();
    }

    public int getisLogin() {
        return sharedPreferences.getInt("isLogin", 0);
    }

    public void setOnRequestPerm(int onRequestPerm) {
        editor.putInt("onRequestPerm", onRequestPerm).commit();
    }

    public int getOnRequestPerm() {
        return sharedPreferences.getInt("onRequestPerm", 0);
    }

    public void setCurrAppPermision(int currAppPermision) {
        editor.putInt("currAppPermision", currAppPermision).commit();
    }

    public int getCurrAppPermision() {
        return sharedPreferences.getInt("currAppPermision", 0);
    }

    public void setServiceCallVal(int scv) {
        editor.putInt("scv", scv).commit();
    }

    public int getServiceCallVal() {
        return sharedPreferences.getInt("scv", 0);
    }

    public void setServicePackName(String servicePackName) {
        editor.putString("servicePackName", servicePackName).commit();
    }

    /**
     * AppLockerService writes this before starting the overlay, and ChatHeadService reads it in
     * onCreate; the default is an empty string.
     */
    public String getServicePackName() {
        return sharedPreferences.getString("servicePackName", "");
    }

    public boolean getfirstCall() {
        return sharedPreferences.getBoolean("firstCall", false);
    }

    public void setfirstCall(boolean firstCall) {
        editor.putBoolean("firstCall", firstCall).commit();
    }

    public void setStopSer(int stopSer) {
        editor.putInt("stopSer", stopSer).commit();
    }

    public int getStopSer() {
        return sharedPreferences.getInt("stopSer", 0);
    }
}
