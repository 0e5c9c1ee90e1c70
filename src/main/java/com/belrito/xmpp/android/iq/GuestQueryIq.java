/*
 * Holds a guest query with the sender, name parts, room id, timeout and a status code.
 * getChildElementXML chooses the content by status: 1 adds an accept element, 0 adds the timeout,
 * and 2 appends a not-authorized error after the query. The mucroom element is written for every
 * status. Equality and hashing use only roomId, from and status, so from must be set before either
 * is called.
 */
package com.belrito.xmpp.android.iq;

import android.text.TextUtils;

import java.io.Serializable;

public final class GuestQueryIq extends org.jivesoftware.smack.packet.IQ implements Serializable {
	// 发送方:
	private String from;
	private String firstName = "";
	private String lastName = "";
	private String displayName = "";
	private String roomId = "";
	/**
	 * Default number written into the timeout element while status stays 0.
	 */
	private int timeout = 120;
	/**
	 * 0 writes the timeout, 1 writes accept, and 2 adds the error. Any other value writes only
	 * mucroom.
	 */
	private int status = 0;

	/**
	 * These accessors read and write this class's own from field, which equals and hashCode depend
	 * on.
	 */
	@Override
	public final String getFrom() {
		return this.from;
	}

	@Override
	public final void setFrom(String from) {
		this.from = from;
	}

	@Override
	public final String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<query xmlns='").append("urn:xmpp:belrito:guestclient:query").append("'>");
		if (1 == this.status) {
			builder.append("<accept>true</accept>");
		} else if (this.status == 0) {
			builder.append("<timeout>");
			builder.append(this.timeout);
			builder.append("</timeout>");
		}
		builder.append("<mucroom>");
		// Appended as stored. Values that GuestQueryProvider parsed were already XML-escaped
		// there.
		builder.append(this.roomId);
		builder.append("</mucroom></query>");
		// The error element is appended after the closing query tag, so it sits beside the query,
		// not inside it.
		if (2 == this.status) {
			builder
					.append(" <error type=\"auth\"><not-authorized xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error>");
		}
		return builder.toString();
	}

	public final String getFirstName() {
		return this.firstName;
	}

	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public final String getLastName() {
		return this.lastName;
	}

	public final void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public final String getDisplayName() {
		if (!TextUtils.isEmpty(this.displayName)) {
			return this.displayName;
		}
		// Falls back to the two name parts joined by a space. "Ann" and "Lee" give "Ann Lee", and
		// two empty parts give a single space.
		return this.firstName + " " + this.lastName;
	}

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public final String getRoomId() {
		return this.roomId;
	}

	public final void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public final int getTimeout() {
		return this.timeout;
	}

	public final void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

	@Override
	public final boolean equals(Object object) {
		boolean result = false;
		if ((object != null) && ((object instanceof GuestQueryIq))) {
			GuestQueryIq other = (GuestQueryIq) object;
			if ((this.roomId.equals(other.roomId)) && (this.from.equals(other.from))
					&& (this.status == other.status))
				result = true;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		// Sums the same three fields that equals compares, so equal objects get equal hashes.
		return 17 + this.roomId.hashCode() + this.from.hashCode() + this.status;
	}
}
