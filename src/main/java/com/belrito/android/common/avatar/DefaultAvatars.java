/*
 * Builds default avatars and encodes avatar bitmaps. An empty name shows a shared placeholder
 * bitmap. A non-empty name gets a BadgeFactory badge drawn in a text colour over white, and its
 * border and colour depend on whether it is a profile or chat avatar. createInitialsBitmap turns
 * the same kind of badge into a Bitmap. toBase64 gives the string form that UserAvatar stores in
 * preferences.
 */
package com.belrito.android.common.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.badge.BadgeFactory;
import com.belrito.android.log.BitmapUtils;
import com.smartucone.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

/**
 * This class contains the logic for generating default avatars and for
 * encoding avatar bitmaps.
 */
public final class DefaultAvatars {

    /**
     * Decoded on the first getPlaceholderBitmap call and then reused, so every caller gets the
     * same Bitmap instance.
     */
    private static Bitmap placeholderBitmap;

    /**
     * Shared by the three public setters, which only pick the flags. AvatarLoader calls it while a
     * fetch is pending, and UserAvatar calls it when no avatar is set.
     */
    private static void applyDefaultAvatar(final ImageView view, final String name,
            final boolean isProfile, final boolean isChatAvatar) {
        BadgeFactory bfactory;
        Drawable d;
        int borderWidth = 1;
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        if (TextUtils.isEmpty(name)) {
            view.setImageBitmap(getPlaceholderBitmap());
        } else {
            if (isProfile) {
                // Profile avatars get a 2-pixel-wide border argument instead of 1.
                // createInitialsBitmap also uses 2.
                borderWidth = 2;
            }

            int textColor;
            // Chat avatars use the chat text colour and every other avatar uses PrimaryButton. The
            // background is white in all cases.
            if (isChatAvatar) {
                textColor = ContextCompat.getColor(app, R.color.ChatPrimaryText);
            } else {
                textColor = ContextCompat.getColor(app, R.color.PrimaryButton);
            }

            bfactory = new BadgeFactory(app);
            d = bfactory.createBadge(name, textColor,
                    ContextCompat.getColor(app, R.color.white), borderWidth);
            view.setImageDrawable(d);
        }
    }

    public static void setDefaultAvatar(final ImageView view, final String name) {
        applyDefaultAvatar(view, name, false, false);
    }

    public static void setProfileDefaultAvatar(final ImageView view, final String name) {
        applyDefaultAvatar(view, name, true, false);
    }

    public static void setChatDefaultAvatar(final ImageView view, final String name) {
        applyDefaultAvatar(view, name, false, true);
    }

    /**
     * Get the avatar placeholder bitmap image
     *
     * @return the place holder avatar bitmap
     */
    public static Bitmap getPlaceholderBitmap() {
        // Decoding the resource happens only once, since later calls find the field set.
        if (placeholderBitmap == null) {
            placeholderBitmap = BitmapFactory.decodeResource(ClientCommonApplication.getInstance()
                    .getResources(), R.drawable.avatar_user);
            // Unlike the loaders, which pass null, the placeholder is prepared with the
            // PrimaryButton colour.
            placeholderBitmap =
                    BitmapUtils.prepareForDisplay(placeholderBitmap, ContextCompat.getColor(
                            ClientCommonApplication.getInstance(), R.color.PrimaryButton));
        }
        return placeholderBitmap;
    }

    /**
     * Draws a badge with the same settings as a profile default avatar (border 2, PrimaryButton
     * text on white) but returns it as a Bitmap. An empty name returns the shared placeholder.
     */
    public static Bitmap createInitialsBitmap(final String name) {
        Bitmap result = null;
        int borderWidth = 2;
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        if (TextUtils.isEmpty(name)) {
            result = getPlaceholderBitmap();
        } else {
            int textColor = ContextCompat.getColor(app, R.color.PrimaryButton);

            BadgeFactory bfactory = new BadgeFactory(app);
            Drawable d = bfactory.createBadge(name, textColor,
                    ContextCompat.getColor(app, R.color.white), borderWidth);
            // A BitmapDrawable badge already holds a bitmap, so it is returned without drawing.
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                result = bd.getBitmap();
            }
            if (null == result) {
                int width = d.getIntrinsicWidth();
                int height = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1 or 0. Those are drawn at the
                // platform's notification large icon size instead.
                if (width <= 0 || height <= 0) {
                    Resources r = app.getResources();
                    width = (int) r.getDimension(android.R.dimen.notification_large_icon_width);
                    height = (int) r.getDimension(android.R.dimen.notification_large_icon_height);
                }
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(result);
                // Setting the bounds to the whole canvas makes the drawable fill the new bitmap.
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);

            }
        }
        return result;
    }

    /**
     * Encode a bitmap as a string that can be stored as the application's
     * <em>encoded avatar</em>.
     *
     * @param avatar The Bitmap to encode.
     * @return The encoded Bitmap.
     */
    public static String toBase64(final Bitmap avatar) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent areas are not kept in the encoded avatar.
        // Quality 100 keeps the most detail.
        avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] avatarbytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException ignored) {
        }
        // The JPEG bytes are turned into Base64 text so they can be saved as a preference string.
        return StringUtils.encodeBase64(avatarbytes);
    }
}
