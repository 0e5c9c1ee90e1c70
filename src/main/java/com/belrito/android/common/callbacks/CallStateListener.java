package com.belrito.android.common.callbacks;

import com.belrito.xmpp.android.iq.Room;

/**
 * Manages call state.
 */
public interface CallStateListener {

    /**
     * Indicates the call has started.
     */
    void onCallStarted();

    /**
     * Used when the conference room of the call is updated.
     *
     * @param conference new conference
     */
    void onCallUpdate(Room conference);

    /**
     * Used when the duration of the call should be established.
     *
     * @param duration call duration
     */
    void onCallDetails(String duration, String localAddress, String localDisplayName, int callType);

    /**
     * Fires when the call has been muted or unmuted.
     *
     * @param muted {@code true} if muted, else {@code false} (unmuted).
     */
    void onCallMuted(boolean muted);

    /**
     * Used when the call has ended.
     */
    void onCallEnded();
}
