package com.belrito.android.common.callbacks;

/**
 * Listener for a component's life cycle.
 */
public interface LifecycleListener {

    /**
     * Fires when the contacts changed.
     */
    void onContactsChanged();

    /**
     * Fires when the contacts were reset.
     */
    void onContactsReset();
}
