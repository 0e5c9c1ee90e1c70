/*
 * Stand-in for the cloud-messaging instance id (outside code no registry serves here): the token
 * comes from local state, there is no network.
 */
package com.google.firebase.iid;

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
}
