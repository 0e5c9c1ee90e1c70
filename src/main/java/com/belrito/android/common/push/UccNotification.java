/*
 * Holds the raw call-update push data, which is given unchanged to the SIP call manager.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public final class UccNotification extends PushNotification {
	
	private HashMap<String, String> data;

	public UccNotification() {
		super(TYPE_UCC);
	}

	public final HashMap<String, String> getData() {
		return data;
	}

	public final void parseData(HashMap<String, String> data) {
		this.data = data;
	}
}
