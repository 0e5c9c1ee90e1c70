package com.belrito.android.common.callbacks;

/**
 * Listener used by anything that needs a refresh notification.
 */
public interface RefreshListener {

    /**
     * Will be called when the refresh should occur.
     */
    void invalidateMenuOnUiThread();
}
