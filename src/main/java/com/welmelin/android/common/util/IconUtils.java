/*
 * Builds tinted drawables through StringUtils.tintDrawable, with the application as the context,
 * and shows presence as a text plus a coloured dot. One status code picks both the string and the
 * dot colour; unknown codes fall to unavailable and offline. The dot is sized from the size
 * argument. showPresence calls showPresenceStatus and hides the view when there is no presence,
 * and applyPresenceStatus makes the same call under another name.
 */
package com.welmelin.android.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.contacts.XmppContact;
import com.belrito.android.util.StringUtils;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Tinted icons and presence display. Presence status codes: 0 available, 1 away, 2 busy, any
 * other value unavailable. The size argument scales the presence dot (1 small, 2 larger).
 */
public final class IconUtils {

    private IconUtils() {
    }

    /**
     * The drawable tinted with a colour resource.
     */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        Context context = ClientCommonApplication.getInstance();
        // The colour resource is resolved against the application context before tinting, so no
        // activity is needed.
        return StringUtils.tintDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes));
    }

    public static Drawable tintedIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable tintedButtonIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * The drawable tinted with a colour value.
     */
    public static Drawable getIcon(int drawableRes, int color) {
        return StringUtils.tintDrawable(ClientCommonApplication.getInstance(), drawableRes, color);
    }

    public static int getIconColor() {
        return ContextCompat.getColor(ClientCommonApplication.getInstance(), R.color.PrimaryIcon);
    }

    public static Drawable getPresenceIcon(int status, int size) {
        Context context = ClientCommonApplication.getInstance();
        Drawable dot = getTintedDrawable(R.drawable.a2_presence_dot, getStatusColor(status));
        // The dot's edge is 6 + 4 × size dp: size 1 gives 10 dp and size 2 gives 14 dp, converted
        // to pixels for the screen density.
        int px = StringUtils.dpToPx(context, 6 + 4 * size);
        // Bounds must be set here because setCompoundDrawables uses the drawable's bounds as they
        // are.
        dot.setBounds(0, 0, px, px);
        return dot;
    }

    public static String getStatusText(Context context, int status) {
        switch (status) {
            case 0:
                return context.getString(R.string.a2_presence_available);
            case 1:
                return context.getString(R.string.a2_presence_away);
            case 2:
                return context.getString(R.string.a2_presence_busy);
            default:
                return context.getString(R.string.unavailable);
        }
    }

    /**
     * Shows the contact's status (its note when it has one) with the presence dot. Returns false
     * and leaves the view alone when the contact has no presence yet.
     */
    public static boolean showPresenceStatus(XmppContact contact, TextView view, int size, boolean showIcon) {
        // A contact whose presence has not arrived leaves the view untouched, so the caller
        // decides what to show.
        if (contact == null || contact.isPresenceUnset()) {
            return false;
        }
        String note = contact.getNote();
        // A note of only whitespace counts as no note, and the status text is shown instead.
        view.setText(note == null || note.trim().isEmpty()
                ? getStatusText(view.getContext(), contact.getStatus()) : note);
        // Only the left drawable is set; passing null there removes any earlier dot, so a reused
        // view does not keep an old icon.
        view.setCompoundDrawables(showIcon ? getPresenceIcon(contact.getStatus(), size) : null, null, null, null);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * As showPresenceStatus, but hides the view when there is nothing to show.
     */
    public static void showPresence(XmppContact contact, TextView view, int size, boolean showIcon) {
        if (!showPresenceStatus(contact, view, size, showIcon)) {
            view.setVisibility(View.GONE);
        }
    }

    public static void applyPresenceStatus(XmppContact contact, TextView view, int size, boolean showIcon) {
        showPresence(contact, view, size, showIcon);
    }

    public static void showStatus(int status, TextView view) {
        view.setText(getStatusText(view.getContext(), status));
        // Always uses the small dot, size 1, which is 10 dp.
        view.setCompoundDrawables(getPresenceIcon(status, 1), null, null, null);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Unknown codes get the offline colour, which matches the unavailable text from getStatusText.
     */
    private static int getStatusColor(int status) {
        switch (status) {
            case 0:
                return R.color.a2_presence_available;
            case 1:
                return R.color.a2_presence_away;
            case 2:
                return R.color.a2_presence_busy;
            default:
                return R.color.a2_presence_offline;
        }
    }
}
