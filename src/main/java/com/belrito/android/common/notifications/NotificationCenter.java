package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.util.IntentFactory;
import com.smartucone.android.R;

import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * App-wide hub for unread-state listeners, and the system notifications for chats and invitations.
 */
public final class NotificationCenter {

    private static final String INVITE_TAG = "room_invite";

    /**
     * Told about message, voicemail and missed-call counter changes; may be called on any thread.
     */
    public interface MessageListener {

        void onMessageArrived();

        void onChatUpdated(ChatBean chatBean);

        void onMessageRead();

        void onVoicemailArrived(int unreadCount);

        void onVoicemailRead();

        void onMissedCall();

        void onMissedCallRead();
    }

    private final CopyOnWriteArrayList<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

    public void addMessageListener(MessageListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public void notifyMessageRead() {
        for (MessageListener listener : listeners) {
            listener.onMessageRead();
        }
    }

    /** The count of new voice messages changed: above 0 they arrived, 0 they were read. */
    public void notifyVoicemailCountChanged(int count) {
        for (MessageListener listener : listeners) {
            if (count > 0) {
                listener.onVoicemailArrived(count);
            } else {
                listener.onVoicemailRead();
            }
        }
    }

    /** The count of missed calls not yet seen changed: above 0 a call was missed, 0 they were seen. */
    public void notifyMissedCallsChanged(int count) {
        for (MessageListener listener : listeners) {
            if (count > 0) {
                listener.onMissedCall();
            } else {
                listener.onMissedCallRead();
            }
        }
    }

    public void notifyChatUpdated(ChatBean chatBean) {
        for (MessageListener listener : listeners) {
            listener.onChatUpdated(chatBean);
        }
    }

    /**
     * A message arrived in the chat: the listeners show it or count it, and a chat that is still
     * unread afterwards (not being read) gets its notification.
     */
    public void notifyMessageArrived(ChatBean chatBean) {
        notifyChatUpdated(chatBean);
        for (MessageListener listener : listeners) {
            listener.onMessageArrived();
        }
        if (chatBean.getUnreadCount() > 0) {
            ClientCommonApplication.getInstance().getChatNotifier().showNotification(chatBean);
        }
    }

    /**
     * Removes the notifications of every chat and the invitation notification.
     */
    public void clearNotifications() {
        ChatNotifications notifier = ClientCommonApplication.getInstance().getChatNotifier();
        for (ChatBean chat : ChatManager.getInstance().getChats()) {
            notifier.cancelNotification(chat.getId());
        }
        cancelInviteNotification();
    }

    /**
     * Tells the user that an invitation waits; opening it starts the app.
     */
    public void showInviteNotification() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        ChatNotifications.createChannels(app);
        Intent intent = IntentFactory.createClearTopIntent(app, LauncherActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(app, INVITE_TAG.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(app, "Chat Notifications (Sound)")
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(app.getString(R.string.group_chat_title))
                .setContentText(app.getString(R.string.notify_room_invite_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager(app).notify(INVITE_TAG, 0, notification);
    }

    public void cancelInviteNotification() {
        manager(ClientCommonApplication.getInstance()).cancel(INVITE_TAG, 0);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
