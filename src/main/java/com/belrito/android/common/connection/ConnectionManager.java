/*
 * Tracks the app's connection state through one lazily created ReconnectManager, which receives
 * both listener lists, so it and this class share them. Navigation listeners hear onNavigateBack
 * when an attempt ends. Push availability is a volatile flag, and registration results also switch
 * chat push in ReconnectManager.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.callbacks.ConnectionEventListener;
import com.belrito.android.common.callbacks.NavigationListener;
import com.belrito.ums.UmsManager;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Owns the chat connection state machine (ReconnectManager), its listeners, the push state
 * and the UMS client hand-out.
 */
public class ConnectionManager {

    /**
     * Guarded by synchronizing on the list itself. The same list object is handed to
     * ReconnectManager, so additions and removals here change what it holds.
     */
    private final ArrayList<ConnectionEventListener> eventListeners = new ArrayList<ConnectionEventListener>();
    /**
     * Copy-on-write, so notifyAttemptEnded iterates a snapshot and a listener may remove itself
     * inside onNavigateBack without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<NavigationListener> navigationListeners = new CopyOnWriteArrayList<NavigationListener>();
    private ReconnectManager reconnectManager;
    /**
     * Written and read without a lock; volatile makes each write visible to other threads.
     */
    private volatile boolean pushUnavailable;

    public ConnectionManager() {
    }

    /** Created on first use, because it needs the running application. */
    public final synchronized ReconnectManager getReconnectManager() {
        // Checked under the method lock, so two threads calling for the first time still share a
        // single instance.
        if (reconnectManager == null) {
            reconnectManager = new ReconnectManager(eventListeners, navigationListeners);
        }
        return reconnectManager;
    }

    public final void addListener(ConnectionEventListener listener) {
        synchronized (eventListeners) {
            // A listener added twice is stored once.
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    public final void removeListener(ConnectionEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    /** Navigation listeners hear onNavigateBack when a pending connection attempt has ended. */
    public final void addListener(NavigationListener listener) {
        navigationListeners.addIfAbsent(listener);
    }

    public final void removeListener(NavigationListener listener) {
        navigationListeners.remove(listener);
    }

    public final void addListener(ReconnectListener listener) {
        // Registering here creates the ReconnectManager if none exists yet.
        getReconnectManager().addListener(listener);
    }

    public final void removeListener(ReconnectListener listener) {
        getReconnectManager().removeListener(listener);
    }

    /** First login of a session. */
    public final void connect() {
        ReconnectManager manager = getReconnectManager();
        manager.setConnecting();
        manager.connect();
    }

    /**
     * On a worker thread: the listeners hear of it through their own runOnUiThread, after the
     * calling screen has finished creating its views.
     */
    public final void reconnect() {
        new Thread("reconnect") {
            @Override
            public void run() {
                getReconnectManager().reconnect();
            }
        }.start();
    }

    public final void logout() {
        getReconnectManager().logout();
    }

    public final void onAppResumed() {
        getReconnectManager().onResume();
    }

    public final void onAppStopped() {
        getReconnectManager().onStop();
    }

    /** True while a login or reconnect is in flight. */
    public final boolean isRestorePending() {
        // Gives the same answer as isConnecting, since both ask ReconnectManager.
        return getReconnectManager().isConnecting();
    }

    public final boolean isConnecting() {
        return getReconnectManager().isConnecting();
    }

    public final boolean hasNetworkConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) ClientCommonApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network counts as offline, so the method
        // returns false instead of failing.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public final boolean isPushUnavailable() {
        return pushUnavailable;
    }

    public final void onPushNotificationReceived() {
        // Clears only the flag; unlike a successful registration, it does not call enableChatPn.
        pushUnavailable = false;
    }

    public final void onPushRegistrationSucceeded() {
        pushUnavailable = false;
        getReconnectManager().enableChatPn();
    }

    /** The reconnect thread retries the registration. */
    public final void onPushRegistrationFailed() {
        pushUnavailable = true;
        getReconnectManager().disableChatPn();
    }

    public final UmsManager getUmsManager() throws Exception {
        // Any failure of the handler's getClient reaches the caller, hence the throws Exception.
        return ClientCommonApplication.getInstance().getPushMessageHandler().getClient();
    }

    public final void clearUmsManager() {
        ClientCommonApplication.getInstance().getPushMessageHandler().resetClient();
    }

    public final void onConnected() {
        // A completed connection ends the attempt whatever ReconnectManager reports.
        notifyAttemptEnded();
    }

    public final void onConnectionStateChanged() {
        // Listeners are told only once ReconnectManager no longer reports connecting. A state
        // change during an ongoing attempt notifies nobody.
        if (!getReconnectManager().isConnecting()) {
            notifyAttemptEnded();
        }
    }

    private void notifyAttemptEnded() {
        for (NavigationListener listener : navigationListeners) {
            listener.onNavigateBack();
        }
    }
}
