package com.belrito.android.common.callbacks;

import com.belrito.xmpp.android.extended.ContactGroup;

/**
 * Notified when a contact group is added, updated or removed.
 */
public interface ExtendedListener {

    void onExtendedAdded(ContactGroup contactGroup);

    void onExtendedUpdated(ContactGroup contactGroup);

    void onExtendedRemoved(ContactGroup contactGroup);
}
