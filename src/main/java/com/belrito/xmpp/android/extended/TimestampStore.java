package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.belrito.xmpp.android.iq.ClientInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for handling timestamps related to the phone book.
 */
public final class TimestampStore {

    /**
     * The "GMT" zone has offset zero and no daylight saving, matching the literal "Z" added below.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("GMT");

    /**
     * Performs a check for whether or not the private storage data has changed since the last check.
     *
     * @param context           The context of the current application.
     * @param serverTimestamp   The timestamp retrieved from the server.
     * @return {@code true} if the data has changed, {@code false} otherwise.
     */
    public static boolean isPrivateStorageChanged(final Context context, final String serverTimestamp, final String domain) {
        return hasTimestampChanged(context, serverTimestamp, privateStorageKey(domain));
    }
    
    /**
     * Performs a check for whether or not the timestamp has changed since the client last successfully updated
     * their addressbook.
     *
     * @param context           The context of the current application.
     * @param serverTimestamp   The timestamp retrieved from the server.
     * @return {@code true} if the data has changed, {@code false} otherwise.
     */
    public static boolean isLastUploadChanged(final Context context, final String serverTimestamp, final String domain) {
        return hasTimestampChanged(context, serverTimestamp, lastUploadKey(domain));
    }
    
    /**
     * Builds a timestamp of the current GMT time followed by the product ID of the client.
     *
     * @param context The context of the current application.
     * @return The current time formatted as yyyy-MM-dd'T'HH:mm:ss, followed by "Z " and the product ID of the client.
     */
    public static String buildTimestampStamp(final Context context) {
        // A new formatter is made on each call, so concurrent callers never share one. The pattern
        // carries no zone letter, so "Z " is appended by hand.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        df.setTimeZone(UTC);
        String nowAsISO = df.format(new Date());
        
        String productId = ClientInfo.getInstance(context).getConnectionConfig().getProdId();
        // The stamp is the formatted time, then "Z ", then the product ID, all compared later as
        // one string.
        String manipulatedUpdate = nowAsISO + "Z " + productId;
        
        return manipulatedUpdate;
    }
    
    /**
     * Stores the timestamp retrieved from the server as the timestamp of the private storage data.
     *
     * @param context The context of the current application.
     * @param serverTimestamp The timestamp to store.
     */
    public static void storePrivateStorageTimestamp(final Context context, final String serverTimestamp, final String domain) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = privateStorageKey(domain);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, serverTimestamp);
        // commit() writes synchronously before returning.
        editor.commit();
    }
    
    /**
     * Stores the timestamp retrieved from the server as the timestamp for the last time the client
     * uploaded their addressbook to the server.
     *
     * @param context The context of the current application.
     * @param serverTimestamp The timestamp to store.
     */
     public static void storeLastUploadTimestamp(final Context context, final String serverTimestamp, final String domain) {
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString(lastUploadKey(domain), serverTimestamp);
         editor.commit();
     }

     /**
      * Creates the store key for storing the timestamp for the private storage data.
      *
      * @return The key under which the private storage data timestamp should be stored.
      */
    private static String privateStorageKey(final String domain) {
        // A null domain becomes the text "null", giving the key "private_storage_timestamp_null".
        return "private_storage_timestamp_" + domain;
    }

    private static String lastUploadKey(final String domain) {
        return "last_upload_timestamp_" + domain;
    }

    /**
     * Checks to see if a stored timestamp has changed since the last record.
     *
     * @param context The context of the current application.
     * @param newTimestamp The last timestamp retrieved from the server.
     * @return {@code true} if the last recorded timestamp is different from the one just provided.
     */
    private static boolean hasTimestampChanged(final Context context, final String newTimestamp, final String key) {
        // A null or empty server timestamp is always reported as unchanged.
        if (TextUtils.isEmpty(newTimestamp)) {
            return false;
        }

        // A key never stored reads as the epoch default, so any non-empty server value counts as a
        // change. The uploader writes this same default after a failed publish.
        String timestamp = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "1970-01-01T00:00:00");
        // The comparison ignores case and covers the whole string, including any product suffix.
        return !timestamp.equalsIgnoreCase(newTimestamp);
    }

}
