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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.CallCenterActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.invite.UntilSettings;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallCenterAgentData;
import com.belrito.android.xsilibrary.core.CallSettings2;
import com.belrito.android.xsilibrary.core.SimRingSettings;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Drawer, call settings: the services the server assigns, changed and read back (own XSI stand-in, fresh seed). */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest extends WithXsiServer {
    private XsiServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    static MainActivity signIn(String user, String password) throws Exception {
        return Robolectric.buildActivity(MainActivity.class, signInAt("http://127.0.0.1:8211", user, password)).setup().get();
    }

    /** The call settings screen from the drawer, once every service state is read. */
    static Activity open(MainActivity main) throws Exception {
        final Activity settings = Robolectric.buildActivity(CallSettingsActivity.class, clickDrawerRow(main, 4)).setup().get();
        waitFor(() -> settings.findViewById(R.id.progress_spinner).getVisibility() == View.GONE);
        return settings;
    }

    /** Title to summary of every row. */
    static Map<String, String> rows(Activity settings) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(android.R.id.title)).getText().toString(),
                    ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
        }
        return rows;
    }

    static void click(Activity settings, int title) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        int i = new ArrayList<String>(rows(settings).keySet()).indexOf(settings.getString(title));
        list.performItemClick(null, i, i);
    }

    /** Opens a service's dialog, fills it in and confirms it; the dialog stays when it refuses. */
    static Dialog set(Activity settings, int title, boolean on, String number) {
        click(settings, title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(on);
        if (number != null) {
            ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        }
        find(dialog, settings.getString(R.string.call_ok)).performClick();
        return dialog;
    }

    /** The dialog's view with the text (its buttons' id, BUTTON_POSITIVE, is View.NO_ID). */
    static View find(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static void waitForRow(final Activity settings, int title, final String summary) throws Exception {
        final String name = settings.getString(title);
        waitFor(() -> summary.equals(rows(settings).get(name)));
    }

    @Test
    public void listShowsTheAssignedServicesWithTheirState() throws Exception {
        server = XsiServer.start(8211);
        Map<String, String> rows = rows(open(signIn("bob@example.com", "bob-pass")));
        assertEquals("On", rows.get("Do not disturb"));
        assertFalse(rows.containsKey("Forward always"));
        assertFalse(rows.containsKey("Call waiting"));
    }

    @Test
    public void servicesAreSavedAndShownAfterAFreshFetch() throws Exception {
        server = XsiServer.start(8211);
        MainActivity main = signIn("alice@example.com", "alice-pass");
        Activity settings = open(main);
        assertEquals("On", rows(settings).get("Call waiting"));
        assertEquals("Off", rows(settings).get("Personal assistant"));

        // Turned on without a number: the code's message, nothing sent.
        Dialog dialog = set(settings, R.string.callsettings_call_forward_always, true, "");
        final Dialog[] error = new Dialog[1];
        waitFor(() -> (error[0] = ShadowDialog.getLatestDialog()) != dialog);
        find(error[0], settings.getString(R.string.a2_error_missing_number));
        XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        assertFalse(xsi.fetchFeatureData(201).isEnabled());
        error[0].dismiss();
        dialog.dismiss();

        set(settings, R.string.callsettings_call_forward_always, true, "+15550102001");
        waitForRow(settings, R.string.callsettings_call_forward_always, "On");
        click(settings, R.string.callsettings_call_forward_no_answer);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.number_of_rings_spinner)).setSelection(3);
        set(settings, R.string.callsettings_call_forward_no_answer, true, "+15550102002");
        waitForRow(settings, R.string.callsettings_call_forward_no_answer, "On");
        set(settings, R.string.callsettings_call_forward_busy, true, null);
        waitForRow(settings, R.string.callsettings_call_forward_busy, "On");
        set(settings, R.string.callsettings_call_forward_unreachable, true, "+15550102003");
        waitForRow(settings, R.string.callsettings_call_forward_unreachable, "On");
        set(settings, R.string.callsettings_remote_office, true, "+15550102004");
        waitForRow(settings, R.string.callsettings_remote_office, "+15550102004");
        set(settings, R.string.callsettings_dnd, true, null);
        waitForRow(settings, R.string.callsettings_dnd, "On");
        set(settings, R.string.callsettings_hide_number, true, null);
        waitForRow(settings, R.string.callsettings_hide_number, "On");
        set(settings, R.string.callsettings_call_waiting, false, null);
        waitForRow(settings, R.string.callsettings_call_waiting, "Off");

        Map<String, String> fresh = rows(open(main));
        for (String row : new String[] {"Do not disturb", "Forward always", "Forward when busy",
                "Forward when not answered", "Forward when unreachable", "Hide my number"}) {
            assertEquals(row, "On", fresh.get(row));
        }
        assertEquals("+15550102004", fresh.get("Remote office"));
        assertEquals("Off", fresh.get("Call waiting"));
        assertEquals(5, xsi.fetchFeatureData(202).getRingCount());
        assertEquals("+15550109999", xsi.fetchFeatureData(203).getNumber());
    }

    @Test
    public void simultaneousRingAndPersonalAssistantUntilAChoiceAreSaved() throws Exception {
        server = XsiServer.start(8211);
        MainActivity main = signIn("alice@example.com", "alice-pass");
        Activity settings = open(main);
        click(settings, R.string.callsettings_sim_ringing);
        Activity simRing = Robolectric.buildActivity(SimRingActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        LinearLayout locations = (LinearLayout) simRing.findViewById(R.id.simring_locations);
        waitFor(() -> locations.getChildCount() == 1);
        ((CheckBox) simRing.findViewById(R.id.simring_active)).setChecked(true);
        // A number the server refuses: its message, then the number is removed and another added.
        ((EditText) simRing.findViewById(R.id.simring_new_address)).setText("55x");
        simRing.findViewById(R.id.simring_add).performClick();
        simRing.findViewById(R.id.simring_save).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        find(ShadowDialog.getLatestDialog(), "Invalid simultaneous ring address: 55x");
        ShadowDialog.getLatestDialog().dismiss();
        ((ViewGroup) locations.getChildAt(1)).getChildAt(2).performClick();
        ((EditText) simRing.findViewById(R.id.simring_new_address)).setText("+15550107002");
        simRing.findViewById(R.id.simring_add).performClick();
        simRing.findViewById(R.id.simring_save).performClick();
        waitFor(simRing::isFinishing);
        XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        SimRingSettings ring = xsi.getSimRingSettings();
        assertTrue(ring.getEnabled());
        assertEquals("+15550107002", ring.getSimRingItems().get(1).getAddress());

        click(settings, R.string.personal_assitant);
        PersonalAssistantActivity assistant = Robolectric.buildActivity(PersonalAssistantActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText attendant = (EditText) assistant.findViewById(R.id.assistant_attendant_number);
        waitFor(() -> "+15550109000".equals(attendant.getText().toString()));
        ((Spinner) assistant.findViewById(R.id.assistant_presence)).setSelection(4);
        assistant.findViewById(R.id.assistant_until).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UntilFragment until = (UntilFragment) assistant.getSupportFragmentManager()
                .findFragmentByTag("PERSONAL_ASSISTANT_FRAGMENT_TAG").getChildFragmentManager().getFragments().get(0);
        until.getListView().performItemClick(null, 1, 1);
        assistant.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) assistant.findViewById(R.id.assistant_attendant)).setChecked(true);
        assistant.findViewById(R.id.assistant_save).performClick();
        waitFor(assistant::isFinishing);
        CallSettings2 saved = xsi.getPersonalAssistant();
        assertEquals("Meeting", saved.getPresence());
        assertTrue(saved.getExpirationTimeEnabled() && saved.getTransferToAttendantEnabled());
        long minutes = (UntilSettings.parseDate(saved.getTime()).getTimeInMillis() - System.currentTimeMillis()) / 60000;
        assertTrue(String.valueOf(minutes), minutes > 55 && minutes <= 60);
        assertEquals("On", rows(open(main)).get("Personal assistant"));
    }

    @Test
    public void callCentreSavesQueuesAcdStateAndCodesAndRollsBackARefusedChange() throws Exception {
        server = XsiServer.start(8211);
        signIn("alice@example.com", "alice-pass");
        // The drawer's Queues row needs the call-center licence, which the stand-in does not
        // provision: the screen is started behind that check.
        Activity centre = Robolectric.buildActivity(CallCenterActivity.class).setup().get();
        ListView queues = (ListView) centre.findViewById(android.R.id.list);
        Spinner state = (Spinner) centre.findViewById(R.id.call_center_acd_state);
        Spinner code = (Spinner) centre.findViewById(R.id.call_center_unavailable_code);
        waitFor(() -> queues.getCount() == 3);
        assertTrue(queues.isItemChecked(1) && !queues.isItemChecked(2));
        XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        queues.performItemClick(null, 2, 2);
        waitFor(() -> agent(xsi).getCallCenterQueues().get(1).isAvailable());

        // Unavailable without a code, which the service forces: refused, the state is back.
        state.setSelection(2);
        int errors = ShadowDialog.getShownDialogs().size();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > errors);
        assertEquals("Available", state.getSelectedItem());
        assertEquals("Available", agent(xsi).getAgentAcdState());
        code.setSelection(1);
        waitFor(() -> "1001".equals(agent(xsi).getAgentUnavailableCode()));
        state.setSelection(2);
        waitFor(() -> "Unavailable".equals(agent(xsi).getAgentAcdState()));

        // The server gone: the queue left is shown joined again.
        server.stop();
        server = null;
        int failed = ShadowDialog.getShownDialogs().size();
        queues.performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getShownDialogs().size() > failed);
        assertTrue(queues.isItemChecked(1));
    }

    private static CallCenterAgentData agent(XsiClient xsi) {
        try {
            return xsi.getCallCenterAgentData("alice@example.com", false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
