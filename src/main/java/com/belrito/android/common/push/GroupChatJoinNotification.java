/*
 * Turns a group-chat join push into a GuestQueryIq room request. It also keeps whether XMPP was
 * connected when the push arrived, which PushMessageHandler later uses to decide whether to join
 * the room itself.
 */
package com.belrito.android.common.push;

import com.belrito.xmpp.android.iq.GuestQueryIq;

import java.util.HashMap;

public final class GroupChatJoinNotification extends PushNotification {

	private GuestQueryIq chatRoom = new GuestQueryIq();
	private boolean xmppConnected;

	
	/**
	 * The connection state is fixed at construction. The handler checks it later, when the queued
	 * item is processed.
	 */
	public GroupChatJoinNotification(boolean isXmppConnected) {
		super(TYPE_GC_JOIN);
		this.xmppConnected = isXmppConnected;
	}
	
	public final GuestQueryIq getChatRoom() {
		return chatRoom;
	}
	
	public final void parseData(HashMap<String, String> data) {
		chatRoom.setRoomId(getValueOrDefault(data, "mucroom", ""));

		// A missing or empty timeout becomes "0". A non-numeric value makes Integer.parseInt throw
		// out of parseData.
		String timeout = getValueOrDefault(data, "timeout", "0");
		chatRoom.setTimeout(Integer.parseInt(timeout));
		chatRoom.setDisplayName(getValueOrDefault(data, "displayName", ""));
		chatRoom.setFrom(getValueOrDefault(data, "sender", ""));
	}
	
	public final boolean isXmppConnected() {
		return xmppConnected;
	}
}
