package com.belrito.android.xsilibrary.conference;

/**
 * Bridge, id, title, type and URI are fixed at construction. Only the pins, the active flag and
 * the start time can change afterwards.
 */
public final class Conference {

    /**
     * Conference bridge that this conference belongs to.
     */
    private ConferenceBridge bridge;
    /**
     * Conference Id.
     */
    private String conferenceId;
    /**
     * Conference Title.
     */
    private String title;
    /**
     * Conference type.
     */
    private String conferenceType;
    /**
     * Conference Status.
     */
    private boolean active;
    /**
     * Conference start time.
     */
    private String startTime;
    /**
     * Conference Uri.
     */
    private String conferenceUri;

    /**
     * Moderator Pin.
     */
    private String moderatorPin;
    /**
     * Security Pin.
     */
    private String securityPin;

    /**
     * Conference Constructor with all the available conference information.
     *
     * @param bridge Conference Bridge
     * @param conferenceId Conference ID
     * @param title Conference Title
     * @param conferenceType Conference Type
     * @param active Conference status
     * @param startTime Conference Start Time
     * @param conferenceUri Conference Uri
     */
    public Conference(final ConferenceBridge bridge,
            final String conferenceId, final String title,
            final String conferenceType, final boolean active,
            final String startTime, final String conferenceUri) {
        this.bridge = bridge;
        this.conferenceId = conferenceId;
        this.title = title;
        this.conferenceType = conferenceType;
        this.active = active;
        this.startTime = startTime;
        this.conferenceUri = conferenceUri;
        // Pins start as empty strings rather than null, so the getters return non-null until a
        // setter is given null.
        this.moderatorPin = "";
        this.securityPin = "";
    }

    /**
     * Conference Bridge that this conference belongs to.
     *
     * @return Conference Bridge
     */
    public ConferenceBridge getBridge() {
        return bridge;
    }


    /**
     * Conference Id.
     *
     * @return Conference Id
     */
    public String getConferenceId() {
        return conferenceId;
    }


    /**
     * Conference Title.
     *
     * @return Conference Title
     */
    public String getTitle() {
        return title;
    }


    /**
     * Conference status.
     *
     * @return if the conference is active.
     */
    public boolean isActive() {
        return active;
    }


    /**
     * Conference Uri.
     *
     * @return Conference Uri
     */
    public String getConferenceUri() {
        return conferenceUri;
    }



    /**
     * Get Moderator's Pin.
     *
     * @return Conference Moderator Pin
     */
    public String getModeratorPin() {
        return moderatorPin;
    }

    /**
     * Set Moderator Pin.
     *
     * @param moderatorPin Conference Moderator Pin
     */
    public void setModeratorPin(final String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }


    /**
     * Get Security Pin.
     *
     * @return Conference Security Pin
     */
    public String getSecurityPin() {
        return securityPin;
    }

    /**
     * Set Security Pin.
     *
     * @param securityPin Conference Security Pin
     */
    public void setSecurityPin(final String securityPin) {
        this.securityPin = securityPin;
    }


    /**
     * Activates the Conference.
     *
     * @param startTime start time of the conference
     */
    public void activate(final String startTime) {
        // This is the only path that changes the active flag after construction, and it only ever
        // sets it to true. It also replaces any start time given to the constructor.
        this.active = true;
        this.startTime = startTime;
    }


}
