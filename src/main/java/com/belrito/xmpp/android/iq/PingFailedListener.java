package com.belrito.xmpp.android.iq;

/**
 * Told when the server stops answering XEP-0199 pings.
 */
public interface PingFailedListener {

    void pingFailed();
}
