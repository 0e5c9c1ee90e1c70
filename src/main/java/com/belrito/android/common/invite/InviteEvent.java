package com.belrito.android.common.invite;

/**
 * Invite data holder.
 */
public final class InviteEvent {
	/** The type: 0 for a presence request, 1 for a room invite. */
	private int type;

	/** The room. */
	private String room;

	/** The inviter. */
	private String inviter;
	/** The password. */
	private String password;

	/** The name. */
	private String name;

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public final int getType() {
		return this.type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type
	 *            the type
	 */
	public final void setType(final int type) {
		this.type = type;
	}

	/**
	 * Gets the room.
	 *
	 * @return the room
	 */
	public final String getRoom() {
		return this.room;
	}

	/**
	 * Sets the room.
	 *
	 * @param roomJid
	 *            the room jid
	 */
	public final void setRoom(final String roomJid) {
		this.room = roomJid;
	}

	/**
	 * Gets the inviter.
	 *
	 * @return the inviter
	 */
	public final String getInviter() {
		return this.inviter;
	}

	/**
	 * Sets the inviter.
	 *
	 * @param inviterJid
	 *            the inviter jid
	 */
	public final void setInviter(final String inviterJid) {
		this.inviter = inviterJid;
	}

	/**
	 * Sets the password.
	 *
	 * @param password
	 *            the new password
	 */
	public final void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name
	 *            the name
	 */
	public final void setName(final String name) {
		this.name = name;
	}

	/* @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public final boolean equals(final Object o) {
		// An event whose inviter is null equals nothing, not even itself, so such events are never
		// treated as duplicates.
		boolean equals = false;
		if (o instanceof InviteEvent) {
			InviteEvent inviteEvent = (InviteEvent) o;
			if (type != inviteEvent.type) {
				return false;
			}
			if (inviter == null || !inviter.equals(inviteEvent.inviter)) {
				return false;
			}
			// room invites must also match the room
			if (type == 1
					&& (room == null || !room.equals(inviteEvent.room))) {
				return false;
			}
			equals = true;
		}
		return equals;
	}

	/* @see java.lang.Object#hashCode() */
	@Override
	public final int hashCode() {
		// Example: type 0 with null inviter and null room hashes to 29.
		return type + 29
				+ (inviter == null ? 0 : inviter.hashCode())
				+ (room == null ? 0 : room.hashCode());
	}
}
