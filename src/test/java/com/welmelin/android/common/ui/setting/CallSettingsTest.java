/*
 * Robolectric tests that sign in against a local XsiServer, open the call settings screen from the
 * drawer, change its services, and read the results back from the screen and through the app's
 * XsiClient. signIn starts the server and keeps it and the client in fields, and the @After method
 * stops the server again. Most helpers build on rows, which maps each list row's title to its
 * summary, and on click and set, which find a row by title and fill in the dialog it opens.
 * Sub-screens are built from the intent the last click started. The call-centre test uses shown to
 * wait until a save's result has reached the screen before it makes the next choice.
 */
package com.welmelin.android.common.ui.setting;

import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static com.belrito.android.common.login.MainScreenTest.clickDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.CallCenterActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.invite.UntilSettings;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallCenterAgentData;
import com.belrito.android.xsilibrary.core.PersonalAssistantSettings;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drawer, call settings: services changed and read back, on its own XSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest extends WithXsiServer {
    /**
     * Set by signIn and stopped after each test; the call-centre test stops it itself and sets it
     * to null so that stop does not stop it a second time.
     */
    private XsiServer server;
    /**
     * The client the app holds after sign-in; tests read the server's state through it instead of
     * through the screen.
     */
    private XsiClient xsi;

    @After
    public void stop() {
        // Null when a test never called signIn, or already stopped the server.
        if (server != null) {
            server.stop();
        }
    }

    MainActivity signIn(String user) throws Exception {
        // The port must match the one in the URL on the next line.
        server = XsiServer.start(8211);
        Intent main = signInAt("http://127.0.0.1:8211", user + "@example.com", user + "-pass");
        // Read after sign-in, so this is the client the app uses for the server just started.
        xsi = ClientCommonApplication.getInstance().getXsiClient();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    static Activity open(MainActivity main) throws Exception {
        // Drawer row 4 yields the intent that opens call settings, and the activity is built from
        // that intent.
        Activity settings = Robolectric.buildActivity(CallSettingsActivity.class, clickDrawerRow(main, 4)).setup().get();
        // The rows are read only after the loading spinner is gone, so they reflect the fetched
        // services.
        waitFor(() -> settings.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
        return settings;
    }

    static Map<String, String> rows(Activity settings) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // A LinkedHashMap keeps list order, so click can turn a title back into a list position; a
        // repeated title would keep one entry and shift the positions after it.
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh row view is made for every adapter position, so rows that are not on screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(android.R.id.title)).getText().toString(),
                    ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        }
        return rows;
    }

    static void click(Activity settings, String title) {
        // The key order matches the list order, so the title's index is its list position.
        int i = new ArrayList<String>(rows(settings).keySet()).indexOf(title);
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, i, i);
    }

    /**
     * Opens the titled row's dialog, sets the enable box, types the number unless it is null, and
     * presses OK. It then waits until the row's summary equals summary, or skips the wait when
     * summary is null. It returns the dialog so the caller can tell whether a newer one appeared.
     */
    static Dialog set(Activity settings, String title, boolean on, String number, String summary) throws Exception {
        click(settings, title);
        // The newest dialog is the one that click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(on);
        if (number != null) {
            ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        }
        find(dialog, "OK").performClick();
        // With a null summary the condition holds at once.
        waitFor(() -> summary == null || summary.equals(rows(settings).get(title)));
        return dialog;
    }

    /** By text: the buttons' id is NO_ID. */
    static View find(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Android matches views that contain the text, ignoring case, so the first match is taken.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent of the activity that the last click started from the given activity,
        // and builds the requested screen from it so the test can drive it.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void listShowsTheAssignedServicesWithTheirState() throws Exception {
        Map<String, String> rows = rows(open(signIn("bob")));
        assertEquals("On", rows.get("Do not disturb"));
        // A service the account does not have gets no row at all, not even one that shows Off.
        assertFalse(rows.containsKey("Forward always"));
    }

    @Test
    public void servicesAreSavedAndShownAfterAFreshFetch() throws Exception {
        MainActivity main = signIn("alice");
        // Alice's persona row takes the hide-number toggle's place; without persona management it shows.
        ClientCommonApplication.getInstance().getAppSettings().setBroadworksMobilityPersonaManagementEnabled(false);
        Activity cs = open(main);
        // On without a number: the code's message, nothing sent.
        Dialog dialog = set(cs, "Forward always", true, "", null);
        // Waits until a dialog newer than the edit dialog, the error, is shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        // find throws if no view carries the missing-number message, so this line checks that the
        // message is shown.
        find(ShadowDialog.getLatestDialog(), cs.getString(R.string.a2_error_missing_number));
        // Read from the server: the refused save left this feature disabled.
        assertFalse(xsi.fetchFeatureData(201).isEnabled());
        // Both the error and the edit dialog are closed before the next edit.
        ShadowDialog.getLatestDialog().dismiss();
        dialog.dismiss();

        set(cs, "Forward always", true, "+15550102001", "On");
        // Opens the dialog once so the ring count can be chosen before set fills in the same row.
        click(cs, "Forward when not answered");
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.number_of_rings_spinner)).setSelection(3);
        set(cs, "Forward when not answered", true, "+15550102002", "On");
        set(cs, "Forward when busy", true, null, "On");
        set(cs, "Forward when unreachable", true, "+15550102003", "On");
        set(cs, "Remote office", true, "+15550102004", "+15550102004");
        set(cs, "Do not disturb", true, null, "On");
        set(cs, "Hide my number", true, null, "On");
        set(cs, "Call waiting", false, null, "Off");

        // A second screen opened from the same main activity fetches again; its rows must match
        // what the first screen shows after the edits.
        Activity fresh = open(main);
        // Mobility's state loads outside the spinner's count; the row shows it when it comes.
        waitFor(() -> "Mobility settings".equals(rows(fresh).get("Mobility")));
        // Map equality compares every title and summary, but not their order.
        assertEquals(rows(cs), rows(fresh));
        // Spinner position 3, chosen above, is stored on the server as 5 rings.
        assertEquals(5, xsi.fetchFeatureData(202).getRingCount());
    }

    @Test
    public void simRingAndPersonalAssistantUntilAChoiceAreSaved() throws Exception {
        MainActivity main = signIn("alice");
        Activity cs = open(main);
        click(cs, "Simultaneous ringing");
        // This row starts an activity instead of opening a dialog.
        Activity ring = next(cs, SimRingActivity.class);
        // One existing location is loaded before the new one is added.
        waitFor(() -> ((ViewGroup) ring.findViewById(R.id.simring_locations)).getChildCount() == 1);
        ((CheckBox) ring.findViewById(R.id.simring_active)).setChecked(true);
        ((EditText) ring.findViewById(R.id.simring_new_address)).setText("+15550107002");
        tap(ring, R.id.simring_add);
        // Save finishes the activity once the server has accepted the change.
        tap(ring, R.id.simring_save);
        waitFor(ring::isFinishing);
        assertTrue(xsi.getSimRingSettings().getEnabled());
        // Index 1: the added address follows the location that was already there, at index 0.
        assertEquals("+15550107002", xsi.getSimRingSettings().getSimRingItems().get(1).getAddress());

        click(cs, "Personal assistant");
        PersonalAssistantActivity pa = next(cs, PersonalAssistantActivity.class);
        EditText attendant = (EditText) pa.findViewById(R.id.assistant_attendant_number);
        // The attendant number being filled in shows that the settings have loaded from the
        // server.
        waitFor(() -> "+15550109000".equals(attendant.getText().toString()));
        ((Spinner) pa.findViewById(R.id.assistant_presence)).setSelection(4);
        tap(pa, R.id.assistant_until);
        // Runs the posted fragment transactions so the until chooser exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView until = ((UntilFragment) pa.getSupportFragmentManager().findFragmentByTag("PERSONAL_ASSISTANT_FRAGMENT_TAG")
                .getChildFragmentManager().getFragments().get(0)).getListView();
        // Custom, then Cancel: nothing is chosen, so the custom row is not checked.
        until.performItemClick(null, 5, 5);
        find(ShadowDialog.getLatestDialog(), "Cancel").performClick();
        assertFalse(((UntilFragment.UntilOption) until.getItemAtPosition(5)).isChecked());
        // Position 1 is the choice that is saved, and later checked as an expiry more than
        // 3,500,000 ms (about 58 minutes) from now.
        until.performItemClick(null, 1, 1);
        // Back closes the chooser while the activity stays open, and idling lets that close
        // finish.
        pa.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) pa.findViewById(R.id.assistant_attendant)).setChecked(true);
        tap(pa, R.id.assistant_save);
        waitFor(pa::isFinishing);
        PersonalAssistantSettings data = xsi.getPersonalAssistant();
        // Presence spinner position 4 is saved as "Meeting".
        assertEquals("Meeting", data.getPresence());
        assertTrue(data.getExpirationTimeEnabled() && data.getTransferToAttendantEnabled());
        assertTrue(UntilSettings.parseDate(data.getTime()).getTimeInMillis() > System.currentTimeMillis() + 3500000);
        assertEquals("On", rows(open(main)).get("Personal assistant"));
    }

    @Test
    public void callCentreSavesQueuesAcdStateAndCodesAndRollsBack() throws Exception {
        // The returned main screen is not needed; the call-centre activity is built without an
        // intent.
        signIn("alice");
        // Behind the drawer's check of the call-center licence (not provisioned).
        // Recreated (as on rotation), it still shows one page.
        CallCenterActivity centre = Robolectric.buildActivity(CallCenterActivity.class).setup().recreate().get();
        // After recreate the manager must hold exactly one fragment.
        assertEquals(1, centre.getSupportFragmentManager().getFragments().size());
        ListView queues = (ListView) centre.findViewById(android.R.id.list);
        Spinner state = (Spinner) centre.findViewById(R.id.call_center_acd_state);
        waitFor(() -> queues.getCount() == 3);
        // When the screen opens, list position 1 is checked and position 2 is not.
        assertTrue(queues.isItemChecked(1) && !queues.isItemChecked(2));
        queues.performItemClick(null, 2, 2);
        // Clicking list position 2 is checked against the server's queue at index 1.
        waitFor(() -> agent().getCallCenterQueues().get(1).isAvailable());
        shown();

        // Unavailable without the forced code: refused, rolled back.
        int errors = ShadowDialog.getShownDialogs().size();
        state.setSelection(2);
        // Position 2 asks for Unavailable; the wait covers both the error dialog and the spinner
        // going back to Available.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > errors && "Available".equals(state.getSelectedItem()));
        assertEquals("Available", agent().getAgentAcdState());
        ((Spinner) centre.findViewById(R.id.call_center_unavailable_code)).setSelection(1);
        // Code spinner position 1 is stored on the server as "1001".
        waitFor(() -> "1001".equals(agent().getAgentUnavailableCode()));
        shown();
        state.setSelection(2);
        // With a code set, the same choice is accepted.
        waitFor(() -> "Unavailable".equals(agent().getAgentAcdState()));

        // Server gone: the queue left is shown joined again.
        server.stop();
        server = null;
        int failed = ShadowDialog.getShownDialogs().size();
        // Leaving queue 1 fails because the server is gone, so an error dialog appears and the row
        // is checked again.
        queues.performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > failed);
        assertTrue(queues.isItemChecked(1));
    }

    /** Lets the screen show a save's result, which would otherwise undo a choice made before it. */
    private static void shown() throws Exception {
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order, so the latch counts
        // down only after every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // Idling the main looper then runs the results those tasks posted to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CallCenterAgentData agent() {
        try {
            // The checked exception is wrapped so this can be called inside waitFor lambdas.
            return xsi.getCallCenterAgentData("alice@example.com", false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
