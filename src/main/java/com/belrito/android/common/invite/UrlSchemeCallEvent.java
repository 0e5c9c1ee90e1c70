package com.belrito.android.common.invite;

/**
 * A call request received through a URL scheme, held until the main screen can place it.
 */
public final class UrlSchemeCallEvent {

	private final String address;
	private final String callType;

	public UrlSchemeCallEvent(String address, String callType) {
		this.address = address;
		this.callType = callType;
	}

	public String getAddress() {
		return address;
	}

	public String getCallType() {
		return callType;
	}
}
