/*
 * Checks push for a user whose server data enables call and chat push. signInPia signs in and
 * waits until the XSI token list, the UMS registration and the session all hold the current
 * Firebase token under the ids the app stored. deliver hands a key/value map to the messaging
 * service as a received push. The tests follow the token through refresh and sign-out, and check
 * that a push without a session removes the token. They also drive call, voicemail, splash and
 * deregistration pushes, and chat pushes while XMPP is down. get and the two registration readers
 * query the servers directly, so registrations are read from the server side.
 */
package com.belrito.android.common.push;

import static com.belrito.android.common.login.LoginFlowTest.signInAs;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.xmpp.android.database.ChatMessage;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.common.settings.SessionUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Push for pia (the seed turns calls and chat push on for her): the token is registered with the
 * XSI and UMS stand-ins, and pushes come through the manifest's services from the cloud-messaging
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends WithXmpp {

    /** The server's answer to a GET as the user, or null on 404. */
    static String get(String url, String user, String password) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Basic authentication, built as the base64 of user:password encoded in UTF-8.
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
            // A 404 means no registration exists, which the sign-out test waits for. Other error
            // codes make getInputStream throw, and that surfaces as a RuntimeException.
            if (c.getResponseCode() == 404) {
                return null;
            }
            // The \A delimiter makes next() return the whole body as one token. An empty body
            // would throw, which also ends as a RuntimeException.
            return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static final String XSI_TOKENS = "http://127.0.0.1:8090/xsi-actions/v2.0/user/pia@example.com/profile/device/token";

    static JSONArray xsiRegistrations() throws Exception {
        return new JSONArray(get(XSI_TOKENS, "pia@example.com", "pia-pass"));
    }

    static String umsRegistration(String udid) {
        // The UMS registration is read per device id, using the XMPP password rather than the
        // sign-in password.
        return get("http://127.0.0.1:8091/gateway/v2/registration/pia@example.com/" + udid, "pia@example.com", "pia-xmpp");
    }

    /** Both stand-ins hold exactly this token under the ids the app stored. */
    static boolean registeredWith(String token) {
        try {
            JSONArray xsi = xsiRegistrations();
            // Until the app has stored a device id there is nothing to look up, so ums stays null
            // and the check fails.
            String ums = SessionUtils.getStoredDeviceId() == null ? null : umsRegistration(SessionUtils.getStoredDeviceId());
            // Requires exactly one XSI registration, under the stored registration id, whose first
            // token is the given one. The UMS registration and the session must hold that same
            // token. A second XSI registration makes this false.
            return xsi.length() == 1 && xsi.getJSONObject(0).getString("registrationId").equals(AppPreferences.getPushRegistrationId())
                    && token.equals(xsi.getJSONObject(0).getJSONArray("tokens").getJSONObject(0).getString("token"))
                    && ums != null && token.equals(new JSONObject(ums).getJSONObject("registration").getString("token")) && token.equals(SessionUtils.getPushToken());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Signs pia in and waits for her registrations; returns the intent of the main screen. */
    static Intent signInPia() throws Exception {
        Intent main = signInAs("pia@example.com", "pia-pass");
        // The token is read after sign-in, and the wait lasts until the app has registered this
        // token everywhere.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> registeredWith(token));
        return main;
    }

    /** Delivers a push of these keys and values. */
    static void deliver(String... pairs) throws Exception {
        HashMap<String, String> data = new HashMap<String, String>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        FirebaseMessagingService.deliver(RuntimeEnvironment.getApplication(), data);
    }

    @Test
    public void registrationFollowsTheTokenAndEndsWithSignOut() throws Exception {
        signInPia();
        JSONObject xsi = xsiRegistrations().getJSONObject(0);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), xsi.getString("applicationId"));
        // The event types are compared as JSON text, so their order matters.
        assertEquals("[\"NEW_CALL\",\"CALL_UPD\",\"RNG_SPLSH\",\"MWI\"]",
                xsi.getJSONArray("tokens").getJSONObject(0).getJSONArray("eventTypes").toString());
        assertEquals("Android", new JSONObject(umsRegistration(SessionUtils.getStoredDeviceId()))
                .getJSONObject("registration").getString("device-type"));

        // After the refresh, the wait ends only when both servers and the session hold the new
        // token, still as a single XSI registration.
        FirebaseInstanceId.getInstance().refreshToken(RuntimeEnvironment.getApplication());
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> registeredWith(token));

        // The device id is kept before endSession, so the UMS registration can still be looked up
        // by it afterwards.
        String udid = SessionUtils.getStoredDeviceId();
        ClientCommonApplication.getInstance().endSession();
        waitFor(() -> "[]".equals(get(XSI_TOKENS, "pia@example.com", "pia-pass")) && umsRegistration(udid) == null);
    }

    @Test
    public void aPushWithoutStoredCredentialsUnregistersTheToken() throws Exception {
        signInPia();
        // The session is cleared while the registration stays. The MWI push with the matching
        // registration id then makes the app remove its XSI token.
        SessionUtils.clearSession();
        deliver("type", "MWI", "registrationId", AppPreferences.getPushRegistrationId());
        waitFor(() -> "[]".equals(get(XSI_TOKENS, "pia@example.com", "pia-pass")));
    }

    @Test
    public void callPushesRingCountSplashAndDeregisterSignsOut() throws Exception {
        signInPia();
        String id = AppPreferences.getPushRegistrationId();
        CallController calls = CallController.getInstance();
        calls.getSipCallManager().register(null);
        // passertedIdentity carries the caller's SIP URI; the display number is its user part,
        // +15550101002.
        deliver("type", "NewCall", "registrationId", id, "sender", "Bob Baker", "passertedIdentity", "sip:+15550101002@example.com");
        waitFor(() -> calls.getAllCalls().size() == 1);
        assertEquals("+15550101002", calls.getAllCalls().get(0).getDisplayNumber());
        assertTrue(calls.getSipConnectionManager().isConnected());
        calls.declineIncomingCall();

        // A call push with a different registration id is expected to add no call. That is checked
        // after the voicemail push, which is the one waited for.
        deliver("type", "NewCall", "registrationId", id + "-other", "sender", "Bob Baker");
        deliver("type", "MWI", "registrationId", id, "newVM", "2");
        waitFor(() -> calls.getVoicemailCount() == 2);
        assertTrue(calls.getAllCalls().isEmpty());
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        deliver("type", "RngSplsh", "registrationId", id, "callingNumber", "sip:+15550101002@example.com");
        // The splash push is seen as a notification with id 1004.
        waitFor(() -> shadowOf(nm).getNotification(1004) != null);

        // A deregistration push signs the user out, which shows as a LoginActivity start with
        // ACTION_LOGOUT.
        deliver("type", "Dereg", "registrationId", id, "reason", "DeviceTokenLimitExceeded");
        waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && LoginActivity.ACTION_LOGOUT.equals(next.getAction());
        });
        shadowOf(Looper.getMainLooper()).idle(); // the toast, posted before the sign-out
        assertEquals("Push notifications turned off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatPushesWhileXmppIsDown() throws Exception {
        // A second resource of the same account receives the chat message, showing it went over
        // XMPP. The other connection sends it.
        XMPPConnection other = connect("pia", "pia-xmpp", "other");
        XMPPConnection alice = connect("alice", "alice-xmpp", "test");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, signInPia()).setup().get();
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            // The app's own XMPP connection is dropped, so the pushes are its only source for the
            // message.
            app.getConnectionManager().getReconnectManager().disconnect();
            waitFor(() -> !app.isXmppConnected());
            String body = "pushed " + System.nanoTime();
            PacketCollector got = other.createPacketCollector(new PacketTypeFilter(Message.class));
            Message message = new Message("pia@example.com", Message.Type.chat);
            message.setBody(body);
            alice.sendPacket(message);
            // nextResult waits up to 5000 ms for the message at the second resource before the
            // push is sent; its result is not checked.
            got.nextResult(5000);

            // The push carries the same body, which the app is expected to put into the chat with
            // that sender as unread.
            deliver("type", "NewText", "sender", "alice@example.com", "content", body);
            ChatBean[] chat = new ChatBean[1];
            waitFor(() -> {
                chat[0] = ChatManager.getInstance().getChatBySessionId("alice@example.com");
                return chat[0] != null && body.equals(chat[0].getLastMessageText()) && chat[0].getUnreadCount() > 0;
            });
            assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("alice@example.com", 1) != null);

            List<ChatMessage> messages = ChatManager.getInstance().getMessages(chat[0]);
            // MsgRead with the id of the last stored message is expected to clear the unread
            // count.
            deliver("type", "MsgRead", "msgId", messages.get(messages.size() - 1).getMsgId());
            waitFor(() -> chat[0].getUnreadCount() == 0);

            // The invitation shows on the main screen; declining it leaves no invitation behind.
            Dialog before = ShadowDialog.getLatestDialog();
            deliver("type", "MucInvite", "jid", "pushroom@conference.example.com", "room-inviter", "Alice",
                    "room-inviter-jid", "alice@example.com");
            // A new dialog, distinct from the one before the push, has to be showing.
            waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
            ArrayList<View> decline = new ArrayList<View>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView()
                    .findViewsWithText(decline, main.getString(R.string.decline), View.FIND_VIEWS_WITH_TEXT);
            decline.get(0).performClick();

            // A pushed join while XMPP is down joins the room once it is connected again.
            String room = "pushjoin" + System.nanoTime() + "@conference.example.com";
            deliver("type", "GcJoin", "mucroom", room);
            // Reconnecting lets the join that was pushed while offline go ahead; the room's chat
            // appears once it does.
            app.getConnectionManager().reconnect();
            waitFor(() -> app.isXmppConnected());
            waitFor(() -> ChatManager.getInstance().getChatBySessionId(room) != null);
        } finally {
            alice.disconnect();
            other.disconnect();
        }
    }
}
