/*
 * Describes one call-center queue the agent is in: its profile name, service user id, phone
 * number, whether the agent is available on it, and whether log-off is allowed. Every field is a
 * String or a boolean, so clone's field copy gives a fully separate object.
 */
package com.belrito.android.xsilibrary.core;

public final class CallCenterQueue implements Cloneable {
	private String profileName;
	private String serviceUserId;
	private String phoneNumber;
	private boolean available;
	private boolean logOffAllowed;

	// falls back to the service user id when no profile name is set
	public String getDisplayName() {
		return profileName != null ? profileName : serviceUserId;
	}

	public void setProfileName(String callCenterProfileName) {
		this.profileName = callCenterProfileName;
	}

	public String getServiceUserId() {
		return serviceUserId;
	}
	
	public void setServiceUserId(String serviceUserId) {
		this.serviceUserId = serviceUserId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public void setAvailable(boolean isAvailable) {
		this.available = isAvailable;
	}
	
	public boolean isLogOffAllowed() {
		return logOffAllowed;
	}

	public void setLogOffAllowed(boolean isLogOffAllowed) {
		this.logOffAllowed = isLogOffAllowed;
	}

	/**
	 * Copies field by field through Object.clone, so changing availability on the copy leaves the
	 * original unchanged.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
