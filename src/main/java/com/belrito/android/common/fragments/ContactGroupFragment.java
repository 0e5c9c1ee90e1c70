package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ArrayAdapter;

import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ExtendedContactStore;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * A contact group: lists the address book contacts that are its members. Without a group id it
 * is a new, empty group.
 */
public class ContactGroupFragment extends ListFragment {

    public ContactGroupFragment() {
    }

    public ContactGroupFragment(int groupId, ArrayList<Integer> memberIds) {
        Bundle args = new Bundle();
        args.putInt("GROUP_ID_EXTRA", groupId);
        args.putIntegerArrayList("IN_GROUP_BUDDIES", memberIds);
        setArguments(args);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Integer> memberIds = getArguments() != null
                ? getArguments().getIntegerArrayList("IN_GROUP_BUDDIES") : null;
        ExtendedContactStore addressBook = ClientCommonApplication.getInstance().getContactManager().getAddressBook();
        if (memberIds != null && addressBook != null) {
            for (Integer id : memberIds) {
                Contact contact = addressBook.getContact(id);
                if (contact != null) {
                    names.add(contact.getLabel());
                }
            }
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }
}
