package com.belrito.android.common.callbacks;

import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.b.entity.NamedEntry;

/**
 * Notified when a contact or directory entry is updated, or the contacts are reloaded.
 */
public interface ExtendedListener {

    void updateContactInTab(NamedEntry entry);

    void updateContactEntry(ListDataEntry contactInfo);

    void refreshContactsTab();
}
