package com.belrito.android.contacts;

/**
 * Indicates an app must wake
 */
public interface WakeListener {
    /**
     * Triggers app wake
     */
    void onWake();
}
