/*
 * Holds one stored chat message: its user, text, direction, archive time, delivery and read state,
 * system-message markers, and balloon and time-separator settings. Fields are set and read through
 * plain accessors with no checks or side effects.
 */
package com.belrito.xmpp.android.database;

/**
 * A class representing a chat message.
 */
public final class ChatMessage
{
    private String userId;
    private String message;
    private boolean received;
    /**
     * Stored as given; no time unit or time zone is applied here.
     */
    private long archivedTime;
    private int deliveryStatus;
    private boolean system;
    private String msgId;
    /**
     * Defaults to 0 and stays so unless setSystemType is called, whether or not the message is
     * marked as system.
     */
    private int systemType = 0;
    /**
     * Unlike the other int fields, this starts at 1, not 0.
     */
    private int balloonState = 1;
    private boolean showTimeSeparator;
    /**
     * Stored read state: 0 unread, 2 read (the values ChatDatabase writes).
     */
    private int readFlag;

    /**
     * A new message has null strings, false flags, zero for archivedTime, deliveryStatus and
     * readFlag, systemType 0 and balloonState 1.
     */
    public ChatMessage()
    {
    }

    public String getUserId()
    {
        return this.userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getMessage()
    {
        return this.message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setReceived(boolean isReceived)
    {
        this.received = isReceived;
    }

    public boolean isReceived()
    {
        return received;
    }

    public void setArchivedTime(long time)
    {
        this.archivedTime = time;
    }

    public long getArchivedTime()
    {
        return this.archivedTime;
    }

    public void setDeliveryStatus(int deliveryStatus)
    {
        this.deliveryStatus = deliveryStatus;
    }

    public int getDeliveryStatus()
    {
        return this.deliveryStatus;
    }

    public boolean isSystem()
    {
        return this.system;
    }

    public void setSystem(boolean isSystem)
    {
        this.system = isSystem;
    }

    public String getMsgId()
    {
        return this.msgId;
    }

    public void setMsgId(String msgId)
    {
        this.msgId = msgId;
    }

    public int getSystemType()
    {
        return this.systemType;
    }

    public void setSystemType(int systemType)
    {
        this.systemType = systemType;
    }

    public void setBalloonState(int state)
    {
        this.balloonState = state;
    }

    public int getBalloonState()
    {
        return this.balloonState;
    }

    public boolean isShowTimeSeparator()
    {
        return showTimeSeparator;
    }

    public void setShowTimeSeparator(boolean showTimeSeparator)
    {
        this.showTimeSeparator = showTimeSeparator;
    }

    public int getReadFlag()
    {
        return readFlag;
    }

    /**
     * Any int is accepted; nothing here limits it to the values described on the field.
     */
    public void setReadFlag(int readFlag)
    {
        this.readFlag = readFlag;
    }
}
