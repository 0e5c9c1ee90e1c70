/*
 * Runs call scenarios through a signed-in MainActivity, against a local XsiServer on port 8190
 * that all tests of the class share. The test uses the CallEngine taken from the CallController
 * singleton to act as the far end: it answers, hangs up, rings in and reads DTMF. Every user
 * action is followed by deliver(), which idles the main looper and routes started intents. Intents
 * for MainActivity go back to the open screen, and the first other intent, such as the ringing
 * screen, is returned to the test. Each test starts signed in and connected. After each test,
 * every remaining call is ended before the activity is destroyed.
 */
package com.belrito.android.common.calls;

import static com.belrito.android.common.login.LoginFlowTest.avatarText;
import static com.belrito.android.common.login.LoginFlowTest.signInAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.BelritoNativeActivity;
import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.call.CallControllerFragment;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.fragments.ChatHost;
import com.smartucone.android.R;
import com.smartucone.android.WithXsiServer;
import com.smartucone.android.stubs.XsiServer;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** Calls from the dial pad, incoming calls and the in-call controls, on the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends WithXsiServer {
    /** This build's seed (SIP account, video client, voicemail number) on a port of its own. */
    private static XsiServer seeded;
    private ActivityController<MainActivity> main;
    /**
     * CallController is a singleton, so its calls outlive each activity and each test. That is why
     * closeMain ends every call before the next test runs.
     */
    private final CallController calls = CallController.getInstance();
    private final CallEngine engine = calls.getSipCallManager();

    @BeforeClass
    public static void startSeeded() throws Exception {
        // Started once per class; the Before method signs in against it for every test.
        seeded = XsiServer.start(8190);
    }

    @AfterClass
    public static void stopSeeded() {
        seeded.stop();
    }

    @Before
    public void openMain() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                signInAt("http://127.0.0.1:8190", "alice@example.com", "alice-pass")).setup();
        // Delivers the intents sign-in produced; only after that is the SIP connection checked.
        deliver();
        assertTrue(calls.getSipConnectionManager().isConnected());
    }

    @After
    public void closeMain() {
        // Ends any call a test left behind, so the shared controller starts the next test empty.
        for (Call call : calls.getAllCalls()) {
            calls.endCall(call.getId());
        }
        main.pause().stop().destroy();
    }

    /** Hands the main screen the intents the app sent it; returns the first other one. */
    private Intent deliver() {
        Intent other = null;
        // Runs a fixed 50 rounds rather than stopping when things go quiet, so intents started by
        // work queued in an earlier round are still caught. Any non-main intent after the first is
        // dropped.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                // newIntent hands the intent to the live activity instead of building a second
                // MainActivity.
                main.newIntent(next);
            } else if (next != null && other == null) {
                other = next;
            }
        }
        return other;
    }

    private View find(int id) {
        return main.get().findViewById(id);
    }

    private void dial(String digits) {
        // Each dial pad key is found by a tag equal to its character, so "5#" clicks the keys
        // tagged "5" and "#".
        for (char c : digits.toCharArray()) {
            ((ViewGroup) find(R.id.dialPad)).findViewWithTag(String.valueOf(c)).performClick();
        }
    }

    private CallControllerFragment callPage() {
        ChatHost host = (ChatHost) main.get().getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        // Returns null when the communication fragment is missing or detached; the tests treat
        // null as "no call page shown".
        return host == null || !host.isAdded() ? null : host.getCallController();
    }

    private String callState() {
        // Reads the call page root's second child, the text the assertions compare with states
        // such as calling, ongoing and on hold.
        return ((TextView) ((ViewGroup) callPage().getView()).getChildAt(1)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        // Each click is followed by delivery, so any screen changes the click starts are applied
        // before the next assertion.
        deliver();
    }

    @Test
    public void dialPadPlacesCallsThatConnectAndCarryDtmf() {
        main.get().showDialpad();
        dial("1002");
        click(find(R.id.voice_button));
        Call call = calls.getCurrentCall();
        assertEquals("1002", call.getDisplayNumber());
        assertEquals(main.get().getString(R.string.callingnull), callState());
        // The call page and the current-calls strip (white text) are dark, over the dial pad.
        int dark = main.get().getColor(R.color.CallContentBackground);
        assertEquals(dark, ((ColorDrawable) callPage().getView().getBackground()).getColor());
        assertEquals(dark, ((ColorDrawable) find(R.id.current_calls_layout).getBackground()).getColor());
        // The engine answers as the far end, which moves the page from calling to ongoing.
        engine.remoteAnswer(call.getId());
        deliver();
        assertEquals(main.get().getString(R.string.ongoing_call), callState());
        dial("5#");
        // Keys pressed during a call are sent as DTMF, so the engine must have received exactly
        // "5#".
        assertEquals("5#", engine.remoteDtmf(call.getId()));
        engine.remoteHangup(call.getId());
        deliver();
        // With no call left after the remote hangup, the call page is gone.
        assertNull(callPage());

        // An empty field recalls the last number; the video button then calls it with video.
        click(find(R.id.video_button));
        assertEquals("1002", ((EditText) find(R.id.digitsText)).getText().toString());
        click(find(R.id.video_button));
        assertTrue(calls.getCurrentCall().isVideo());
        calls.endCall(calls.getCurrentCall().getId());
        deliver();

        ((ViewGroup) find(R.id.dialPad)).findViewWithTag("1").performLongClick();
        assertEquals("+15550100000", calls.getCurrentCall().getDisplayNumber());
        calls.endCall(calls.getCurrentCall().getId());
    }

    @Test
    public void incomingCallAndWaitingCall() {
        int first = engine.remoteCall("Bob Baker", "1002", false);
        // With no call in progress, the ring opens a separate IncomingCallActivity. Its intent is
        // the first non-main one, which deliver returns.
        Intent ringing = deliver();
        assertEquals(IncomingCallActivity.class.getName(), ringing.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing).setup().get();
        // The avatar shows the caller's initials in lower case: "Bob Baker" gives "bb".
        assertEquals("bb", avatarText(screen.findViewById(R.id.incoming_call_avatar)));
        click(screen.findViewById(R.id.audio_call_answer_layout));
        assertTrue(calls.getCall(first).isAccepted());
        assertEquals(main.get().getString(R.string.ongoing_call), callState());

        int second = engine.remoteCall("Carol", "1003", true);
        deliver();
        // A call that arrives during a call shows a dialog instead of the ringing screen.
        // Rejecting it removes that call and leaves the first call active, not held.
        ShadowDialog.getLatestDialog().findViewById(R.id.call_reject_layout).performClick();
        deliver();
        assertNull(calls.getCall(second));
        assertFalse(calls.getCall(first).isOnHold());

        int third = engine.remoteCall("Carol", "1003", true);
        deliver();
        // Answering the waiting call instead puts the first call on hold.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.audio_call_answer_layout));
        assertTrue(calls.getCall(third).isAccepted());
        assertTrue(calls.getCall(first).isOnHold());
        calls.endCall(first);
        calls.endCall(third);
        deliver();
        assertNull(callPage());

        // The incoming call screen closes when the caller hangs up.
        int missed = engine.remoteCall("Dave", "1004", false);
        // The ringing screen is built from the intent deliver returns. The remote hangup alone
        // finishes it, with no delivery in between.
        IncomingCallActivity unanswered = Robolectric.buildActivity(IncomingCallActivity.class, deliver()).setup().get();
        engine.remoteHangup(missed);
        assertTrue(unanswered.isFinishing());
    }

    @Test
    public void inCallControlsFollowTheCall() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Two cameras are registered so the swap button has another camera to switch to; after the
        // swap the engine reports camera 1.
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamera.addCameraInfo(1, info);
        main.get().showDialpad();
        dial("1002");
        click(find(R.id.video_button));
        Call call = calls.getCurrentCall();
        engine.remoteAnswer(call.getId());
        deliver();
        View page = callPage().getView();

        // In-call buttons are found by integer tags. As the assertions show, 0 is mute, 2 is
        // speaker and 14 ends the call; 13 opens the overflow in openChooser.
        click(page.findViewWithTag(0));
        assertTrue(call.isMuted());
        assertTrue(page.findViewWithTag(0).isSelected());
        click(page.findViewWithTag(2));
        assertTrue(calls.getSpeakerOn());
        click(page.findViewById(R.id.btn_swap_camera));
        assertEquals(1, engine.camera(call.getId()));

        // Hold and resume on the current-calls strip.
        ListView strip = (ListView) find(R.id.current_calls);
        assertEquals(View.VISIBLE, find(R.id.current_calls_layout).getVisibility());
        // The strip's adapter builds a fresh row for each check. Its hold button toggles the
        // call's hold state, and the page shows the on-hold text.
        click(strip.getAdapter().getView(0, null, strip).findViewById(R.id.hold));
        assertTrue(call.isOnHold());
        assertEquals(main.get().getString(R.string.onhold_uppercase), callState());
        click(strip.getAdapter().getView(0, null, strip).findViewById(R.id.hold));
        assertFalse(call.isOnHold());

        // A second call holds the first, which shows as the call in the background.
        int other = engine.remoteCall("Carol", "1003", false);
        deliver();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.audio_call_answer_layout));
        View waiting = callPage().getView().findViewById(R.id.waiting_calls_layout);
        assertEquals("1002", ((TextView) waiting.findViewById(R.id.name)).getText().toString());
        // The background call has no name, so its number "1002" is shown, and its avatar reads
        // "1", the number's first character.
        assertEquals("1", avatarText(waiting.findViewById(R.id.avatar_view)));
        engine.remoteHangup(other);
        deliver();
        // Once the second call hangs up, the first call is current again.
        assertEquals(call, calls.getCurrentCall());

        click(callPage().getView().findViewWithTag(14));
        assertNull(calls.getCurrentCall());
        assertNull(callPage());
        // With no calls left, the current-calls strip is hidden again.
        assertEquals(View.GONE, find(R.id.current_calls_layout).getVisibility());
    }

    /** The call tab's badge: the count of new voice messages, or "" when hidden. */
    private String voicemailBadge() {
        TextView badge = (TextView) find(R.id.id_tab_call).findViewById(R.id.tab_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /**
     * The overflow's new call (0), transfer (1) or conference (2) opens the number chooser. Its
     * tabs, made when it opens and again when it closes, keep the voicemail badge.
     */
    private void openChooser(int item) {
        // Tag 13 in the dynamic row opens the overflow dialog; clickOnItem picks its entry by
        // index.
        click(((ViewGroup) callPage().getView().findViewById(R.id.dynamic_row)).findViewWithTag(13));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        deliver();
        assertTrue(main.get().isChooserMode());
        // The seeded server reports two new voice messages, so both sets of tabs must show "2".
        assertEquals("2", voicemailBadge());
    }

    /** Once the chooser is gone, the toolbar's button is the drawer's again. */
    private void assertChooserLeft() {
        assertFalse(main.get().isChooserMode());
        assertEquals("2", voicemailBadge());
        assertEquals(main.get().getString(R.string.drawer_open),
                ((Toolbar) find(R.id.main_tool_bar)).getNavigationContentDescription());
    }

    /** The chooser, then the number on its dial pad. */
    private void choose(int item, String number) {
        openChooser(item);
        // In chooser mode the dial pad picks the number. The voice button then leaves chooser mode
        // and applies the chosen action instead of placing a plain call.
        main.get().showDialpad();
        dial(number);
        click(find(R.id.voice_button));
        assertChooserLeft();
    }

    /** A later main screen of the session, as when the system makes it anew. */
    private void reopenMain() {
        main.pause().stop().destroy();
        // Built without the sign-in intent, so it relies on the session kept from before. A
        // pending chooser request must not come back on this new screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
        assertFalse(main.get().isChooserMode());
    }

    @Test
    public void newCallTransferAndConferenceThroughTheNumberChooser() {
        main.get().showDialpad();
        dial("1002");
        click(find(R.id.voice_button));
        Call first = calls.getCurrentCall();
        engine.remoteAnswer(first.getId());
        deliver();

        // New call: the chosen number becomes the current call, and the first call is put on hold.
        choose(0, "1005");
        Call second = calls.getCurrentCall();
        assertEquals("1005", second.getDisplayNumber());
        assertTrue(first.isOnHold());
        engine.remoteAnswer(second.getId());
        deliver();
        // The seed offers no transfer kind: the chosen number takes the call directly.
        choose(1, "1006");
        // Transfer removes the second call and leaves the first as the current call.
        assertNull(calls.getCall(second.getId()));
        assertEquals(first, calls.getCurrentCall());

        // Conference: the added call holds the first until it is answered; after that the first is
        // no longer on hold.
        choose(2, "1003");
        Call added = calls.getCurrentCall();
        assertTrue(first.isOnHold());
        engine.remoteAnswer(added.getId());
        deliver();
        assertFalse(first.isOnHold());
        engine.remoteHangup(added.getId());
        deliver();

        // Talk first: the licence hides the chooser's buttons, so their transfer is asked for here.
        click(((ViewGroup) callPage().getView().findViewById(R.id.dynamic_row)).findViewWithTag(13));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The number goes to the controller directly, as the chooser would pass it. The target
        // call holds the first call until the transfer is completed.
        calls.onNumberChosenTransferTalkFirst(main.get(), "1004");
        Call target = calls.getCurrentCall();
        engine.remoteAnswer(target.getId());
        deliver();
        assertTrue(first.isOnHold());
        click(callPage().getView().findViewById(R.id.btn_transfer_complete));
        // Completing the talk-first transfer leaves no calls at all.
        assertTrue(calls.getAllCalls().isEmpty());

        // A request whose call ended, or whose chooser was left with Back, dies with it.
        main.get().showDialpad();
        dial("1007");
        click(find(R.id.voice_button));
        openChooser(0);
        // The call hangs up while its chooser is still open. reopenMain then checks that the
        // request does not come back.
        engine.remoteHangup(calls.getCurrentCall().getId());
        deliver();
        reopenMain();
        main.get().showDialpad();
        dial("1008");
        click(find(R.id.voice_button));
        openChooser(0);
        // Back leaves the chooser without placing a call, so only the dialed 1008 call remains.
        main.get().onBackPressed();
        deliver();
        assertChooserLeft();
        // The call page shows again: its drawer stays locked.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) find(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        reopenMain();
    }

    @Test
    public void callsFromThePhoneDialerAndFromAUrl() {
        Robolectric.buildActivity(BelritoNativeActivity.class,
                new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:555-0123"))).setup();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        deliver();
        main.pause().resume();
        assertEquals("5550123", calls.getCurrentCall().getDisplayNumber());
        calls.endCall(calls.getCurrentCall().getId());

        Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sip:1003@example.com?type=video"))).setup();
        deliver();
        main.pause().resume();
        assertEquals("1003@example.com", calls.getCurrentCall().getDisplayNumber());
        assertTrue(calls.getCurrentCall().isVideo());
    }
}

