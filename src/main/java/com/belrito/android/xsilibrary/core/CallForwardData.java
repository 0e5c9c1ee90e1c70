package com.belrito.android.xsilibrary.core;

/**
 * State of a forwarding-like service (do not disturb, call forwarding, remote office, number
 * hiding): enabled flag, target number, ring-splash flag and number of rings.
 */
public final class CallForwardData {

	private final boolean enabled;
	private final String number;
	private final boolean ringSplash;
	private final int ringCount;

	public CallForwardData(boolean enabled, String number, boolean ringSplash, int ringCount) {
		this.enabled = enabled;
		this.number = number;
		this.ringSplash = ringSplash;
		this.ringCount = ringCount;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Null when the service has no number. */
	public String getNumber() {
		return number;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public int getRingCount() {
		return ringCount;
	}
}
