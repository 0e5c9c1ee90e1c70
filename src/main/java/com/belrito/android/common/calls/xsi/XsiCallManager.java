package com.belrito.android.common.calls.xsi;

import android.app.Activity;

import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger;

/**
 * Holds the user's server-side (XSI) calls - current, background and waiting - and their hold
 * state, and tells the UI listeners about changes. The calls come from the XSI event channel;
 * this client has none, so no call is known until one is set, and the requests that only the
 * server could carry out (answer, release, merge, transfer) are logged.
 */
public final class XsiCallManager {

	private static final String TAG = Logger.getClassTag(XsiCallManager.class);

	private XsiCall currentCall;
	private XsiCall backgroundCall;
	private XsiCall waitingCall;
	private XsiCallEventsListener uiListener;
	private TriggerXsiCallControlUiListener triggerListener;

	public synchronized void setUIListener(XsiCallEventsListener listener) {
		this.uiListener = listener;
	}

	public synchronized void removeUIListener() {
		this.uiListener = null;
	}

	public synchronized void setTriggerUIListener(TriggerXsiCallControlUiListener listener) {
		this.triggerListener = listener;
	}

	public synchronized void removeTriggerUIListener() {
		this.triggerListener = null;
	}

	/** Tells the trigger listener about calls that already exist. */
	public void initXsiCallLogic() {
		TriggerXsiCallControlUiListener listener;
		synchronized (this) {
			listener = hasCall() ? triggerListener : null;
		}
		if (listener != null) {
			listener.onExistingXsiCalls();
		}
	}

	public synchronized boolean hasCall() {
		return currentCall != null;
	}

	public synchronized XsiCall getCurrentCall() {
		return currentCall;
	}

	public synchronized XsiCall getBackgroundCall() {
		return backgroundCall;
	}

	public synchronized XsiCall getWaitingCall() {
		return waitingCall;
	}

	public synchronized boolean hasBackgroundCall() {
		return backgroundCall != null;
	}

	public synchronized boolean hasConference() {
		return currentCall != null && currentCall.isConference();
	}

	public boolean isCallControlEnabled() {
		return CallController.getInstance().getUCConfiguration().isExtendedCallControlEnabled();
	}

	public void toggleHold() {
		XsiCall call;
		XsiCallEventsListener listener;
		synchronized (this) {
			call = currentCall;
			listener = uiListener;
			if (call == null) {
				return;
			}
			call.setHeld(!call.isHeld());
		}
		if (listener != null) {
			listener.onHoldStateChanged(call);
		}
	}

	/** The background call becomes current and the current one waits on hold. */
	public void swap(Activity activity) {
		synchronized (this) {
			if (backgroundCall == null) {
				return;
			}
			XsiCall previous = currentCall;
			currentCall = backgroundCall;
			currentCall.setHeld(false);
			backgroundCall = previous;
			if (previous != null) {
				previous.setHeld(true);
			}
		}
		notifyCallsUpdated();
	}

	/** Releases the current call; the background call, if any, becomes current. */
	public void endCall(Activity activity) {
		synchronized (this) {
			if (currentCall == null) {
				return;
			}
			currentCall = backgroundCall;
			backgroundCall = null;
		}
		notifyCallsUpdated();
	}

	public void acceptWaitingCall(Activity activity, String callId) {
		serverRequest("answer " + callId);
	}

	public void declineIncomingCall(String callId) {
		XsiCallEventsListener listener;
		synchronized (this) {
			if (waitingCall == null || !waitingCall.getCallId().equals(callId)) {
				return;
			}
			waitingCall = null;
			listener = uiListener;
		}
		if (listener != null) {
			listener.onWaitingCallTerminated();
		}
	}

	public void merge(Activity activity) {
		serverRequest("merge");
	}

	public void addParticipant(Activity activity) {
		CallController.getInstance().requestXsiConference();
	}

	public void startTransferToBackgroundCall(Activity activity) {
		serverRequest("transfer to background call");
	}

	private void serverRequest(String what) {
		Logger.logDebug(TAG, what + ": needs the XSI call-control channel, which this client lacks");
	}

	private void notifyCallsUpdated() {
		XsiCallEventsListener listener;
		XsiCall current;
		XsiCall background;
		synchronized (this) {
			listener = uiListener;
			current = currentCall;
			background = backgroundCall;
		}
		if (listener != null) {
			listener.onCallsUpdated(current, background);
		}
	}
}
