package com.belrito.android.contacts;

/**
 * Indicates a chat state entry.
 */
public interface ChatStateListener {

    /**
     * Adds a new state entry.
     *
     * @param stateEntry
     *            state entry
     */
    void onStateChanged(String stateEntry);

    /**
     * Remove a state.
     *
     * @param stateEntry
     *            state entry
     */
    void onStateRemoved(String stateEntry);

}
