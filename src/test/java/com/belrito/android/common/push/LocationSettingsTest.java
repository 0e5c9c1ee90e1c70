/*
 * Exercises the call settings reached from the drawer and reads the results back from the server
 * through the application's XSI client. signIn opens the main screen, keeps the application and
 * its XSI client in fields, and returns the call settings screen. The helpers find rows, dialog
 * buttons and check boxes by visible text or id, so each test reads like a series of a user's
 * taps. The waits cover screens that load and save in the background. The last test switches the
 * own number's Anywhere location, the first mobile identity and feature 205 together through the
 * VoIP mode command and push registration, and then resets them.
 */
package com.belrito.android.common.push;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static com.belrito.android.common.login.MainScreenTest.clickDrawerRow;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.welmelin.android.common.ui.setting.*;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Anywhere, mobility and persona from the call settings; push location switching. */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest extends WithXsiServer {
    /**
     * main, xsi and app are set by signIn; a test can use them only after calling it.
     */
    private MainActivity main;
    private XsiClient xsi;
    private ClientCommonApplication app;

    /**
     * Wraps a Callable as a waitFor condition. A checked exception from the check is rethrown
     * unchecked, because the condition cannot throw it.
     */
    private static void waitOn(Callable<Boolean> check) throws InterruptedException {
        waitFor(() -> {
            try {
                return check.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Activity signIn() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        app = ClientCommonApplication.getInstance();
        xsi = app.getXsiClient();
        // Menu id 4 is the drawer row whose started intent builds CallSettingsActivity.
        return Robolectric.buildActivity(CallSettingsActivity.class, clickDrawerRow(main, 4)).setup().get();
    }

    private static boolean has(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // FIND_VIEWS_WITH_TEXT searches the view and its descendants for matching text, so a title
        // or a summary anywhere in the row counts.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The settings row with the title (and summary). */
    private static int waitRow(Activity settings, int title, String summary) throws Exception {
        ListView rows = (ListView) settings.findViewById(android.R.id.list);
        int[] position = {-1};
        // Rows are rebuilt from the adapter on each check, so a summary that changes after a
        // background save is seen. The last matching index wins, and -1 means nothing has matched
        // yet; a null summary matches on the title alone.
        waitFor(() -> {
            // The adapter can be null until the preference list is attached, so it is checked
            // again at every loop step.
            for (int i = 0; rows.getAdapter() != null && i < rows.getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                if (has(row, settings.getString(title)) && (summary == null || has(row, summary))) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        return position[0];
    }

    private static Intent clickRow(Activity settings, int title) throws Exception {
        int position = waitRow(settings, title, null);
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, position, position);
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Clicks the button with the text in the latest dialog. */
    private static void press(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        // Only the first view with the text is clicked, so the text has to be unique within the
        // dialog.
        found.get(0).performClick();
    }

    private static void choose(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static CheckBox rowBox(ListView list, int position) {
        // A new row view is made on every call, so the box reflects what the adapter renders at
        // that moment.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.featureenabled);
    }

    /** Saves the location editor with the number and description. */
    private static void edit(Intent intent, String number, String description) throws Exception {
        Activity editor = Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class, intent).setup().get();
        // The preferences belong to the AlertLocFragment in content_frame. Setting their text
        // directly skips their edit dialogs.
        AlertLocFragment fragment = (AlertLocFragment) editor.getFragmentManager().findFragmentById(R.id.content_frame);
        ((EditTextPreference) fragment.findPreference("alertloc_tn")).setText(number);
        ((EditTextPreference) fragment.findPreference("alertloc_description")).setText(description);
        shadowOf(editor).clickMenuItem(R.id.alertloc_save);
        // The test waits for the editor to finish. The description assertion right after the
        // second edit relies on the save being complete by then.
        waitFor(editor::isFinishing);
    }

    @Test
    public void anywhereLocationsAreListedSwitchedAddedAndEdited() throws Exception {
        ActivityController<BroadWorksAnywhereActivity> screen = Robolectric.buildActivity(BroadWorksAnywhereActivity.class,
                clickRow(signIn(), R.string.callsettings_broadworks_anywhere)).setup();
        ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        // The list starts with a single location that is inactive; clicking its box turns it on at
        // the server.
        waitFor(() -> list.getAdapter() != null && list.getCount() == 1 && !rowBox(list, 0).isChecked());
        rowBox(list, 0).performClick();
        waitOn(() -> xsi.getLocation("+15550103001").isActive());
        // The reload after the switch has ended (it sets the all-locations box), as a user would see.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.get().findViewById(R.id.allalertlocenabled).performClick();
        waitOn(() -> xsi.getAnywhereData().isAlertAllLocations());

        // The add button opens the location editor. The new location shows as a second row after
        // the screen is paused and resumed.
        screen.get().findViewById(R.id.broadworksanywhereaddbutton).performClick();
        edit(shadowOf(screen.get()).getNextStartedActivity(), "+15550103002", "Cabin");
        screen.pause().resume();
        waitFor(() -> list.getCount() == 2);
        // Clicking the second row opens the editor on the existing location. Saving the same
        // number with a new description changes that location rather than adding one.
        list.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        edit(shadowOf(screen.get()).getNextStartedActivity(), "+15550103002", "Lake");
        assertTrue("Lake".equals(xsi.getLocation("+15550103002").getDescription()));
        // Row 0 is still the first location, and clicking its box turns it off again.
        rowBox(list, 0).performClick();
        waitOn(() -> !xsi.getLocation("+15550103001").isActive());
    }

    @Test
    public void personaDialingServiceVoipOverCellularAndMobilityAreSaved() throws Exception {
        Activity settings = signIn();
        // Persona without an own number: the number first, then personal on its mobile identity.
        clickRow(settings, R.string.callsettings_dual_persona_dialog_title);
        // No number is set yet, so the persona dialog asks for one first. The spaced number typed
        // here is expected without spaces in the summary, as +15550103001.
        press(R.string.set_number);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.configdialogedit)).setText("+1 555 010 3001");
        press(R.string.call_ok);
        choose(R.id.persona_management_personal);
        // Choosing personal is expected to store persona type 1.
        waitFor(() -> SessionUtils.getPersonaType() == 1);
        waitRow(settings, R.string.callsettings_dual_persona_dialog_title,
                app.getString(R.string.dual_persona_personal, "+15550103001"));

        clickRow(settings, R.string.callsettings_broadworks_dialing_service);
        // The dialing service dialog is only used once its callback option exists.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.mobility_callback) != null);
        choose(R.id.mobility_callback);
        press(R.string.call_ok);
        waitRow(settings, R.string.callsettings_broadworks_dialing_service,
                app.getString(R.string.callsettings_broadworks_option_call_back));
        clickRow(settings, R.string.callsettings_voip_calls);
        choose(R.id.voip_over_cellular_off);
        press(R.string.call_ok);
        waitRow(settings, R.string.callsettings_voip_calls, app.getString(R.string.call_setting_off));

        // The mobility row starts MobilitySettingsActivity, which is built from that intent.
        Activity mobility = Robolectric.buildActivity(MobilitySettingsActivity.class,
                clickRow(settings, R.string.mobility_enabled)).setup().get();
        CheckBox clickToDial = (CheckBox) mobility.findViewById(R.id.mobility_click_to_dial);
        // Click to dial is touched only once the screen has loaded mobility as active and enabled
        // the box.
        waitFor(() -> clickToDial.isEnabled() && ((CheckBox) mobility.findViewById(R.id.mobility_active)).isChecked());
        clickToDial.performClick();
        // The change is confirmed by reading the mobility data back through the XSI client.
        waitOn(() -> xsi.getMobilityData(true).isAlertClickToDial());
    }

    /**
     * True only when the own number's Anywhere location, the first mobile identity and feature 205
     * are all in the given state.
     */
    private boolean all(boolean on) throws Exception {
        return xsi.getLocation("+15550103001").isActive() == on && xsi.getMobileIdentities().get(0).isEnabled() == on
                && xsi.fetchFeatureData(205).isEnabled() == on;
    }

    @Test
    public void registrationAndVoipModeSwitchTheOwnNumbersLocations() throws Exception {
        signIn();
        // The own phone number matches both the number saved in feature 205 and the location
        // checked in all().
        CallSettings.getInstance().setOwnPhoneNumber("+15550103001");
        xsi.saveFeatureData(205, new CallForwardData(false, "+15550103001", false, 0));
        app.getAppSettings().setPnEnabled(true); // as provisioned for push, without its registration
        String[] names = {app.getString(R.string.callsettings_broadworks_anywhere),
                app.getString(R.string.mobility_enabled), app.getString(R.string.callsettings_remote_office)};
        try {
            main.onCallCommand(2); // VoIP mode off before push is registered: nothing is switched
            // The switch has ended (it sets the outgoing option after the locations) before push is registered.
            waitFor(() -> !CallPreferences.isVoipModeActive() && CallSettings.getInstance().getOutgoingCallOption() == 1);
            // The registration callback is called with status 200 as a finished push registration.
            // The toast that follows names the three settings in names as turned on.
            new RegisterCallback("token", "registration").onRequestFinished(0, null, 200, null);
            String on = app.getString(R.string.push_notification_enable_all, (Object[]) names);
            waitFor(() -> on.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(all(true));
            // The same command again, now that push is registered, turns all three off; the
            // disable-all toast confirms it.
            main.onCallCommand(2);
            String off = app.getString(R.string.push_notification_disable_all, (Object[]) names);
            waitFor(() -> off.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(all(false));
        } finally {
            // The finally block resets feature 205 and the push registration, so later tests start
            // without them even after a failed assertion.
            xsi.saveFeatureData(205, new CallForwardData(false, null, false, 0));
            CallController.getInstance().onPNRegisterFailed();
        }
    }
}
