package com.belrito.android.common.callbacks;

import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * Notification of observer events.
 */
public interface ViewListener {

    /**
     * Called when the shown call log entry was removed.
     *
     * @param state the removed entry.
     */
    void onCallLogRemoved(CallLogEntry state);
}
