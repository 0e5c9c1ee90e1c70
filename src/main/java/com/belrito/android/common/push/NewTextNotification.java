/*
 * Parses a new-text push. Only the silent flag is read back, and PushMessageHandler uses it to
 * skip the item without syncing.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public final class NewTextNotification extends PushNotification {
	
	private String msgId;
	private String content;
	private String sender;
	private String jid;
	private boolean silent;
		
	public NewTextNotification() {
		super(TYPE_NEW_TEXT);
	}

	public final boolean isSilent() {
		return silent;
	}
	
	public final void parseData(HashMap<String, String> data) {
		msgId = getValueOrDefault(data, "msgId", "");
		content = getValueOrDefault(data, "content", "");
		sender = getValueOrDefault(data, "sender", "");
		jid = getValueOrDefault(data, "jid", "");
		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other value, or
		// a missing key, is not silent.
		String isSilent = getValueOrDefault(data, "silent-alert", "false");
		silent = Boolean.parseBoolean(isSilent);
	}
}
