package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.log.Logger;

/**
 * Finds, shows and adds contacts in the device address book.
 */
public final class LocalContactHelper {

    private static final String TAG = Logger.getClassTag(LocalContactHelper.class);

    private LocalContactHelper() {
    }

    /**
     * The lookup URI of the device contact with this number, or null when there is none or the
     * address book cannot be read.
     */
    public static Object findLocalContact(Activity activity, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, new String[] {
                    ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            }
        } catch (RuntimeException e) {
            Logger.logException(TAG, "address book lookup failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Opens the device contact with this number, or the address book's add screen filled with
     * the number, name and e-mail.
     */
    public static void viewOrAddLocalContact(Activity activity, String number, CharSequence name, String email) {
        Object found = findLocalContact(activity, number);
        Intent intent;
        if (found != null) {
            intent = new Intent(Intent.ACTION_VIEW, (Uri) found);
        } else {
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            if (!TextUtils.isEmpty(name)) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            if (!TextUtils.isEmpty(email)) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(TAG, "no address book app", e);
        }
    }
}
