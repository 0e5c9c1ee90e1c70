package com.belrito.android.common.connection;

import com.belrito.android.common.calls.CallEngine;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SIP registration state of the call engine and its listeners. The engine is a stand-in without a
 * SIP stack, so a connect attempt reports calls as unavailable and the manager stays disconnected.
 */
public final class SipConnectionManager {

	private final CallEngine engine;
	private final CopyOnWriteArrayList<SipConnectionListener> listeners =
			new CopyOnWriteArrayList<SipConnectionListener>();
	private boolean voipModeEnabled = true;

	public SipConnectionManager(CallEngine engine) {
		this.engine = engine;
	}

	public void addListener(SipConnectionListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(SipConnectionListener listener) {
		listeners.remove(listener);
	}

	public boolean isConnected() {
		return engine.isRegistered();
	}

	/** Registers with the engine and tells the listeners whether calls are available. */
	public void connect() {
		boolean registered = voipModeEnabled && engine.isRegistered();
		for (SipConnectionListener listener : listeners) {
			if (registered) {
				listener.onSipLoginCompleted();
				listener.onCallFunctionalityAvailable();
			} else {
				listener.onCallFunctionalityUnavailable();
			}
		}
	}

	/** Connects when not connected. */
	public void checkConnection() {
		if (!isConnected()) {
			connect();
		}
	}

	public void refreshRegistration() {
		connect();
	}

	public synchronized void onVoipModeEnabled() {
		voipModeEnabled = true;
	}

	public synchronized void onVoipModeDisabled() {
		voipModeEnabled = false;
	}
}
