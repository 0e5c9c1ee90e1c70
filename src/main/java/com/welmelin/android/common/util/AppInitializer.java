package com.welmelin.android.common.util;

import android.app.Activity;

import com.belrito.android.common.avatar.DefaultAvatars;
import com.belrito.android.common.smileys.Smiley;

/**
 * One-time preparation run off the UI thread when the main screen starts, and the smiley table
 * of chat text.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Decodes the shared placeholder avatar so lists do not decode it on the UI thread.
     */
    public static void initialize(Activity activity) {
        DefaultAvatars.getPlaceholderBitmap();
    }

    /**
     * The smiley drawn for an image source in chat text. The app bundles no smiley images, so
     * there is none for any source and the text is shown as written.
     */
    public static Smiley getSmiley(String source) {
        return null;
    }
}
