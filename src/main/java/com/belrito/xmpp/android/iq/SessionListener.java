/*
 * Declares the callbacks a session reports through. They cover lifecycle events (started,
 * connected, reconnecting, closed, cleared), results such as guest queries, loaded presence rules,
 * contact lists and room status, incoming messages, presence and toggle changes, uploaded files,
 * and errors. Implementations receive these as parameter values, including the GuestQueryIq and
 * PresenceRule types defined in this package.
 */
package com.belrito.xmpp.android.iq;

import com.belrito.android.xsilibrary.conference.ConferenceNumber;
import com.belrito.xmpp.android.database.ContactInfo;
import com.belrito.xmpp.android.extended.ExtendedContactStore;

import java.util.ArrayList;
import java.util.Collection;

public interface SessionListener {
	public void onStarted();

	public void onGuestQueryResult(GuestQueryIq guestQuery);

	public void onStatusReceived(Room room);

	public void onConferenceReceived(ExtendedContactStore contactStore);

	public void onError(Exception exception);

	public void onPresenceUpdated(String cpePresenceType, String currentState, int duration);

	public void onMessageReceived(String from, String body, String account);

	public void onToggleChanged(String account, boolean isEnable);

	public void onFileUploaded(String name, byte[] data, String type,
			ConferenceNumber conferenceNumber);

	public void onListReceived(ArrayList<ContactInfo> contacts);

	public void onStateChanged(boolean state);

	public void onStatusSent(Room room);

	public void onRulesLoaded(ArrayList<PresenceRule> rules);

	public void onRosterChanged(Collection<org.jivesoftware.smackx.muc.HostedRoom> entries);

	public void onConnected();

	public void onReconnecting();

	public void onClosed();

	public void onCleared();

	public void onClearedFor(String id);

	public void onAddressBookChanged(ExtendedContactStore addressBook);
}
