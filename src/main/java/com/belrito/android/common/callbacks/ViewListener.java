package com.belrito.android.common.callbacks;

import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * Notification of observer events.
 */
public interface ViewListener {

    /**
     * Called when the view should be shown.
     */
    void onViewShown();

    /**
     * Called when the view should refresh the underlying data, passing in any state data.
     *
     * @param state item state data.
     */
    void onViewUpdated(CallLogEntry state);
}
