/*
 * Robolectric test that starts the drawer's test call on an XsiServer at a fixed port, answers it
 * remotely and then drives the in-call screen. It changes the security level through the override
 * spinner's dialog and checks the value the server recorded. It then steps recording through
 * started, paused, started and stopped, checking both the server's state and the screen's message.
 * The @After method ends any calls left in the shared CallController, tears down the activity and
 * stops the server, so the test must have set both fields.
 */
package com.belrito.android.common.invite;

import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.android.common.login.MainScreenTest;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

import org.belrito.android.common.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's test call, then the call's security level and recording on the XSI services. */
@RunWith(RobolectricTestRunner.class)
public class CallSecurityTest extends WithXsiServer {
    private XsiServer server;
    private ActivityController<MainActivity> main;
    /**
     * The singleton is shared with other tests, which is why stop() ends every call.
     */
    private final CallController calls = CallController.getInstance();

    @After
    public void stop() {
        for (Call call : calls.getAllCalls()) {
            calls.endCall(call.getId());
        }
        main.pause().stop().destroy();
        server.stop();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view, then waits for the server's recording state and the shown message. */
    private void record(int button, final String state, final int message) throws Exception {
        main.get().findViewById(button).performClick();
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                try {
                    TextView info = (TextView) main.get().findViewById(R.id.recordingInfoMessage);
                    // Index 1 of the recording array holds the state string.
                    return state.equals(calls.getXsiRequestManager().getCallRecording()[1])
                            && (message == 0 ? info.getVisibility() == View.GONE
                                    : main.get().getString(message).equals(info.getText().toString()))
                            && main.get().findViewById(R.id.recBtn).isEnabled();
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void testCallChangesLevelAndRecords() throws Exception {
        // Port 8194 must match the port in the sign-in URL below.
        server = XsiServer.start(8194);
        main = Robolectric.buildActivity(MainActivity.class,
                signInAt("http://127.0.0.1:8194", "alice@example.com", "alice-pass")).setup();
        // The intent from drawer row 3 is delivered back to MainActivity, and this starts the test
        // call.
        main.newIntent(MainScreenTest.clickDrawerRow(main.get(), 3));
        Call call = calls.getCurrentCall();
        assertEquals("+15550100099", call.getDisplayNumber());
        // Simulates the far end answering, so the in-call controls become available.
        calls.getSipCallManager().remoteAnswer(call.getId());
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The answer may or may not start a screen update; it is delivered only if one was
        // started.
        if (update != null) {
            main.newIntent(update);
        }
        final TextView level = waitForView();
        assertEquals("Unclassified", level.getText().toString());

        main.get().findViewById(R.id.securityOverrideSpinner).performClick();
        // Item 2 of the dialog's list is expected to select "Secret".
        list(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 2, 2);
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return "Secret".equals(level.getText().toString());
            }
        });
        // Index 1 of the server's classification list holds the level it stored.
        assertEquals("Secret", calls.getXsiRequestManager().getSecurityClassification().get(1));

        // recBtn toggles: the first tap starts, the second pauses, the third resumes, and stopBtn
        // ends with the message hidden.
        record(R.id.recBtn, "started", R.string.call_recording_recording);
        record(R.id.recBtn, "paused", R.string.call_recording_paused);
        record(R.id.recBtn, "started", R.string.call_recording_recording);
        record(R.id.stopBtn, "stopped", 0);
    }

    private TextView waitForView() throws InterruptedException {
        // Waits for both the level text and an enabled record button, so later taps are not lost.
        waitFor(new LoginFlowTest.Condition() {
            public boolean holds() {
                return main.get().findViewById(R.id.callSecurityLevelText) != null
                        && main.get().findViewById(R.id.recBtn).isEnabled();
            }
        });
        return (TextView) main.get().findViewById(R.id.callSecurityLevelText);
    }
}
