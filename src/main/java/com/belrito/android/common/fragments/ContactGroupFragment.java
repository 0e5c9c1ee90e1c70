/*
 * Lists every address book contact as a multiple-choice row, checks the rows whose ids came in the
 * arguments, and fills in the name of the edited group. The contacts list is filled once in
 * onActivityCreated in the same order as the adapter rows, so onClick reads the checked positions
 * against it by index. On OK the group's entries are cleared and rebuilt from the checked rows.
 * Both OK and cancel finish the host activity, except when the name is empty.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * A contact group: its name and the address book contacts checked as its members. Without a
 * group id it is a new, empty group. OK stores the group in the address book and queues it for
 * the next upload to private storage.
 */
public class ContactGroupFragment extends ListFragment implements View.OnClickListener {

    /**
     * Row i of the list shows contacts.get(i), and onClick depends on that to map checked
     * positions back to contacts.
     */
    private final ArrayList<NamedEntry> contacts = new ArrayList<NamedEntry>();
    private EditText nameEdit;

    public ContactGroupFragment() {
    }

    /**
     * The group id and member ids go into the arguments bundle, which the fragment reads again in
     * onActivityCreated and getGroup.
     */
    public ContactGroupFragment(int groupId, ArrayList<Integer> memberIds) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID_EXTRA", groupId);
        args.putIntegerArrayList("IN_GROUP_BUDDIES", memberIds);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_group_fragment, container, false);
        nameEdit = (EditText) view.findViewById(R.id.group_name);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<String> names = new ArrayList<String>();
        // Without arguments or member ids, every row starts unchecked.
        ArrayList<Integer> memberIds = getArguments() != null
                ? getArguments().getIntegerArrayList("IN_GROUP_BUDDIES") : null;
        ExtendedContactStore addressBook = getAddressBook();
        contacts.addAll(addressBook.getContacts());
        for (NamedEntry contact : contacts) {
            names.add(contact.getLabel());
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < contacts.size(); i++) {
            // Each row is checked only when its contact id is among the member ids; for example,
            // member ids [4, 9] check the rows whose contacts have id 4 or 9.
            getListView().setItemChecked(i, memberIds != null && memberIds.contains(contacts.get(i).getId()));
        }
        ContactGroup group = getGroup(addressBook);
        // The name is set only when there is no saved state, so a re-created view does not
        // overwrite the text the user has already typed.
        if (group != null && savedInstanceState == null) {
            nameEdit.setText(group.getName());
        }
    }

    private static ExtendedContactStore getAddressBook() {
        return ClientCommonApplication.getInstance().getContactManager().getAddressBook();
    }

    /** The edited group, or null for a new one. */
    private ContactGroup getGroup(ExtendedContactStore addressBook) {
        // With no arguments there is no group. Otherwise the stored id, or -101 when it is absent,
        // is looked up in the address book, and a null result means a new group.
        return getArguments() == null ? null : addressBook.getGroup(getArguments().getInt("GROUP_ID_EXTRA", -101));
    }

    @Override
    public void onClick(View view) {
        // Any other click, such as cancel, skips saving and goes straight to finish.
        if (view.getId() == R.id.ok) {
            // Trimming makes a name of only spaces count as empty; the return keeps the screen
            // open so the user can type a name.
            String name = nameEdit.getText().toString().trim();
            // A group without a name would be taken for the favourites.
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(getActivity(), R.string.group_name_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            ExtendedContactStore addressBook = getAddressBook();
            ContactGroup group = getGroup(addressBook);
            if (group == null) {
                group = new ContactGroup();
            }
            group.setName(name);
            // Without this clear, contacts unchecked in the list would remain in an edited group.
            group.getEntries().clear();
            // The cast below requires every entry at a checked row to be a Contact.
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            for (int i = 0; i < contacts.size(); i++) {
                if (checked.get(i)) {
                    group.addContact((Contact) contacts.get(i));
                }
            }
            // The group is stored in the local address book first, then the same group and store
            // are handed to the sync scheduler.
            addressBook.addGroup(group);
            ClientInfo.getInstance(getActivity()).getContactSyncScheduler().queueGroupAdd(group, addressBook);
        }
        getActivity().finish();
    }
}
