package com.belrito.android.common.connection;

/**
 * Listener for the end of a login or a logout.
 */
public interface ReconnectListener {

    void onLoginFinished();

    void onLoggedOut();
}
