/*
 * onActivityCreated builds two parallel lists from the address book, JIDs and labels, taking only
 * contacts that have at least one JID and using the first JID. Row i of the list stands for
 * jids.get(i). The initial checks come from IN_CHAT_BUDDIES. The OK menu item collects the JIDs of
 * the checked rows and passes them, with the session id from the arguments, to the list listener.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.callbacks.ListListener;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ExtendedContactStore;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Picks the buddies (address book contacts with a JID) of a group chat. The buddies already in
 * the chat start checked; OK hands the session id and the checked JIDs to the list listener.
 */
public class GroupChatChooserFragment extends ListFragment {

    /**
     * Holds the first JID of each listed contact in row order; it is cleared before each rebuild
     * so the indices stay aligned with the rows.
     */
    private final ArrayList<String> jids = new ArrayList<String>();

    /**
     * Set by the host; while it is null, OK falls through to the default menu handling.
     */
    private ListListener listListener;

    /**
     * Wraps the single JID in a list and passes a null session id, which the listener later
     * receives as it is.
     */
    public static GroupChatChooserFragment newInstanceForBuddy(String buddyJid) {
        ArrayList<String> buddies = new ArrayList<String>();
        buddies.add(buddyJid);
        return newInstanceForSession(null, buddies);
    }

    public static GroupChatChooserFragment newInstanceForSession(String sessionId, ArrayList<String> buddies) {
        GroupChatChooserFragment fragment = new GroupChatChooserFragment();
        Bundle args = new Bundle();
        args.putString("SESSION_ID_EXTRA", sessionId);
        args.putStringArrayList("IN_CHAT_BUDDIES", buddies);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListListener(ListListener listener) {
        listListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called and the OK item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<String> names = new ArrayList<String>();
        jids.clear();
        ExtendedContactStore addressBook = ClientCommonApplication.getInstance().getContactManager().getAddressBook();
        // A null address book gives an empty list.
        if (addressBook != null) {
            for (NamedEntry entry : addressBook.getContacts()) {
                // Contacts without a JID are skipped, so row numbers differ from address book
                // order. For example, with A (no JID) followed by B (with a JID), B is row 0.
                if (entry instanceof Contact && !((Contact) entry).getJids().isEmpty()) {
                    jids.add(((Contact) entry).getJids().get(0));
                    names.add(entry.getLabel());
                }
            }
        }
        // The choice mode must be set for setItemChecked and isItemChecked to track rows.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        ArrayList<String> buddies = getArguments() != null ? getArguments().getStringArrayList("IN_CHAT_BUDDIES") : null;
        if (buddies != null) {
            for (int i = 0; i < jids.size(); i++) {
                // Matching is exact string equality against each contact's first JID, so a buddy
                // whose JID is only a contact's second JID stays unchecked.
                getListView().setItemChecked(i, buddies.contains(jids.get(i)));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // android.R.id.button1 is the item id that onOptionsItemSelected matches.
        menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, android.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.button1 || listListener == null) {
            return super.onOptionsItemSelected(item);
        }
        ArrayList<String> selected = new ArrayList<String>();
        for (int i = 0; i < jids.size(); i++) {
            if (getListView().isItemChecked(i)) {
                selected.add(jids.get(i));
            }
        }
        String sessionId = getArguments() != null ? getArguments().getString("SESSION_ID_EXTRA") : null;
        // The selection may be empty; it is handed on without a check.
        listListener.onList(sessionId, selected);
        return true;
    }
}
