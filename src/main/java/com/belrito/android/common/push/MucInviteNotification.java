/*
 * Reads a multi-user chat invite push into a room JID, an inviter name and an inviter JID. It also
 * keeps the XMPP connection state at receipt, so the handler acts on the invite only when XMPP was
 * down.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import java.util.HashMap;

public final class MucInviteNotification extends PushNotification {

	private String jid;
	private String inviter;
	private String inviterJid;
	private boolean xmppConnected;

	
	public MucInviteNotification(boolean isXmppConnected) {
		super(TYPE_MUC_INVITE);
		this.xmppConnected = isXmppConnected;
	}
	
	public final String getJid() {
		return jid;
	}
	
	public final String getInviter() {
		return inviter;
	}
	
	public final String getInviterJid() {
		return inviterJid;
	}
	
	public final boolean isXmppConnected() {
		return xmppConnected;
	}
	
	public final void parseData(HashMap<String, String> data) {
		jid = getValueOrDefault(data, "jid", "");
		// A missing or empty "jid" falls back to "room-jid". If both are absent, jid stays "".
		if (TextUtils.isEmpty(jid)) {
			jid = getValueOrDefault(data, "room-jid", "");
		}
		inviter = getValueOrDefault(data, "room-inviter", "");
		inviterJid = getValueOrDefault(data, "room-inviter-jid", "");
	}
}
