/*
 * SipConnectionManager calls each listener: on registration, login completed then calls available;
 * otherwise, calls unavailable.
 */
package com.belrito.android.common.connection;

/**
 * Receives the SIP registration events.
 */
public interface SipConnectionListener {

	void onSipLoginCompleted();

	void onSipQuickLoginCompleted();

	void onSipLogoutCompleted();

	void onCallFunctionalityAvailable();

	void onCallFunctionalityUnavailable();
}
