package com.belrito.android.common.connection;

import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppSettings;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SIP registration state of the call engine and its listeners: connect registers the provisioned
 * SIP account (none while VoIP mode is off), and the engine's report reaches the listeners.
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

	/** Registers with the engine, which reports to onRegistrationChanged. */
	public void connect() {
		AppSettings settings = CallController.getInstance().getUCConfiguration();
		boolean account = voipModeEnabled && settings != null && settings.hasSipCredentials();
		engine.register(account ? settings.getSipUserName() : null);
	}

	/** Tells the listeners whether calls are available. */
	public void onRegistrationChanged(boolean registered) {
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
