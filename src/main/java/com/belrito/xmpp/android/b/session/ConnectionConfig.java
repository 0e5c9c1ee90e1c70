/*
 * Holds the settings for one XMPP connection: server address, credentials, resource, security and
 * discovery switches, feature flags and user profile names. Every field is written and read
 * through plain setters and getters with no checks, so callers fill it field by field. isValid
 * then reports whether the fields needed to connect are present, and getJid builds the account
 * address from user and service.
 */
package com.belrito.xmpp.android.b.session;

import android.text.TextUtils;

/**
 * A class representing the XMPP connection configuration.
 */
public final class ConnectionConfig
{
    private String host;                    // FQDN
    private String user;                    // XMPP username
    private String password;                // XMPP password
    private String resource;                // XMPP resource
    private int port;                       // Port
    private String service;                 // XMPP service domain
    private boolean saslEnabled;            // SASL status
    private boolean sslEnabled;             // SSL status
    private int timeout;                    // Connection timeout
    /**
     * Starts as an empty string while the other string fields start as null, so getFreeText
     * returns "" until setFreeText stores something else, null included.
     */
    private String freeText = "";           // Free text
    private boolean myRoomEnabled;          // MyRoom status
    private boolean srvEnabled;             // SRV status
    private int roomHistorySize;            // Number of messages to load for a room
    private boolean groupChatEnabled;       // Indicates whether group chat is enabled
    private boolean tablet;                 // Indicates the client is running on a tablet
    private boolean uvsEnabled;             // Indicates whether unassociated video streams are enabled
    private boolean cprEnabled;             // Indicates whether CPR is enabled
    private String prodId;                  // Product ID
    private boolean bgModeEnabled;
    private long vCardInterval;
    private boolean logPackets;
    private boolean aggregationSupported;
    private String firstName;
    private String lastName;
    /**
     * Defaults to 7 when never set.
     */
    private int retentionDays = 7;
    private boolean selfSignedCertificateEnabled;
    /**
     * Like every boolean field here, this defaults to false until its setter is called.
     */
    private boolean useDomainForSSLValidation;

    public boolean isSelfSignedCertificateEnabled() {
        return selfSignedCertificateEnabled;
    }

    public void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) {
        this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
    }

    public boolean isUseDomainForSSLValidation() {
        return useDomainForSSLValidation;
    }

    public void setUseDomainForSSLValidation(boolean useDomainForSSLValidation) {
        this.useDomainForSSLValidation = useDomainForSSLValidation;
    }

    /**
     * A new instance has null strings except freeText, false flags, zero numbers and retentionDays
     * of 7, so it fails isValid until host, service, user and password are set.
     */
    public ConnectionConfig()
    {
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return this.host;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return this.user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getPassword()
    {
        return this.password;
    }

    /**
     * No range check is made; -1 is the only value isValid treats as an unset port.
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    public int getPort()
    {
        return this.port;
    }

    public void setService(String service)
    {
        this.service = service;
    }

    public String getService()
    {
        return service;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so each of the four strings must hold at
     * least one character. The port check rejects only -1; the default 0 of a fresh instance and
     * any other number pass. Resource, timeout and the flags play no part.
     */
    public boolean isValid()
    {
        return !TextUtils.isEmpty(host) &&
               (port != -1) &&
               !TextUtils.isEmpty(service) &&
               !TextUtils.isEmpty(user) &&
               !TextUtils.isEmpty(password);
    }

    public boolean isSaslEnabled()
    {
        return saslEnabled;
    }

    public void setSaslEnabled(boolean saslEnabled)
    {
        this.saslEnabled = saslEnabled;
    }

    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    public String getResource()
    {
        return resource;
    }

    /**
     * The resource is not used by isValid or getJid, so it may stay null without affecting either.
     */
    public void setResource(String resource)
    {
        this.resource = resource;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setFreeText(String freeText)
    {
        this.freeText = freeText;
    }

    public String getFreeText()
    {
        return freeText;
    }

    /**
     * Joins the two fields with "@" without checking them: user "a" and service "s" give "a@s",
     * and a null field appears as the text "null", so the result is meaningful only when isValid
     * holds.
     */
    public String getJid()
    {
        return user + "@" + service;
    }

    public boolean isMyRoomEnabled()
    {
        return myRoomEnabled;
    }

    public void setMyRoomEnabled(boolean myRoomEnabled)
    {
        this.myRoomEnabled = myRoomEnabled;
    }

    public void setSrvEnabled(boolean srvEnabled)
    {
        this.srvEnabled = srvEnabled;
    }

    public boolean isSrvEnabled()
    {
        return this.srvEnabled;
    }

    public int getRoomHistorySize()
    {
        return roomHistorySize;
    }

    public void setRoomHistorySize(int roomHistorySize)
    {
        this.roomHistorySize = roomHistorySize;
    }

    public boolean isGroupChatEnabled()
    {
        return groupChatEnabled;
    }

    public void setGroupChatEnabled(boolean isGroupChatEnabled)
    {
        this.groupChatEnabled = isGroupChatEnabled;
    }

    public boolean isTablet()
    {
        return tablet;
    }

    public void setTablet(boolean isTablet)
    {
        this.tablet = isTablet;
    }

    public void setUvsEnabled(boolean isUVSEnabled)
    {
        this.uvsEnabled = isUVSEnabled;
    }

    public boolean isCprEnabled()
    {
        return cprEnabled;
    }

    public void setCprEnabled(boolean isCPREnabled)
    {
        this.cprEnabled = isCPREnabled;
    }

    public String getProdId()
    {
        return this.prodId;
    }

    public void setProdId(String prodID)
    {
        this.prodId = prodID;
    }

    public void setBgModeEnabled(boolean isBGModeEnabled)
    {
        this.bgModeEnabled = isBGModeEnabled;
    }

    public boolean isBgModeEnabled()
    {
        return this.bgModeEnabled;
    }

    public long getVCardInterval()
    {
        return this.vCardInterval;
    }

    /**
     * Stored as given, with no unit or range enforced here.
     */
    public void setVCardInterval(long vCardInterval)
    {
        this.vCardInterval = vCardInterval;
    }

    public boolean isLogPackets()
    {
        return this.logPackets;
    }

    public void setLogPackets(boolean shouldLogPackets)
    {
        this.logPackets = shouldLogPackets;
    }

    public boolean isAggregationSupported()
    {
        return aggregationSupported;
    }

    public void setAggregationSupported(boolean isAggregationSupported)
    {
        this.aggregationSupported = isAggregationSupported;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public int getRetentionDays()
    {
        return retentionDays;
    }

    /**
     * Any int is stored, including zero or negative values, replacing the default of 7.
     */
    public void setRetentionDays(int retentionDays)
    {
        this.retentionDays = retentionDays;
    }
}
