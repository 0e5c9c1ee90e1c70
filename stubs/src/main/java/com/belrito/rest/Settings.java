/*
 * Stand-in for the REST client library's connection settings (outside code no registry serves).
 */
package com.belrito.rest;

/**
 * Where and how a {@link Manager} connects: the domain (a host[:port], or a full URL with scheme and
 * path), credentials for basic authentication, SSL options, optional DNS SRV discovery and the
 * request timeout in milliseconds.
 */
public class Settings {

    private String domain;
    private String userName;
    private String password;
    private String userAgent;
    private boolean ignoreSslErrors;
    private boolean sslEnabled;
    private String sslVerificationName;
    private int serviceDiscoveryType;
    private String services;
    private int requestTimeout = 30000;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getSslVerificationName() {
        return sslVerificationName;
    }

    public void setSslVerificationName(String sslVerificationName) {
        this.sslVerificationName = sslVerificationName;
    }

    /** 0 = connect to the domain itself, 1 = look up the DNS SRV record services + domain. */
    public int getServiceDiscoveryType() {
        return serviceDiscoveryType;
    }

    public void setServiceDiscoveryType(int serviceDiscoveryType) {
        this.serviceDiscoveryType = serviceDiscoveryType;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }
}
