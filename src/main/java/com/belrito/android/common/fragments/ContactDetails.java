/*
 * Wraps one entry of one of several types and answers each getter by checking the entry's type,
 * returning null where that type has no such value. Address book numbers come from the first entry
 * of the matching list, and conference values from the first conference number. Status, location
 * and, outside the directory, the room come from getPresenceInfo, which for a NamedEntry that is
 * not itself an XmppContact looks up the roster entry by the IM address.
 */
package com.belrito.android.common.fragments;

import android.text.TextUtils;

import com.belrito.android.contacts.UserLocation;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.PhoneNumber;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Read-only view of the entry a contact card shows: an address book Contact, an XmppContact, a
 * DirectoryContact or a CallLogEntry. Values the entry does not have are null.
 */
public final class ContactDetails {

    /**
     * Not final: setContact can swap in another NamedEntry, and every getter reads it afresh.
     */
    private Object contact;

    public ContactDetails(NamedEntry contact) {
        this.contact = contact;
    }

    public ContactDetails(DirectoryContact contact) {
        this.contact = contact;
    }

    public ContactDetails(CallLogEntry contact) {
        this.contact = contact;
    }

    public Object getContact() {
        return contact;
    }

    public void setContact(NamedEntry contact) {
        this.contact = contact;
    }

    public String getName() {
        if (contact instanceof NamedEntry) {
            return ((NamedEntry) contact).getName();
        } else if (contact instanceof DirectoryContact) {
            return ((DirectoryContact) contact).getName();
        } else if (contact instanceof CallLogEntry) {
            return ((CallLogEntry) contact).getDisplayName();
        }
        return null;
    }

    public String getWorkNumber() {
        // An address book contact gives its first work phone; a call log entry gives its display
        // number as the work number.
        if (contact instanceof Contact) {
            return first(((Contact) contact).getWorkPhones());
        } else if (contact instanceof DirectoryContact) {
            return ((DirectoryContact) contact).getWorkNumber();
        } else if (contact instanceof CallLogEntry) {
            return ((CallLogEntry) contact).getDisplayNumber();
        }
        return null;
    }

    public String getHomeNumber() {
        // Only address book contacts have home numbers.
        return contact instanceof Contact ? first(((Contact) contact).getHomePhones()) : null;
    }

    public String getMobileNumber() {
        if (contact instanceof Contact) {
            return first(((Contact) contact).getMobilePhones());
        } else if (contact instanceof DirectoryContact) {
            return ((DirectoryContact) contact).getMobileNumber();
        }
        return null;
    }

    public String getExtensionNumber() {
        if (contact instanceof Contact) {
            return first(((Contact) contact).getExtNumbers());
        } else if (contact instanceof DirectoryContact) {
            return ((DirectoryContact) contact).getExtension();
        }
        return null;
    }

    public boolean hasConference() {
        // True only for an address book contact with at least one conference number.
        return conference() != null;
    }

    public String getConferenceNumber() {
        PhoneNumber number = conference();
        return number != null ? number.getNumber() : null;
    }

    public String getConferencePin1() {
        PhoneNumber number = conference();
        return number != null ? number.getPinOne() : null;
    }

    public String getConferencePin2() {
        PhoneNumber number = conference();
        return number != null ? number.getPinTwo() : null;
    }

    /**
     * The JID: the first one of an address book contact, the roster JID or the directory IM address.
     */
    public String getImAddress() {
        if (contact instanceof Contact) {
            List<String> jids = ((Contact) contact).getJids();
            // An empty JID list gives null rather than failing.
            return jids.isEmpty() ? null : jids.get(0);
        } else if (contact instanceof XmppContact) {
            return ((XmppContact) contact).getJid();
        } else if (contact instanceof DirectoryContact) {
            return ((DirectoryContact) contact).getImAddress();
        }
        return null;
    }

    /**
     * The roster entry of the IM address, which carries presence, status, location and room.
     */
    public XmppContact getPresenceInfo() {
        if (contact instanceof XmppContact) {
            return (XmppContact) contact;
        }
        String jid = getImAddress();
        // Only a NamedEntry with a non-empty JID is looked up; a directory contact or call log
        // entry gives null here even when it has an IM address.
        if (TextUtils.isEmpty(jid) || !(contact instanceof NamedEntry)) {
            return null;
        }
        // The contact manager's result is returned as is.
        return ClientCommonApplication.getInstance().getContactManager().getXmppContact(jid);
    }

    public String getStatusMessage() {
        XmppContact presence = getPresenceInfo();
        return presence != null ? presence.getNote() : null;
    }

    public String getLocation() {
        XmppContact presence = getPresenceInfo();
        UserLocation location = presence != null ? presence.getGeolocation() : null;
        // Null whenever there is no roster entry or it has no geolocation.
        return location != null ? location.getDisplayText() : null;
    }

    public String getRoomId() {
        // Directory contacts carry their own room id; other entries take it from the roster entry.
        if (contact instanceof DirectoryContact) {
            return ((DirectoryContact) contact).getRoomId();
        }
        XmppContact presence = getPresenceInfo();
        return presence != null ? presence.getMyRoomId() : null;
    }

    public String getHuntGroupName() {
        return contact instanceof CallLogEntry ? ((CallLogEntry) contact).getHuntGroupName() : null;
    }

    /**
     * Stored avatars are keyed by JID.
     */
    public String getAvatarUrl() {
        // The avatar key is the IM address, so an entry without a JID has no key.
        return getImAddress();
    }

    public boolean isDefaultAvatar() {
        // True for a null or empty key, that is, whenever there is no IM address.
        return TextUtils.isEmpty(getAvatarUrl());
    }

    public boolean canSendSms() {
        // Needs a mobile number, so call log entries never qualify.
        return !TextUtils.isEmpty(getMobileNumber());
    }

    private PhoneNumber conference() {
        if (contact instanceof Contact) {
            List<PhoneNumber> numbers = ((Contact) contact).getConfNumbers();
            // Only the first conference number is used; an empty list means no conference.
            return numbers.isEmpty() ? null : numbers.get(0);
        }
        return null;
    }

    private static String first(List<PhoneNumber> numbers) {
        // First number of the list; a null or empty list gives null.
        return numbers == null || numbers.isEmpty() ? null : numbers.get(0).getNumber();
    }
}
