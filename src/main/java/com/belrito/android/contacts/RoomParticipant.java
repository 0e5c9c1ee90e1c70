package com.belrito.android.contacts;

/**
 * One occupant of a chat room, with the presence status last seen for it.
 */
public final class RoomParticipant {

    /** Status value before any presence was seen. */
    public static final int NO_STATUS = -1000;

    private final String jid;
    private final String displayName;
    private int status = NO_STATUS;

    public RoomParticipant(String jid, String displayName) {
        this.jid = jid;
        this.displayName = displayName;
    }

    public String getJid() {
        return jid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasStatus() {
        return status != NO_STATUS;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
