/*
 * Callback that receives a single int value through onIntValue.
 */
package com.belrito.android.common.callbacks;

public interface IntListener {

    void onIntValue(int value);

}
