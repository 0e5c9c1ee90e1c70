/*
 * Holds the message id from a read-receipt push. A missing id is recorded as "0", so a
 * whole-conversation read can be told apart from a single message.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public final class MessageReadNotification extends PushNotification {

	private String messageId;
	
	public MessageReadNotification() {
		super(TYPE_MSG_READ);
	}
	
	public final String getMessageId() {
		return messageId;
	}
	
	public final void parseData(HashMap<String, String> data) {
		messageId = getValueOrDefault(data, "msgId", "0");
	}
	
	/**
	 * True for the "0" default or null. The handler then marks every message as read instead of
	 * one.
	 */
	final boolean isNoMessageId() {
		return (messageId == null || "0".equals(messageId));
	}
}
