package com.belrito.android.common.callbacks;

import com.belrito.android.contacts.XmppContact;
import com.belrito.xmpp.android.extended.Contact;

/**
 * Listens for a resultant action.
 */
public interface ResultListener {

    /**
     * Two result paths: a plain XMPP contact or an extended contact changed.
     */
    void onXmppContactChanged(XmppContact contact);

    void onExtendedContactChanged(Contact contact);
}
