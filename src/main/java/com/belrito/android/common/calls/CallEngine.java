package com.belrito.android.common.calls;

import com.belrito.android.log.Logger;

import java.util.HashMap;

/**
 * STAND-IN for the device SIP/media engine. This client has no SIP stack and no media: the engine
 * never registers, dialing only creates the call record in the dialing state (nothing answers it,
 * nothing is sent anywhere), and DTMF, transfer and call pushes are only logged. A real engine
 * replaces this class behind the same methods; CallController keeps the call list either way.
 */
public final class CallEngine {

	private static final String TAG = Logger.getClassTag(CallEngine.class);

	/** Always false: without a SIP stack there is no registration. */
	public boolean isRegistered() {
		return false;
	}

	/** Creates the record of an outgoing call; it stays dialing until it is ended. */
	public Call dial(int id, String number, boolean video) {
		Logger.logDebug(TAG, "dial " + id + (video ? " (video)" : ""));
		return new Call(id, number, number, true, video, Call.STATE_DIALING);
	}

	public void sendDtmf(Call call, char digit) {
		Logger.logDebug(TAG, "DTMF not sent, no media engine: call " + call.getId());
	}

	public void transfer(Call call, String number) {
		Logger.logDebug(TAG, "transfer not sent, no SIP stack: call " + call.getId());
	}

	/** A call push announces an INVITE that only a registered SIP stack could receive. */
	public void handleCallPush(HashMap<String, String> data) {
		Logger.logDebug(TAG, "call push ignored, no SIP stack");
	}
}
