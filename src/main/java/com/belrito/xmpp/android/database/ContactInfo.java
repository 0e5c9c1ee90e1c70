/*
 * Holds one contact's attributes. Two instances count as equal when their userIds match, with null
 * and empty userIds treated as the same. hashCode is built on userId alone to agree with that, and
 * the other fields, roomId and callId included, never affect equality.
 */
package com.belrito.xmpp.android.database;

import android.text.TextUtils;

/**
 * A class representing the attributes of contact information.
 */
public final class ContactInfo
{
    private String type;
    private String userId;
    private String userName;
    private String status;
    private String sipUri;
    private String roomId;
    private String callId;

    public ContactInfo()
    {
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getUserId()
    {
        return this.userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getStatus()
    {
        return this.status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getSipUri()
    {
        return this.sipUri;
    }

    public void setSipUri(String sipUri)
    {
        this.sipUri = sipUri;
    }

    @Override
    public boolean equals(Object otherContact)
    {
        // Identity short-circuits, and any object that is not a ContactInfo, null included,
        // compares unequal.
        boolean iAmEqual = (this == otherContact);

        if (!iAmEqual && (otherContact instanceof ContactInfo))
        {
            ContactInfo that = (ContactInfo)otherContact;
            // Example: null against "" is equal, "x" against "x" is equal, and "x" against null is
            // not; type, userName, status and sipUri are ignored.
            if ((TextUtils.isEmpty(userId) && TextUtils.isEmpty(that.userId)) ||
                (!TextUtils.isEmpty(userId) && userId.equals(that.userId)))
            {
                iAmEqual = true;
            }
        }
        return iAmEqual;
    }

    @Override
    public int hashCode()
    {
        // A missing userId hashes like an empty one, as equals treats both alike
        return (userId == null ? 0 : userId.hashCode()) + 2263;
    }

    public void setRoomId(String roomId)
    {
        this.roomId = roomId;
    }

    public void setCallId(String callId)
    {
        this.callId = callId;
    }
}
