/*
 * Holds an address book of contacts and groups in memory and keeps several lookups in step with
 * the main contact list: by id, by JID, by the last four characters of each phone number, and a
 * list of contacts that have no JID. addContact, removeContact and setContacts are the paths that
 * update the list and these lookups together; edits made straight to the list returned by
 * getContacts reach none of them. Entries without an id get negative temporary ids counting down
 * from -10, and updateTempContactId and updateTempGroupId move an entry to a random unused id from
 * 1 to 1,000,000. As a Smack PrivateData extension it serializes itself through AddressbookWriter
 * under the contact_storage element. downloadState and version decide whether the book counts as
 * loaded or usable.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smackx.packet.PrivateData;

public final class ExtendedContactStore implements PrivateData, AddressBook {

	/**
	 * States for downloadState; isAvailable, isLegacyLoaded and isSchemaValid each test against
	 * LOADED.
	 */
	public static final int IDLE = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	

	/**
	 * Source of temporary ids for unassigned entries, handed out by nextTempId as -10, -11, -12
	 * and so on, so they stay negative.
	 */
	private int tempIdCounter = -10;
	private ArrayList<NamedEntry> contacts = new ArrayList<NamedEntry>();
	/**
	 * Must hold every entry of contacts under its current id; contains and getContact rely on it.
	 */
	private HashMap<Integer, Contact> contactsById = new HashMap<Integer, Contact>();
	
	/**
	 * A JID can belong to several contacts, so each key maps to a list; removeContact and
	 * unindexContactJids delete a key once its list is empty.
	 */
	private HashMap<String, ArrayList<Contact>> contactsByJid = new HashMap<String, ArrayList<Contact>>();
	/**
	 * Keyed by the last four characters of a number, or the whole number when it has four or
	 * fewer, e.g. "0301234567" is filed under "4567". Lists emptied by unindexContactNumbers stay
	 * in the map.
	 */
	private HashMap<String, ArrayList<Contact>> contactsByNumberSuffix = new HashMap<String, ArrayList<Contact>>();
	
	private ArrayList<Contact> contactsWithoutJid = new ArrayList<Contact>();
	private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
	private HashMap<Integer, ContactGroup> groupsById = new HashMap<Integer, ContactGroup>();
	private ContactGroup favorites = new ContactGroup();
	/**
	 * Sent to AddressbookWriter by toXML.
	 */
	private String timestamp = "1970-01-01T00:00:00";
	/**
	 * Starts at the floor that setVersion enforces.
	 */
	private int version = 3;
	private int downloadState = IDLE;
	
	
	public ExtendedContactStore() {	}	

	public final int getDownloadState() {
		return downloadState;
	}

	public final void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}
	
	public final String getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int version) {
		// Values below 3 are raised to 3, e.g. setVersion(1) stores 3, so version is never below
		// 3.
		if (version < 3)
			this.version = 3;
		else
			this.version = version;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final ArrayList<NamedEntry> getContacts() {
		return contacts;
	}

	public final ArrayList<ContactGroup> getGroups() {
		return groups;
	}

	public final ContactGroup getFavorites() {
		return favorites;
	}

	public final Contact getContact(int id) {
		return contactsById.get(id);
	}
	
	/**
	 * Moves a contact from a temporary id to a random unused positive one. The old id key is
	 * dropped even when no contact is found. A favourite is taken out of favorites before setId
	 * and put back afterwards. The contact list, groups and the JID and number lookups hold the
	 * same object, so they need no change.
	 */
	public final void updateTempContactId(Integer tempContactId){
		Contact contact = contactsById.get(tempContactId);
		contactsById.remove(tempContactId);
		if(contact != null){
			if(contact.isFavourite()){
				favorites.removeEntry(contact);
			}
			contact.setId(generateTempId());
			contactsById.put(contact.getId(), contact);
			
			if(contact.isFavourite()){
				favorites.addEntry(contact);
			}
		}
	}
	
	/**
	 * Replaces a contact stored under the same id or adds a new one. The old contact's JIDs are
	 * unindexed before the new ones are indexed, and its numbers are unindexed only after the
	 * favourites and group steps, just before the new numbers go in.
	 */
	public final void addContact(Contact contact) {
		Contact oldContact = null;
		if (contactsById.containsKey(contact.getId())) {
			oldContact = contactsById.get((int) contact.getId());
			contacts.remove(contact);
			if (oldContact != null)
				unindexContactJids(oldContact);
		}
		// An unassigned contact takes the next negative id, e.g. -10 for the first one.
		if(contact.isUnassigned()){
			contact.setId(nextTempId());
		}
		contacts.add(contact);
		contactsById.put(contact.getId(), contact);
		indexContactJids(contact);
		
		// Removed unconditionally, so a contact that stopped being a favourite leaves favorites.
		// It is then re-added only if it still is one.
		favorites.removeEntry(contact);
		
		if(contact.isFavourite()){
			favorites.addEntry(contact);
		}
		
		for(ContactGroup group : groups){
			List<NamedEntry> list =  group.getEntries();
			
			// contains and remove match by equals, so this swaps the stored object for the new one
			// and moves it to the end of that group.
			if(list.contains(contact)){
				list.remove(contact);
				list.add(contact);
			}
		}
		
		if (oldContact != null)
			unindexContactNumbers(oldContact);
		
		indexContactNumbers(contact);
	}
	
	/**
	 * A contact with no JIDs goes into contactsWithoutJid. Otherwise it is appended to each JID's
	 * list, after any equal entry is removed, so it appears once per JID.
	 */
	private void indexContactJids(Contact contact){
		
		ArrayList<String> jidList = contact.getJids();
		
		if(jidList.isEmpty()){
			contactsWithoutJid.add(contact);
		}
		
		else{			
			for(String jid : jidList){
				if(contactsByJid.containsKey(jid)){
					contactsByJid.get(jid).remove(contact);
					contactsByJid.get(jid).add(contact);
				}
				else{
					ArrayList<Contact> jidContactList = new ArrayList<Contact>();
					jidContactList.add(contact);
					contactsByJid.put(jid, jidContactList);				
				}
			}
		}
	}
	
	/**
	 * Reverses indexContactJids, deleting JID keys whose list becomes empty.
	 */
	private void unindexContactJids(Contact contact){
		contactsWithoutJid.remove(contact);
		for(String jid : contact.getJids()){
			ArrayList<Contact> jidContactList = contactsByJid.get(jid);
			if(jidContactList != null){
				jidContactList.remove(contact);
				if(jidContactList.isEmpty()){
					contactsByJid.remove(jid);
				}
			}
		}
	}
	
	/**
	 * The list and id-map removal happen only when the id is registered, but favorites, every
	 * group and the JID and number lookups are cleared of the contact either way.
	 */
	public final void removeContact(Contact contact)
	{
		if (contactsById.containsKey(contact.getId())) {
			contacts.remove(contact);
			contactsById.remove(contact.getId());
		}
		
		if(contact.isFavourite()){
			favorites.removeEntry(contact);
		}
		
		for(ContactGroup group : groups)
		{
			group.removeEntry(contact);
		}
		
		ArrayList<String> jidList = contact.getJids();
		
		if(jidList.isEmpty()){
			contactsWithoutJid.remove(contact);
		}			
		else{
			
			for(String removedJID : jidList)
			{
				ArrayList<Contact> jidArray = contactsByJid.get(removedJID);
				
				if(jidArray != null && !jidArray.isEmpty())
				{
					jidArray.remove(contact);
					// Empty lists are dropped, so findContactsByJid returns null rather than an
					// empty list.
					if(jidArray.isEmpty()){
						contactsByJid.remove(removedJID);
					}
				}
			}
		}
		
		unindexContactNumbers(contact);
	}
	
	/**
	 * Re-keys a group under a random unused id, then re-sorts groups into ContactGroup's natural
	 * order. A missing id leaves groups unchanged.
	 */
	public final void updateTempGroupId(Integer tempGroupId){
		ContactGroup group = groupsById.get(tempGroupId);
		groupsById.remove(tempGroupId);
		if(group != null){
			groups.remove(group);
			group.setId(generateTempId());
			groups.add(group);
			Collections.sort(groups);
			groupsById.put(group.getId(), group);
		}
	}
	
	/*
	*	If group is already in contacts list it's removed and added again to ensure proper order.
	*/
	public final void addGroup(ContactGroup group) {
		// The old group, if any, is taken out of the list first so the new object is not added
		// twice.
		ContactGroup oldGroup = groupsById.get(group.getId());
		if ( groupsById.containsKey(group.getId())) {
			groups.remove(oldGroup);
		}
		
		
		// a group without a position takes the position of the old group, or the first one
		if (group.getPosition() == -1 ) {
			if (oldGroup != null){
				group.setPosition(oldGroup.getPosition());
			}
			else{
				group.setPosition(0);
			}
		}
		

		
		// for a new group the existing groups are renumbered from 1 on,
		// leaving the first position free
			if (oldGroup == null){
				// E.g. with three existing groups, they get positions 1, 2 and 3, and a new group
				// that arrived with position -1 was given 0 above.
				for(int i = 0; i < groups.size(); ++i){
					groups.get(i).setPosition(i + 1);
				}
			}
		
		
		// Temporary negative id, as for contacts.
		if (group.isUnassigned()){
			group.setId(nextTempId());
		}

		groups.add(group);
		Collections.sort(groups);
		groupsById.put(group.getId(), group);
	}

	/**
	 * Linear search; returns the first group whose name equals title case-sensitively, or null.
	 */
	public final ContactGroup getGroupByName(String title)
	{
		for(ContactGroup group : groups)
		{
			if(group.getName().equals(title))
			{
				return group;
			}
		}
		
		return null;
	}
	
	/**
	 * Acts only if the group's id is registered; contacts in the group are not touched.
	 */
	public final void removeGroup(ContactGroup group) {
		if ( groupsById.containsKey(group.getId())) {
			groups.remove(group);
			groupsById.remove(group.getId());
		}
	}

	/**
	 * Returns the stored list, which later indexing changes, or null when no contact has that JID.
	 */
	public final ArrayList<Contact> findContactsByJid(String jid) {
		return contactsByJid.get(jid);
	}
	
	/**
	 * Finds a contact with a number matching the given one. The given number is compared
	 * only with numbers that have the same last 4 characters.
	 */
	public final Contact getContactByNumber(String number) {
		Contact contact = null;
		// Null or empty input finds nothing.
		if (TextUtils.isEmpty(number)) return null;
		
		// Same suffix rule as indexContactNumbers, so the lookup hits the bucket the number was
		// filed in, e.g. "123" stays "123".
		String suffix = number;
		int nLen = number.length();
		if (nLen > 4) {
			suffix = number.substring(nLen - 4);
		}
		
		ArrayList<Contact> similarContacts = contactsByNumberSuffix.get(suffix);
		if (similarContacts == null || similarContacts.isEmpty())
			return null;
		
		// Locks the same bucket object that unindexContactNumbers locks.
		synchronized (similarContacts) {
			for (Contact cnt : similarContacts) {
				for (PhoneNumber pn : cnt.getAllNumbers()) {
					// libphonenumber's isNumberMatch; only EXACT_MATCH and NSN_MATCH count, so
					// SHORT_NSN_MATCH and NO_MATCH are passed over. The first matching contact in
					// bucket order wins.
					PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number, pn.getNumber());
			         if(PhoneNumberUtil.MatchType.EXACT_MATCH.equals(match) ||
			           	PhoneNumberUtil.MatchType.NSN_MATCH.equals(match) )
			         {
					return cnt;
				}
			}
		}
		}
		
		
		// Still null here: a match returns from inside the loop.
		return contact;
	}
	
	/**
	 * Matches by equals on the contactsWithoutJid list.
	 */
	public final boolean isContactWithoutJid(final Contact extendedContact){
		return contactsWithoutJid.contains(extendedContact);
	}
	
	public final ContactGroup getGroup(int id) {
		return groupsById.get((int) id);
	}

	/**
	 * Takes the given list as its own and rebuilds the id, JID, number and no-JID lookups from it.
	 * Every entry must be a Contact or the cast throws ClassCastException. Favorites and groups
	 * are left as they are.
	 */
	public final void setContacts(ArrayList<NamedEntry> contacts) {
		this.contacts = contacts;
		contactsById = new HashMap<Integer, Contact>();
		contactsByJid = new HashMap<String, ArrayList<Contact>>();
		contactsByNumberSuffix = new HashMap<String, ArrayList<Contact>>();
		contactsWithoutJid = new ArrayList<Contact>();
		for (NamedEntry namedEntry : contacts) {
			contactsById.put(namedEntry.getId(), (Contact) namedEntry);
			indexContactJids((Contact) namedEntry);
			indexContactNumbers((Contact) namedEntry);
		}
	}
	
	/**
	 * Each non-empty number files the contact under its suffix. The contains check keeps one entry
	 * per bucket when several numbers share a suffix.
	 */
	private void indexContactNumbers(Contact contact){
		for (PhoneNumber pn : contact.getAllNumbers()) {
			String number = pn.getNumber();
			if(!TextUtils.isEmpty(number)) {
				String suffix = number;
				int nLen = number.length();
				if (nLen > 4) {
					suffix = number.substring(nLen - 4);
				}
				// The same number can be e.g. mobile or fax at the same time,
				// so it must be compared with the contact object:
				ArrayList<Contact> similarContacts = contactsByNumberSuffix.get(suffix);
				if (similarContacts == null) {
					similarContacts = new ArrayList<Contact>();
					contactsByNumberSuffix.put(suffix, similarContacts);
				}
				if (!similarContacts.contains(contact))
					similarContacts.add(contact);
			}
		}
	}
	
	/**
	 * Removes the contact from each of its suffix buckets and leaves the buckets in the map even
	 * when empty.
	 */
	private void unindexContactNumbers(Contact contact){
		for (PhoneNumber pn : contact.getAllNumbers()) {
			String number = pn.getNumber();
			if(TextUtils.isEmpty(number)) continue;
			
			String suffix = number;
			int nLen = number.length();
			if (nLen > 4) {
				suffix = number.substring(nLen - 4);
			}
			ArrayList<Contact> similarContacts = contactsByNumberSuffix.get(suffix);
			if (similarContacts != null)
				synchronized (similarContacts) {
					similarContacts.remove(contact);
				}
		}
		
	}

	/**
	 * Sorts the given list in place and rebuilds groupsById. If two groups share an id, the later
	 * one in sorted order wins the map slot.
	 */
	public final void setGroups(ArrayList<ContactGroup> groups) {
		this.groups = groups;
		
		Collections.sort(groups);
		groupsById = new HashMap<Integer, ContactGroup>();
		for (ContactGroup contactGroup : groups) {
			groupsById.put(contactGroup.getId(), contactGroup);
		}
	}

	/**
	 * Replaces favorites as given, with no check against the contact list.
	 */
	public final void setFavorites(ContactGroup favorites) {
		this.favorites = favorites;
	}

	/**
	 * Element name and namespace identify this PrivateData payload.
	 */
	@Override
	public final String getElementName() {
		return "contact_storage";
	}

	@Override
	public final String getNamespace() {
		return "bsft-private-storage";
	}

	@Override
	public final String toXML() {
		// Serializes the whole store together with the current timestamp.
		return AddressbookWriter.toXml(this, timestamp);
	}
	
	
	/**
	 * Post-decrement: returns the current value, then lowers it by one.
	 */
	private final int nextTempId() {
		return tempIdCounter--;
	}
	
	/**
	 * Generates a random ID from 1 to 1 000 000 that is used by no contact and no group.
	 * Such IDs never collide with the negative IDs from nextTempId.
	 */
	private int generateTempId(){
		SecureRandom rand = new SecureRandom();
		Integer generatedNumber;
		do {
			// nextInt(1000000) yields 0 to 999999, shifted by one. The loop draws again whenever
			// the value is already a key in either map.
			generatedNumber = rand.nextInt(1000000) + 1;
		} while (contactsById.containsKey(generatedNumber) || groupsById.containsKey(generatedNumber));
		return generatedNumber;
	}

	/**
	 * Sorts the main list, favorites and every group's entries in place with the same comparator.
	 * The id, JID and number lookups are keyed, so order does not affect them.
	 */
	public final void sortContacts(Comparator<NamedEntry> comparator) {
		Collections.sort(contacts, comparator);
		Collections.sort(favorites.getEntries(), comparator);
		for (ContactGroup contactGroup : groups) {
			Collections.sort(contactGroup.getEntries(), comparator);
		}
	}
	
	/** Whether a phone book of version 5 or lower has been fully loaded. */
	public final boolean isLegacyLoaded() {
		return version <= 5 && downloadState == LOADED;
	}

	/** Whether the server copy has been read, so edits can be stored. */
	public final boolean isAvailable() {
		return downloadState == LOADED;
	}

	/** The schema is known only once the server copy was read; before that a save would drop fields. */
	public final boolean isSchemaValid() {
		return downloadState == LOADED && version >= 3;
	}

	/**
	 * Compares by identity: true only if this exact object is stored under its id, so an equal
	 * copy with the same id gives false.
	 */
	public final boolean contains(Contact contact) {
		return contact != null && contactsById.get(contact.getId()) == contact;
	}
}
