/*
 * Wraps a single string in a unique element of the muc#unique namespace. The string is inserted as
 * stored, without escaping.
 */
package com.belrito.xmpp.android.iq;

public final class UniqueIq extends org.jivesoftware.smack.packet.IQ {
	private String unique = "";

	@Override
	public final String getChildElementXML() {
		return "<unique xmlns='http://jabber.org/protocol/muc#unique'>" + this.unique + "</unique>";
	}

	public final String getUnique() {
		return this.unique;
	}

	public final void setUnique(String unique) {
		this.unique = unique;
	}
}
