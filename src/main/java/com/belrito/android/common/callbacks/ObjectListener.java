package com.belrito.android.common.callbacks;

import com.belrito.xmpp.android.b.entity.NamedEntry;

/**
 * Listener for generic objects.
 */
public interface ObjectListener {

    /**
     * Fires when the listener is notified with an Object.
     *
     * @param object object.
     */
    void onObject(Object object);

    /**
     * Fires when the listener is notified with an XMPP Entry.
     *
     * @param XmppEntry XMPP entry.
     */
    void onXmppEvent(NamedEntry XmppEntry);
}
