/*
 * Holds one server-side call's id, remote party and conference flag, all fixed at construction,
 * plus alerting, held and remotely-held flags. Only code in this package can change the hold flags
 * after construction, and isActive derives the talking state from all three state flags.
 */
package com.belrito.android.common.calls.xsi;

/**
 * Snapshot of one server-side (XSI) call of the user: id, remote party and state flags.
 */
public final class XsiCall {

	private final String callId;
	private final String displayName;
	private final String displayNumber;
	private final boolean conference;
	private boolean alerting;
	private boolean held;
	private boolean remotelyHeld;

	public XsiCall(String callId, String displayName, String displayNumber, boolean conference, boolean alerting) {
		this.callId = callId;
		this.displayName = displayName;
		this.displayNumber = displayNumber;
		this.conference = conference;
		this.alerting = alerting;
	}

	public String getCallId() {
		return callId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public boolean isConference() {
		return conference;
	}

	public boolean isAlerting() {
		return alerting;
	}

	/** Answered and not held by either side. */
	public boolean isActive() {
		// Example: a call that was answered and is then held by the remote side has alerting
		// false, held false and remotelyHeld true, so this returns false.
		return !alerting && !held && !remotelyHeld;
	}

	public boolean isHeld() {
		return held;
	}

	void setHeld(boolean held) {
		this.held = held;
	}

	public boolean isRemotelyHeld() {
		return remotelyHeld;
	}

	void setRemotelyHeld(boolean remotelyHeld) {
		this.remotelyHeld = remotelyHeld;
	}

}
