/*
 * Stand-in for the cloud-messaging receiver service (outside code no registry serves here). What
 * the cloud would do is driven through deliver (tests and the start).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.Map;

/**
 * A service that receives push messages.
 */
public class FirebaseMessagingService extends Service {

    /**
     * Delivers a message with this data to the app's receiver service (the manifest's
     * com.google.firebase.MESSAGING_EVENT service), on the caller's thread.
     */
    public static void deliver(Context context, Map<String, String> data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            ((FirebaseMessagingService) Class.forName(info.serviceInfo.name).newInstance())
                    .onMessageReceived(new RemoteMessage(data));
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
