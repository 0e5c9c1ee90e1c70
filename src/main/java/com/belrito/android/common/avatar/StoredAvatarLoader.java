/*
 * Reads avatar bytes stored in application preferences under a key and turns them into display
 * bitmaps. fetchBitmap serves the AvatarLoader loader thread through
 * AvatarUtils.decodeScaledBitmap. The static loadStoredAvatar decodes to exactly the notification
 * large icon size through decodeScaled. Both pass any non-null result through prepareForDisplay.
 */
package com.belrito.android.common.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.belrito.android.log.BitmapUtils;
import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.AvatarUtils;

import java.io.ByteArrayInputStream;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class implements methods for loading an avatar from a persistent store.
 */
public class StoredAvatarLoader extends AvatarLoader {

    /**
     * Built from AvatarLoader.class, so this loader logs under the base class's tag.
     */
    public static final String logTag = Logger.getClassTag(AvatarLoader.class);

    /**
     * A null result makes AvatarLoader skip caching and leaves the default avatar in the view.
     */
    @Override
    public final Bitmap fetchBitmap(final String key) {

        Bitmap result = null;
        byte[] avatarbytes;

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        avatarbytes = app.getPreferences().getAvatarBytes(key);
        result = AvatarUtils.decodeScaledBitmap(avatarbytes);
        if (result != null) {
            result = BitmapUtils.prepareForDisplay(result, null);
        }

        return result;
    }

    /**
     * Load the stored avatar for the key, scaled to the notification large
     * icon size.
     *
     * @param key the key of the avatar
     * @return the avatar bitmap, or null if there is none
     */
    public static Bitmap loadStoredAvatar(final String key) {

        Bitmap result = null;
        byte[] decodedAvatarBytes;

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        decodedAvatarBytes = app.getPreferences().getAvatarBytes(key);
        result = decodeScaled(decodedAvatarBytes);
        if (result != null) {
            result = BitmapUtils.prepareForDisplay(result, null);
        }

        return result;
    }

    /**
     * Returns null for null bytes. After a failure it returns whatever was assigned before the
     * exception.
     */
    private static Bitmap decodeScaled(final byte[] avatarbytes) {

        Bitmap result = null;
        try {
            if (avatarbytes != null) {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                Resources r = app.getResources();
                int height =
                        (int) r.getDimension(android.R.dimen.notification_large_icon_height);
                int width =
                        (int) r.getDimension(android.R.dimen.notification_large_icon_width);
    
                ByteArrayInputStream bais = new ByteArrayInputStream(avatarbytes);
                // The factor is computed against the target height and width. A second stream over
                // the same bytes is then created so decoding starts from the first byte.
                int factor = AvatarUtils.computeSampleFactor(bais, height, width);
                bais.close();
                bais = new ByteArrayInputStream(avatarbytes);
                result = AvatarUtils.decodeSampled(factor, bais);
                bais.close();
    
                if (result != null) {
                    // Sampling alone need not reach the exact size, so any mismatch is stretched
                    // without filtering. For example, with 64x64 dimensions a decoded 80x40 bitmap
                    // becomes 64x64, which changes its aspect ratio.
                    if ((result.getHeight() != height) || (result.getWidth() != width)) {
                        result =
                                Bitmap.createScaledBitmap(result, width, height, false);
                    }
                }
            }
        } catch (Exception e1) {
            // Decode failures are logged with an empty message rather than thrown to the caller.
            Logger.logException(logTag, "", e1);
        }
        return result;
    }
}
