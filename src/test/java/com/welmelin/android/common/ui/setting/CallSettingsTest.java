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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.XsiClient;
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
        server.stop();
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
}
