/*
 * Builds and posts the per-chat message notifications and their channels. showNotification and
 * updateNotification both create the channels first, then post under the chat id as tag. The first
 * goes through buildChatNotification, which adds sound and vibration unless a call is active; the
 * second always takes the silent path. configureChatBuilder is the shared core: it picks the
 * channel, builds the tap intent that opens the launcher for the chat, adds a generic public
 * version, and registers the chat with ChatManager as notified. getChatAvatar supplies the large
 * icon from a stored avatar or a fallback.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.chat.ContactChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.avatar.DefaultAvatars;
import com.belrito.android.common.avatar.StoredAvatarLoader;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;
import com.belrito.xmpp.android.extended.Contact;
import com.welmelin.android.common.util.ContactNames;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.Date;

import org.belrito.common.application.ClientCommonApplication;

public final class ChatNotifications
{
    /**
     * Chat notifications are posted with the chat id as tag and this id.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Posts the chat's notification again with its current text and count, without sound.
     */
    public void updateNotification(final ChatBean chatBean)
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        createChannels(app);
        // Passing true as the mute flag selects the silent channel and skips
        // buildChatNotification, so a refresh of text or unread count never plays sound or
        // vibrates.
        manager(app).notify(chatBean.getId(), NOTIFICATION_ID, configureChatBuilder(app, chatBean, chatBean.getLastMessageText(), chatBean.getLastMessageDate(), true).build());
    }

    /**
     * Posts the chat's notification for a new message, with sound unless a call is active.
     */
    public void showNotification(final ChatBean chatBean)
    {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        createChannels(app);
        manager(app).notify(chatBean.getId(), NOTIFICATION_ID, createChatNotification(app, chatBean));
    }

    public void cancelNotification(final String chatId)
    {
        // Cancels by the same tag and id pair the notify calls use, so each chat's notification is
        // removed on its own.
        manager(ClientCommonApplication.getInstance()).cancel(chatId, NOTIFICATION_ID);
    }

    /**
     * Creates the two channels the chat builders name (Android 8.0 and later); existing ones are kept.
     * There the channel plays the sound, so the sound channel has the one buildChatNotification sets.
     */
    static void createChannels(final Context context)
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            final NotificationManager manager = manager(context);
            // These channel ids must match the strings configureChatBuilder picks by its mute
            // flag.
            final NotificationChannel sound = new NotificationChannel("Chat Notifications (Sound)", "Chat Notifications (Sound)", NotificationManager.IMPORTANCE_HIGH);
            // A channel's sound and importance cannot be changed by the app once the channel
            // exists, so a new URI here only reaches installs where the channel was not yet
            // created.
            sound.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131165189"), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            manager.createNotificationChannel(sound);
            // Low importance means notifications on this channel make no sound.
            manager.createNotificationChannel(new NotificationChannel("Chat Notifications (Silent)", "Chat Notifications (Silent)", NotificationManager.IMPORTANCE_LOW));
        }
    }

    private static NotificationManager manager(final Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static Notification createChatNotification(ClientCommonApplication context, final ChatBean chatBean)
    {
        return buildChatNotification(context, chatBean, chatBean.getLastMessageText(), chatBean.getLastMessageDate());
    }
    
    public static Notification createShareStartedNotification(ClientCommonApplication context, final ChatBean chatBean)
    {
        // The share-started text is stamped with the current time rather than the last message
        // date.
        return buildChatNotification(context, chatBean, context.getString(R.string.share_started), new Date());
    }

    public static Notification createCallAwareChatNotification(ClientCommonApplication context, final ChatBean chatBean)
    {
        // Unlike createChatNotification, this sets no sound, vibration or defaults even when no
        // call is active; only the channel choice follows the call state.
        return configureChatBuilder(context, chatBean, chatBean.getLastMessageText(), chatBean.getLastMessageDate(), isCallActive(context)).build();
    }
    
    public static Bitmap getChatAvatar(final ChatBean chatBean)
    {
        Bitmap bitmap;

        // A null chat yields the placeholder bitmap.
        if (chatBean == null)
        {
            bitmap = DefaultAvatars.getPlaceholderBitmap();
        }
        else
        {
            ClientCommonApplication.getInstance().getAvatarStore();
            // A stored avatar keyed by the chat id wins over every fallback below.
            bitmap = StoredAvatarLoader.loadStoredAvatar(chatBean.getId());
            if (bitmap == null)
            {
                if (chatBean instanceof ContactChatBean)
                {
                    final ArrayList<Contact> contacts = ClientCommonApplication.getInstance().getContactService().getContactDirectory().findContactsByJid(chatBean.getId());
                    // Only the first contact matching the JID is used; with none, the initials
                    // bitmap is built from an empty string.
                    final Contact contact = contacts == null || contacts.isEmpty() ? null : contacts.get(0);
                    bitmap = DefaultAvatars.createInitialsBitmap(contact == null ? "" : StringUtils.getInitials(ContactNames.getDisplayName(contact)));
                }
                else
                {
                    // Any chat that is not a ContactChatBean is treated as a group chat here.
                    final GroupChatBean groupBean = (GroupChatBean)chatBean;
                    int resource = R.drawable.room_type_group;

                    // A user room takes precedence over a public one; a room that is neither keeps
                    // the generic group drawable.
                    if (groupBean.isUserRoom())
                    {
                        resource = R.drawable.room_type_user;
                    }
                    else if (groupBean.isPublicRoom())
                    {
                        resource = R.drawable.room_type_public;
                    }

                    bitmap = BitmapFactory.decodeResource(ClientCommonApplication.getInstance().getResources(), resource);
                }
            }
        }

        return bitmap;
    }

    private static Notification buildChatNotification(final ClientCommonApplication context, final ChatBean chatBean, final String text, final Date date)
    {
        final boolean isCallActive = isCallActive(context);
        final NotificationCompat.Builder builder = configureChatBuilder(context, chatBean, text, date, isCallActive);
        // Lights are always requested; vibration and sound are added only when no call is active,
        // so a message arriving during a call stays quiet.
        int defaults = Notification.DEFAULT_LIGHTS;

        if (isCallActive == false)
        {
            defaults |= Notification.DEFAULT_VIBRATE;

            final Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/2131165189");
            // On Android 8.0 and later the channel's sound applies instead; on older versions this
            // builder sound is what plays.
            builder.setSound(uri);
        }

        builder.setDefaults(defaults);
        return builder.build();
    }

    private static boolean isCallActive(final ClientCommonApplication context)
    {
        // Any one of the three call checks being true counts as an active call; evaluation stops
        // at the first true one.
        final boolean retval = context.isCallInProgress() || context.getCallManager().isNativeCallInProgress() || context.getCallManager().isCurrentlyCalling();
        return retval;
    }

    private static NotificationCompat.Builder configureChatBuilder(final ClientCommonApplication context, final ChatBean chatBean, final String text, final Date date, boolean muteNotifications)
    {
        final String channelID = muteNotifications ? "Chat Notifications (Silent)" : "Chat Notifications (Sound)";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
        // summeryBuilder builds the public version shown on a secure lock screen, with a generic
        // title and count text instead of the chat name and message.
        final NotificationCompat.Builder summeryBuilder = new NotificationCompat.Builder(context, channelID);

        final String address = chatBean.getId();
        Intent intent = IntentFactory.createClearTopIntent(context, LauncherActivity.class);
        intent.setAction("action_xmpp_message");
        intent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI", address);
        // The chat id's hash as request code gives each chat its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when one already exists; two ids with the same
        // hash would share one.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, address.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Every build, silent updates included, registers the chat as notified with ChatManager.
        ChatManager.getInstance().addNotifiedChat(address);

        // A null date falls back to the current time.
        final long time = date == null ? (new Date()).getTime() : date.getTime();

        summeryBuilder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_stat_message).setContentTitle((CharSequence)context.getString(R.string.notify_new_messages_title)).setAutoCancel(true).setWhen(time)
        .setContentText(context.getString(R.string.notify_new_messages_count));

        // PRIORITY_MAX governs heads-up display before Android 8.0; from 8.0 the channel
        // importance does.
        builder.setContentIntent(pendingIntent).setContentTitle((CharSequence)chatBean.getDisplayName()).setSmallIcon(R.drawable.ic_stat_message).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
        .setPublicVersion(summeryBuilder.build()).setWhen(time).setContentText(text);

        builder.setLargeIcon(getChatAvatar(chatBean));

        // The number is set only from two unread messages up, so a single unread message shows no
        // count.
        if (chatBean.getUnreadCount() > 1)
        {
            builder.setNumber(chatBean.getUnreadCount());
        }

        return builder;
    }
}
