package com.belrito.android.contacts;

/**
 * Indicates app has logged out
 */
public interface LogoutListener {
    /**
     * Notifies when app logs out
     */
    void onConnectionDropped();
}
