/*
 * A Toolbar that recolours its overflow and up icons with the PrimaryIcon colour once it has first
 * been laid out. It finds those views by their accessibility content description, using the
 * appcompat description strings, and gives each found icon drawable a shared colour filter. On
 * Lollipop and later it removes any filter from the drawer toggle instead.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.smartucone.android.R;

import java.util.ArrayList;

public class ColorizedToolbar extends Toolbar {

    private Context context;
    /**
     * Created once per instance; SRC_ATOP keeps each icon's shape and alpha but replaces its
     * colours with PrimaryIcon.
     */
    private PorterDuffColorFilter iconTintFilter;

    public ColorizedToolbar(Context context) {
        super(context);
        initialize(context);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ColorizedToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;

        iconTintFilter = new PorterDuffColorFilter(android.support.v4.content.ContextCompat.getColor(this.context, R.color.PrimaryIcon), PorterDuff.Mode.SRC_ATOP);
    }

    private void tintTextButton(int res) {
        applyTint(res, iconTintFilter);
    }

    /**
     * Only the first view whose content description matches the string is changed. ImageButton
     * tinting is posted to run on a later UI pass, while an ImageView is tinted at once; a null
     * filter clears any existing tint.
     */
    private void applyTint(final int res, final PorterDuffColorFilter colorFilter) {
        final ArrayList<View> outViews = new ArrayList<>();
        findViewsWithText(outViews, context.getString(res), FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

        if (!outViews.isEmpty()) {
            final View tintableView = outViews.get(0);
            if (tintableView instanceof ImageButton) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        (((ImageButton) tintableView).getDrawable()).setColorFilter(colorFilter);
                    }
                });
            } else if (tintableView instanceof ImageView) {
                (((ImageView) tintableView).getDrawable()).setColorFilter(colorFilter);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The icons exist only after layout, so tinting waits for the first global layout. The
        // listener removes itself on Jelly Bean and later, while older versions retint on every
        // layout.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tintIcons();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    public final void tintIcons() {
        tintTextButton(R.string.abc_action_menu_overflow_description);
        tintTextButton(R.string.abc_action_bar_up_description);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyTint(R.string.drawer_open, null);
        }
    }
}
