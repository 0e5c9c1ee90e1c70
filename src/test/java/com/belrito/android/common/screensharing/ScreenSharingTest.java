/*
 * Drives the app's screen-sharing view end to end under Robolectric. A second Smack connection
 * (bob) creates a multi-user room and invites alice. Once alice's app has accepted and shows the
 * room, bob reports a share, and later its end, in groupchat messages that carry a uss extension.
 * The licence check refuses the viewer, so the test reads ChatHost's private sharing controller by
 * reflection and calls showSharing itself, passing the controller's inner USS listener. The bob
 * field is shared with the @After hook, which disconnects whatever connection the test opened.
 */
package com.belrito.android.common.screensharing;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.fragments.ChatHost;
import com.belrito.uss.IUssCallbacksListener;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A screen share that bob (a second Smack client) reports in his room, viewed from behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharingTest extends WithXmpp {

    /**
     * Assigned only inside the test; it stays null if the test fails before connect returns, which
     * bobLeaves checks for.
     */
    private XMPPConnection bob;

    @After
    public void bobLeaves() {
        // The guard keeps a test that failed before connecting from throwing a second error in
        // teardown.
        if (bob != null) {
            bob.disconnect();
        }
    }

    /** A share reported with its server and room, or its end (no url). */
    private static Message share(String to, Message.Type type, String url, String room) {
        // Without a url the extension carries only the room, which is how the test signals the end
        // of a share; with a url, a fixed port value is added next to it.
        Message message = new Message(to, type);
        DefaultPacketExtension uss = new DefaultPacketExtension("uss", ChatManager.SHARING_NAMESPACE);
        if (url != null) {
            uss.setValue("url", url);
            uss.setValue("port", "5900");
        }
        // The room id goes into both kinds of message; the test later compares it with
        // getSharingInfo().getRoomId().
        uss.setValue("room", room);
        message.addExtension(uss);
        return message;
    }

    /** The shown sharing page of the conversation panel, or null. */
    private static View sharingPage(ChatHost host) {
        // Scans the host's child fragments instead of looking one up by tag. A
        // ScreenSharingFragment whose view is gone counts as not shown, so this returns null once
        // the page is torn down.
        for (android.support.v4.app.Fragment page : host.getChildFragmentManager().getFragments()) {
            if (page instanceof ScreenSharingFragment && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    /**
     * True only when the host's chat fragment and its bean both exist and the bean's id equals the
     * given id; the null checks let waitFor poll before the panel is built.
     */
    private static boolean shows(ChatHost host, String id) {
        return host.getChatFragment() != null && host.getChatFragment().getChatBean() != null
                && id.equals(host.getChatFragment().getChatBean().getId());
    }

    /**
     * downTime and eventTime are both the given time, and the touch lands at the fixed point (50,
     * 50). Callers pass increasing times so the gesture handling sees one tap, then a second tap
     * shortly after.
     */
    private static void touch(View view, int action, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50, 50, 0));
    }

    @Test
    public void roomShareIsKeptAndViewedFromBehindTheLicenceUntilItEnds() throws Exception {
        // bob connects first so he can create the room and send the invitation once alice's app is
        // online.
        bob = connect("bob", "bob-xmpp", "test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup().get();
        // Waiting for the app's own XMPP connection keeps the invitation from being sent before
        // alice's session can receive it.
        waitFor(() -> ClientCommonApplication.getInstance().isXmppConnected());

        // Bob's room; alice accepts his invitation and the room opens.
        final String roomJid = "share-" + System.nanoTime() + "@conference.example.com";
        MultiUserChat room = new MultiUserChat(bob, roomJid);
        room.join("bob");
        // Submitting an empty form accepts the default configuration, which unlocks a newly
        // created multi-user room so others can join.
        room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        // The current dialog is remembered so the wait below can tell the invitation dialog from
        // any dialog already showing.
        final Dialog before = ShadowDialog.getLatestDialog();
        Message invitation = new Message("alice@example.com");
        invitation.addExtension(new GroupChatInvitation(roomJid));
        bob.sendPacket(invitation);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // The accept button is found by its visible text, and the first match is clicked.
        ArrayList<View> accept = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(accept, main.getString(R.string.accept), View.FIND_VIEWS_WITH_TEXT);
        accept.get(0).performClick();
        // The conversation panel is added asynchronously, so the test polls for its tag before
        // casting.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG") != null);
        final ChatHost host = (ChatHost) main.getSupportFragmentManager().findFragmentByTag("COMMUNICATION_FRAGMENT_TAG");
        waitFor(() -> shows(host, roomJid));

        // The room reports a share: it is kept with the room; the licence, refused, starts no viewer.
        bob.sendPacket(share(roomJid, Message.Type.groupchat, "uss.example.com", "room-share"));
        // The bean is fetched by the room JID. The wait requires both that the share was recorded
        // and that the panel still shows the room.
        final ChatBean roomChat = ChatManager.getInstance().getChatBySessionId(roomJid);
        waitFor(() -> roomChat.isSharingAvailable() && shows(host, roomJid));
        assertEquals("room-share", roomChat.getSharingInfo().getRoomId());
        // With the licence refused, no sharing page is created, so sharingPage must return null
        // here.
        assertNull(sharingPage(host));

        // Behind the licence check: the controller's next call, with its own USS listener for the room.
        Field controller = ChatHost.class.getDeclaredField("sharing");
        controller.setAccessible(true);
        Constructor<?> listener = Class.forName(ScreenSharingController.class.getName() + "$UssCallbackListener")
                .getDeclaredConstructor(ScreenSharingController.class, ChatBean.class);
        listener.setAccessible(true);
        // showSharing is called as the controller's next call would make it, with a listener bound
        // to this controller and this room.
        host.showSharing((IUssCallbacksListener) listener.newInstance(controller.get(host), roomChat), roomChat);
        // The wait needs a positive height because the sharing view is sized only after layout.
        waitFor(() -> roomChat.isSharingActive() && sharingPage(host) != null
                && sharingPage(host).findViewById(R.id.sharingView).getLayoutParams().height > 0);
        View screen = sharingPage(host).findViewById(R.id.sharingView);
        // Waits for the view to settle at 16:9: width*9 and height*16 must agree within 16, which
        // allows for integer rounding. For example, 1280x720 gives 11520 both ways, a difference
        // of 0.
        waitFor(() -> Math.abs(screen.getLayoutParams().width * 9 - screen.getLayoutParams().height * 16) < 16);

        // A tap toggles the controls; a double tap zooms in.
        View container = sharingPage(host).findViewById(R.id.screen_sharing);
        // Events are stamped from uptimeMillis, the clock gesture timing is measured on. Down and
        // up 10 ms apart make a tap, and the second pair 100 ms later falls inside the double-tap
        // window.
        long now = SystemClock.uptimeMillis();
        touch(container, MotionEvent.ACTION_DOWN, now);
        touch(container, MotionEvent.ACTION_UP, now + 10);
        // The first tap switches the host to full screen.
        assertTrue(host.isFullScreen());
        touch(container, MotionEvent.ACTION_DOWN, now + 100);
        touch(container, MotionEvent.ACTION_UP, now + 110);
        // The second tap, close enough to the first, counts as a double tap and scales the screen
        // view to exactly 2.
        assertEquals(2f, screen.getScaleX(), 0f);

        // The share ends: the viewer stops and its page goes.
        bob.sendPacket(share(roomJid, Message.Type.groupchat, null, "room-share"));
        // Passing requires the active flag to be cleared, the page removed and the room still
        // shown, so ending a share leaves the conversation open.
        waitFor(() -> !roomChat.isSharingActive() && sharingPage(host) == null && shows(host, roomJid));
    }
}
