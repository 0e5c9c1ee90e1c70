package com.belrito.ums;

import static com.belrito.android.common.login.LoginFlowTest.signInAs;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.rest.Settings;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;
import com.smartucone.android.stubs.UmsServer;
import com.welmelin.android.common.dialer.ChatListFragment;

import java.net.BindException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Alice writes bob (chat push on in the seed) while his app is signed out (his other client is
 * online, so the server archives the message and keeps nothing back); after signing in, the chat
 * tab lists alice's chat from UMS's change log, and opening it sends the read mark to UMS. A message
 * received live is kept under its id, so that reading it sends its read mark too.
 */
@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest extends WithXmpp {

    /** The UMS stand-in of the seed's umsAddress, or null when one is listening already. */
    static UmsServer startUms() throws Exception {
        try {
            // A BindException means some other process already holds the default port; the null
            // return tells the callers not to stop a server they do not own.
            return UmsServer.start(UmsServer.DEFAULT_PORT);
        } catch (BindException e) {
            return null;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void messagesWhileSignedOutShowAfterSignInAndAreMarkedRead() throws Exception {
        // Whatever startUms returns, the app and waitForReadAtUms both reach UMS on the default
        // port, whether that server is this one or one already running.
        UmsServer server = startUms();
        // nanoTime makes the body differ from messages that earlier runs left in the archive, so
        // the row lookup and the change-log check can only match this run's message.
        String body = "while away " + System.nanoTime();
        XMPPConnection other = connect("bob", "bob-xmpp", "other");
        XMPPConnection alice = connect("alice", "alice-xmpp", "test");
        try {
            // The collector is created before alice sends, so the copy delivered to bob's other
            // client cannot be missed.
            PacketCollector got = other.createPacketCollector(new PacketTypeFilter(Message.class));
            Message message = new Message("bob@example.com", Message.Type.chat);
            message.setBody(body);
            alice.sendPacket(message);
            // Waiting for delivery to the other client makes sure the server has handled the
            // message before bob's app signs in; the result itself is not checked.
            got.nextResult(5000);

            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    signInAs("bob@example.com", "bob-pass")).setup().get();
            TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
            // Tab index 2 is taken as the chat tab; idling the main looper lets the tab's fragment
            // be attached before it is searched for.
            tabs.getTabAt(2).select();
            shadowOf(Looper.getMainLooper()).idle();
            ListFragment tab = (ListFragment) main.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof ChatListFragment).findFirst().get();
            // The one-element array lets the lambda hand the matching row index back to the test,
            // since a lambda cannot assign a local variable.
            int[] row = new int[1];
            waitFor(() -> {
                ((ChatListFragment) tab).refresh();
                for (row[0] = 0; row[0] < tab.getListAdapter().getCount(); row[0]++) {
                    if (body.equals(((ChatBean) tab.getListAdapter().getItem(row[0])).getLastMessageText())) {
                        return true;
                    }
                }
                return false;
            });
            ChatBean chat = (ChatBean) tab.getListAdapter().getItem(row[0]);
            assertEquals("alice@example.com", chat.getId());
            // Reads the rendered row view as well as the bean, so the text the user sees is
            // checked and not just the data.
            assertEquals(body, ((TextView) tab.getListView().getChildAt(row[0]).findViewById(android.R.id.text2)).getText().toString());
            assertTrue(chat.getUnreadCount() > 0);

            // Clicking the row opens the chat; idling runs the work it posts, after which the
            // bean's unread count must drop to 0.
            tab.getListView().performItemClick(null, row[0], row[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, chat.getUnreadCount());
            // The count in the app dropping is not enough: the read mark must also reach UMS.
            waitForReadAtUms(body);
        } finally {
            alice.disconnect();
            other.disconnect();
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Waits until UMS's change log gives the message of this body as read. */
    @SuppressWarnings("unchecked")
    static void waitForReadAtUms(String body) throws Exception {
        // UMS is reached with bob's XMPP password, not the app's sign-in password, and on the
        // default port where the app's UMS also listens.
        Settings settings = new Settings();
        settings.setDomain("127.0.0.1:" + UmsServer.DEFAULT_PORT);
        settings.setUserName("bob@example.com");
        settings.setPassword("bob-xmpp");
        UmsManager ums = new UmsManager(settings);
        LinkedBlockingQueue<List<UmsManager.Message2>> logs = new LinkedBlockingQueue<List<UmsManager.Message2>>();
        // Each poll issues a fresh change-log request for device "test" from time 0; the callback
        // puts the log into the queue from whatever thread answers.
        waitFor(() -> {
            ums.getMessageChangeLog("test", 0, (code, status, log) -> logs.add((List<UmsManager.Message2>) log));
            try {
                // poll waits up to 10 seconds for this request's answer; the check passes only
                // when the entry with this body reports read, and an entry not yet read makes the
                // poll try again.
                for (UmsManager.Message2 m : logs.poll(10, TimeUnit.SECONDS)) {
                    if (body.equals(m.body)) {
                        return m.read;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            return false;
        });
        // Releases the manager only after the condition holds; if waitFor gives up, it is never
        // reached.
        ums.release();
    }

    @Test
    public void messageReceivedLiveIsMarkedReadAtUms() throws Exception {
        // Same port handling as the first test: a server already on the default port is used and
        // not stopped.
        UmsServer server = startUms();
        String live = "live " + System.nanoTime();
        XMPPConnection alice = connect("alice", "alice-xmpp", "test");
        try {
            Robolectric.buildActivity(MainActivity.class, signInAs("bob@example.com", "bob-pass")).setup();
            // Waiting for the app's XMPP connection makes the message arrive live instead of
            // landing in the archive while bob is away.
            waitFor(() -> ClientCommonApplication.getInstance().isXmppConnected());
            Message message = new Message("bob@example.com", Message.Type.chat);
            message.setBody(live);
            alice.sendPacket(message);
            // The chat only appears in ChatManager once the live message has been received and
            // stored under alice's address.
            waitFor(() -> {
                ChatBean chat = ChatManager.getInstance().getChatBySessionId("alice@example.com");
                return chat != null && live.equals(chat.getLastMessageText());
            });
            // Marks the chat read directly instead of through the UI, so this test covers only
            // whether a live message, kept under its id, gets its read mark sent to UMS.
            ChatManager.getInstance().markChatRead("alice@example.com");
            waitForReadAtUms(live);
        } finally {
            alice.disconnect();
            if (server != null) {
                server.stop();
            }
        }
    }
}
