/*
 * Drives the contacts tab through Robolectric to create, rename and delete a contact group and to
 * mark a favourite. Each change is checked in the address book that a second XMPP connection of
 * alice reads back from her private storage. The setup writes a two-contact book before the test
 * and the teardown closes that connection. waitForGroup polls the stored book, while checkRow and
 * positiveButton reach list rows and dialog buttons that the UI offers no direct handle for. The
 * steps build on each other: the group must exist before its row can be edited.
 */
package com.belrito.android.contacts;

import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static com.belrito.android.contacts.ContactEditTest.addMenu;
import static com.belrito.android.contacts.ContactEditTest.contactsTab;
import static com.belrito.android.contacts.ContactEditTest.open;
import static com.belrito.android.contacts.ContactEditTest.openContactsTab;
import static com.belrito.android.contacts.ContactEditTest.otherClient;
import static com.belrito.android.contacts.ContactEditTest.store;
import static com.belrito.android.contacts.ContactEditTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.xmpp.android.extended.ContactGroup;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contact groups and favourites from the contacts tab, stored in alice's private storage. */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupTest extends WithXmpp {

    /**
     * Second client of alice, opened in twoContacts and closed in disconnect; store and stored go
     * through it, so it has to stay connected for the whole test.
     */
    private XMPPConnection other;

    /** Alice's stored address book holds Bob (id 1) and Carol (id 2), no groups, no favourites. */
    @Before
    public void twoContacts() throws Exception {
        other = otherClient();
        // Stored before any activity opens, so the app loads exactly these two contacts and the
        // row counts later in the test hold.
        store(other, "<addressbook version=\"1.0\""
                + " timestamp=\"2020-01-01T00:00:00Z test\" schema-version=\"3\"><contacts>"
                + "<contact id=\"1\"><display_name>Bob</display_name><communication type=\"jid\">bob@example.com</communication></contact>"
                + "<contact id=\"2\"><display_name>Carol</display_name><communication type=\"home_phone\">+15550103003</communication></contact>"
                + "</contacts></addressbook>");
    }

    @After
    public void disconnect() {
        other.disconnect();
    }

    /**
     * Polls the stored book until a group with this name has exactly one member, with this id, and
     * returns it. A group with the right name but the old or extra members keeps the wait going.
     * The one-element array lets the lambda hand the match back, since a captured local must be
     * effectively final.
     */
    private ContactGroup waitForGroup(final String name, final int memberId) throws Exception {
        final ContactGroup[] found = new ContactGroup[1];
        waitFor(() -> {
            for (ContactGroup group : stored(other).getGroups()) {
                if (name.equals(group.getName()) && group.getMembers().size() == 1
                        && group.getMembers().get(0).getId() == memberId) {
                    found[0] = group;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Sets or clears the check on every row whose item equals label; a label with no matching row
     * changes nothing, so a misspelt name only shows up later, at the stored-book check.
     */
    private static void checkRow(Activity groupScreen, String label, boolean checked) {
        ListView rows = (ListView) groupScreen.findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(rows.getItemAtPosition(i))) {
                rows.setItemChecked(i, checked);
            }
        }
    }

    /** The dialog's buttons carry the DialogInterface ids, which findViewById cannot look up (-1 is View.NO_ID). */
    private static View positiveButton(View view) {
        if (view instanceof Button && view.getId() == DialogInterface.BUTTON_POSITIVE) {
            return view;
        }
        // Depth-first search; the loop condition also guards the cast, so a plain View that is not
        // the button ends with null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = positiveButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void createRenameAndRemoveGroupAndSaveFavourite() throws Exception {
        MainActivity main = openContactsTab();
        ListFragment tab = contactsTab(main);
        // The stored book has loaded, so the group screen lists Bob and Carol.
        waitFor(() -> ClientCommonApplication.getInstance().getContactManager().getAddressBook().getContacts().size() == 2);

        // This menu entry opens the group screen; pressing OK before a name is typed must raise
        // the empty-name toast.
        Activity create = addMenu(main, 3);
        create.findViewById(R.id.ok).performClick();
        assertEquals(create.getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.group_name)).setText("Team");
        checkRow(create, "Bob", true);
        create.findViewById(R.id.ok).performClick();
        // Blocks until Team holds only Bob (id 1) in the stored book, so the later edit starts
        // from a saved group.
        waitForGroup("Team", 1);

        // Carol becomes a favourite on her card.
        waitFor(() -> tab.getListAdapter().getCount() == 3);
        // Three rows are counted before this click, since the new group adds one to the two
        // contacts.
        tab.getListView().performItemClick(null, 2, 2);
        // Idling the main looper lets the fragment transaction finish, so the detail fragment has
        // a view to search.
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG").getView()
                .findViewById(R.id.favorite_layout).findViewById(R.id.action_button).performClick();
        // Both the favourites list and the contact's own flag are checked, because either could be
        // written without the other.
        waitFor(() -> stored(other).getFavorites().getMembers().size() == 1 && stored(other).getContact(2).isFavourite());

        // The favourites row comes first, then the group: rename it and swap its member.
        tab.getListView().performItemClick(null, 1, 1);
        // Clicking the group row starts an editor activity rather than a fragment, so the started
        // intent is taken from the application's shadow and opened.
        Activity edit = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        EditText name = (EditText) edit.findViewById(R.id.group_name);
        assertEquals("Team", name.getText().toString());
        name.setText("Crew");
        // Unchecking Bob and checking Carol swaps the single member, so waitForGroup then expects
        // Crew with id 2.
        checkRow(edit, "Bob", false);
        checkRow(edit, "Carol", true);
        edit.findViewById(R.id.ok).performClick();
        waitForGroup("Crew", 2);

        // The list refreshes on its own schedule; the long-press below must hit the renamed row at
        // position 1, not a stale item.
        waitFor(() -> "Crew".equals(((ContactGroup) tab.getListAdapter().getItem(1)).getName()));
        ListView rows = tab.getListView();
        // The long-click listener is called directly, with no view, to open the delete
        // confirmation; its positive button then confirms.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        positiveButton(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performClick();
        waitFor(() -> stored(other).getGroups().isEmpty());
        // Removing the group must leave Carol's favourite flag in place.
        assertTrue(stored(other).getContact(2).isFavourite());
    }
}
