/*
 * Wraps one of three source types and answers each display question by checking the source type
 * with instanceof. Any source that is neither a Contact nor a DirectoryContact is cast as a
 * CallLogEntry, which the three constructors make the only remaining case. For address book
 * contacts each number getter takes the first entry of its list. Presence and the avatar key both
 * come from the contact's first JID.
 */
package com.belrito.android.common.fragments;

import android.text.TextUtils;

import com.belrito.android.contacts.UserLocation;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.PhoneNumber;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The contact shown in the number chooser: an address book Contact, a DirectoryContact or a
 * CallLogEntry. Values the source does not have are null.
 */
public final class ContactModel {

    private final Object source;

    public ContactModel(Contact contact) {
        source = contact;
    }

    public ContactModel(DirectoryContact contact) {
        source = contact;
    }

    public ContactModel(CallLogEntry entry) {
        source = entry;
    }

    public Object getSource() {
        return source;
    }

    public String getName() {
        if (source instanceof Contact) {
            return ((Contact) source).getName();
        } else if (source instanceof DirectoryContact) {
            return ((DirectoryContact) source).getName();
        }
        // Only the three constructor types can reach this point, so this is the CallLogEntry case.
        return ((CallLogEntry) source).getDisplayName();
    }

    /**
     * A call log entry has one number, given here.
     */
    public String getWorkNumber() {
        if (source instanceof Contact) {
            return first(((Contact) source).getWorkPhones());
        } else if (source instanceof DirectoryContact) {
            return ((DirectoryContact) source).getWorkNumber();
        }
        return ((CallLogEntry) source).getDisplayNumber();
    }

    public String getHomeNumber() {
        // Directory contacts and call log entries give no home number.
        return source instanceof Contact ? first(((Contact) source).getHomePhones()) : null;
    }

    public String getMobileNumber() {
        if (source instanceof Contact) {
            return first(((Contact) source).getMobilePhones());
        } else if (source instanceof DirectoryContact) {
            return ((DirectoryContact) source).getMobileNumber();
        }
        return null;
    }

    public String getExtNumber() {
        if (source instanceof Contact) {
            return first(((Contact) source).getExtNumbers());
        } else if (source instanceof DirectoryContact) {
            return ((DirectoryContact) source).getExtension();
        }
        return null;
    }

    /**
     * The roster entry of the contact's first JID, or null.
     */
    public XmppContact getPresence() {
        // A contact with no JIDs gets no roster lookup. Otherwise the contact manager's result for
        // the first JID is returned as it is.
        if (source instanceof Contact && !((Contact) source).getJids().isEmpty()) {
            return ClientCommonApplication.getInstance().getContactManager()
                    .getXmppContact(((Contact) source).getJids().get(0));
        }
        return null;
    }

    public String getLocation() {
        XmppContact presence = getPresence();
        // A null at either step, no roster entry or no geolocation, gives a null location.
        UserLocation location = presence != null ? presence.getGeolocation() : null;
        return location != null ? location.getDisplayText() : null;
    }

    /**
     * Stored avatars are keyed by JID.
     */
    public String getAvatarUrl() {
        if (source instanceof Contact && !((Contact) source).getJids().isEmpty()) {
            // The first JID itself is returned as the avatar key.
            return ((Contact) source).getJids().get(0);
        }
        return null;
    }

    public boolean hasDefaultAvatar() {
        // True for every source that is not a Contact, for a contact with no JIDs, and for an
        // empty first JID.
        return TextUtils.isEmpty(getAvatarUrl());
    }

    private static String first(List<PhoneNumber> numbers) {
        // A null or empty list gives null; only the first number is used.
        return numbers == null || numbers.isEmpty() ? null : numbers.get(0).getNumber();
    }
}
