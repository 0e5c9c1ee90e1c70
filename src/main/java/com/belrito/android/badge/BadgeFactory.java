package com.belrito.android.badge;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Creates a badge
 */
public final class BadgeFactory {

    /**
     * Context to load badge details from
     */
    private final Context context;

    /**
     * Constructor
     *
     * @param context Context
     */
    public BadgeFactory(Context context) {
        this.context = context;
    }

    /**
     * Creates a badge
     *
     * @param text Text of the badge
     * @param textColor Color of the text
     * @param color Color of the badge
     * @param width Width of the stroke
     * @return Badge
     */
    public Badge createBadge(final String text, final int textColor, final int color, int width) {
        // The border width is given in dp and converted to pixels here.
        return Badge.withTextColor(textColor).withBorder(dpToPx(width)).endConfig().build(text, color);
    }

    /**
     * Converts a value in dp to px.
     *
     * @param dp Value in dp
     * @return Value in px
     */
    public int dpToPx(int dp) {
        Resources r = context.getResources();
        // The float result is truncated. For example, 3 dp at density 1.5 gives 4.5, which is
        // returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
