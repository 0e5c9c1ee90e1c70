package com.belrito.android.common.callbacks;

/**
 * Manages call state.
 */
public interface CallStateListener {

    /**
     * Runs a call command: 0 call pull, 1 call park retrieve, 2 VoIP mode switch.
     *
     * @param commandId command
     */
    void onCallCommand(int commandId);

    /**
     * Used when the current call view should close.
     */
    void closeCurrentCallView();

    /**
     * Used when no call is selected any more.
     */
    void clearSelectedCall();
}
