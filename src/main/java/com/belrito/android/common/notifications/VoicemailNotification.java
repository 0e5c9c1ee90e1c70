/*
 * Builds, without posting, the new-voicemail notification on the shared call channel; tapping it
 * opens the given activity class with the voicemail action and cancels it.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.util.AppUtils;
import com.belrito.android.util.IntentFactory;

public final class VoicemailNotification
{
	public static Notification createVoicemailNotification(final Context context, final int voicemailsCount, final Class<?> cls)
	{
		Intent intent = IntentFactory.createClearTopIntent(context, cls);
		intent.setAction("action_voicemail");

		// Request code 0 and FLAG_UPDATE_CURRENT keep one PendingIntent per target class and
		// action, refreshed on each call.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String voicemails = "";       
		try
		{
		    // The count-formatted text is tried for every count; if formatting throws, the
		    // unformatted resource is used.
		    voicemails = context.getString(org.belrito.sdk.core.R.string.notify_new_voicemail_counts, voicemailsCount);
        }
		catch(Exception e)
		{
		    voicemails = context.getString(org.belrito.sdk.core.R.string.notify_new_voicemail_counts);
		}

		// The singular text replaces whatever the plural path produced, so 0 and counts above 1
		// keep the plural form.
		if (voicemailsCount == 1)
		{ //  shows singular form at 1
			voicemails = context.getString(org.belrito.sdk.core.R.string.notify_new_voicemail_count);
		}

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)").setSmallIcon(org.belrito.sdk.core.R.drawable.ic_stat_voicemail).setContentTitle(
						(CharSequence)context.getString(org.belrito.sdk.core.R.string.new_voicemail)).setContentText((CharSequence)voicemails)
						.setContentIntent(pendingIntent).setAutoCancel(true)
						.setDefaults(
								Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE).setSound(AppUtils.getAvatarUri(context));
		return builder.build();
	}
}
