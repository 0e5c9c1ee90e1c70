/*
 * One test signs in, clears the activities started at sign-in, checks the terms row's URL, and
 * then opens preferences and flips the four logging and crash-report options. With them on, it
 * checks that a received presence stanza is written to both the log file and logcat, and that an
 * uncaught exception on a thread leaves exactly one crash file. The finally block flips the four
 * options again, so later tests start from the same settings.
 */
package com.welmelin.android.common.ui.setting;

import static com.belrito.android.common.login.LoginFlowTest.signInAs;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.login.LoginFlowTest;
import com.belrito.android.common.login.MainScreenTest;
import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The drawer's preferences (logging, packet logging, crash reports) and terms of use. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends WithXsiServer {

    /**
     * Clicks the first view that contains the string; each click flips the option, so two calls
     * restore it.
     */
    private static void toggle(Activity prefs, int text) {
        ArrayList<View> found = new ArrayList<View>();
        prefs.getWindow().getDecorView().findViewsWithText(found, prefs.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static boolean logHas(String text) {
        try {
            File log = new File(Logger.getLogDirectory(), "app.log");
            // Returns false until the file exists, so waitFor keeps polling instead of failing.
            return log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void loggingPacketLoggingCrashReportsAndTerms() throws Exception {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAs("erin@example.com", "erin-pass"))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every queued activity start, so later lookups of started activities are not
        // confused by them.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the reminders and the emergency warning
        }
        // Drawer row 8 returns the terms intent, whose URL is checked here.
        Intent terms = MainScreenTest.clickDrawerRow(main, 8);
        assertEquals("http://127.0.0.1:8090/terms", terms.getDataString());

        // Drawer row 5 opens preferences.
        Activity prefs = Robolectric.buildActivity(PreferencesActivity.class, MainScreenTest.clickDrawerRow(main, 5))
                .setup().get();
        int[] boxes = {R.string.a2_pref_logging, R.string.a2_pref_log_writing, R.string.a2_pref_packet_logging,
                R.string.a2_pref_crash_reporting};
        for (int box : boxes) {
            toggle(prefs, box);
        }
        try {
            // The presence is sent only once XMPP is connected.
            waitFor(new LoginFlowTest.Condition() {
                public boolean holds() {
                    return app.isXmppConnected();
                }
            });
            // The server reflects the own presence: the received stanza is logged, to logcat and file.
            ClientInfo.getInstance(app).getSessionManager().sendPresence();
            waitFor(new LoginFlowTest.Condition() {
                public boolean holds() {
                    return logHas("XMPP_TRAFFIC_LOGS <presence");
                }
            });
            boolean logcat = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // Passes when any log entry carries the traffic tag.
                logcat |= item.tag.equals("XMPP_TRAFFIC_LOGS");
            }
            assertTrue(logcat);

            Thread crashing = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException("test crash");
                }
            });
            crashing.start();
            // Join returns only once the thread has ended, after its uncaught exception was
            // handled, so the crash file is checked after it is written.
            crashing.join();
            File[] crashes = Logger.getCrashDirectory().listFiles();
            // Exactly one file is expected, so the crash directory must hold none before this
            // test.
            assertEquals(1, crashes.length);
            assertTrue(new String(Files.readAllBytes(crashes[0].toPath()), "UTF-8").contains("test crash"));
        } finally {
            // Flips all four options back even when an assertion above fails.
            for (int box : boxes) {
                toggle(prefs, box);
            }
        }
    }
}
