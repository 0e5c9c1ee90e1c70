/*
 * Tints its drawable through a colour filter, using either a colour state list that is checked
 * again on each drawable state change or a single fixed colour. XML constructors read the tintRef
 * and tintColor attributes, while the code-only constructor keeps the defaults.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import org.belrito.android.common.R;

public class TintableImageView extends AppCompatImageView
{
    /**
     * White applies only to the code-only constructor; readAttributes overwrites it with the
     * attribute or 0.
     */
    private int tintColor = Color.WHITE;
    private ColorStateList tintStateList;

    public TintableImageView(Context ctx)
    {
        super(ctx);
    }

    public TintableImageView(Context ctx, AttributeSet as)
    {
        super(ctx, as);
        this.readAttributes(ctx, as, 0);
    }

    public TintableImageView(Context ctx, AttributeSet as, int defaultStyle)
    {
        super(ctx, as, defaultStyle);
        this.readAttributes(ctx, as, defaultStyle);
    }

    private void readAttributes(Context ctx, AttributeSet at, int defaultStyle)
    {
        TypedArray attributes = ctx.obtainStyledAttributes(at, R.styleable.TintableImageView, defaultStyle, 0);
        tintStateList = attributes.getColorStateList(R.styleable.TintableImageView_tintRef);
        // A missing tintColor gives 0, which drawableStateChanged treats as no fixed tint.
        tintColor = attributes.getColor(R.styleable.TintableImageView_tintColor, 0);
        attributes.recycle();
    }

    public final void setTintStateList(ColorStateList tintColor)
    {
        tintStateList = tintColor;
        // The tint is applied at once instead of waiting for the next state change.
        applyTint();
    }

    @Override
    protected void drawableStateChanged()
    {
        // A stateful list takes priority; a list that is not stateful falls through to the fixed
        // colour.
        if (tintStateList != null && tintStateList.isStateful())
        {
            applyTint();
        }
        else if (tintColor != 0)
        {
            super.setColorFilter(tintColor);
        }

        super.drawableStateChanged();
    }

    private void applyTint()
    {
        // Picks the list's colour for the current drawable state, with 0 when no state matches.
        super.setColorFilter(tintStateList.getColorForState(getDrawableState(), 0));
    }
}
