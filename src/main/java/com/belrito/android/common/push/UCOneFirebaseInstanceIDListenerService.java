/*
 * On a Firebase token refresh, and only when push is enabled, drops the chat push registration
 * asynchronously and asks the push manager to refresh the token.
 */
package com.belrito.android.common.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

import org.belrito.common.application.ClientCommonApplication;

public class UCOneFirebaseInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        if(ClientCommonApplication.getInstance().getConfiguration().isPnEnabled()){
            UmsPushRegistrar.deregisterPushAsync();
            ClientCommonApplication.getInstance().getPushManager().refreshPushToken();
        }
    }
}
