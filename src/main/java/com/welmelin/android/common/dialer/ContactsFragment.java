package com.welmelin.android.common.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.callbacks.LifecycleListener;
import com.belrito.android.common.callbacks.ResultListener;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;

import com.smartucone.android.R;
import com.welmelin.android.common.util.IconUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Contacts tab: the favourites and the groups of the address book, each with its members, then
 * every contact with its roster presence; a tap shows the contact or opens the group.
 */
public class ContactsFragment extends EntryListFragment<NamedEntry> implements LifecycleListener, ResultListener {

    /**
     * Actions of the contacts tab handled by the activity.
     */
    public interface Listener {
        void openContact(NamedEntry entry);

        void showContact(NamedEntry contact);

        void showDirectoryEntry(ListDataEntry listDataEntry);

        void openContactAdd(String extra);

        void openContactGroups();

        void openContactGroup(ContactGroup contactGroup);

        void startGroupChat(ContactGroup contactGroup);

        void removeContactGroup(ContactGroup contactGroup);
    }

    private boolean chooserMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.getInstance().getContactManager().addLifecycleListener(this);
        ClientCommonApplication.getInstance().getContactManager().addResultListener(this);
    }

    @Override
    public void onDestroy() {
        ClientCommonApplication.getInstance().getContactManager().removeLifecycleListener(this);
        ClientCommonApplication.getInstance().getContactManager().removeResultListener(this);
        super.onDestroy();
    }

    @Override
    protected List<NamedEntry> loadEntries() {
        ExtendedContactStore addressBook = ClientCommonApplication.getInstance().getContactManager().getAddressBook();
        if (addressBook == null) {
            return null;
        }
        ArrayList<NamedEntry> rows = new ArrayList<NamedEntry>();
        if (!addressBook.getFavorites().getMembers().isEmpty()) {
            rows.add(addressBook.getFavorites());
        }
        rows.addAll(addressBook.getGroups());
        rows.addAll(addressBook.getContacts());
        return rows;
    }

    @Override
    protected String getTitle(NamedEntry entry) {
        if (entry instanceof ContactGroup && ((ContactGroup) entry).isFavorites()) {
            return getString(R.string.favourites);
        }
        return entry.getLabel();
    }

    /** A group lists its members; a contact shows its presence, or its number without one. */
    @Override
    protected String getSubtitle(NamedEntry entry) {
        if (entry instanceof ContactGroup) {
            ArrayList<String> members = new ArrayList<String>();
            for (NamedEntry member : ((ContactGroup) entry).getMembers()) {
                members.add(member.getLabel());
            }
            return TextUtils.join(", ", members);
        }
        if (!(entry instanceof Contact)) {
            return null;
        }
        Contact contact = (Contact) entry;
        XmppContact presence = contact.getJids().isEmpty() ? null
                : ClientCommonApplication.getInstance().getContactManager().getXmppContact(contact.getJids().get(0));
        if (presence == null || presence.isPresenceUnset()) {
            return contact.getPrimaryNumber();
        }
        return TextUtils.isEmpty(presence.getNote())
                ? IconUtils.getStatusText(getActivity(), presence.getStatus()) : presence.getNote();
    }

    @Override
    protected void onEntryClicked(NamedEntry entry) {
        if (entry instanceof ContactGroup) {
            if (!((ContactGroup) entry).isFavorites() && getActivity() instanceof Listener) {
                ((Listener) getActivity()).openContactGroup((ContactGroup) entry);
            }
        } else if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).showContact(entry);
        }
    }

    /**
     * Returns true when the tab did not use the back press.
     */
    public boolean onBackPressedInTab() {
        return true;
    }

    public void reloadContacts() {
        refresh();
    }

    /** In chooser mode a tap picks a number for the pending call request (the activity decides). */
    public void setChooserMode(boolean chooserMode) {
        this.chooserMode = chooserMode;
    }

    public void updateContact(NamedEntry entry) {
        if (!replaceEntry(entry)) {
            refresh();
        }
    }

    /**
     * The tab lists address book entries only, so a directory entry is not among them.
     */
    public void updateDirectoryEntry(ListDataEntry entry) {
        notifyChanged();
    }

    @Override
    public void onContactsChanged() {
        reloadOnUiThread();
    }

    @Override
    public void onContactsReset() {
        reloadOnUiThread();
    }

    @Override
    public void onXmppContactChanged(XmppContact contact) {
        reloadOnUiThread();
    }

    @Override
    public void onExtendedContactChanged(Contact contact) {
        reloadOnUiThread();
    }

    private void reloadOnUiThread() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }
}
