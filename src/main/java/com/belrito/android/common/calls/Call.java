package com.belrito.android.common.calls;

/**
 * One call as the UI sees it: id, remote party, direction, state and the hold, mute and video
 * flags. CallController owns the instances and changes their state.
 */
public final class Call {

	/** Outgoing call placed, no answer yet. */
	public static final int STATE_DIALING = 1;
	/** Incoming call ringing while no other call is active. */
	public static final int STATE_INCOMING = 2;
	/** Call answered (connected). */
	public static final int STATE_ACTIVE = 3;
	/** Incoming call waiting behind an active call. */
	public static final int STATE_WAITING = 4;

	private final int id;
	private final String displayName;
	private final String displayNumber;
	private final boolean outgoing;
	private final boolean video;
	private int state;
	private boolean onHold;
	private boolean remoteHold;
	private boolean muted;
	private String securityLevel = "";

	public Call(int id, String displayName, String displayNumber, boolean outgoing, boolean video, int state) {
		this.id = id;
		this.displayName = displayName;
		this.displayNumber = displayNumber;
		this.outgoing = outgoing;
		this.video = video;
		this.state = state;
	}

	public int getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public boolean isOutgoing() {
		return outgoing;
	}

	public boolean isVideo() {
		return video;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** True once the call has been answered. */
	public boolean isAccepted() {
		return state == STATE_ACTIVE;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}

	public boolean isRemoteHold() {
		return remoteHold;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public String getSecurityLevel() {
		return securityLevel;
	}

	/** The level the call runs at: the user's level in force (SecurityClassificationManager). */
	public void setSecurityLevel(String securityLevel) {
		this.securityLevel = securityLevel;
	}

}
