package com.belrito.android.common.callbacks;

/**
 * Listener for a component's life cycle.
 */
public interface LifecycleListener {

    /**
     * Fires when the object should start.
     */
    void onComponentStart();

    /**
     * Fires when the object should stop.
     */
    void onComponentStop();
}
