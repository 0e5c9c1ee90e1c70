/*
 * Drives the in-call page against a stub XSI server holding three of alice's calls, and after each
 * step checks both the server's call list and the party name the page shows. The activity signs in
 * with the stub's address, then the test taps buttons found by integer view tags (1, 6, 7, 9),
 * supplies numbers through CallController, picks from the transfer dialog and hangs up until no
 * call is left. Every check polls through waitFor, so updates that land after the click still
 * pass. Teardown ends the activity's lifecycle first, then stops the server.
 */
package com.belrito.android.common.calls;

import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.login.LoginFlowTest;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The user's calls on other devices, shown and controlled over XSI on the call page. */
@RunWith(RobolectricTestRunner.class)
public class XsiCallControlTest extends WithXsiServer {
    /**
     * The account the stub's calls belong to, used both to sign in and as the key for
     * server.getCalls.
     */
    private static final String ALICE = "alice@example.com";
    private XsiServer server;
    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        // The activity is torn down before the server stops, so its last requests still reach a
        // live stub.
        main.pause().stop().destroy();
        server.stop();
    }

    /**
     * Returns the InCallFragment child of the fragment tagged COMMUNICATION_FRAGMENT_TAG. It
     * returns null when that host is absent or not added, or when no such child has a view yet;
     * shows() treats null as not yet, while tap() expects the page to be present.
     */
    private InCallFragment page() {
        Fragment host = main.get().getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        if (host != null && host.isAdded()) {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                if (f instanceof InCallFragment && f.getView() != null) {
                    return (InCallFragment) f;
                }
            }
        }
        return null;
    }

    /** Taps the call page's button and waits until the server holds the calls named. */
    private void tap(int function, final String... calls) throws InterruptedException {
        // The function number is autoboxed to an Integer and used as the button's view tag.
        page().getView().findViewWithTag(function).performClick();
        serverHas(calls);
    }

    private void serverHas(final String... calls) throws InterruptedException {
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // An order-sensitive list comparison: the expected entries, each "id state", must
                // match the server's order exactly, and with no arguments this waits for an empty
                // list.
                return server.getCalls(ALICE).equals(Arrays.asList(calls));
            }
        });
    }

    private void shows(final String name) throws InterruptedException {
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // page() is looked up again on every poll, since the fragment can be replaced
                // while the test waits.
                return page() != null && name.equals(
                        ((TextView) page().getView().findViewById(R.id.tv_call_displayname)).getText().toString());
            }
        });
    }

    @Test
    public void callsOnOtherDevicesAreHeldSwappedMergedExtendedAndTransferred() throws Exception {
        // The port must match the one in the sign-in URL below.
        server = XsiServer.start(8192);
        server.addCall(ALICE, "c1", "Bob Baker", "tel:1002", "Active");
        server.addCall(ALICE, "c2", "Carol", "tel:1003", "Held");
        server.addCall(ALICE, "c3", "Dave", "tel:1004", "Held");
        main = Robolectric.buildActivity(MainActivity.class,
                signInAt("http://127.0.0.1:8192", ALICE, "alice-pass")).setup();
        // c1 is the only Active call, so its party is the one shown first.
        shows("Bob Baker");

        // Button 1 puts the active call on hold, leaving all three calls Held.
        tap(1, "c1 Held", "c2 Held", "c3 Held");
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                // The button's selected state is how the page reflects the hold.
                return page().getView().findViewWithTag(1).isSelected();
            }
        });
        // Button 6 makes c2 active while c1 stays held, so the shown name changes to Carol.
        tap(6, "c1 Held", "c2 Active", "c3 Held");
        shows("Carol");
        // Button 7 joins c1 and c2 into one "Conference" entry; the server lists c3 first.
        tap(7, "c3 Held", "Conference Active");
        shows("Conference");

        // With a conference, merge adds a participant: the number chosen for it is called.
        tap(7, "c3 Held", "Conference Active");
        // Supplies the number as though it had been picked; the server then holds the conference
        // and reports a new active call, "call1".
        CallController.getInstance().onNumberChosenConference(main.get(), "1005");
        serverHas("c3 Held", "Conference Held", "call1 Active");
        shows("1005");

        // Transfer offers the background call: the current call's party is put through to it.
        tap(9, "c3 Held", "Conference Held", "call1 Active");
        // Clicks row 0 of the first ListView inside the latest dialog.
        findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        // After the transfer, both c3 and call1 are gone.
        serverHas("Conference Held");
        shows("Conference");

        // A new participant's call puts the conference in the background, also after a resume.
        tap(7, "Conference Held");
        CallController.getInstance().onNumberChosenConference(main.get(), "1006");
        serverHas("Conference Held", "call2 Active");
        shows("1006");
        // The waiting-calls row is checked after a pause and resume, so it must be rebuilt on
        // resume.
        main.pause().resume();
        assertEquals("Conference", ((TextView) page().getView().findViewById(R.id.waiting_calls_layout)
                .findViewById(R.id.name)).getText().toString());
        // Hanging up ends the active call2 and leaves only the held conference.
        page().getView().findViewById(R.id.btn_call_hangup).performClick();
        serverHas("Conference Held");
        shows("Conference");

        // The last call hung up: the call page leaves and the empty panel closes.
        page().getView().findViewById(R.id.btn_call_hangup).performClick();
        // An empty expected list: the server has no calls left.
        serverHas();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return main.get().getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG") == null;
            }
        });
    }

    /**
     * Depth-first, children in index order; returns the first ListView found, or null if the tree
     * has none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
