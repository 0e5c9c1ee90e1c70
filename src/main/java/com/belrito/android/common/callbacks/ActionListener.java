package com.belrito.android.common.callbacks;

/**
 * Listener used by anything that needs an action notification.
 * Used where no parameters are passed along with the notification.
 */
public interface ActionListener {

    /**
     * Will be called when the action should occur.
     */
    void onAction();
}
