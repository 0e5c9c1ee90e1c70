package com.belrito.android.xsilibrary.core;

/**
 * One mobile identity of the mobility service: id, phone number, resource URL and whether alerting
 * is enabled.
 */
public final class MobileIdentity {

	private final String id;
	private final String phoneNumber;
	private final String url;
	private final boolean enabled;

	public MobileIdentity(String id, String phoneNumber, String url, boolean enabled) {
		this.id = id;
		this.phoneNumber = phoneNumber;
		this.url = url;
		this.enabled = enabled;
	}

	public String getId() {
		return id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getUrl() {
		return url;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
