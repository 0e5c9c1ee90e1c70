/*
 * Immutable value object for the number chooser: the public constructors give either the neutral
 * mode or an active request. Both go through the private constructor, which sets every field.
 */
package com.belrito.android.common.calls.controller;

/**
 * A number-chooser request. The no-argument form is the neutral mode: no chooser open.
 */
public final class ChooserMode implements ICallRequestMode {

	private final boolean chooser;
	private final int requestType;
	private final int callType;
	private final int callId;

	public ChooserMode() {
		this(false, 0, 0, -1);
	}

	public ChooserMode(int requestType, int callType, int callId) {
		// Any request built from a request type, call type and call id turns the chooser flag on.
		// The three values are stored without checks.
		this(true, requestType, callType, callId);
	}

	private ChooserMode(boolean chooser, int requestType, int callType, int callId) {
		this.chooser = chooser;
		this.requestType = requestType;
		this.callType = callType;
		this.callId = callId;
	}

	@Override
	public boolean isModeChooser() {
		return chooser;
	}

	@Override
	public int getRequestType() {
		return requestType;
	}

	@Override
	public int getCallType() {
		return callType;
	}

	@Override
	public int getCallId() {
		return callId;
	}
}
