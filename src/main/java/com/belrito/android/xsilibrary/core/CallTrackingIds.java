/*
 * Pairs a call id with an external tracking id; both are assigned only in the constructor.
 */
package com.belrito.android.xsilibrary.core;

public final class CallTrackingIds {
	private String callId = null;
	private String extTrackingId = null;
	
	public CallTrackingIds(String callId, String extTrackingId) {
		this.callId = callId;
		this.extTrackingId = extTrackingId;
	}
}
