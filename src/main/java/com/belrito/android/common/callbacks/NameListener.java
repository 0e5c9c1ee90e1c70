package com.belrito.android.common.callbacks;

/**
 * Listener for when a related name is used.
 */
public interface NameListener {

    /**
     * Fires when the contact was added as a buddy.
     */
    void onBuddyAdded();
}
