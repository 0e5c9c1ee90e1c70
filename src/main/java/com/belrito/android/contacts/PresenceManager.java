package com.belrito.android.contacts;

import com.belrito.android.common.callbacks.RefreshListener;
import com.belrito.xmpp.android.iq.ClientInfo;

import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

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

    /** Stores the own presence and tells the listeners. */
    public void setPresence(int status, String statusMessage, String location) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.location = location;
        notifyListeners();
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
}
