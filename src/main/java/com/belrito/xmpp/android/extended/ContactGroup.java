package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.b.entity.NamedEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of address book contacts, or the favourites (which has no id and no name).
 */
public final class ContactGroup extends NamedEntry {

	private final ArrayList<NamedEntry> entries = new ArrayList<NamedEntry>();
	private int version;
	private int position = -1;

	public ContactGroup() {
	}

	public final List<NamedEntry> getEntries() {
		return entries;
	}

	public final List<NamedEntry> getMembers() {
		return entries;
	}

	public final void addContact(Contact contact) {
		if (!entries.contains(contact)) {
			entries.add(contact);
		}
	}

	public final void addEntry(Contact contact) {
		addContact(contact);
	}

	public final void removeContact(Contact contact) {
		entries.remove(contact);
	}

	public final void removeEntry(Contact contact) {
		entries.remove(contact);
	}

	/** The q attribute of the stored group. */
	public final void setOrder(int q) {
		this.version = q;
	}

	public final int getVersion() {
		return version;
	}

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int position) {
		this.position = position;
	}

	/** Groups get ids when they are added to a store; only the favourites stay unassigned and unnamed. */
	public final boolean isFavorites() {
		return isUnassigned() && TextUtils.isEmpty(getName());
	}

	public final String getDisplayName() {
		return getName();
	}

	@Override
	public final String getKey() {
		return String.valueOf(getId());
	}

	@Override
	public final String getLabel() {
		return getName();
	}

	/** Like contacts, groups are equal when their ids are, so a group read again from storage matches. */
	@Override
	public final boolean equals(Object other) {
		return other instanceof ContactGroup && ((ContactGroup) other).getId() == getId();
	}

	@Override
	public final int hashCode() {
		return getId();
	}

	@Override
	public final int compareTo(Object other) {
		if (!(other instanceof ContactGroup)) {
			return -1;
		}
		ContactGroup group = (ContactGroup) other;
		if (position != group.position) {
			return position < group.position ? -1 : 1;
		}
		String name = getName() == null ? "" : getName();
		return name.compareToIgnoreCase(group.getName() == null ? "" : group.getName());
	}
}
