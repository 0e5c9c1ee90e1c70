package com.belrito.android.common.callbacks;

/**
 * String listener which can handle error.
 */
public interface ErrorTextListener {

    /**
     * Fires on error.
     *
     * @param message error message
     */
    void onError(String message);
}
