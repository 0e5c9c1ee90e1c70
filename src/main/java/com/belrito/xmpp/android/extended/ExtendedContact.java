package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.b.entity.NamedEntry;

import java.util.ArrayList;

/**
 * An address book entry that carries chat addresses.
 */
public abstract class ExtendedContact extends NamedEntry {

	public abstract ArrayList<String> getJids();
}
