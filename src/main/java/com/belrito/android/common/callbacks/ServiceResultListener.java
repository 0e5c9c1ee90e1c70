package com.belrito.android.common.callbacks;

import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.xmpp.android.b.entity.NamedEntry;

/**
 * Listens for a resultant action from service.
 */
public interface ServiceResultListener {

    /**
     * If an Xsi contact was returned.
     *
     * @param contact contact
     */
    void onXsiResult(Contact contact);

    /**
     * If an XMPP contact was returned.
     *
     * @param contact contact
     */
    void onXmppResult(NamedEntry contact);

}
