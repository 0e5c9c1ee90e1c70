package com.belrito.android.common.connection;

/**
 * Outcomes of the chat server session, reported by the session owner.
 */
public interface ConnectionStateListener {

    void onConnected();

    void onReconnected();

    void onConnectionFailed();

    void onUnauthorised();

    void onConnectionLost();

    void onDisconnected();
}
