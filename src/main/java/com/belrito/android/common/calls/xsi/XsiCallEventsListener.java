package com.belrito.android.common.calls.xsi;

/**
 * Receives the changes of the server-side (XSI) calls.
 */
public interface XsiCallEventsListener {

	void onHoldStateChanged(XsiCall call);

	void onCallsUpdated(XsiCall currentCall, XsiCall backgroundCall);

	void onTimeChanged(String clockTime);

	void onWaitingCallTerminated();
}
