package com.belrito.android.common.callbacks;

/**
 * Listener for when a related name is used.
 */
public interface NameListener {

    /**
     * Fires when a name needs to be set.
     *
     * @param name name
     */
    void onName(String name);
}
