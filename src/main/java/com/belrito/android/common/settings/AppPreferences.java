/*
 * Persists small per-install app settings in the default SharedPreferences, with one static setter
 * and getter per key and the fallback value inside each getter. All methods share the context
 * taken from the CallController singleton when the class is first loaded, so that controller must
 * be initialized before any method here runs. Writes use apply, which updates the in-memory map at
 * once and saves to disk in the background, so a getter called right after a setter sees the new
 * value.
 */
package com.belrito.android.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;

public final class AppPreferences {
    protected final static Context context = CallController.getInstance().getContext();

    //------------------------
    // OUTGOING_CALL_OPTION
    //------------------------
    public static void setOutgoingCallOption(int callOption) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putInt("outgoing_call_option", callOption).apply();
    }

    public static int getOutgoingCallOption() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is returned until a call option has been stored, so callers can tell the unset case
        // from a real option.
        return shp.getInt("outgoing_call_option", -1);
    }


    //------------------------------------------
    // Push Register
    //------------------------------------------
    public static void setPushToken(String token) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putString("push_token", token).apply();
    }

    public static String getPushToken() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getString("push_token", null);
    }

    public static void setPushRegistrationId(String registrationId) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putString("push_registration_id", registrationId).apply();
    }

    public static String getPushRegistrationId() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getString("push_registration_id", null);
    }

    //---------------------------------------------------------------
    // ONE_TIME_EMERGENCY_LOCATION_DIALOG
    //---------------------------------------------------------------
    public static void disableOneTimeEmergencyLocationDialog() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only false is ever written under this key, so once disabled the flag stays off; nothing
        // here sets it back to true.
        shp.edit().putBoolean("one_time_emergency_location_dialog", false).apply();
    }

    public static boolean isOneTimeEmergencyLocationDialog() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, meaning the dialog is still due until
        // disableOneTimeEmergencyLocationDialog has run.
        return shp.getBoolean("one_time_emergency_location_dialog", true);
    }

    //-----------------------------------------------------
    // EMERGENCY REDIRECT URL
    //-----------------------------------------------------

    public static void setEmergencyRedirectUrl(String redirectUrl) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putString("emergency_redirect_url", redirectUrl).apply();
    }

    public static String getEmergencyRedirectUrl() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an empty string, not null, when no URL has been saved.
        return shp.getString("emergency_redirect_url", "");
    }
}
