package com.belrito.android.common.callbacks;

/**
 * Lister for notifying name changes.
 */
public interface TextListener {

    /**
     * Change notification.
     *
     * @param name name representing the source.
     */
    void onName(String name);
}
