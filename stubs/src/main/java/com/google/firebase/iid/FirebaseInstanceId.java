/*
 * Stand-in for the cloud-messaging instance id (outside code no registry serves here): the token
 * comes from local state, there is no network. What the cloud would do is driven through
 * refreshToken (tests and the start).
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.UUID;

/**
 * This installation's push token, made once per process from random bytes.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /**
     * Gives this device a new token, as the cloud does now and then, and tells the app's token
     * service (the manifest's com.google.firebase.INSTANCE_ID_EVENT service), on the caller's thread.
     */
    public void refreshToken(Context context) throws Exception {
        synchronized (this) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            ((FirebaseInstanceIdService) Class.forName(info.serviceInfo.name).newInstance()).onTokenRefresh();
        }
    }
}
