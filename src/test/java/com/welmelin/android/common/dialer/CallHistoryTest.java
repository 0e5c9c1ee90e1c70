package com.welmelin.android.common.dialer;

import static com.belrito.android.common.login.LoginFlowTest.avatarText;
import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

import org.belrito.common.application.ClientCommonApplication;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Call history, missed calls, voicemail and directory search against a stand-in that the test logs calls at. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest extends WithXsiServer {
    private static final String ALICE = "alice@example.com";
    private static XsiServer server;
    private ActivityController<MainActivity> main;
    /**
     * CallController is a shared instance, so calls left open by one test would still be there in
     * the next.
     */
    private final CallController calls = CallController.getInstance();

    @BeforeClass
    public static void startLogging() throws Exception {
        server = XsiServer.start(8191);
        System.setProperty("callengine.server", "http://127.0.0.1:8191");
    }

    @AfterClass
    public static void stopLogging() {
        System.clearProperty("callengine.server");
        server.stop();
    }

    @Before
    public void openMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, signInAt("http://127.0.0.1:8191", ALICE, "alice-pass")).setup();
        idle();
    }

    @After
    public void closeMain() {
        // Runs the activity through the rest of its lifecycle so the next test's activity starts
        // without this one still attached.
        main.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(int id) {
        return main.get().findViewById(id);
    }

    /** Behind the call-log licence check: the history tab as addHistoryTab's next call adds it. */
    private CallLogFragment historyTab() throws Exception {
        // addTab is private, so it is looked up by its exact parameter types and made accessible
        // before calling it.
        Method addTab = MainActivity.class.getDeclaredMethod("addTab", String.class, int.class, int.class, int.class,
                Drawable.class, Class.class);
        addTab.setAccessible(true);
        // Adds the history tab with its label, accessibility text, id, icon and fragment class;
        // showMissedCalls then selects it so its fragment is attached.
        addTab.invoke(main.get(), "history", R.string.tabname_history, R.string.accessibility_history_tab_label,
                R.id.id_tab_history, main.get().getDrawable(R.drawable.tab_calllog), CallLogFragment.class);
        main.get().showMissedCalls();
        idle();
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                return (CallLogFragment) fragment;
            }
        }
        // Null means no CallLogFragment was attached after the tab was added.
        return null;
    }

    private String selectedTab() {
        TabLayout tabs = (TabLayout) find(R.id.tab_layout);
        // Tabs are told apart by their tag, such as "call", "history" or "contacts".
        return (String) tabs.getTabAt(tabs.getSelectedTabPosition()).getTag();
    }

    private static String badge(View tab) {
        TextView badge = (TextView) tab.findViewById(R.id.tab_badge);
        // A hidden badge counts as empty, so "" means no badge is shown.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** The app's notification whose intent has the action, or null. */
    private static Notification notification(String action) {
        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Notifications are matched by the action of the intent their content intent carries,
            // not by their text.
            if (action.equals(shadowOf(notification.contentIntent).getSavedIntent().getAction())) {
                return notification;
            }
        }
        return null;
    }

    private void open(Notification notification) {
        // Delivering a copy of the saved intent to the running activity is what tapping the
        // notification would do.
        main.newIntent(new Intent(shadowOf(notification.contentIntent).getSavedIntent()));
        idle();
    }

    private Fragment card() {
        // The contact card is the fragment added under this tag.
        return main.get().getSupportFragmentManager().findFragmentByTag("CONTACT_DETAIL_FRAGMENT_TAG");
    }

    @Test
    public void historyListsTheServersLogsAndAnEntrysCardCallsBackAndRemovesIt() throws Exception {
        // Calls placed, received and missed in the app, which the engine's server side logs.
        CallEngine engine = calls.getSipCallManager();
        // Earlier tests may have logged calls for alice already, so only the three new entries are
        // counted.
        final int logged = server.getCallLogs(ALICE).size();
        Call placed = calls.placeCall("1002", false);
        // 1002 is placed, answered by the far end and ended: a placed call.
        engine.remoteAnswer(placed.getId());
        calls.endCall(placed.getId());
        int received = engine.remoteCall("Carol", "1003", false);
        // 1003 is accepted and then hung up by the caller: a received call.
        calls.acceptWaitingCall(false, received);
        engine.remoteHangup(received);
        // 1005 hangs up before anyone answers: a missed call.
        engine.remoteHangup(engine.remoteCall("Erin", "1005", false));
        waitFor(() -> server.getCallLogs(ALICE).size() == logged + 3);
        final ListView list = historyTab().getListView();
        waitFor(() -> list.getAdapter().getCount() == logged + 3);
        int missed = 0;
        // Entry order is not assumed; the missed call's row is found by its number.
        while (!"1005".equals(((CallLogEntry) list.getAdapter().getItem(missed)).getNumber())) {
            missed++;
        }
        assertTrue(((CallLogEntry) list.getAdapter().getItem(missed)).isMissed());
        // The placed call's entry has no name: its row shows the number.
        int placedRow = 0;
        while (!"1002".equals(((CallLogEntry) list.getAdapter().getItem(placedRow)).getNumber())) {
            placedRow++;
        }
        View row = list.getAdapter().getView(placedRow, null, list);
        assertEquals("1002", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Clicking the missed call's row opens its contact card; idling runs the fragment
        // transaction.
        list.performItemClick(null, missed, 0);
        idle();
        View view = card().getView();
        assertEquals("Erin", ((TextView) view.findViewById(R.id.name_view)).getText().toString());
        // Erin's initial, as avatarText reads it from the avatar.
        assertEquals("e", avatarText(view.findViewById(R.id.avatar)));
        assertEquals(main.get().getString(R.string.missed_call_label),
                ((TextView) view.findViewById(R.id.call_log_label)).getText().toString());
        // Calls are licensed and refused, so the call button is hidden: its handler is driven directly.
        view.findViewById(R.id.callLabel).performClick();
        // The call-back uses the number from the card, and the call is ended at once so no call is
        // left open for later steps.
        assertEquals("1005", calls.getCurrentCall().getDisplayNumber());
        calls.endCall(calls.getCurrentCall().getId());

        ((Toolbar) view.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.remove, 0);
        idle();
        waitFor(() -> !server.getCallLogs(ALICE).toString().contains("missed 1005"));
        assertTrue(server.getCallLogs(ALICE).toString().contains("received 1003"));
    }

    @Test
    public void aMissedCallsNotificationAndBadgeLeadToHistory() throws Exception {
        historyTab();
        // The dial pad tab is selected first, so opening the notification can be seen to switch
        // tabs.
        main.get().showDialpad();
        CallEngine engine = calls.getSipCallManager();
        // A remote call that is hung up before being answered counts as missed.
        engine.remoteHangup(engine.remoteCall("Dave", "1004", false));
        idle();
        Notification missed = notification("action_missed_calls");
        assertEquals("Missed call from Dave", shadowOf(missed).getContentText().toString());
        assertEquals("1", badge(find(R.id.id_tab_history)));
        // The missed call adds a badge but does not switch tabs on its own.
        assertEquals("call", selectedTab());

        open(missed);
        assertEquals("history", selectedTab());
        // Opening history clears both the notification and the badge.
        assertNull(notification("action_missed_calls"));
        assertEquals("", badge(find(R.id.id_tab_history)));
    }

    @Test
    public void theServersVoicemailCountShowsOnTheDialPadAndTheBadgeAndItsNotificationOpensTheDialPad()
            throws Exception {
        waitFor(() -> notification("action_voicemail") != null);
        assertEquals(2, calls.getVoicemailCount());
        assertEquals("2", badge(find(R.id.id_tab_call)));
        assertEquals("2 new voicemails", shadowOf(notification("action_voicemail")).getContentText().toString());
        // The contacts tab is the one selected after sign-in, so opening the notification can be
        // seen to switch to the call tab.
        assertEquals("contacts", selectedTab());

        open(notification("action_voicemail"));
        assertEquals("call", selectedTab());
        // On the dial pad, the "1" key is marked as selected.
        assertTrue(((ViewGroup) find(R.id.dialPad)).findViewWithTag("1").isSelected());

        // Ending the session removes the voicemail notification and badge and disconnects the SIP
        // connection.
        ClientCommonApplication.getInstance().endSession();
        idle();
        assertNull(notification("action_voicemail"));
        assertEquals("", badge(find(R.id.id_tab_call)));
        assertFalse(calls.getSipConnectionManager().isConnected());
    }

    private ListView search(String text) {
        ((EditText) find(R.id.directory_search)).setText(text);
        // idleFor moves the main looper's clock forward two seconds, so a search posted with a
        // delay of up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return (ListView) find(R.id.directory_results);
    }

    @Test
    public void directorySearchFromTheContactsTabOpensTheCardOfAResult() throws Exception {
        final ListView results = search("BAKER");
        // The search is case-insensitive: "BAKER" finds both entries, which are checked in the
        // order the list returns them.
        waitFor(() -> results.getAdapter().getCount() == 2);
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            names.add(((DirectoryContact) results.getAdapter().getItem(i)).getName());
        }
        assertEquals("[Bob Baker, Baker Group Line]", names.toString());

        search("nobody");
        // A search with no matches shows the no-results view.
        waitFor(() -> find(R.id.directory_no_results).getVisibility() == View.VISIBLE);

        search("bridge");
        waitFor(() -> results.getAdapter().getCount() == 1);
        // The single result for "bridge" is opened as a contact card; idling runs the fragment
        // transaction.
        results.performItemClick(null, 0, 0);
        idle();
        final View room = card().getView().findViewById(R.id.my_room_call_layout);
        // The card's view is looked up through card() each time, so the fragment that was just
        // added is the one checked.
        assertEquals("Conference Bridge", ((TextView) card().getView().findViewById(R.id.name_view)).getText().toString());
        // The card looks the entry's bridge up in the directory for the room's number.
        waitFor(() -> "+15550102000;room-1".equals(((TextView) room.findViewById(R.id.phone_number_text)).getText().toString()));
    }
}
