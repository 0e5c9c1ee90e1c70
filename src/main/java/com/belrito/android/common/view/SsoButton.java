/*
 * Builds a sign-in button in code as a styled text view. After construction, bind sets its layout
 * parameters, background, optional icons, text size and text, and the standardSSO flag chooses
 * between the two looks.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

public final class SsoButton extends AppCompatTextView {
    private Context context;

    public SsoButton(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Binds the SSO button to view data
     *
     * @param resId drawable res id
     * @param ssoButtonText button text
     * @param standardSSO indicates whether this is a standard type SSO button
     */
    public void bind(int resId, String ssoButtonText, boolean standardSSO) {

        // These are LinearLayout parameters with full width, wrapped height and weight 1, so the
        // button expects a LinearLayout parent and shares leftover space with weighted siblings.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        int margin = LoginSetupChecks.getDimensionPixels(context, R.dimen.viewOffsetSmallPlus);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);

        if (standardSSO) {
            setBackgroundResource(R.drawable.sso_button_background);
        } else {
            setBackgroundResource(R.drawable.button_background);

        }

        // A resId of -1 means no icon, so no compound drawables or padding are set. In the
        // non-standard branch resId only decides whether icons appear: the same placeholder goes
        // on both left and right, which keeps centered text balanced.
        if (resId != -1) {
            if (standardSSO) {
                setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));
            } else {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.sso_custom_placeholder, 0,
                    R.drawable.sso_custom_placeholder, 0);
                setGravity(Gravity.CENTER);
                setTextSize(LoginSetupChecks.getDimensionPixels(context, R.dimen.RestrictiveButtonStyle));
                setTextColor(ContextCompat.getColorStateList(context, R.color.sso_text));
            }
            setCompoundDrawablePadding(LoginSetupChecks.getDimensionPixels(context, R.dimen.viewOffsetMedium));
        }

        // getDimension already returns pixels, so the size is applied with the pixel unit. This
        // call comes after both branches, so it is the text size every button ends with.
        float textSize = context.getResources().getDimension(R.dimen.AdaptiveBodyStyle);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        setText(ssoButtonText);

    }

}
