/*
 * Adds and removes this device's XSI push notification registration. registerPushToken builds one
 * token holding the call push token and the events to subscribe to, and sends it with a device
 * name. RegisterCallback stores the token and registration id once the server accepts. deregister
 * deletes a stored registration and then, through RefreshDeregisterCallback, registers again.
 * resetRegistration deletes it through DeregisterCallback without registering again. The
 * registration id kept in AppPreferences decides whether a delete request is sent.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.log.Logger;
import com.belrito.xsicore.XsiManager;

import java.util.ArrayList;
import java.util.Arrays;

public class PushRegistrar {
    static final String TAG = Logger.getClassTag(PushRegistrar.class);

    /**
     * Runs on a new thread. With no stored registration id there is nothing to delete, so it
     * registers straight away. Without a call push token it reports failure instead of sending the
     * delete.
     */
    public static void deregister() {
        new Thread() {
            @Override
            public final void run() {
                String registrationId = AppPreferences.getPushRegistrationId();
                if (TextUtils.isEmpty(registrationId)) {
                    registerPushToken();
                } else {
                    try {
                        if (TextUtils.isEmpty(CallController.getInstance().getCallPushToken())) {
                            CallController.getInstance().onPNRegisterFailed();
                        } else {
                            CallController.getInstance().getXsiManager().deletePushNotificationRegistration(registrationId, null,
                                                                                                            new RefreshDeregisterCallback());
                        }
                    } catch (Exception e) {
                        Logger.logException(TAG, "sendDeregistrationToServer failed.", e);
                    }
                }
            }
        }.start();
    }

    public static void resetRegistration() {
        new Thread() {
            @Override
            public final void run() {
                try {
                    XsiManager xsiManager = CallController.getInstance().getXsiManager();
                    String registrationId = AppPreferences.getPushRegistrationId();
                    // Only null skips the server request; an empty id is still sent for deletion.
                    // With no registration, the token and XSI manager are cleared locally instead.
                    if (registrationId == null) {
                        AppPreferences.setPushToken(null);
                        CallController.getInstance().clearXsiManager();
                    } else {
                        xsiManager.deletePushNotificationRegistration(registrationId, null, new DeregisterCallback());
                    }
                } catch (Exception e) {
                    Logger.logException(TAG, "sendDeregistrationToServer failed.", e);
                }
            }
        }.start();
    }

    /**
     * Runs on the caller's thread; deregister and RefreshDeregisterCallback call it from their
     * worker threads. Any exception, including a failed package lookup, reports registration
     * failure to the controller.
     */
    static void registerPushToken() {
        try {
            String pushToken = CallController.getInstance().getCallPushToken();
            if (TextUtils.isEmpty(pushToken)) {
                CallController.getInstance().onPNRegisterFailed();
            } else {
                XsiManager.PushNotificationToken token = new XsiManager.PushNotificationToken();
                ArrayList<String> events = new ArrayList<String>();
                CallController callController = CallController.getInstance();
                // Example: with audio on, push-for-VoIP-only set and VoIP mode off, no call events
                // are added; if MWI is enabled and voicemail exists, the event list is just MWI.
                if (callController.isAudioEnabled() &&
                    (!callController.getUCConfiguration().isPushForVoipModeOnly() || CallPreferences.isVoipModeActive())) {
                    events.addAll(Arrays.asList(
                            "NEW_CALL", "CALL_UPD", "RNG_SPLSH"
                    ));
                }
                if (callController.getUCConfiguration().isMwiEnabled() && (callController.getCachedCallSettingsData() != null) &&
                    callController.getCachedCallSettingsData().hasVoiceMail()) {
                    events.add("MWI" );
                }
                token.m_name = pushToken;
                token.m_notificationEvents = events;
                XsiManager.PushNotificationToken[] tokens = new XsiManager.PushNotificationToken[1];
                tokens[0] = token;

                Context context = CallController.getInstance().getContext();
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String versionName = pInfo.versionName;
                String packageName = pInfo.packageName;
                // Device key: Android id, package name and current user name
                String uniqueDeviceName = android.provider.Settings.Secure.getString(
                    CallController.getInstance().getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) +
                        CallController.getInstance().getContext().getPackageName() + "-Android-" +
                        CallController.getInstance().getCurrentUsername();
                // The device name is also handed to RegisterCallback, which stores it as the
                // registration id on success, so later deletes use the same key.
                callController.getXsiManager().newPushNotificationRegistration(
                    packageName, versionName,
                    uniqueDeviceName, "Android",
                    "" + android.os.Build.VERSION.SDK_INT, tokens, new RegisterCallback(pushToken, uniqueDeviceName));
            }
        } catch (Exception e) {
            Logger.logException(TAG, "Failed to complete token refresh", e);
            CallController.getInstance().onPNRegisterFailed();
        }
    }
}
