/*
 * Lists the address book contacts that have at least one JID, by label, and returns the JID of the
 * tapped row as the activity result. Two parallel lists are filled in the same loop: the names
 * feed the adapter and the JIDs are read back by row position. Without a connection the screen
 * shows a toast and goes back before any of this is built.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Lets the user pick one buddy (an address book contact with a JID) for a new chat and returns
 * its JID as SELECTED_BUDDY_EXTRA.
 */
public class SingleChatChooserActivity extends BaseActivity {

    /**
     * Holds the JIDs in the same order as the names list, so index n of one matches row n of the
     * other.
     */
    private final ArrayList<String> jids = new ArrayList<String>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a connection this shows a toast and goes back, as the group chooser does.
        if (!ClientCommonApplication.getInstance().isConnected()) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }
        ClientCommonApplication.initActivity(this);
        setTitle(R.string.a2_select_contact);

        ArrayList<String> names = new ArrayList<String>();
        ExtendedContactStore addressBook = ClientCommonApplication.getInstance().getContactManager().getAddressBook();
        // Without an address book the list stays empty.
        if (addressBook != null) {
            for (NamedEntry entry : addressBook.getContacts()) {
                // Entries that are not Contacts or have no JID are skipped, and only the first JID
                // of each contact is used.
                if (entry instanceof Contact && !((Contact) entry).getJids().isEmpty()) {
                    jids.add(((Contact) entry).getJids().get(0));
                    names.add(entry.getLabel());
                }
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.list_item_general, R.id.text, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The row position indexes the parallel JID list; the caller reads the JID under
                // this extra key.
                result.putExtra("SELECTED_BUDDY_EXTRA", jids.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(list);
    }
}
