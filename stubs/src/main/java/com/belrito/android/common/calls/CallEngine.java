package com.belrito.android.common.calls;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * STAND-IN for the device SIP/media engine, which can't run on this host and is not rebuilt. It
 * does the engine's part without network or media: it registers an account, places, answers,
 * holds, resumes, mutes, transfers and conferences calls, takes DTMF and the camera swap, and
 * reports every change to its listener as the real engine would. The other party's side
 * (ringing, answering, calling in, hanging up) is driven through the remote* methods, by the
 * tests and the start command. Each call that ends is reported to the SIP server side, which the
 * XSI stand-in plays (POST /sip/calllog at the system property callengine.server, by default
 * http://127.0.0.1:8090), so that it logs the call as placed, received or missed. A feature access
 * code (*11 call pull, *88 park retrieve) is dialed at that server (POST /sip/dial), which connects
 * the call to the party it takes over, or refuses it, and the call ends.
 */
public final class CallEngine {

	public static final int STATE_DIALING = 1;
	public static final int STATE_INCOMING = 2;
	public static final int STATE_ACTIVE = 3;

	/** What the engine reports; the app registers one. */
	public interface Listener {
		void onRegistrationChanged(boolean registered);

		void onIncomingCall(int id, String name, String number, boolean video);

		/** State, hold and mute of a call changed. */
		void onCallStateChanged(int id, int state, boolean held, boolean muted);

		void onCallEnded(int id);
	}

	private static final class EngineCall {
		String name;
		String number;
		boolean incoming;
		boolean answered;
		int state;
		boolean held;
		boolean muted;
		boolean video;
		int camera;
		final StringBuilder dtmf = new StringBuilder();
	}

	private final LinkedHashMap<Integer, EngineCall> calls = new LinkedHashMap<Integer, EngineCall>();
	private Listener listener;
	private String account;
	private int nextId = 1;

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	public synchronized boolean isRegistered() {
		return account != null;
	}

	/** Registers the account; a null or empty one unregisters. */
	public void register(String user) {
		synchronized (this) {
			account = user == null || user.length() == 0 ? null : user;
		}
		if (listener != null) {
			listener.onRegistrationChanged(isRegistered());
		}
	}

	/** Places a call and returns its id, or -1 when not registered. */
	public int dial(String number, boolean video) {
		final int id = add(number, video, STATE_DIALING);
		if (id != -1 && number.startsWith("*")) {
			final String query = "/sip/dial?user=" + account + "&number=" + number;
			new Thread("engine-fac") {
				@Override
				public void run() {
					final boolean connected = post(query) == 200;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							if (connected) {
								remoteAnswer(id);
							} else {
								hangup(id);
							}
						}
					});
				}
			}.start();
		}
		return id;
	}

	/** A new call in this state; its id, or -1 when not registered. */
	private synchronized int add(String number, boolean video, int state) {
		if (account == null) {
			return -1;
		}
		EngineCall call = new EngineCall();
		call.number = number;
		call.video = video;
		call.state = state;
		calls.put(nextId, call);
		return nextId++;
	}

	public void answer(int id, boolean video) {
		EngineCall call = call(id);
		if (call != null && call.state == STATE_INCOMING) {
			call.answered = true;
			call.video = video;
			call.state = STATE_ACTIVE;
			changed(id);
		}
	}

	/** Ends, cancels or rejects the call. */
	public void hangup(int id) {
		EngineCall call;
		String user;
		synchronized (this) {
			call = calls.remove(id);
			user = account;
			if (call == null) {
				return;
			}
		}
		if (listener != null) {
			listener.onCallEnded(id);
		}
		logCall(user, call);
	}

	/** Tells the server of the ended call on a thread of its own; a server that is not there is skipped. */
	private static void logCall(final String user, EngineCall call) {
		final String kind = !call.incoming ? "placed" : call.answered ? "received" : "missed";
		final String name = call.name == null ? "" : call.name;
		final String number = call.number;
		new Thread("engine-calllog") {
			@Override
			public void run() {
				try {
					post("/sip/calllog?user=" + URLEncoder.encode(user, "UTF-8") + "&kind=" + kind
							+ "&name=" + URLEncoder.encode(name, "UTF-8") + "&number=" + URLEncoder.encode(number, "UTF-8"));
				} catch (Exception e) {
					// not logged
				}
			}
		}.start();
	}

	/** POSTs to the server's SIP side; its status, or -1 when no server answers. */
	private static int post(String query) {
		try {
			URL url = new URL(System.getProperty("callengine.server", "http://127.0.0.1:8090") + query);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			int status = connection.getResponseCode();
			connection.disconnect();
			return status;
		} catch (Exception e) {
			return -1;
		}
	}

	public void hold(int id, boolean hold) {
		EngineCall call = call(id);
		if (call != null && call.state == STATE_ACTIVE && call.held != hold) {
			call.held = hold;
			changed(id);
		}
	}

	public void mute(int id, boolean mute) {
		EngineCall call = call(id);
		if (call != null && call.muted != mute) {
			call.muted = mute;
			changed(id);
		}
	}

	public void sendDtmf(int id, char digit) {
		EngineCall call = call(id);
		if (call != null && call.state == STATE_ACTIVE) {
			call.dtmf.append(digit);
		}
	}

	/** Switches between front (0) and back (1) camera of a video call. */
	public void swapCamera(int id) {
		EngineCall call = call(id);
		if (call != null && call.video) {
			call.camera = 1 - call.camera;
		}
	}

	/** Blind transfer: the call goes to the number and leaves this device. */
	public void transfer(int id, String number) {
		hangup(id);
	}

	/** Joins the calls into one conference: all are active and off hold. */
	public void conference(int... ids) {
		for (int id : ids) {
			EngineCall call = call(id);
			if (call != null && call.state == STATE_ACTIVE) {
				call.held = false;
				changed(id);
			}
		}
	}

	/**
	 * A call push (type NewCall) wakes the engine for the call it announces, which then comes in
	 * as from remoteCall: from the "sender", at the user part of "passertedIdentity" (the sender
	 * when there is none). Other call pushes change nothing here.
	 */
	public void handleCallPush(HashMap<String, String> data) {
		if ("NewCall".equalsIgnoreCase(data.get("type"))) {
			String number = data.get("passertedIdentity");
			number = number == null || number.isEmpty() ? data.get("sender")
					: number.replaceFirst("^(sips?|tel):", "").replaceFirst("[@;].*$", "");
			remoteCall(data.get("sender"), number, false);
		}
	}

	// The other party's side

	public void remoteAnswer(int id) {
		EngineCall call = call(id);
		if (call != null && call.state == STATE_DIALING) {
			call.state = STATE_ACTIVE;
			changed(id);
		}
	}

	/** Someone calls this device; returns the call's id, or -1 when not registered. */
	public int remoteCall(String name, String number, boolean video) {
		int id = add(number, video, STATE_INCOMING);
		EngineCall call = call(id);
		if (call != null) {
			call.name = name;
			call.incoming = true;
		}
		if (id != -1 && listener != null) {
			listener.onIncomingCall(id, name, number, video);
		}
		return id;
	}

	public void remoteHangup(int id) {
		hangup(id);
	}

	/** The DTMF digits the call has carried. */
	public synchronized String remoteDtmf(int id) {
		EngineCall call = calls.get(id);
		return call == null ? null : call.dtmf.toString();
	}

	/** The camera a video call sends from: 0 front, 1 back. */
	public synchronized int camera(int id) {
		EngineCall call = calls.get(id);
		return call == null ? -1 : call.camera;
	}

	private synchronized EngineCall call(int id) {
		return calls.get(id);
	}

	private void changed(int id) {
		EngineCall call = call(id);
		if (call != null && listener != null) {
			listener.onCallStateChanged(id, call.state, call.held, call.muted);
		}
	}
}
