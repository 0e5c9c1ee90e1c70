/*
 * Lists the address book: the favourites group first, only when it has members, then every group,
 * then every contact. EntryListFragment renders these rows through getTitle and getSubtitle. The
 * fragment registers with the contact manager in onCreate and unregisters in onDestroy. Its change
 * callbacks post a refresh to the UI thread. With directory search enabled, a text watcher delays
 * each search until typing pauses. searchTask then queries every directory type on a background
 * thread, and showResults drops results whose text no longer matches the current query. Several
 * paths cast the host activity to Listener without a check, so the activity must implement it.
 */
package com.welmelin.android.common.dialer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.callbacks.IntListener;
import com.belrito.android.common.callbacks.LifecycleListener;
import com.belrito.android.common.callbacks.ResultListener;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactAddMenuFragment;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.contacts.XmppContact;
import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.directory.ListDataEntry;
import com.belrito.xmpp.android.b.entity.NamedEntry;
import com.belrito.xmpp.android.extended.Contact;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.belrito.xmpp.android.extended.ExtendedContactStore;
import com.smartucone.android.R;
import com.welmelin.android.common.util.IconUtils;
import com.welmelin.android.common.util.LocalContactHelper;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Contacts tab: the favourites and the groups of the address book, each with its members, then
 * every contact with its roster presence; a tap shows the contact or edits the group, a long press
 * on a group offers to remove it. With directory search a typed name is looked up in the XSI
 * directories, whose entries a tap shows. The add item of the options menu opens the add menu
 * (ContactAddMenuFragment) over the list.
 */
