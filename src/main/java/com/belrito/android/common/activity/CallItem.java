package com.belrito.android.common.activity;

/**
 * Row of the current-calls list: call id and the name shown.
 */
public final class CallItem {

	private final int callId;
	private final String name;

	public CallItem(int callId, String name) {
		this.callId = callId;
		this.name = name;
	}

	public int getCallId() {
		return callId;
	}

	public String getName() {
		return name;
	}
}
