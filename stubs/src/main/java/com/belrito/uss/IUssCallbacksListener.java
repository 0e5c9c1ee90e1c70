/*
 * Stand-in for the screen-sharing (USS) client library's listener (outside code no registry serves).
 */
package com.belrito.uss;

/**
 * Events of a screen-sharing session. States: 0 stopped, 1 connected, 6 receiving, 8 stopping,
 * 9 ended; a nonzero reason is an error.
 */
public interface IUssCallbacksListener {

    void onStateChanged(int state, int reason, String roomName);

    void onRatioUpdated(double ratio, String roomName);

    void onSharerInfoUpdate(int sharerId, String sharerName, String roomName);
}
