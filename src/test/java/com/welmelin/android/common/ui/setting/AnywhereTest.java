package com.welmelin.android.common.ui.setting;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static com.belrito.android.common.login.MainScreenTest.clickDrawerRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.xsilibrary.XsiClient;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Anywhere locations from the call settings: list, enable and disable, alert all, add, edit. */
@RunWith(RobolectricTestRunner.class)
public class AnywhereTest extends WithXsiServer {

    /** Drawer, call settings. */
    static Activity settings(MainActivity main) {
        return Robolectric.buildActivity(CallSettingsActivity.class, clickDrawerRow(main, 4)).setup().get();
    }

    /** Waits for the settings row with the title (and summary, when given); its position. */
    static int waitRow(final Activity settings, final int title, final String summary) throws Exception {
        final ListView rows = (ListView) settings.findViewById(android.R.id.list);
        final int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; rows.getAdapter() != null && i < rows.getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                if (has(row, settings.getString(title)) && (summary == null || has(row, summary))) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        return position[0];
    }

    /** Clicks the settings row with the title; the intent it starts, if any. */
    static Intent clickRow(Activity settings, int title) throws Exception {
        int position = waitRow(settings, title, null);
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, position, position);
        return shadowOf(settings).getNextStartedActivity();
    }

    static boolean has(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Clicks the button with the text in the latest dialog. */
    static void press(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** waitFor with a condition that asks the server. */
    static void waitOn(Check check) throws InterruptedException {
        waitFor(() -> {
            try {
                return check.holds();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static CheckBox rowBox(ListView list, int position) {
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.featureenabled);
    }

    /** Saves the editor the intent opens, with the number (null: as it is) and description. */
    private static Activity edit(Intent intent, String number, String description) {
        Activity editor = Robolectric.buildActivity(BroadWorksAnywhereLocActivity.class, intent).setup().get();
        AlertLocFragment fragment = (AlertLocFragment) editor.getFragmentManager().findFragmentById(R.id.content_frame);
        if (number != null) {
            ((EditTextPreference) fragment.findPreference("alertloc_tn")).setText(number);
        }
        ((EditTextPreference) fragment.findPreference("alertloc_description")).setText(description);
        shadowOf(editor).clickMenuItem(R.id.alertloc_save);
        return editor;
    }

    @Test
    public void locationsAreListedSwitchedAddedAndEdited() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        final XsiClient xsi = ClientCommonApplication.getInstance().getXsiClient();
        ActivityController<BroadWorksAnywhereActivity> screen = Robolectric.buildActivity(BroadWorksAnywhereActivity.class,
                clickRow(settings(main), R.string.callsettings_broadworks_anywhere)).setup();
        final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        assertFalse(rowBox(list, 0).isChecked());

        // Enable the seeded location, then alert all locations: both saved on the server.
        rowBox(list, 0).performClick();
        waitOn(() -> xsi.getLocation("+15550103001").isActive() && rowBox(list, 0).isChecked());
        screen.get().findViewById(R.id.allalertlocenabled).performClick();
        waitOn(() -> xsi.getAnywhereData().isAlertAllLocations());

        // Add: a number another location has is refused by the server and the editor stays.
        screen.get().findViewById(R.id.broadworksanywhereaddbutton).performClick();
        Intent add = shadowOf(screen.get()).getNextStartedActivity();
        final Activity refused = edit(add, "+15550103001", "Cabin");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        assertFalse(refused.isFinishing());
        final Activity added = edit(add, "+15550103002", "Cabin");
        waitFor(added::isFinishing);
        screen.pause().resume();
        waitFor(() -> list.getCount() == 2);

        // Edit the new location from its row; disable the first one.
        list.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        final Activity edited = edit(shadowOf(screen.get()).getNextStartedActivity(), null, "Lake");
        waitFor(edited::isFinishing);
        assertEquals("Lake", xsi.getLocation("+15550103002").getDescription());
        rowBox(list, 0).performClick();
        waitOn(() -> !xsi.getLocation("+15550103001").isActive());
    }
}
