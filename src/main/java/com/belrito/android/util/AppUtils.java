/*
 * Static helpers that build identity strings and a resource URI from CallController state and a
 * Context.
 */
package com.belrito.android.util;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.VersionInfo;

import org.belrito.calls.ui.R;

public final class AppUtils {

    /**
     * For app name "X" with version "2.1" on a phone this yields "bc-uc - X (2.1  Android
     * Mobile)", with two spaces before "Android".
     */
    public static String getUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("bc-uc - ");
        sb.append(CallController.getInstance().getApplicationName());
        sb.append(" (");
        sb.append(VersionInfo.getVersionName(context));
        sb.append(" ");
        if (CallController.getInstance().isTablet()) {
            sb.append(" Android Tablet");
        } else {
            sb.append(" Android Mobile");
        }
        sb.append(")");
        return sb.toString();
    }

    public static String getDeviceIdentity() {
        return (Settings.Secure.getString(CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                   + CallController.getInstance().getContext().getPackageName() + ("-Android-")
                   + CallController.getInstance().getCurrentUsername()).replace(".", "-").replace("@", "-");
    }

    public static Uri getAvatarUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
    }
    
}
