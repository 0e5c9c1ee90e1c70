package com.belrito.android.common.callbacks;

/**
 * A sink is useful for replacing a string variable in runtime.
 */
public interface StringSink {

    /**
     * Fires when a string needs to be consumed.
     *
     * @param value value
     */
    void consume(String value);
}
