package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.b.entity.NamedEntry;

import java.util.Collection;

/**
 * What AddressbookWriter needs to write an address book.
 */
public interface AddressBook {

	int getVersion();

	String getTimestamp();

	String toXML();

	ContactGroup getFavorites();

	Collection<ContactGroup> getGroups();

	Collection<NamedEntry> getContacts();
}
