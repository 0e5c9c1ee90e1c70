/*
 * Robolectric tests for the emergency warning, the location page, dialing an emergency number and
 * the start reminders for a user signed in through LoginFlowTest's helpers. dialogsAsked idles the
 * main looper and drains the application's started activities. It keeps only DialogActivity
 * launches, returns their type extras and adds their intents to a caller list, so a test can later
 * build that DialogActivity and press its button. Draining consumes the queue, so each call
 * reports only what was started since the previous one.
 */
package com.belrito.android.common.connection;

import static com.belrito.android.common.login.LoginFlowTest.signInAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.login.MainScreenTest;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Erin's emergency settings and reminders, provisioned by the XSI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest extends WithXsiServer {
    /**
     * The extra key from which each dialog's type is read.
     */
    private static final String TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";

    /** The dialog types the app asked DialogActivity for since the last call. */
    private static List<String> dialogsAsked(List<Intent> intents) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> types = new ArrayList<String>();
        Intent next;
        // Every started activity is removed from the queue, not only dialogs; non-dialog launches
        // are dropped.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (DialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                types.add(next.getStringExtra(TYPE));
                intents.add(next);
            }
        }
        return types;
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view carries the text.
        found.get(0).performClick();
    }

    @Test
    public void emergencyWarningLocationPageAndConfirmedEmergencyCall() throws Exception {
        List<Intent> intents = new ArrayList<Intent>();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                signInAs("erin@example.com", "erin-pass")).setup();
        // "always": the warning once a session, on its first resume.
        assertEquals(true, dialogsAsked(intents).contains("EMERGENCY_DIALOG"));
        // A pause and resume within the same session must not ask for the warning again.
        main.pause().resume();
        assertEquals(false, dialogsAsked(intents).contains("EMERGENCY_DIALOG"));

        // Row 9 of the drawer is expected to return the location page's intent.
        Intent location = MainScreenTest.clickDrawerRow(main.get(), 9);
        assertEquals("http://127.0.0.1:8090/e911", location.getDataString());

        main.get().showDialpad();
        // A video call to an emergency number takes the voice call's way: the warning, no VoIP call.
        for (int button : new int[] {R.id.video_button, R.id.voice_button}) {
            // Cleared on each pass, so intents.get(0) afterwards is the voice-button pass's
            // dialog.
            intents.clear();
            assertNull(CallController.getInstance().getCurrentCall());
            // Digit keys are found by their character tag inside the dial pad.
            for (char c : "911".toCharArray()) {
                ((ViewGroup) main.get().findViewById(R.id.dialPad)).findViewWithTag(String.valueOf(c)).performClick();
            }
            main.get().findViewById(button).performClick();
            // Exactly one dialog, the Wi-Fi one, is asked for; the assertNull checks confirm no
            // call was placed.
            assertEquals("[WIFI_DIALOG]", dialogsAsked(intents).toString());
        }
        CallController calls = CallController.getInstance();
        assertNull(calls.getCurrentCall());
        // Building the recorded dialog and pressing its OK button is what places the call.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, intents.get(0)).setup().get();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog.getString(R.string.wifi_btn_ok));
        assertEquals("911", calls.getCurrentCall().getDisplayNumber());
        // CallController is a singleton, so the call is ended here rather than left for other
        // tests.
        calls.endCall(calls.getCurrentCall().getId());
    }

    @Test
    public void welcomeAndAnywhereRemindersOnceOnStart() throws Exception {
        List<Intent> intents = new ArrayList<Intent>();
        Intent main = signInAs("erin@example.com", "erin-pass");
        Robolectric.buildActivity(MainActivity.class, main).create().start();
        List<String> types = dialogsAsked(intents);
        // The TreeSet sorts and removes duplicates, so the check ignores launch order; "ANYWHERE
        // DIALOG" sorts before "WELCOME_DIALOG".
        assertEquals("[ANYWHERE DIALOG, WELCOME_DIALOG]", new TreeSet<String>(types).toString());
        Intent welcome = intents.get(types.indexOf("WELCOME_DIALOG"));
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, welcome).setup().get();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog.getString(R.string.call_ok));
        // After OK, no dialogs remain queued.
        assertEquals(false, DialogActivity.hasDialogs());

        // A second start with the same sign-in intent must ask for no reminders.
        Robolectric.buildActivity(MainActivity.class, main).create().start();
        assertEquals("[]", dialogsAsked(intents).toString());
    }
}
