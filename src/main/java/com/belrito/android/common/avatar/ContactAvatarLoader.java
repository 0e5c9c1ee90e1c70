/*
 * Loads a contact's photo by phone number, for the AvatarLoader loader thread. It looks up the
 * number with PhoneLookup, builds the contact URI from the matched ID, and opens the photo stream
 * twice: once to get a sample factor and once to decode at that factor. Any lookup or stream
 * failure is logged and gives a null result, so the caller keeps showing the default avatar.
 */
package com.belrito.android.common.avatar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.belrito.android.log.BitmapUtils;
import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.AvatarUtils;

import java.io.InputStream;

/**
 * This avatar loader loads contact photos keyed on a phone number.
 */
public class ContactAvatarLoader extends AvatarLoader {

    private static final String logTag = Logger.getClassTag(ContactAvatarLoader.class);

    private Context context;

    /**
     * Default constructor for a contact avatar loader.
     *
     * @param contextArg The context to resolve avatars.
     */
    public ContactAvatarLoader(final Context contextArg) {
        // The context is kept only to get a ContentResolver when each fetch runs.
        context = contextArg;
    }

    /**
     * Runs on the loader thread, with the phone number as key. Encoding the key keeps characters
     * such as '+' or spaces from breaking the filter URI path.
     */
    @Override
    protected final Bitmap fetchBitmap(final String key) {

        Bitmap photo = null;
        Uri photoUri = null;
        Uri lookupUri =
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
        Cursor phones = null;
        ContentResolver resolver = context.getContentResolver();

        // Find the contact associated with the phone number.
        if (resolver != null) {
            try {
                // Only the ID column is read later; a query exception leaves phones null, which
                // skips the photo lookup.
                phones =
                        resolver.query(
                                lookupUri,
                                new String[] {
                                        PhoneLookup._ID,
                                        ContactsContract.Data.DISPLAY_NAME
                                }, null, null, null);
            } catch (Exception e) {
                Logger.logException(logTag, "DB exception - not fatal - avatar will be missing", e);
            }
        }
        // Only the first match is used when several contacts share the number.
        if (phones != null && phones.moveToFirst()) {
            long person = phones.getLong(phones.getColumnIndex(PhoneLookup._ID));
            // PhoneLookup._ID is the contact ID, so appending it to Contacts.CONTENT_URI gives the
            // contact whose photo is opened below.
            photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, person);
        }

        if (photoUri != null) {
            InputStream is = null;
            try {
                is = Contacts.openContactPhotoInputStream(resolver, photoUri);
                int factor = AvatarUtils.getSampleFactor(is);
                if (is != null) {
                    is.close();
                }
                is = Contacts.openContactPhotoInputStream(resolver, photoUri);
                photo = AvatarUtils.decodeSampled(factor, is);
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                Logger.logException(logTag, "IS exception - not fatal - avatar will be missing", e);
            } finally {
                // Closes a stream left open when an exception was thrown between opening and
                // closing it.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        // Nothing more can be done with a stream that fails to close.
                    }
                }
            }
        }

        if (phones != null) {
            phones.close();
        }

        // Only a decoded photo goes through prepareForDisplay; null is returned as is.
        if (photo != null) {
            photo = BitmapUtils.prepareForDisplay(photo, null);
        }

        return photo;
    }
}
