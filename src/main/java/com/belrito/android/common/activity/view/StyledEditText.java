/*
 * Creates an edit text in code styled with the shared button-state background, the primary call
 * text colour, equal medium padding on every side, and wrap-content LinearLayout params with no
 * margins.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.widget.LinearLayout;

import com.belrito.android.util.ButtonDrawables;

import org.belrito.android.common.R;

/**
 * This class is used where custom drawables should be used for EditText views.
 */
public final class StyledEditText extends AppCompatEditText
{
    public StyledEditText(Context context)
    {
        super(context);
        this.setBackground(ButtonDrawables.getButtonStateDrawable(context));
        this.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.CallPrimaryText));

        int padding = getResources().getDimensionPixelOffset(R.dimen.viewOffsetMedium);
        this.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        this.setLayoutParams(params);
    }
}