public class ContactsFragment extends EntryListFragment<NamedEntry>
        implements LifecycleListener, ResultListener, IntListener {

    /**
     * Tag that onOptionsItemSelected and hideAddMenu use to find the one add-menu child fragment,
     * so later taps reuse it.
     */
    private static final String ADD_MENU_TAG = "CONTACT_ADD_MENU";

    /**
     * Actions of the contacts tab handled by the activity.
     */
    public interface Listener {
        void openContact(NamedEntry entry);

        void showContact(NamedEntry contact);

        void showDirectoryEntry(ListDataEntry listDataEntry);

        /**
         * extra is one of the ContactAddFragment action constants passed from onIntValue.
         */
        void openContactAdd(String extra);

        void openContactGroups();

        void openContactGroup(ContactGroup contactGroup);

        void startGroupChat(ContactGroup contactGroup);

        /**
         * Called from the removal dialog's confirm button, which then refreshes the list.
         */
        void removeContactGroup(ContactGroup contactGroup);
    }

    private boolean chooserMode;
    /**
     * Backing list of directoryAdapter; showResults changes it, always on the UI thread.
     */
    private final ArrayList<DirectoryContact> directoryResults = new ArrayList<DirectoryContact>();
    /**
     * Stays null unless onActivityCreated ran with directory search enabled; updateDirectoryEntry
     * checks for that.
     */
    private ArrayAdapter<DirectoryContact> directoryAdapter;
    /** The text the directory is searched for. */
    private String query = "";

    /** Searches every directory type for the query on a thread and shows what was found. */
    private final Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            // The query is read when the delayed task runs, so the results carry the text they
            // were searched for and showResults can tell whether they are stale.
            final String text = query;
            new Thread("directory-search") {
                @Override
                public void run() {
                    final ArrayList<DirectoryContact> found = new ArrayList<DirectoryContact>();
                    XsiClient client = ClientCommonApplication.getInstance().getXsiClient();
                    // Each type is searched in turn, and a failing type is logged and skipped. The
                    // others still show, and if every type fails, found is an empty list and the
                    // no-results view appears.
                    for (DirectoryType type : DirectoryType.values()) {
                        try {
                            found.addAll(client.searchDirectory(type, text));
                        } catch (XsiException e) {
                            Logger.logException("ContactsFragment", "directory search " + type, e);
                        }
                    }
                    // If the fragment has been detached by the time the search ends, the results
                    // are discarded.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResults(text, found);
                            }
                        });
                    }
                }
            }.start();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Paired with the removals in onDestroy.
        ClientCommonApplication.getInstance().getContactManager().addLifecycleListener(this);
        ClientCommonApplication.getInstance().getContactManager().addResultListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A long press acts only on groups other than favourites. It returns false for every other
        // row, leaving the press unconsumed.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return entries.get(position) instanceof ContactGroup
                        && !((ContactGroup) entries.get(position)).isFavorites()
                        && confirmGroupRemoval((ContactGroup) entries.get(position));
            }
        });
        final AppSettings settings = ClientCommonApplication.getInstance().getConfig();
        // Without directory search, the field keeps its layout visibility and no watcher or
        // adapter is set up.
        if (!settings.isDirectorySearchEnabled()) {
            return;
        }
        // A typed name (of the configured least length) is searched once typing pauses for the
        // configured delay; the results take the place of the contacts until the text is cleared.
        final EditText search = (EditText) getView().findViewById(R.id.directory_search);
        search.setVisibility(View.VISIBLE);
        // The getView override fills both lines of simple_list_item_2 with name and phone number
        // instead of the single toString text ArrayAdapter would write.
        directoryAdapter = new ArrayAdapter<DirectoryContact>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, directoryResults) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getPhoneNumber());
                return row;
            }
        };
        ListView results = (ListView) getView().findViewById(R.id.directory_results);
        results.setAdapter(directoryAdapter);
        // The position indexes directoryResults directly, since the adapter wraps that same list.
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Listener) getActivity()).showDirectoryEntry(directoryResults.get(position));
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Dropping the pending search makes only the last pause count. When typing "ann",
                // each key reposts the task, so one search runs a delay after the final n.
                search.removeCallbacks(searchTask);
                query = s.toString().trim();
                // With a minimum of 3, typing "an" restores the contact list at once. Any search
                // still running for older text is then dropped by the query check in showResults.
                if (query.length() < settings.getXsiMinimalSearchStringLength()) {
                    showResults(query, null);
                } else {
                    search.postDelayed(searchTask, settings.getXsiSearchDelay());
                }
            }
        });
    }

    /** Shows the results of the search for text instead of the contacts (null: no search); an older search's are dropped. */
    private void showResults(String text, List<DirectoryContact> found) {
        // Drops results if the view is gone or the query has changed since this search started.
        if (getView() == null || !text.equals(query)) {
            return;
        }
        directoryResults.clear();
        if (found != null) {
            directoryResults.addAll(found);
        }
        directoryAdapter.notifyDataSetChanged();
        // null shows the contact list and hides both result views. An empty list hides the contact
        // list and shows the no-results text. A non-empty list shows only the results.
        getListView().setVisibility(found == null ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.directory_results).setVisibility(found == null ? View.GONE : View.VISIBLE);
        getView().findViewById(R.id.directory_no_results)
                .setVisibility(found != null && found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contacts, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.contact_add) {
            return super.onOptionsItemSelected(item);
        }
        // The add menu opens on the first tap and toggles on later ones.
        Fragment menu = getChildFragmentManager().findFragmentByTag(ADD_MENU_TAG);
        // Three states: no menu yet, so it is created; hidden, so it is shown; visible, so it is
        // hidden.
        if (menu == null) {
            ContactAddMenuFragment addMenu = new ContactAddMenuFragment();
            // Routes the menu's commands to onIntValue.
            addMenu.setEventListener(this);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.menuOverflowFragmentContainer, addMenu, ADD_MENU_TAG).commit();
        } else if (menu.isHidden()) {
            getChildFragmentManager().beginTransaction().show(menu).commit();
        } else {
            hideAddMenu();
        }
        return true;
    }

    private void hideAddMenu() {
        Fragment menu = getChildFragmentManager().findFragmentByTag(ADD_MENU_TAG);
        if (menu != null) {
            getChildFragmentManager().beginTransaction().hide(menu).commit();
        }
    }

    /** A command of the add menu: 0 contact, 1 conference, 2 local contact, 3 group. */
    @Override
    public void onIntValue(int command) {
        // The menu is hidden first for every command, including numbers that match no branch.
        hideAddMenu();
        Listener listener = (Listener) getActivity();
        if (command == 0) {
            listener.openContactAdd(ContactAddFragment.ACTION_ADD_IM);
        } else if (command == 1) {
            listener.openContactAdd(ContactAddFragment.ACTION_ADD_CONFERENCE);
        } else if (command == 2) {
            // The local contact command goes to LocalContactHelper rather than through Listener.
            LocalContactHelper.viewOrAddLocalContact(getActivity(), null, null, null);
        } else if (command == 3) {
            listener.openContactGroups();
        }
    }

    private boolean confirmGroupRemoval(final ContactGroup group) {
        new CustomAlertDialog.AlertDialogBuilder(getActivity())
                .setMessage(group.getLabel())
                .setTitleResId(R.string.remove)
                .setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ((Listener) getActivity()).removeContactGroup(group);
                        refresh();
                    }
                })
                .setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        // Always true, so the long press is consumed whenever the dialog opens.
        return true;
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
            // No address book yet gives null rather than an empty list.
            return null;
        }
        ArrayList<NamedEntry> rows = new ArrayList<NamedEntry>();
        // Favourites gets a row only when it has members, and always at the top.
        if (!addressBook.getFavorites().getMembers().isEmpty()) {
            rows.add(addressBook.getFavorites());
        }
        // Groups are listed before contacts.
        rows.addAll(addressBook.getGroups());
        rows.addAll(addressBook.getContacts());
        return rows;
    }

    @Override
    protected String getTitle(NamedEntry entry) {
        // Favourites takes its title from a string resource instead of its label.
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
            // Members "Ann" and "Bob" give "Ann, Bob"; an empty group gives "".
            return TextUtils.join(", ", members);
        }
        // Rows that are neither groups nor contacts have no subtitle.
        if (!(entry instanceof Contact)) {
            return null;
        }
        Contact contact = (Contact) entry;
        // Presence is looked up by the first JID only; a contact with no JIDs shows its primary
        // number.
        XmppContact presence = contact.getJids().isEmpty() ? null
                : ClientCommonApplication.getInstance().getContactManager().getXmppContact(contact.getJids().get(0));
        if (presence == null || presence.isPresenceUnset()) {
            return contact.getPrimaryNumber();
        }
        // A non-empty presence note takes precedence; otherwise the status is shown as text.
        return TextUtils.isEmpty(presence.getNote())
                ? IconUtils.getStatusText(getActivity(), presence.getStatus()) : presence.getNote();
    }

    @Override
    protected void onEntryClicked(NamedEntry entry) {
        if (entry instanceof ContactGroup) {
            // A tap on favourites does nothing; other groups open for editing.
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
        // Falls back to a full reload when replaceEntry returns false.
        if (!replaceEntry(entry)) {
            refresh();
        }
    }

    /**
     * A directory entry may be among the directory search results, so they are redrawn with the list.
     */
    public void updateDirectoryEntry(ListDataEntry entry) {
        // Redraws both the main list and the directory results, since either may show the entry.
        notifyChanged();
        if (directoryAdapter != null) {
            directoryAdapter.notifyDataSetChanged();
        }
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

    /**
     * The contact manager's callbacks may come on any thread, so refresh is posted to the UI
     * thread. When the fragment has no activity, the refresh is skipped.
     */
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
