/*
 * Reads the app's own version from the package manager. If the package lookup fails, it logs the
 * exception and returns the fallback "1.0".
 */
package com.belrito.android.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionInfo
{
    public static String getVersionName(Context context)
    {
        // Get the build version from the manifest file
        String build = "1.0";
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            build = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The message is empty because the exception carries the detail.
            Logger.logException(Logger.getClassTag(VersionInfo.class), "", e);
        }

        return build;
    }

    /**
     * Appends the integer version code to the version name. For example, versionName "2.3" with
     * versionCode 17 gives "2.3.17". If the lookup fails, the fallback "1.0" is returned without a
     * code.
     */
    public static String getVersionWithCode(Context context)
    {
        // Get the build version from the manifest file
        String build = "1.0";
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            build = info.versionName;
            build = build + "." + info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Logger.logException(Logger.getClassTag(VersionInfo.class), "", e);
        }

        return build;
    }
}
