package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.ContactEmail;

import java.util.ArrayList;

/**
 * A directory entry (a Contact) as the contact card and the lists read it: the card's names for
 * the entry's values, its avatar URL, and whether it comes from the local address book instead
 * of the server.
 */
public final class DirectoryContact extends Contact implements ListDataEntry {

	/** The card loads the avatar under this key, which must not be null: "" for an entry without one. */
	private String avatarUrl = "";
	private boolean localContact;

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl != null ? avatarUrl : "";
	}

	public boolean isLocalContact() {
		return localContact;
	}

	public void setLocalContact(boolean localContact) {
		this.localContact = localContact;
	}

	/**
	 * The display name, or first and last name when the entry has none.
	 */
	public String getName() {
		if (!TextUtils.isEmpty(getDisplayName())) {
			return getDisplayName();
		}
		String first = getFirstName() != null ? getFirstName() : "";
		String last = getLastName() != null ? getLastName() : "";
		return (first + " " + last).trim();
	}

	/**
	 * The first number the entry has: work number, extension or mobile.
	 */
	public String getPhoneNumber() {
		return getPrimaryNumber();
	}

	public String getWorkNumber() {
		return getNumber();
	}

	public String getMobileNumber() {
		return getMobile();
	}

	public ArrayList<ContactEmail> getEmails() {
		return getEmailAddresses() != null ? getEmailAddresses() : new ArrayList<ContactEmail>();
	}

	public String getImAddress() {
		return getImpId();
	}

	/**
	 * The primary phone, or null when the entry has no number at all.
	 */
	public PhoneNumber getPreferredPhone() {
		PhoneNumber primary = getPrimaryPhone();
		return TextUtils.isEmpty(primary.getNumber()) ? null : primary;
	}
}
