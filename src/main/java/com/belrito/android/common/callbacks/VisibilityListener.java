/*
 * Callback pair signalling that something has become visible or hidden.
 */
package com.belrito.android.common.callbacks;

public interface VisibilityListener {

    void onVisible();

    void onHidden();

}
