/*
 * Builds, without posting, the missed-call notification on the shared call channel, titled with
 * the application name from CallController. Its text depends on the count and caller name, and
 * tapping it opens the given activity class with a clear-top intent and the missed-calls action.
 */
package com.belrito.android.common.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppUtils;
import com.belrito.android.util.IntentFactory;

public final class MissedCallNotification
{
    public static Notification createMissedCallNotification(final Context context, final String missedCallName, final int missedCallCount, final Class<?> cls)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Call (Missed, VM, RingSplash)").setSmallIcon(org.belrito.sdk.core.R.drawable.status_icon)
                .setContentTitle((CharSequence)CallController.getInstance().getApplicationName());

        String missedCallsGroup = context.getString(org.belrito.sdk.core.R.string.missed_calls);

        // With more than one missed call the count text wins over the caller name; one or zero
        // calls use the name when given, otherwise the generic missed-calls string.
        if (missedCallCount > 1)
        {
            try
            {
                missedCallsGroup = context.getString(org.belrito.sdk.core.R.string.missed_calls_count, missedCallCount);
            }
            catch (Exception e)
            {
                // If formatting with the argument throws, the raw string resource is used instead.
                missedCallsGroup = context.getString(org.belrito.sdk.core.R.string.missed_calls_count);
            }
        }
        else if (!TextUtils.isEmpty(missedCallName))
        {
            try
            {
                missedCallsGroup = context.getString(org.belrito.sdk.core.R.string.missed_calls_from, missedCallName);
            }
            catch (Exception e)
            {
                missedCallsGroup = context.getString(org.belrito.sdk.core.R.string.missed_calls_from);
            }
        }

        builder.setContentText(missedCallsGroup);

        Intent intent = IntentFactory.createClearTopIntent(context, cls);
        intent.setAction("action_missed_calls");
        // Request code 0 with the same action and class means later missed-call notifications
        // reuse and update one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        builder.setDefaults(defaults);
        builder.setSound(AppUtils.getAvatarUri(context));
        return builder.build();
    }

}
