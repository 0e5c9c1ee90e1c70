/*
 * Reads a deregistration push into a user and a reason, with empty strings for missing keys. Only
 * the reason is read back, through getReason.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public final class DeregisterNotification extends PushNotification {
	
	private String user;
	private String reason;
		
	public DeregisterNotification() {
		super(TYPE_DEREGISTER);
	}
	
	public final String getReason() {
		return reason;
	}
	
	public final void parseData(HashMap<String, String> data) {
		user = getValueOrDefault(data, "user", "");
		reason = getValueOrDefault(data, "reason", "");
	}
}
