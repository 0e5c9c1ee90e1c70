package com.belrito.android.contacts;

import com.belrito.android.common.callbacks.RefreshListener;
import com.belrito.xmpp.android.iq.ClientInfo;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The user's own presence: status code, location and status message, and whether presence
 * tracking runs or is paused while the screen is off.
 */
public class PresenceManager {

    /** Status code of an available user (the XMPP presence state values of XmppContact). */
    public static final int STATUS_AVAILABLE = 0;

    private final CopyOnWriteArrayList<RefreshListener> listeners = new CopyOnWriteArrayList<RefreshListener>();
    private volatile int status = STATUS_AVAILABLE;
    private volatile String location;
    private volatile String statusMessage;
    private volatile boolean paused;

    public PresenceManager() {
        clientInfo().getListenerRegistry().addRosterListener(new OwnStatusWatcher());
    }

    private static ClientInfo clientInfo() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance());
    }

    public void addListener(RefreshListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(RefreshListener listener) {
        listeners.remove(listener);
    }

    public int getStatus() {
        return status;
    }

    public String getLocation() {
        return location;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Stores the own presence, tells the listeners and sends it to the chat server: status 1 is
     * away, 2 busy (dnd), any other available.
     */
    public void setPresence(int status, String statusMessage, String location) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.location = location;
        notifyListeners();
        clientInfo().getSessionManager().setPresence(status == 1 ? Presence.Mode.away
                : status == 2 ? Presence.Mode.dnd : Presence.Mode.available, statusMessage);
    }

    /** Sign-out: the next sign-in starts available, with no status message, location or free text. */
    public void clear() {
        status = STATUS_AVAILABLE;
        statusMessage = null;
        location = null;
        clientInfo().getConfig().setFreeText("");
        clientInfo().getSessionManager().clearMode();
    }

    /** Presence is tracked while the chat session is up. */
    public boolean isRunning() {
        return ClientInfo.getInstance(ClientCommonApplication.getInstance()).getSessionManager().isConnected();
    }

    /** While paused (screen off) listeners are not told about changes. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        notifyListeners();
    }

    private void notifyListeners() {
        if (paused) {
            return;
        }
        for (RefreshListener listener : listeners) {
            listener.invalidateMenuOnUiThread();
        }
    }

    /**
     * PubSubStatusSync hands the status text of the own presence-status node to the roster
     * listeners as a presence of the own JID.
     */
    private final class OwnStatusWatcher implements RosterListener {
        @Override
        public void presenceChanged(Presence presence) {
            if (StringUtils.parseBareAddress(presence.getFrom()).equals(clientInfo().getAccount().getJid())) {
                statusMessage = presence.getStatus();
                notifyListeners();
            }
        }

        @Override
        public void entriesAdded(Collection<String> addresses) {
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
        }
    }
}
