/*
 * Small Android helpers that remove font tags from markup, read a raw resource into a string, and
 * open an email compose screen. Each reports its outcome through Logger under this class's tag.
 */
package com.belrito.android.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils
{
    public final static String TAG = AppUtils.class.getSimpleName();

    /**
     * Removes every opening or closing font tag, attributes included, and keeps the text between
     * the tags. For example, "<font color=red>Hi</font>!" becomes "Hi!".
     */
    public static String stripFontTags(String source)
    {
        Pattern pFont = Pattern.compile("</?font[^>]*>");
        Matcher mFont = pFont.matcher(source);

        StringBuffer sbPTag = new StringBuffer();
        boolean fontFound = mFont.find();

        // For each match, appendReplacement copies the text before the match and replaces the tag
        // with nothing. appendTail then adds whatever follows the last match.
        while (fontFound) {
            mFont.appendReplacement(sbPTag, "");
            fontFound = mFont.find();
        }
        mFont.appendTail(sbPTag);

        return sbPTag.toString();
    }

    /**
     * Returns null, not partial text, if a read fails. readLine drops line terminators, so the
     * lines are joined end to end with no separator.
     */
    public static String readRawResource(Context context, int id)
    {
        InputStream inputStream = context.getResources().openRawResource(id);

        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
        StringBuilder total = new StringBuilder();
        String line;
        boolean hasException = false;
        try
        {
            while ((line = r.readLine()) != null)
            {
                total.append(line);
            }
        }
        catch (IOException e)
        {
            hasException = true;
        }
        finally
        {
            // A failure while closing is swallowed so it cannot change the returned result.
            try
            {
                r.close();
            } catch (IOException e)
            {
            }
        }

        return hasException ? null : total.toString();
    }

    public static void sendEmail(Context context, String subject, String message)
    {
        // Send email
        try
        {
            // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps. NEW_TASK is
            // required when the context is not an Activity.
            Intent send = new Intent(Intent.ACTION_SENDTO);
            send.setType("text/plain");
            send.setData(Uri.parse("mailto:"));
            send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, message);
            context.startActivity(send);
        }
        catch (Exception e)
        {
            // Any failure, for example no activity able to handle the intent, is logged instead of
            // propagated.
            Logger.logException(TAG, "sendEmail Exception", e);
        }

        Logger.logDebug(TAG, "sendEmail Ended.");
    }
}
