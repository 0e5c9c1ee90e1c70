/*
 * Queues local contact and group edits and merges them into the address book passed to
 * applyAddressBook. Each queue call records one edit and the latest pending store, then restarts a
 * timer whose task asks ClientInfo to sync the address book. applyAddressBook merges whatever is
 * queued into the incoming store. It stamps and persists the result through AddressbookWriter,
 * keeps it by timestamp for takeAddressBook, and notifies every session listener. The four edit
 * lists and pendingAddressBook are shared state that clearPending empties together.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.xmpp.android.iq.ClientInfo;
import com.belrito.xmpp.android.iq.SessionListener;
import com.belrito.xmpp.android.b.entity.NamedEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public final class ContactSyncScheduler
{
   /**
    * The task currently waiting on timer, kept so that a newer edit can cancel it before it runs.
    */
   private TimerTask scheduledTask; 
   private Context context;
   
   /**
    * Edits waiting for the next applyAddressBook, which applies the lists in the order adds,
    * removals, group adds, group removals, each in queue order.
    */
   private ArrayList<Contact> pendingContacts = new ArrayList<Contact>();
   private ArrayList<Contact> removedContacts = new ArrayList<Contact>();
   private ArrayList<ContactGroup> pendingGroups = new ArrayList<ContactGroup>();
   private ArrayList<ContactGroup> removedGroups = new ArrayList<ContactGroup>();
   /**
    * The store passed to the most recent queue call; each call overwrites it, and applyAddressBook
    * uses it only in the LOADING branch or when the incoming store has no contacts.
    */
   private ExtendedContactStore pendingAddressBook;
   
   private Timer timer = new Timer();
   /**
    * Stores kept by saveAddressBook under their timestamp, until takeAddressBook removes them.
    */
   private HashMap<String, ExtendedContactStore> addressBooksByTimestamp = new HashMap<String, ExtendedContactStore>();
   
   public ContactSyncScheduler(Context context)
   {
      this.context = context;
   }
   
   public void applyAddressBook(ExtendedContactStore addressbook)
   {
      ExtendedContactStore myAddressbook = null;
      ArrayList<NamedEntry> addedOnTheFly = new ArrayList<NamedEntry>();
      
      // A loading store brings no content, so the pending store (or a new empty one) is shown to
      // listeners as LOADING instead; the queued lists stay untouched.
      if(addressbook.getDownloadState() == ExtendedContactStore.LOADING)
      {
         if(pendingAddressBook != null)
         {
            myAddressbook = pendingAddressBook;
            pendingAddressBook = null;
         }
         else
         {
            myAddressbook = new ExtendedContactStore();
         }
         myAddressbook.setDownloadState(ExtendedContactStore.LOADING);
         notifyListeners(myAddressbook);
      }
      else
      {
         myAddressbook = addressbook;
         
         // An incoming store without contacts takes the pending store's contacts, favorites and
         // groups and becomes LOADED; without a pending store it is only passed on to listeners.
         if(addressbook.getContacts().isEmpty())
         {
            if(pendingAddressBook != null)
            {
               myAddressbook.setContacts(pendingAddressBook.getContacts());
               myAddressbook.setFavorites(pendingAddressBook.getFavorites());
               myAddressbook.setGroups(pendingAddressBook.getGroups());
               myAddressbook.setDownloadState(ExtendedContactStore.LOADED);
               this.clearPending();
               
               for(NamedEntry contact : myAddressbook.getContacts())
               {
                  // Temporary ids are replaced, and contacts with a JID are collected so that
                  // addUser is called for them once the store is saved.
                  if(contact.hasInvalidId())
                  {
                     myAddressbook.updateTempContactId(contact.getId());
                     if(!((Contact)contact).getJids().isEmpty())
                        addedOnTheFly.add(contact);
                  }
               }
               // Iterates over a copy of the group list, so the loop is unaffected if
               // updateTempGroupId changes the store's list.
               for(ContactGroup group : new ArrayList<ContactGroup>(myAddressbook.getGroups()))
               {
                  if(group.hasInvalidId())
                     myAddressbook.updateTempGroupId(group.getId());
               }
               // The timestamp is set before both saves, so the map key in saveAddressBook matches
               // the stored store.
               myAddressbook.setTimestamp(TimestampStore.buildTimestampStamp(this.context));
               AddressbookWriter.saveAddressbook(context, myAddressbook, ClientInfo.getInstance(this.context).getConfig().getJid());
               this.saveAddressBook(myAddressbook);
               this.notifyListeners(myAddressbook);
            }
            else
            {
               this.notifyListeners(myAddressbook);
            }
         }
         else if(this.pendingContacts.isEmpty() && this.removedContacts.isEmpty() && this.pendingGroups.isEmpty() && this.removedGroups.isEmpty())
         {
            this.clearPending();
            AddressbookWriter.saveAddressbook(context, addressbook, ClientInfo.getInstance(this.context).getConfig().getJid());
            this.notifyListeners(myAddressbook);
         }
         else
         {
            Contact contact;
            while(!pendingContacts.isEmpty())
            {
               contact = pendingContacts.get(0);
               // && binds tighter than ||, so a contact is added if it has a valid id and is
               // assigned, or has no JID, or its first JID matches no contact in the store; a
               // temp-id contact whose first JID is already present is skipped, but its id is
               // still updated below.
               if(!contact.hasInvalidId() && !contact.isUnassigned() || contact.getJids().isEmpty() || myAddressbook.findContactsByJid(contact.getJids().get(0)) == null || myAddressbook.findContactsByJid(contact.getJids().get(0)).isEmpty())
               {
                  myAddressbook.addContact(contact);
               }
               
               if(contact.hasInvalidId())
               {
                  myAddressbook.updateTempContactId(contact.getId());
                  if(!contact.getJids().isEmpty())
                     addedOnTheFly.add(contact);
               }
               this.pendingContacts.remove(0);
            }
            // Removals run after additions, so a contact queued for add and then remove ends up
            // removed.
            while(!removedContacts.isEmpty())
            {
               contact = this.removedContacts.get(0);
               myAddressbook.removeContact(contact);
               this.removedContacts.remove(0);
            }
            while(!pendingGroups.isEmpty())
            {
               // A favorites group replaces the whole favorites set: old members lose the flag
               // before the new members gain it, so members present in both end up flagged.
               if(pendingGroups.get(0).isFavorites())
               {
                  for(NamedEntry fav : myAddressbook.getFavorites().getMembers())
                  {
                     myAddressbook.getContact(fav.getId()).setFavourite(false);
                  }
                  myAddressbook.setFavorites(this.pendingGroups.get(0));
                  
                  for(NamedEntry fav : myAddressbook.getFavorites().getMembers())
                  {
                     myAddressbook.getContact(fav.getId()).setFavourite(true);
                  }
               }
               else
               {
                  myAddressbook.addGroup(pendingGroups.get(0));
                  
                  if(pendingGroups.get(0).hasInvalidId())
                  {
                     myAddressbook.updateTempGroupId(pendingGroups.get(0).getId());
                  }
               }
               pendingGroups.remove(0);
            }
            while(!this.removedGroups.isEmpty())
            {
               myAddressbook.removeGroup(this.removedGroups.get(0));
               this.removedGroups.remove(0);
            }
            this.clearPending();
            myAddressbook.setTimestamp(TimestampStore.buildTimestampStamp(this.context));
            AddressbookWriter.saveAddressbook(context, myAddressbook, ClientInfo.getInstance(this.context).getConfig().getJid());
            
            this.saveAddressBook(myAddressbook);
            this.notifyListeners(myAddressbook);
         }
         // addedOnTheFly is filled only by the temp-id loops, so this runs only after those
         // branches have saved their store.
         for(NamedEntry namedEntry : addedOnTheFly)
         {
            ClientInfo.getInstance(this.context).addUser(((Contact)namedEntry).getJids().get(0), namedEntry.getLabel());
         }
      }
   }
   
   /**
    * Drops every queued edit and the pending store; called once the edits are merged or found to
    * be empty.
    */
   private void clearPending()
   {
      this.pendingAddressBook = null;
      this.pendingContacts.clear();
      this.removedContacts.clear();
      this.pendingGroups.clear();
      this.removedGroups.clear();
   }
   
   /**
    * Calls onAddressBookChanged on each listener of the session manager, in iteration order.
    */
   private void notifyListeners(ExtendedContactStore myAddressbook)
   {
      Iterator<SessionListener> listeners = ClientInfo.getInstance(this.context).getSessionManager().getListeners().iterator();
      while(listeners.hasNext())
      {
         listeners.next().onAddressBookChanged(myAddressbook);
      }
   }
   
   /**
    * The add is only queued; it reaches a store at the next applyAddressBook, and the pending
    * store given here replaces any earlier one.
    */
   public void queueContactAdd(Contact contact, ExtendedContactStore pendingAddressBook)
   {
      this.pendingAddressBook = pendingAddressBook;
      this.pendingContacts.add(contact);
      
      this.scheduleSync();
   }
   
   public void queueContactRemove(Contact contact, ExtendedContactStore pendingAddressBook)
   {
      this.pendingAddressBook = pendingAddressBook;
      this.removedContacts.add(contact);
      
      this.scheduleSync();
   }
   
   public void queueGroupAdd(ContactGroup group, ExtendedContactStore pendingAddressBook)
   {
      this.pendingAddressBook = pendingAddressBook;
      this.pendingGroups.add(group);
      
      this.scheduleSync();
   }
   
   public void queueGroupRemove(ContactGroup group, ExtendedContactStore pendingAddressBook)
   {
      this.pendingAddressBook = pendingAddressBook;
      this.removedGroups.add(group);
      
      this.scheduleSync();
   }
   
   // Batches queued edits: the sync runs 3 seconds after the last change.
   private void scheduleSync()
   {
      if(this.scheduledTask != null)
      {
         this.scheduledTask.cancel();
         // Purges the cancelled task from the timer queue so that repeated edits don't leave stale
         // entries behind.
         this.timer.purge();
      }
      this.scheduledTask = new SyncTask();
      this.timer.schedule(this.scheduledTask, 3000L);
   }
   
   /**
    * Returns the store saved under this timestamp and forgets it, so a second call with the same
    * key returns null.
    */
   public ExtendedContactStore takeAddressBook(String timestamp)
   {
      return addressBooksByTimestamp.remove(timestamp);
   }
   
   private void saveAddressBook(ExtendedContactStore addressbook)
   {
      // A store with the same timestamp as an earlier one replaces it in the map.
      addressBooksByTimestamp.put(addressbook.getTimestamp(), addressbook);
      ClientInfo.getInstance(this.context).setAddressBook(addressbook);
   }
   
   /**
    * Runs on the Timer's own thread, not the caller's.
    */
   private final class SyncTask extends TimerTask
   {
      public void run()
      {
         ClientInfo.getInstance(context).syncAddressBook();
      }
   }
}
