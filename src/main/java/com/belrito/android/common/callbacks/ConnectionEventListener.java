package com.belrito.android.common.callbacks;

/**
 * Listener for changes of the chat server connection shown by the UI.
 */
public interface ConnectionEventListener {

    /** The connection went down or is being taken down. */
    void onConnectionDropped();

    /** The connection state changed; the UI should show the current state. */
    void onConnectionRestored();

    /** A reconnect attempt failed. */
    void onXmppConnectFailed();

    /** A reconnect attempt succeeded. */
    void onXmppConnected();
}
