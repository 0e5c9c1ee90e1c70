package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.ContactEmail;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A directory search result as the contact card shows it: the directory entry (a Contact), its
 * avatar URL, and whether it comes from the local address book instead of the server.
 */
public final class DirectoryContact implements ListDataEntry, Serializable {

	private final Contact entry;
	private final String avatarUrl;
	private final boolean localContact;

	public DirectoryContact(Contact entry, String avatarUrl, boolean localContact) {
		this.entry = entry;
		// The card loads the avatar under this key, which must not be null: "" for an entry without one.
		this.avatarUrl = avatarUrl != null ? avatarUrl : "";
		this.localContact = localContact;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public boolean isLocalContact() {
		return localContact;
	}

	public String getBridgeId() {
		return entry.getBridgeId();
	}

	public String getRoomId() {
		return entry.getRoomId();
	}

	/**
	 * The display name, or first and last name when the entry has none.
	 */
	public String getName() {
		if (!TextUtils.isEmpty(entry.getDisplayName())) {
			return entry.getDisplayName();
		}
		String first = entry.getFirstName() != null ? entry.getFirstName() : "";
		String last = entry.getLastName() != null ? entry.getLastName() : "";
		return (first + " " + last).trim();
	}

	/**
	 * The first number the entry has: work number, extension or mobile.
	 */
	public String getPhoneNumber() {
		return entry.getPrimaryNumber();
	}

	public String getWorkNumber() {
		return entry.getNumber();
	}

	public String getExtension() {
		return entry.getExtension();
	}

	public String getMobileNumber() {
		return entry.getMobile();
	}

	public String getEmailAddress() {
		return entry.getEmailAddress();
	}

	public ArrayList<ContactEmail> getEmails() {
		return entry.getEmailAddresses() != null ? entry.getEmailAddresses() : new ArrayList<ContactEmail>();
	}

	public String getImAddress() {
		return entry.getImpId();
	}

	public DirectoryPhoneNumber getPrimaryPhone() {
		PhoneNumber primary = entry.getPrimaryPhone();
		return new DirectoryPhoneNumber(primary.getNumber(), primary.getType(), primary.getLabel());
	}

	/**
	 * The primary phone, or null when the entry has no number at all.
	 */
	public DirectoryPhoneNumber getPreferredPhone() {
		DirectoryPhoneNumber primary = getPrimaryPhone();
		return TextUtils.isEmpty(primary.getNumber()) ? null : primary;
	}
}
