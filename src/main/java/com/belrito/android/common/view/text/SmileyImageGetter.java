/*
 * Resolves image sources in HTML text to smiley drawables. Each source is looked up as a smiley
 * key and, when one is found, its image is loaded at a fixed square size read once from resources.
 */
package com.belrito.android.common.view.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import com.belrito.android.common.smileys.Smiley;
import com.welmelin.android.common.util.AppInitializer;
import com.smartucone.android.R;

/**
 * Image getter for smiley replacements
 */
public final class SmileyImageGetter implements Html.ImageGetter {

    /**
     * Context used to load drawables
     */
    private Context context = null;

    /**
     * Dimension bounds for smiley
     */
    private int size;

    /**
     * Constructor
     *
     * @param context
     *            Current context
     */
    public SmileyImageGetter(Context context) {
        this.context = context;
        this.size = (int) context.getResources().getDimension(R.dimen.smiley_bounds);

    }

    @Override
    public Drawable getDrawable(String source) {
        Smiley smiley = AppInitializer.getSmiley(source);
        Drawable drawable = null;
        if (smiley != null) {
            drawable = ContextCompat.getDrawable(context, smiley.getImageResId());
            // Bounds must be set because a drawable starts with empty bounds and would draw at
            // zero size. An unknown source leaves the result null.
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }
}
