/*
 * Turns each kind of contact object the app handles into a display string. Most methods map a null
 * object or a null name to an empty string, so callers can set text without checks. Avatar names
 * are the initials StringUtils.getInitials takes from these display names. The fallbacks run from
 * the stored name to a number or to the user part of a JID. mergeDirectoryInfo is the only method
 * that writes: it copies directory data into a contact.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import com.belrito.android.common.fragments.ContactDetails;
import com.belrito.android.common.fragments.ContactModel;
import com.belrito.android.contacts.RoomParticipant;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Display names for every kind of contact the app shows. Avatar names are the initials the
 * default avatars show.
 */
public final class ContactNames {

    private ContactNames() {
    }

    /**
     * The signed-in user's own name.
     */
    public static String getDisplayName() {
        // Reads the profile from the application; outside a session that profile is null, which
        // gives an empty string.
        return getDisplayName(ClientCommonApplication.getInstance().getUserProfileData());
    }

    public static String getDisplayName(UserProfileData profile) {
        if (profile == null) {
            return "";
        }
        // First and last name joined by one space; when only one is present, join trims the spare
        // space away.
        return join(profile.getFirstName(), profile.getLastName());
    }

    public static String getDisplayName(ContactModel model) {
        return model == null || model.getName() == null ? "" : model.getName();
    }

    public static String getDisplayName(Contact contact) {
        return getContactName(contact);
    }

    public static String getAvatarName(ContactModel model) {
        return StringUtils.getInitials(getDisplayName(model));
    }

    public static String getContactName(Contact contact) {
        return contact == null ? "" : contact.getLabel();
    }

    public static String getExtendedContactName(Contact contact) {
        return getContactName(contact);
    }

    public static String getCallLogName(CallLogEntry entry) {
        if (entry == null) {
            return "";
        }
        String name = entry.getDisplayName();
        // An entry with no display name falls back to its number, so an unnamed caller still shows
        // something.
        return TextUtils.isEmpty(name) ? entry.getDisplayNumber() : name;
    }

    public static String getDirectoryName(DirectoryContact contact) {
        return getDirectoryContactName(contact);
    }

    public static String getDirectoryContactName(DirectoryContact contact) {
        return contact == null || contact.getName() == null ? "" : contact.getName();
    }

    public static String getDirectoryContactAvatarName(DirectoryContact contact) {
        return StringUtils.getInitials(getDirectoryContactName(contact));
    }

    public static String getDetailsName(ContactDetails details) {
        return details == null || details.getName() == null ? "" : details.getName();
    }

    public static String getDetailsAvatarName(ContactDetails details) {
        return StringUtils.getInitials(getDetailsName(details));
    }

    public static String getEntryName(NamedEntry entry) {
        // Contact entries take their label through getContactName. An XmppContact uses its label
        // only when that label is not empty. Every other case falls back to the entry's name, or
        // to an empty string for a null entry or name.
        if (entry instanceof Contact) {
            return getContactName((Contact) entry);
        }
        if (entry instanceof XmppContact && !TextUtils.isEmpty(((XmppContact) entry).getLabel())) {
            return ((XmppContact) entry).getLabel();
        }
        return entry == null || entry.getName() == null ? "" : entry.getName();
    }

    public static String getFullName(RoomParticipant participant) {
        String name = participant.getDisplayName();
        // With no display name in the room, the user part of the JID is shown; the participant
        // itself must not be null.
        return TextUtils.isEmpty(name) ? getNameFromJid(participant.getJid()) : name;
    }

    /**
     * The user part of a JID ("ann@example.com/res" gives "ann").
     */
    public static String getNameFromJid(String jid) {
        if (jid == null) {
            return "";
        }
        // Text before "@" wins. Without "@", a resource after "/" is cut off, so "room/ann" gives
        // "room". A string with neither is returned whole.
        int at = jid.indexOf('@');
        if (at >= 0) {
            return jid.substring(0, at);
        }
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    /**
     * Copies the directory entry's name, numbers and e-mail into the contact. Without overwrite
     * only empty fields are filled. Returns false when there is no directory entry.
     */
    public static boolean mergeDirectoryInfo(boolean overwrite, Contact contact, DirectoryContact directoryContact) {
        if (directoryContact == null) {
            return false;
        }
        // Name and e-mail are copied, even when the directory value is empty, if overwrite is set
        // or the contact field is empty.
        if (overwrite || TextUtils.isEmpty(contact.getName())) {
            contact.setName(directoryContact.getName());
        }
        if (overwrite || TextUtils.isEmpty(contact.getEmail())) {
            contact.setEmail(directoryContact.getEmailAddress());
        }
        // Each phone list is replaced by the single directory number only when the directory has
        // one, so an empty directory value never wipes the contact's numbers. Without overwrite, a
        // non-empty list stays as it is.
        if (!TextUtils.isEmpty(directoryContact.getWorkNumber()) && (overwrite || contact.getWorkPhones().isEmpty())) {
            contact.getWorkPhones().clear();
            contact.addWorkPhone(directoryContact.getWorkNumber());
        }
        if (!TextUtils.isEmpty(directoryContact.getMobileNumber()) && (overwrite || contact.getMobilePhones().isEmpty())) {
            contact.getMobilePhones().clear();
            contact.addMobilePhone(directoryContact.getMobileNumber());
        }
        if (!TextUtils.isEmpty(directoryContact.getExtension()) && (overwrite || contact.getExtNumbers().isEmpty())) {
            contact.getExtNumbers().clear();
            contact.addExtNumber(directoryContact.getExtension());
        }
        // True means the directory entry existed, not that any field changed.
        return true;
    }

    private static String join(String first, String last) {
        // Nulls become empty strings before the join, so (null, "Lee") gives " Lee", which the
        // trim turns into "Lee".
        String name = (first == null ? "" : first) + " " + (last == null ? "" : last);
        return name.trim();
    }
}
