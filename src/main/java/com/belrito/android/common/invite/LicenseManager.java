package com.belrito.android.common.invite;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Licence check for the features the server licenses per user. It answers only from the licence
 * names the server provisioned at login (see provision); with none provisioned every check is
 * false. Nothing else turns a licence on.
 */
public final class LicenseManager
{
    public static final String BASIC_CALL_LOGS = "basic-call-logs";
    public static final String ENHANCED_CALL_LOGS = "enhanced-call-logs";
    public static final String CALL_CENTER = "call-center";
    public static final String CALLING = "calling";
    public static final String PRESENCE_EDIT = "presence-edit";
    public static final String SCREEN_SHARING = "screen-sharing";
    public static final String SUBSCRIPTION = "subscription";
    public static final String MY_ROOM_PROVISIONING = "my-room-provisioning";

    private static final LicenseManager INSTANCE = new LicenseManager();

    private final Set<String> licenses = new HashSet<String>();

    private LicenseManager()
    {
    }

    public static LicenseManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Replaces the licences with the list the server provisioned for the signed-in user.
     */
    public synchronized void provision(Collection<String> serverLicenses)
    {
        licenses.clear();
        if (serverLicenses != null)
        {
            licenses.addAll(serverLicenses);
        }
    }

    /**
     * Drops every licence, at sign-out.
     */
    public synchronized void clear()
    {
        licenses.clear();
    }

    private synchronized boolean has(String license)
    {
        return licenses.contains(license);
    }

    public boolean hasBasicCallLogs()
    {
        return has(BASIC_CALL_LOGS);
    }

    public boolean hasEnhancedCallLogs()
    {
        return has(ENHANCED_CALL_LOGS);
    }

    public boolean hasCallCenterLicense()
    {
        return has(CALL_CENTER);
    }

    public boolean isCallingAllowed()
    {
        return has(CALLING);
    }

    public boolean isPresenceEditAllowed()
    {
        return has(PRESENCE_EDIT);
    }

    public boolean isScreenSharingEnabled()
    {
        return has(SCREEN_SHARING);
    }

    public boolean isSubscriptionAllowed()
    {
        return has(SUBSCRIPTION);
    }

    /**
     * True when the server provisions the user's My Room bridge itself.
     */
    public boolean isProvisioned()
    {
        return has(MY_ROOM_PROVISIONING);
    }
}
