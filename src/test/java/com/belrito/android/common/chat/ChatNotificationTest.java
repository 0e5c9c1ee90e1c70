package com.belrito.android.common.chat;

import static com.belrito.android.common.login.LoginFlowTest.signInAlice;
import static com.belrito.android.common.login.LoginFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.smartucone.android.R;
import com.smartucone.android.WithXmpp;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** A message in a chat that isn't open raises its notification, which opens the chat; reading it cancels it. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest extends WithXmpp {

    @Test
    public void messageRaisesTheNotificationWhoseIntentOpensTheChat() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signInAlice()).setup();
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Waits for alice's XMPP session, so that bob's message has a session to arrive at.
        waitFor(() -> app.isXmppConnected());
        XMPPConnection bob = connect("bob", "bob-xmpp", "test");
        try {
            Message message = new Message("alice@example.com", Message.Type.chat);
            message.setBody("Are you there?");
            bob.sendPacket(message);

            NotificationManager manager = (NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowNotificationManager notifications = shadowOf(manager);
            // The notification is posted asynchronously, so this polls for it under bob's bare JID
            // as tag and id 1.
            waitFor(() -> notifications.getNotification("bob@example.com", 1) != null);
            Notification notification = notifications.getNotification("bob@example.com", 1);
            assertEquals("Are you there?", shadowOf(notification).getContentText().toString());
            // Its channel plays the sound the code names by number: the raw resource "message".
            assertEquals(Uri.parse("android.resource://com.smartucone.android/" + 0x7f070005),
                    manager.getNotificationChannel(notification.getChannelId()).getSound());
            // getResourceName gives "package:type/name"; the part after the colon is compared.
            assertEquals("raw/message", app.getResources().getResourceName(0x7f070005).split(":")[1]);

            // The saved intent is the one the notification's PendingIntent wraps.
            Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
            Robolectric.buildActivity(LauncherActivity.class, tapped).setup();
            // LauncherActivity is expected to start MainActivity, which is read from the
            // application's started-activity queue.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // The intent goes to the already running main screen rather than to a new one.
            main.newIntent(next);
            waitFor(() -> {
                ListView shown = (ListView) main.get().findViewById(R.id.chat_messages);
                // Exactly one row, equal to the sent text, and the unread count back at zero.
                return shown != null && shown.getCount() == 1
                        && "Are you there?".equals(shown.getAdapter().getItem(0))
                        && ChatManager.getInstance().getUnreadCount() == 0;
            });
            // Read, so its notification is gone.
            assertNull(notifications.getNotification("bob@example.com", 1));
        } finally {
            bob.disconnect();
        }
    }
}
