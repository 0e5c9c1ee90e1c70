/*
 * Holds the running app's identity strings and writes the app's own log file. Both the log and
 * crash directories live under the application context's files directory and are created on first
 * use; when there is no context or a directory cannot be made, writing and rotating do nothing,
 * the crash directory is null and getLogDirectory throws FileNotFoundException. writeLine appends
 * a timestamped line and, once the file has grown past the size limit, first rotates it to the
 * single backup, so this class keeps at most two log files. Both file methods lock the instance,
 * so on one instance a rotation cannot interleave with an append.
 */
package com.belrito.android.log;

import android.os.Build;

import org.belrito.common.application.ClientCommonApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Identity of the running app (name, version, build hashes) and the file sink of the log: one
 * current log file in the app's private log directory, rotated to a single backup.
 */
public class AppInfo
{
    /**
     * Read from Build once, when the class loads, with the manufacturer and model joined by one
     * space.
     */
    public static final String DEVICE_MODEL = Build.MANUFACTURER + " " + Build.MODEL;
    public static final String OS_VERSION = "Android " + Build.VERSION.RELEASE;

    private static final String LOG_FILE = "app.log";
    private static final String OLD_LOG_FILE = "app.log.1";
    /**
     * 1024 × 1024 = 1,048,576 bytes, checked before each append, so the file can pass it by the
     * one line written after the check.
     */
    private static final long MAX_LOG_SIZE = 1024 * 1024;

    private final String appName;
    private final String versionName;
    private final String hashesInfo;

    public AppInfo(String appName, String versionName, String hashesInfo)
    {
        this.appName = appName;
        this.versionName = versionName;
        this.hashesInfo = hashesInfo;
    }

    public final String getAppName()
    {
        return appName;
    }

    public final String getVersionName()
    {
        return versionName;
    }

    public final String getHashesInfo()
    {
        return hashesInfo;
    }

    public final File getLogDirectory() throws FileNotFoundException
    {
        File dir = privateDirectory("logs");
        if (dir == null)
        {
            throw new FileNotFoundException("No log directory");
        }
        return dir;
    }

    public final File getCrashDirectory()
    {
        return privateDirectory("crashes");
    }

    /**
     * Moves the current log file to the backup name, replacing the older backup.
     */
    public final synchronized void rotateLogs()
    {
        File dir = privateDirectory("logs");
        if (dir == null)
        {
            return;
        }
        File current = new File(dir, LOG_FILE);
        File old = new File(dir, OLD_LOG_FILE);
        if (current.exists())
        {
            // The backup is removed first so that the rename has a free target name.
            old.delete();
            current.renameTo(old);
        }
    }

    public final synchronized void writeLine(String line)
    {
        File dir = privateDirectory("logs");
        if (dir == null)
        {
            return;
        }
        File current = new File(dir, LOG_FILE);
        // The comparison is strict: a file of exactly 1,048,576 bytes takes one more line before
        // it is rotated.
        if (current.length() > MAX_LOG_SIZE)
        {
            rotateLogs();
        }
        FileWriter writer = null;
        try
        {
            // The second argument opens the file in append mode, so earlier lines are kept; the
            // file is created if it is absent.
            writer = new FileWriter(current, true);
            // Each line gets epoch milliseconds and a space in front and a newline after it, so
            // callers pass the text without its own line end.
            writer.write(System.currentTimeMillis() + " " + line + "\n");
        }
        catch (IOException e)
        {
            // The log sink must never break the caller.
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    // ignored
                }
            }
        }
    }

    private static File privateDirectory(String name)
    {
        if (ClientCommonApplication.getAppContext() == null)
        {
            return null;
        }
        File dir = new File(ClientCommonApplication.getAppContext().getFilesDir(), name);
        // An existing directory is reused; otherwise mkdirs creates it together with any missing
        // parents, and a failure makes every caller skip the file.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            return null;
        }
        return dir;
    }
}
