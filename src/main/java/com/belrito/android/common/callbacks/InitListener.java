package com.belrito.android.common.callbacks;

/**
 * Init listener should be used when an action needs to occur once, but needs to wait for other, or
 * asynchronous initialization to occur.
 */
public interface InitListener {

    /**
     * Fires when initialization can take place.
     */
    void onTabsChanged();
}
