package com.belrito.android.common.invite;

import android.text.TextUtils;

/**
 * One entry of the login region menu: region name, locale, server URL (host), XSI actions path and
 * contact domain. The user-defined entry holds the server the user typed and stays editable.
 */
public class LoginMenuItem
{
    private String locale = "";
    private String regionName = "";
    private String hostname = "";
    private String xsiActions = "";
    private String domain = "";
    private boolean userDefined;

    public String getLocale()
    {
        return locale;
    }

    public void setLocale(String locale)
    {
        this.locale = locale == null ? "" : locale;
    }

    public String getRegionName()
    {
        return regionName;
    }

    public void setRegionName(String regionName)
    {
        this.regionName = regionName == null ? "" : regionName;
    }

    /**
     * The server URL of the region, e.g. "https://xsp.example.com".
     */
    public String getHostname()
    {
        return hostname;
    }

    public void setHostname(String hostname)
    {
        this.hostname = hostname == null ? "" : hostname;
    }

    public String getXsiActions()
    {
        return xsiActions;
    }

    public void setXsiActions(String xsiActions)
    {
        this.xsiActions = xsiActions == null ? "" : xsiActions;
    }

    public void setDomain(String domain)
    {
        this.domain = domain == null ? "" : domain;
    }

    public boolean isUserDefined()
    {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined)
    {
        this.userDefined = userDefined;
    }

    /**
     * Only the user-defined entry lets the user type the server and XSI path.
     */
    public boolean isEditable()
    {
        return userDefined;
    }

    /**
     * An entry without a server has no URL to show under its name.
     */
    public boolean isUrlHidden()
    {
        return TextUtils.isEmpty(hostname);
    }

    /**
     * A fixed entry needs a name and a server; the user-defined entry needs only a name.
     */
    public boolean isValid()
    {
        return !TextUtils.isEmpty(regionName) && (userDefined || !TextUtils.isEmpty(hostname));
    }

    /**
     * Entries are equal when they name the same server and XSI path, so a stored setup finds its
     * entry in the menu.
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof LoginMenuItem))
        {
            return false;
        }
        LoginMenuItem item = (LoginMenuItem) other;
        return hostname.equalsIgnoreCase(item.hostname) && xsiActions.equals(item.xsiActions);
    }

    @Override
    public int hashCode()
    {
        return hostname.toLowerCase().hashCode() * 31 + xsiActions.hashCode();
    }
}
