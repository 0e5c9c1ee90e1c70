package com.belrito.android.xsilibrary.core;

/**
 * Mutable holder for call settings. Strings start as null and flags as false until their setters
 * are called.
 */
public final class PersonalAssistantSettings implements Cloneable {

    /**
     * The presence.
     */
    private String presence;

    /**
     * The expiration time enabled/disabled.
     */
    private boolean expirationTimeEnabled;

    /**
     * The transfer to attendant config.
     */
    private boolean transferToAttendantEnabled;

    /**
     * The ring splash config.
     */
    private boolean ringSplashEnabled;

    /**
     * The number.
     */
    private String number;

    /**
     * The time.
     */
    private String time;

    /**
     * Get user presence
     *
     * @return presence
     */
    public String getPresence() {
        return presence;
    }

    /**
     * Set user presence
     *
     * @param mPresence presence
     */
    public void setPresence(String mPresence) {
        this.presence = mPresence;
    }

    /**
     * Get timeout enabled/disabled value
     *
     * @return expiration time enabled/disabled value
     */
    public boolean getExpirationTimeEnabled() {
        return expirationTimeEnabled;
    }

    /**
     * Set timeout enabled/disabled value
     *
     * @param isExpirationTimeEnabled expiration time enabled/disabled value
     */
    public void setExpirationTimeEnabled(final boolean isExpirationTimeEnabled) {
        this.expirationTimeEnabled = isExpirationTimeEnabled;
    }

    /**
     * Get transfer to attendant enabled/disabled state
     *
     * @return transfer to attendant enabled/disabled state
     */
    public boolean getTransferToAttendantEnabled() {
        return transferToAttendantEnabled;
    }

    /**
     * Set transfer to attendant enabled/disabled state
     *
     * @param isTransferToAttendantEnabled transfer to attendant enabled/disabled state
     */
    public void setTransferToAttendantEnabled(final boolean isTransferToAttendantEnabled) {
        this.transferToAttendantEnabled = isTransferToAttendantEnabled;
    }

    /**
     * Get ring splash enabled/disabled state
     *
     * @return ring splash enabled/disabled state
     */
    public boolean getRingSplashEnabled() {
        return ringSplashEnabled;
    }

    /**
     * Set ring splash enabled/disabled state
     *
     * @param isRingSplashEnabled ring splash enabled/disabled state
     */
    public void setRingSplashEnabled(final boolean isRingSplashEnabled) {
        this.ringSplashEnabled = isRingSplashEnabled;
    }

    /**
     * Set number
     *
     * @param number phone number
     */
    public void setNumber(final String number) {
        this.number = number;
    }

    /**
     * Get number
     *
     * @return phone number
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * Get time
     *
     * @return the time
     */
    public String getTime() {
        return this.time;
    }

    /**
     * Set time
     *
     * @param mTime the time
     */
    public void setTime(String mTime) {
        this.time = mTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy from Object.clone. The copy shares the String fields, but Strings are
        // immutable, so later setter calls on one instance never show up in the other. It never
        // actually throws, because this class implements Cloneable. The result is an Object and
        // must be cast by the caller.
        return super.clone();
    }
}
