/*
 * Wraps an incoming-call push. It keeps the sender for display and the full data map, which the
 * SIP call manager receives unchanged.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public final class NewCallNotification extends PushNotification {
	
	private String sender;
	private String passertedIdentity;
	private HashMap<String, String> data;
		
	public NewCallNotification() {
		super(TYPE_NEW_CALL);
	}
	
	public final String getSender() {
		return sender;
	}
	
	public final HashMap<String, String> getData() {
		return data;
	}

	
	public final void parseData(HashMap<String, String> data) {
		sender = getValueOrDefault(data, "sender", "");
		passertedIdentity = getValueOrDefault(data, "passertedIdentity", "");
		// The map reference itself is kept, not a copy. Later changes to that map are visible
		// through getData.
		this.data = data;
	}
}
