package com.belrito.ums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrito.rest.Settings;
import com.smartucone.android.WithXmpp;
import com.smartucone.android.stubs.UmsServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UmsManager against the UMS stand-in: the feature list, and a change log holding the message bob
 * sent alice over XMPP (from Prosody's archive), read once alice marked it so.
 */
@RunWith(RobolectricTestRunner.class)
public class UmsChangeLogTest {

    /**
     * Wraps any UmsManager call that takes a ResultCallback, so answer can run each of them the
     * same way; the returned boolean is ignored.
     */
    private interface Request {
        boolean send(UmsManager.ResultCallback callback);
    }

    private static Object answer(Request request) throws InterruptedException {
        // The queue hands the callback's code and result from the thread that answers to the
        // waiting test thread.
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
        request.send((code, status, result) -> answers.add(new Object[] {code, result}));
        // A missing answer after 20 seconds fails the test, and any code other than 0 counts as an
        // error; only the result is returned.
        Object[] answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        assertEquals(0, answer[0]);
        return answer[1];
    }

    @SuppressWarnings("unchecked")
    private static UmsManager.Message2 find(UmsManager ums, long since, String body) throws Exception {
        // The message reaches the change log some time after it is sent, so the log is fetched up
        // to 20 times, 200 ms apart, before giving up.
        for (int i = 0; i < 20; i++) {
            for (UmsManager.Message2 m : (List<UmsManager.Message2>) answer(c -> ums.getMessageChangeLog("dev1", since, c))) {
                if (body.equals(m.body)) {
                    return m;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not in the change log: " + body);
    }

    @Test
    public void changeLogHoldsWhatBobSentAlice() throws Exception {
        UmsServer server = UmsServer.start(0);
        try {
            Settings settings = new Settings();
            settings.setDomain("127.0.0.1:" + server.getPort());
            settings.setUserName("alice@example.com");
            settings.setPassword("alice-xmpp");
            UmsManager ums = new UmsManager(settings);

            UmsManager.Features features = (UmsManager.Features) answer(ums::getVersion);
            assertEquals("presence aggregation", features.featureMap.get("system").get(0).featureName);
            assertEquals(false, features.featureMap.get("system").get(0).enabled);

            long since = System.currentTimeMillis() - 2000;
            String body = "ums " + System.nanoTime();
            // Alice has a client online, so the server delivers the message instead of holding it
            // offline.
            XMPPConnection alice = WithXmpp.connect("alice", "alice-xmpp", "other");
            XMPPConnection bob = WithXmpp.connect("bob", "bob-xmpp", "test");
            Message message = new Message("alice@example.com", Message.Type.chat);
            message.setBody(body);
            bob.sendPacket(message);
            UmsManager.Message2 logged = find(ums, since, body);
            bob.disconnect();
            alice.disconnect();
            assertEquals("bob@example.com", logged.sender);
            // From alice's side the logged message is one she received: bob is the sender,
            // isSender is false, and it starts unread.
            assertEquals(false, logged.isSender);
            assertEquals(false, logged.read);

            // Marks just this message read, by its id from the log, for device "dev1"; the second
            // find must then see the read flag.
            answer(c -> ums.markMessagesAsRead("dev1", null, Collections.singletonList(logged.msgId), c));
            assertEquals(true, find(ums, since, body).read);
            ums.release();
        } finally {
            server.stop();
        }
    }
}
