package com.belrito.android.common.callbacks;

/**
 * String callback.
 */
public interface StringCallback {

    /**
     * Fires with the resulting string.
     *
     * @param string string
     */
    void onString(String string);
}
