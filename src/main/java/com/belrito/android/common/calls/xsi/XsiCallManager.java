package com.belrito.android.common.calls.xsi;

import android.app.Activity;

import com.belrito.android.common.callbacks.CallStateListener;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the user's server-side (XSI) calls - current, background and waiting - and their hold
 * state, and tells the UI listeners about changes. The calls are read from the XSI server (the
 * user's calls on all devices) when the main screen starts listening and after each request;
 * hold, swap, answer, release, merge and transfer are XSI call actions, sent off the main thread.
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

	/** Reads the user's calls from the server; the trigger listener hears of any there are. */
	public void initXsiCallLogic() {
		send(null);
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

	/** A held call is taken back (Talk), any other is held. */
	public void toggleHold() {
		XsiCall call = getCurrentCall();
		if (call != null) {
			send(new String[] {call.getCallId(), call.isHeld() ? "Talk" : "Hold"});
		}
	}

	/** The background call is taken (Talk); the server holds the current one. */
	public void swap(Activity activity) {
		XsiCall call = getBackgroundCall();
		if (call != null) {
			send(new String[] {call.getCallId(), "Talk"});
		}
	}

	/** Releases the current call; the background call, if any, becomes current. With none, the call view closes. */
	public void endCall(Activity activity) {
		XsiCall call = getCurrentCall();
		if (call != null) {
			send(new String[] {call.getCallId(), null});
		} else if (activity instanceof CallStateListener) {
			((CallStateListener) activity).closeCurrentCallView();
		}
	}

	public void acceptWaitingCall(Activity activity, String callId) {
		send(new String[] {callId, "Answer"});
	}

	public void declineIncomingCall(String callId) {
		send(new String[] {callId, null});
	}

	/** Joins the current and background calls in a conference. */
	public void merge(Activity activity) {
		XsiCall current = getCurrentCall();
		XsiCall background = getBackgroundCall();
		if (current != null && background != null) {
			send(new String[] {current.getCallId(), background.getCallId(), "Conference"});
		}
	}

	public void addParticipant(Activity activity) {
		CallController.getInstance().requestXsiConference();
	}

	/** Consultative transfer: the current call's party is connected to the background call's. */
	public void startTransferToBackgroundCall(Activity activity) {
		XsiCall current = getCurrentCall();
		XsiCall background = getBackgroundCall();
		if (current != null && background != null) {
			send(new String[] {current.getCallId(), "TransferConsult?targetCallId=" + background.getCallId()});
		}
	}

	/** Blind transfer of the current call to a number chosen for it. */
	public void transferTo(String number) {
		XsiCall call = getCurrentCall();
		if (call != null) {
			send(new String[] {call.getCallId(), "BlindTransfer?address=" + number});
		}
	}

	/** A participant chosen for the conference is called; the server holds the conference. */
	public void dial(String number) {
		send(new String[] {number, "new"});
	}

	/**
	 * Sends the request off the main thread - {callId, action}, {callId, null} to release,
	 * {number, "new"} to dial, {callId, callId, "Conference"} to join - then reads the calls
	 * again and tells the listeners. A null request only reads the calls.
	 */
	private void send(final String[] request) {
		final XsiClient client = CallController.getInstance().getXsiRequestManager();
		if (client == null) {
			return;
		}
		new Thread("xsi-calls") {
			@Override
			public void run() {
				try {
					if (request == null) {
						// read only
					} else if (request.length == 3) {
						client.conference(Arrays.asList(request[0], request[1]));
					} else if ("new".equals(request[1])) {
						client.dialCall(request[0]);
					} else if (request[1] == null) {
						client.releaseCall(request[0]);
					} else {
						client.callAction(request[0], request[1]);
					}
					load(client.getCalls());
				} catch (XsiException e) {
					Logger.logDebug(TAG, "XSI call request failed: " + e);
					notifyCallsUpdated();
					return;
				}
				TriggerXsiCallControlUiListener trigger;
				synchronized (XsiCallManager.this) {
					trigger = hasCall() ? triggerListener : null;
				}
				if (trigger != null) {
					trigger.onExistingXsiCalls();
				}
				notifyCallsUpdated();
			}
		}.start();
	}

	/**
	 * Current is the first call talking (else held, else ringing), background the first other
	 * answered call, waiting the first other ringing call.
	 */
	private synchronized void load(List<String[]> calls) {
		currentCall = null;
		backgroundCall = null;
		waitingCall = null;
		for (String state : new String[] {"Active", "RemoteHeld", "Held", "Alerting"}) {
			for (String[] call : calls) {
				if (currentCall == null && state.equals(call[1])) {
					currentCall = toCall(call);
				}
			}
		}
		for (String[] call : calls) {
			if (currentCall == null || call[0].equals(currentCall.getCallId())) {
				continue;
			}
			if (!"Alerting".equals(call[1]) && backgroundCall == null) {
				backgroundCall = toCall(call);
			} else if ("Alerting".equals(call[1]) && waitingCall == null) {
				waitingCall = toCall(call);
			}
		}
	}

	private static XsiCall toCall(String[] call) {
		String number = call[3] == null ? "" : call[3].startsWith("tel:") ? call[3].substring(4) : call[3];
		XsiCall xsiCall = new XsiCall(call[0], call[2] != null ? call[2] : number, number,
				Boolean.parseBoolean(call[4]), "Alerting".equals(call[1]));
		xsiCall.setHeld("Held".equals(call[1]));
		xsiCall.setRemotelyHeld("RemoteHeld".equals(call[1]));
		return xsiCall;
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
