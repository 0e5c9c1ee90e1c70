package com.welmelin.android.common.dialer;

import android.app.Activity;
import android.os.Bundle;

import com.belrito.android.common.callbacks.LifecycleListener;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;

import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Contacts tab: the address book entries; a tap shows the contact.
 */
public class ContactsFragment extends EntryListFragment<NamedEntry> implements LifecycleListener {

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
    }

    @Override
    public void onDestroy() {
        ClientCommonApplication.getInstance().getContactManager().removeLifecycleListener(this);
        super.onDestroy();
    }

    @Override
    protected List<NamedEntry> loadEntries() {
        ExtendedContactStore addressBook = ClientCommonApplication.getInstance().getContactManager().getAddressBook();
        return addressBook != null ? addressBook.getContacts() : null;
    }

    @Override
    protected String getTitle(NamedEntry entry) {
        return entry.getLabel();
    }

    @Override
    protected String getSubtitle(NamedEntry entry) {
        return entry instanceof Contact ? ((Contact) entry).getPrimaryNumber() : null;
    }

    @Override
    protected void onEntryClicked(NamedEntry entry) {
        if (getActivity() instanceof Listener) {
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
