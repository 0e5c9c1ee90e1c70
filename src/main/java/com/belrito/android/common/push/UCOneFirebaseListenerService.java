/*
 * Receives Firebase messages and passes each one to the application's push message handler on a
 * new thread; the sent-message and deleted-message callbacks are left empty.
 */
package com.belrito.android.common.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneFirebaseListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageSent(String msgId){
    }

    @Override
    public void onDeletedMessages(){
    }


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // The handler's work runs on this new thread rather than on the thread that delivered the
        // callback.
        new Thread() {
            @Override
            public final void run() {

                ClientCommonApplication.getInstance().getPushMessageHandler().onMessageReceived(remoteMessage);
            }
        }.start();
    }
}
