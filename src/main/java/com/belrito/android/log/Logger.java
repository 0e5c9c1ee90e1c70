/*
 * Static logging facade with two independent switches: debug output to Android logcat, and line
 * output to a file through the shared AppInfo. Both switches start off, so nothing is emitted
 * until enableDebug or enableFileLogging is called. initAppInfo must run before file logging,
 * directory lookups or rotation, because all of these go through appInfo, which starts null.
 */
package com.belrito.android.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This implementation of the Logger class is specific to Android OS.
 */
public final class Logger
{
    private static boolean debugEnabled;
    private static boolean fileLoggingEnabled;
    /**
     * Set only by initAppInfo. CrashHandler reads it directly to build report headers.
     */
    protected static AppInfo appInfo;

    public static String getClassTag(Class<?> clazz)
    {
        // A class named MainActivity gives "CC - MainActivity".
        return "CC - " + clazz.getSimpleName();
    }

    public static String getUiTag(Class<?> clazz)
    {
        return "UI - " + clazz.getSimpleName();
    }

    /**
     * logDefault, logNotice and logTrace all map to info level.
     */
    public static void logDefault(String tag, String msg)
    {
        logInfo(tag, msg);
    }

    public static void logNotice(String tag, String msg)
    {
        logInfo(tag, msg);
    }

    public static void logTrace(String tag, String msg)
    {
        logInfo(tag, msg);
    }

    public static void logInfo(String tag, String msg)
    {
        if (debugEnabled)
        {
            Log.i(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void logDebug(String tag, String msg)
    {
        if (debugEnabled)
        {
            Log.d(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void logVerbose(String tag, String msg)
    {
        if (debugEnabled)
        {
            Log.v(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void logError(String tag, String msg)
    {
        if (debugEnabled)
        {
            Log.e(tag, msg);
        }
        writeToFile(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable e)
    {
        if (debugEnabled)
        {
            Log.e(tag, msg, e);
        }
        // The stack trace is rendered only when file logging is on, because only the file line
        // uses it. Logcat receives the throwable itself.
        String stackTrace = null;
        if (fileLoggingEnabled && e != null)
        {
            final StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
        writeToFile(tag, msg + "\n" + stackTrace);
    }

    public static void initAppInfo(final String appName, final String versionName, final String hashesInfo)
    {
        appInfo = new AppInfo(appName, versionName, hashesInfo);
    }

    public static File getLogDirectory() throws FileNotFoundException
    {
        return appInfo.getLogDirectory();
    }

    public static void rotateLogs()
    {
        appInfo.rotateLogs();
    }

    public static void enableDebug()
    {
        debugEnabled = true;
    }

    public static void disableDebug()
    {
        debugEnabled = false;
    }

    public static void enableFileLogging()
    {
        fileLoggingEnabled = true;
    }

    public static void disableFileLogging()
    {
        fileLoggingEnabled = false;
    }

    public static File getCrashDirectory()
    {
        return appInfo.getCrashDirectory();
    }

    private static void writeToFile(final String tag, final String msg)
    {
        if (fileLoggingEnabled)
        {
            // Each entry is the tag, a space, then the message. A multi-line message is passed as
            // one string.
            appInfo.writeLine(tag + " " + msg);
        }
    }
}
