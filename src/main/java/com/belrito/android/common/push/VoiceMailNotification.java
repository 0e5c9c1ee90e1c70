/*
 * Parses voicemail counts from a push. Only the new-message count is read back, and
 * PushNotificationManager passes it to CallController.
 */
package com.belrito.android.common.push;

import java.util.HashMap;

public final class VoiceMailNotification extends PushNotification {

	private String user;
	private int newCount;
	private int oldCount;
	private int newUrgentCount;
	private int oldUrgentCount;

	public VoiceMailNotification() {
		super(TYPE_VOICEMAIL);
	}

	public final int getNewCount() {
		return newCount;
	}

	public final void parseData(HashMap<String, String> data) {
		user = getValueOrDefault(data, "user", "");
		// Missing or empty counts default to 0. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of parseData, and on to the caller.
		newCount = Integer.parseInt(getValueOrDefault(data, "newVM", "0"));
		oldCount = Integer.parseInt(getValueOrDefault(data, "oldVM", "0"));
		newUrgentCount = Integer.parseInt(getValueOrDefault(data, "newUrgentVM", "0"));
		oldUrgentCount = Integer.parseInt(getValueOrDefault(data, "oldUrgentVM", "0"));
	}
}
