package com.belrito.android.common.callbacks;

import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * A variation of the Visitor pattern specific to one type of view.  Given an argument type
 * unknown by a
 * view, the visitor dispatching method would use the provided view to pass to the visitor view.
 * The visitor view would then obtain the information it needs from the call log state object,
 * then perform it's operation with that information.
 */
public interface PairDispatcher {

    /**
     * Method for commanding a visitor view to perform its operation on the event log item.
     *
     * @param visitor visitor view
     * @param state   call log entry
     */
    void showCallLogEntry(CallLogChangedListener visitor, CallLogEntry state);
}
