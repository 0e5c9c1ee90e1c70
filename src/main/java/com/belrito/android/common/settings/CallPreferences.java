/*
 * Stores call and diagnostics settings in the default SharedPreferences as flat key-value pairs,
 * each with a static setter that writes through apply and a getter that supplies the fallback when
 * the key is absent. The class keeps no state of its own beyond the context fetched from the
 * CallController singleton at class load, so that singleton must exist before first use. Every
 * method rereads the shared preferences instance, and a setter and its getter must use the
 * identical key string for a value to round-trip.
 */
package com.belrito.android.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger;

public class CallPreferences {
    protected static final String logTag = Logger.getClassTag(CallPreferences.class);
    /**
     * Resolved once during static initialization, so the context held here is whatever
     * CallController returns at that moment and is not refreshed later.
     */
    protected final static Context context = CallController.getInstance().getContext();

    //IS_CALL_QUALITY_INFO_ENABLED
    public static void setCallQualityInfoEnabled(boolean value) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putBoolean("is_call_quality_info_enabled", value).apply();
    }

    public static boolean isCallQualityInfoEnabled() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // All five diagnostics flags in this group default to false, so call quality info,
        // logging, log writing, packet logging and crash reporting stay off until a setter stores
        // true.
        return shp.getBoolean("is_call_quality_info_enabled", false);
    }

    public static void setLoggingEnabled(boolean value) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putBoolean("is_logging_enabled", value).apply();
    }

    public static boolean isLoggingEnabled() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean("is_logging_enabled", false);
    }

    public static void setLogWritingEnabled(boolean value) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putBoolean("is_log_writing_enabled", value).apply();
    }

    public static boolean isLogWritingEnabled() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean("is_log_writing_enabled", false);
    }

    public static void setPacketLoggingEnabled(boolean value) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putBoolean("is_packet_logging_enabled", value).apply();
    }

    public static boolean isPacketLoggingEnabled() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean("is_packet_logging_enabled", false);
    }

    public static void setCrashReportingEnabled(boolean value) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putBoolean("is_crash_reporting_enabled", value).apply();
    }

    public static boolean isCrashReportingEnabled() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean("is_crash_reporting_enabled", false);
    }


    //-----------------------------
    // PERSONA_MANAGEMENT
    //-----------------------------
    public static void setPersonaManagement(int callOption) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // The parameter is stored as is under persona_management; no range check is made.
        shp.edit().putInt("persona_management", callOption).apply();
    }

    public static int getPersonaManagement() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // 3 is the value returned until setPersonaManagement has been called.
        return shp.getInt("persona_management", 3);
    }


    //--------------------------------------
    // KEY_VOIP_MODE_ACTIVE
    //--------------------------------------
    public static void setVoipModeActive(boolean voipModeActive) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putBoolean("key_voip_mode_active", voipModeActive).apply();
    }

    public static boolean isVoipModeActive() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so VoIP mode counts as active before any value is stored.
        return shp.getBoolean("key_voip_mode_active", true);
    }


    //-----------------------------------
    // KEY_VOIP_OVER_CELLUAR_ENABLED
    //-----------------------------------

    public static void setVoipOverCellularEnabled(boolean voipOverCelluarEnabled) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // This key string must match the one in isVoipOverCellularEnabled character for character;
        // if they differ, the getter never sees the stored value and returns its default of true.
        shp.edit().putBoolean("key_voip_over_celluar_enabled", voipOverCelluarEnabled).apply();
    }

    public static boolean isVoipOverCellularEnabled() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        return shp.getBoolean("key_voip_over_celluar_enabled", true);
    }

    //------------------------------------------------
    // OWN_PHONE_NUMBER
    //------------------------------------------------
    public static void setOwnPhoneNumber(String ownPhoneNumber) {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        shp.edit().putString("own_phone_number", ownPhoneNumber).apply();
    }

    public static String getOwnPhoneNumber() {
        final SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when no number has been stored, so callers need not check for null.
        return shp.getString("own_phone_number", "");
    }
}
