package com.belrito.android.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;
import com.belrito.android.xsilibrary.model.JwtToken;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's session, kept in the "session" preferences: login setup (server, XSI path, region,
 * phone, e-mail), the signed-in user with the password encrypted by CryptoHelper, what the server
 * provisioned at login (client settings, licences, profile), and one-time dialog flags.
 * Call and push values live in CallPreferences and AppPreferences and are reached from here.
 */
public final class SessionUtils
{
    private static final String PREFS = "session";
    private static final String CLIENT_SETTINGS_PREFS = "session_client_settings";
    private static final String PASSWORD_ALIAS = "session";

    private static volatile boolean loginInProgress;
    private static CallSettingsData callSettingsData;

    private SessionUtils()
    {
    }

    private static SharedPreferences prefs()
    {
        return ClientCommonApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(String key)
    {
        return prefs().getString(key, "");
    }

    private static void putString(String key, String value)
    {
        prefs().edit().putString(key, nonNull(value)).commit();
    }

    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }

    // ---- login setup ----

    public static String getServerUrl()
    {
        return getString("server_url");
    }

    public static void setServerUrl(String serverUrl)
    {
        putString("server_url", serverUrl);
    }

    public static String getXsiPath()
    {
        return getString("xsi_path");
    }

    public static void setXsiPath(String xsiPath)
    {
        putString("xsi_path", xsiPath);
    }

    public static String getRegionName()
    {
        return getString("region_name");
    }

    public static void setRegionName(String regionName)
    {
        putString("region_name", regionName);
    }

    public static String getPhoneNumber()
    {
        return getString("phone_number");
    }

    public static void setPhoneNumber(String phoneNumber)
    {
        putString("phone_number", phoneNumber);
    }

    public static String getEmail()
    {
        return getString("email");
    }

    public static void setEmail(String email)
    {
        putString("email", email);
    }

    public static String getUserDefinedUrl()
    {
        return getString("user_defined_url");
    }

    public static void setUserDefinedUrl(String url)
    {
        putString("user_defined_url", url);
    }

    public static String getUserDefinedXsiActions()
    {
        return getString("user_defined_xsi_actions");
    }

    public static void setUserDefinedXsiActions(String xsiActions)
    {
        putString("user_defined_xsi_actions", xsiActions);
    }

    /**
     * 2: the server offers single sign-on, 3: basic authentication only, -1: unknown or none.
     */
    public static int getSsoState()
    {
        return prefs().getInt("sso_state", -1);
    }

    public static void setSsoState(int ssoState)
    {
        prefs().edit().putInt("sso_state", ssoState).commit();
    }

    // ---- signed-in user ----

    /**
     * Stores the signed-in user; the password is kept only in its encrypted form.
     */
    public static void saveSession(String userName, String password)
    {
        Context context = ClientCommonApplication.getAppContext();
        String encrypted = CryptoHelper.encryptForUser(context, PASSWORD_ALIAS, password);
        prefs().edit()
                .putString("user_name", userName)
                .putString("password", encrypted)
                .putBoolean("session_active", true)
                .commit();
    }

    /**
     * Stores the user of a single sign-on login: its login token (encrypted) in place of a
     * password, and the token's expiry for getTokenExpiration.
     */
    public static void saveSession(String userName, JwtToken token)
    {
        Context context = ClientCommonApplication.getAppContext();
        prefs().edit()
                .putString("user_name", userName)
                .putString("token", CryptoHelper.encryptForUser(context, PASSWORD_ALIAS, token.getToken()))
                .putLong("token_expiration", token.getExpiration())
                .putBoolean("session_active", true)
                .commit();
    }

    /**
     * The login token of a single sign-on session, null for a session with a password.
     */
    public static JwtToken getLoginToken()
    {
        String encrypted = getString("token");
        return TextUtils.isEmpty(encrypted) ? null : new JwtToken(CryptoHelper.decryptForUser(PASSWORD_ALIAS, encrypted));
    }

    public static String getUserName()
    {
        return getString("user_name");
    }

    public static String getPassword()
    {
        String encrypted = getString("password");
        if (TextUtils.isEmpty(encrypted))
        {
            return "";
        }
        return CryptoHelper.decryptForUser(PASSWORD_ALIAS, encrypted);
    }

    /**
     * True while a user is signed in, from login until sign-out.
     */
    public static boolean isSessionActive()
    {
        return prefs().getBoolean("session_active", false);
    }

    /**
     * True when a signed-in user and password (or login token) are stored, so the session can be resumed without
     * the login screen.
     */
    public static boolean hasSavedSession()
    {
        return isSessionActive() && !TextUtils.isEmpty(getUserName())
                && !(TextUtils.isEmpty(getString("password")) && TextUtils.isEmpty(getString("token")))
                && !TextUtils.isEmpty(getServerUrl());
    }

    public static boolean isLoginInProgress()
    {
        return loginInProgress;
    }

    public static void setLoginInProgress(boolean inProgress)
    {
        loginInProgress = inProgress;
    }

    /**
     * Signs the user out: removes the user, password and everything the server provisioned. The
     * login setup (server, XSI path, region, phone, e-mail) stays for the next login.
     */
    public static void clearSession()
    {
        prefs().edit()
                .remove("user_name")
                .remove("password")
                .remove("token")
                .remove("session_active")
                .remove("licenses")
                .remove("token_expiration")
                .remove("profile_user_id")
                .remove("profile_first_name")
                .remove("profile_last_name")
                .remove("profile_phone_number")
                .remove("profile_extension")
                .remove("emergency_location_address")
                .remove("emergency_location_id")
                .commit();
        ClientCommonApplication.getAppContext().getSharedPreferences(CLIENT_SETTINGS_PREFS, Context.MODE_PRIVATE)
                .edit().clear().commit();
        callSettingsData = null;
    }

