package com.belrito.android.common.view.listener;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * Listener that keeps track of call, contact and stream updates.
 */
public interface CallEventListener {

    /**
     * Called when all calls, screens and streams must be cleared
     */
    void onAllCleared();

    /**
     * Called when there's a call update
     * 
     * @param call Call
     */
    void onCallUpdated(Call call);

    /**
     * Called when there's a XSI update
     *
     * @param entry CallLogEntry
     */
    void onXsiEvent(CallLogEntry entry);

}
