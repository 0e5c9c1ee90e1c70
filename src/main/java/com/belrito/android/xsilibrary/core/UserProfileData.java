package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * The signed-in user's XSI profile: user id, name, own phone number and extension.
 */
public final class UserProfileData implements Serializable {

	private final String userId;
	private final String firstName;
	private final String lastName;
	private final String phoneNumber;
	private final String extension;

	public UserProfileData(String userId, String firstName, String lastName, String phoneNumber, String extension) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
		this.extension = extension;
	}

	public String getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	/**
	 * First and last name, or the user id when the profile has no name.
	 */
	public String getDisplayName() {
		String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
		return name.isEmpty() ? userId : name;
	}

	public String getOwnPhoneNumber() {
		return phoneNumber;
	}

	public String getExtension() {
		return extension;
	}
}