    // ---- what the server provisioned ----

    public static void setClientSettings(Map<String, String> settings)
    {
        SharedPreferences.Editor editor = ClientCommonApplication.getAppContext()
                .getSharedPreferences(CLIENT_SETTINGS_PREFS, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : settings.entrySet())
        {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public static Map<String, String> getClientSettings()
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : ClientCommonApplication.getAppContext()
                .getSharedPreferences(CLIENT_SETTINGS_PREFS, Context.MODE_PRIVATE).getAll().entrySet())
        {
            result.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return result;
    }

    public static void saveUserProfile(UserProfileData profile)
    {
        prefs().edit()
                .putString("profile_user_id", nonNull(profile.getUserId()))
                .putString("profile_first_name", nonNull(profile.getFirstName()))
                .putString("profile_last_name", nonNull(profile.getLastName()))
                .putString("profile_phone_number", nonNull(profile.getOwnPhoneNumber()))
                .putString("profile_extension", nonNull(profile.getExtension()))
                .commit();
    }

    /**
     * The profile stored at login, or null when no user is signed in.
     */
    public static UserProfileData getUserProfile()
    {
        if (!prefs().contains("profile_user_id"))
        {
            return null;
        }
        return new UserProfileData(getString("profile_user_id"), getString("profile_first_name"),
                getString("profile_last_name"), getString("profile_phone_number"), getString("profile_extension"));
    }

    public static void setLicenses(List<String> licenses)
    {
        prefs().edit().putStringSet("licenses", new HashSet<String>(licenses)).commit();
    }

    /**
     * The licence names the server provisioned at login.
     */
    public static List<String> getLicenses()
    {
        Set<String> licenses = prefs().getStringSet("licenses", null);
        return licenses == null ? new ArrayList<String>() : new ArrayList<String>(licenses);
    }

    /**
     * Server URL and XSI actions path, the base of every XSI request; the default path when none
     * was set.
     */
    public static String getXsiActionsUrl()
    {
        String xsiPath = getXsiPath();
        if (TextUtils.isEmpty(xsiPath))
        {
            xsiPath = ClientCommonApplication.getAppContext().getString(R.string.default_actions_path);
        }
        return getServerUrl() + xsiPath;
    }

    /**
     * The terms-of-use page the server provisioned, empty when none.
     */
    public static String getTermsUrl()
    {
        String termsUrl = getClientSettings().get("termsUrl");
        return termsUrl == null ? "" : termsUrl;
    }

    /**
     * Expiry of the login token in seconds since the epoch, -1 when none is known.
     */
    public static long getTokenExpiration()
    {
        return prefs().getLong("token_expiration", -1);
    }

    public static String getEmergencyLocationAddress()
    {
        return getString("emergency_location_address");
    }

    public static String getEmergencyLocationId()
    {
        return getString("emergency_location_id");
    }

    // ---- one-time dialogs ----

    public static boolean shouldShowWelcomeDialog()
    {
        return !prefs().getBoolean("welcome_dialog_shown", false);
    }

    public static void markWelcomeDialogShown()
    {
        prefs().edit().putBoolean("welcome_dialog_shown", true).commit();
    }

    public static boolean shouldShowAnywhereDialog()
    {
        return !prefs().getBoolean("anywhere_dialog_shown", false);
    }

    public static void markAnywhereDialogShown()
    {
        prefs().edit().putBoolean("anywhere_dialog_shown", true).commit();
    }

    // ---- dialer ----

    public static String getLastCalledNumber()
    {
        return getString("last_called_number");
    }

    public static void saveLastCalledNumber(String number)
    {
        putString("last_called_number", number);
    }

    // ---- call settings (CallPreferences) ----

    public static int getPersonaType()
    {
        return CallPreferences.getPersonaManagement();
    }

    public static void setPersonaType(int personaType)
    {
        CallPreferences.setPersonaManagement(personaType);
    }

    public static boolean isVoipModeOn()
    {
        return CallPreferences.isVoipModeActive();
    }

    public static boolean isVoipOverCellularEnabled()
    {
        return CallPreferences.isVoipOverCellularEnabled();
    }

    public static void setVoipOverCellularEnabled(boolean enabled)
    {
        CallPreferences.setVoipOverCellularEnabled(enabled);
    }

    /**
     * The call settings last read from the server, held for this process.
     */
    public static CallSettingsData getCallSettingsData()
    {
        return callSettingsData;
    }

    public static void setCallSettingsData(CallSettingsData data)
    {
        callSettingsData = data;
    }

    // ---- push ----
    // The chat push (UMS) keeps its token and device id here, apart from the calls push (XSI)
    // token and registration id in AppPreferences: both are registered at once, and each push
    // is checked against the calls registration id.

    public static String getPushToken()
    {
        return prefs().getString("chat_push_token", null);
    }

    public static void setStoredToken(String token)
    {
        prefs().edit().putString("chat_push_token", token).commit();
    }

    public static void clearPushToken()
    {
        setStoredToken(null);
    }

    public static String getStoredDeviceId()
    {
        return prefs().getString("chat_push_device_id", null);
    }

    public static void setStoredDeviceId(String deviceId)
    {
        prefs().edit().putString("chat_push_device_id", deviceId).commit();
    }

    /**
     * Push is in use when the server enables it and this device holds a calls push registration.
     */
    public static boolean isPushEnabled()
    {
        return ClientCommonApplication.getInstance().getSettings().isPnEnabled()
                && !TextUtils.isEmpty(AppPreferences.getPushRegistrationId());
    }

    public static boolean isRemoteOfficePushEnabled()
    {
        return isPushEnabled() && !ClientCommonApplication.getInstance().getSettings().isPushForVoipModeOnly();
    }
}
