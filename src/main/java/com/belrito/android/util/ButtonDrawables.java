/*
 * Builds StateListDrawable, ColorStateList and LayerDrawable objects from the app's color and
 * dimension resources to style buttons and other views. Each public method resolves colors through
 * ContextCompat and returns new objects on every call, while the private create helpers build the
 * per-state layers. StateListDrawable and ColorStateList use the first entry whose state set
 * matches the view. The order of addState calls and rows therefore decides which look wins when
 * several states hold at once.
 */
package com.belrito.android.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.StateSet;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.calls.ui.R;

/**
 * A utility class to get customizable {@link StateListDrawable} or {@link ColorStateList} definitions
 * to be used in custom styling.
 */
public final class ButtonDrawables {

    /**
     * Focused and pressed both show CallPrimaryButton and every other state CallContentBackground,
     * through createStateDrawable.
     */
    public static StateListDrawable getPrimaryStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        int primaryWhite = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int primaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int primaryLight = ContextCompat.getColor(ctx, R.color.CallContentBackground);

        return createStateDrawable(primaryWhite, primaryColor, primaryLight);
    }

    /**
     * Same focused and pressed color as the primary variant, but the resting state shows
     * call_transparent_overlay.
     */
    public static StateListDrawable getSecondaryStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        int primaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int secondaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int lightColor = ContextCompat.getColor(ctx, R.color.call_transparent_overlay);

        return createStateDrawable(primaryColor, secondaryColor, lightColor);
    }

    /**
     * Rests fully transparent, so only focus or press paints CallPrimaryButton.
     */
    public static StateListDrawable getTransparentStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        int primaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int secondaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int lightColor = ContextCompat.getColor(ctx, android.R.color.transparent);

        return createStateDrawable(primaryColor, secondaryColor, lightColor);
    }

    /**
     * call_25_percent_black when focused or pressed, call_10_percent_black in every other state.
     */
    public static StateListDrawable getDarkOverlayStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        int dark = ContextCompat.getColor(ctx, R.color.call_25_percent_black);
        int darker = ContextCompat.getColor(ctx, R.color.call_25_percent_black);
        int light = ContextCompat.getColor(ctx, R.color.call_10_percent_black);

        return createStateDrawable(dark, darker, light);
    }

    public static StateListDrawable getSelectableDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        StateListDrawable stateDrawable;

        Drawable normalDrawable = new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallPrimaryButton));
        Drawable disabledDrawable = new ColorDrawable(ContextCompat.getColor(ctx, R.color.call_transparent_white_overlay));
        // Later layers draw on top, so the transparent white overlay color is painted over the
        // primary color.
        LayerDrawable disabledSelectedDrawable =
            new LayerDrawable(new Drawable[] {normalDrawable, disabledDrawable });

        stateDrawable = new StateListDrawable();
        // Must precede the plain selected entry, or a disabled selected view would match
        // state_selected first and show the full primary color.
        stateDrawable.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_selected},
                                disabledSelectedDrawable);
        stateDrawable.addState(new int[] {android.R.attr.state_selected},
                                new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallPrimaryButton)));
        stateDrawable.addState(new int[] {-android.R.attr.state_enabled, android.R.attr.state_enabled},
                                new ColorDrawable(ContextCompat.getColor(ctx, android.R.color.transparent)));
        // There is no wildcard, but every view is either selected or not, so a selected enabled
        // view gets the primary color and an unselected one falls through to transparent.
        stateDrawable.addState(new int[] {-android.R.attr.state_selected},
                                new ColorDrawable(ContextCompat.getColor(ctx, android.R.color.transparent)));

        return stateDrawable;
    }

    public static StateListDrawable getDisabledStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        StateListDrawable stateDrawable = new StateListDrawable();
        // Disabled must come first because the wildcard after it matches every state, disabled
        // included.
        stateDrawable.addState(new int[] {-android.R.attr.state_enabled},
            createSolidDrawable(ContextCompat.getColor(ctx, R.color.call_transparent_overlay)));
        stateDrawable.addState(StateSet.WILD_CARD,
            createSolidDrawable(ContextCompat.getColor(ctx, R.color.CallPrimaryButton)));

        return stateDrawable;
    }

    public static ColorStateList getTextColors(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        // Rows are tried top to bottom, so a pressed or focused view gets the reverse color even
        // when selected, and the empty row must stay last.
        int[][] states = (new int[][]{
            new int[]{android.R.attr.state_pressed}, // pressed
            new int[]{android.R.attr.state_focused}, // focused
            new int[]{-android.R.attr.state_pressed, android.R.attr.state_selected}, // not pressed but selected
            new int[]{-android.R.attr.state_focused, android.R.attr.state_selected}, // not focused but selected
            new int[]{} // default
        });

        int[] colors = {
            ContextCompat.getColor(ctx, R.color.CallPrimaryButtonReverse), // pressed
            ContextCompat.getColor(ctx, R.color.CallPrimaryButtonReverse), // focused
            ContextCompat.getColor(ctx, R.color.CallPrimaryButton), // not pressed but selected
            ContextCompat.getColor(ctx, R.color.CallPrimaryButton), // not focused but selected
            ContextCompat.getColor(ctx, R.color.CallSecondaryContentText) // default
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Focused is checked before pressed, so a view that is both shows focusedColor; the wildcard
     * catches every other state and must stay last.
     */
    private static StateListDrawable createStateDrawable(int focusedColor, int pressedColor, int defaultColor) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_focused}, createSolidDrawable(focusedColor));
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, createSolidDrawable(pressedColor));
        stateDrawable.addState(StateSet.WILD_CARD, createSolidDrawable(defaultColor));

        return stateDrawable;
    }

    /**
     * Returns a new rectangle on each call, so no two states or lists share one drawable instance.
     */
    private static GradientDrawable createSolidDrawable(int color) {
        GradientDrawable solidDrawable = new GradientDrawable();
        solidDrawable.setShape(GradientDrawable.RECTANGLE);
        solidDrawable.setColor(color);

        return solidDrawable;
    }

    public static StateListDrawable getRoundedStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        int primaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int secondaryColor = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        int lightColor = ContextCompat.getColor(ctx, android.R.color.transparent);
        // getDimension returns pixels as an unrounded float, used as is for the corner radius.
        float roundRadius = ctx.getResources().getDimension(R.dimen.viewOffsetSmallPlus);

        // Same focused, pressed and wildcard order as createStateDrawable, but each layer has
        // rounded corners.
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[] {android.R.attr.state_focused},
                               createRoundedDrawable(primaryColor, roundRadius));
        stateDrawable.addState(new int[] {android.R.attr.state_pressed},
                               createRoundedDrawable(secondaryColor, roundRadius));
        stateDrawable.addState(StateSet.WILD_CARD, createRoundedDrawable(lightColor, roundRadius));

        return stateDrawable;
    }

    private static GradientDrawable createRoundedDrawable(int color, float radiusInPx) {
        GradientDrawable solidDrawable = new GradientDrawable();
        solidDrawable.setShape(GradientDrawable.RECTANGLE);
        solidDrawable.setColor(color);
        // The radius applies to all four corners.
        solidDrawable.setCornerRadius(radiusInPx);

        return solidDrawable;
    }


    public static ColorStateList getToggleColors(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        int off = ContextCompat.getColor(ctx, R.color.CallSymbolicGray);
        // Disabled maps to CallSymbolicGray; the empty row that follows matches every other state
        // and gives CallPrimaryButton.
        int on = ContextCompat.getColor(ctx, R.color.CallPrimaryButton);
        
        return new ColorStateList(new int[][]{
            new int[] {-android.R.attr.state_enabled},
            new int[] {}
        }, new int[] {
            off,
            on
        });
    }


    public static LayerDrawable getUnderlineDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        ColorDrawable underlineColor = new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallPrimarySeparator));
        ColorDrawable backgroundColor = new ColorDrawable(ContextCompat.getColor(ctx, R.color.CallContentBackground));

        // The background layer sits on top and is inset only from the bottom, leaving a
        // separator-colored strip viewOffsetMicro pixels high along the bottom edge.
        LayerDrawable underlineLayers = new LayerDrawable(new Drawable[] {underlineColor, backgroundColor});
        // getDimensionPixelOffset truncates to whole pixels, so a dimension of 1.5px gives 1.
        int verticalOffset = ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro);
        underlineLayers.setLayerInset(1, 0, 0, 0, verticalOffset);
        return underlineLayers;
    }

    public static StateListDrawable getButtonStateDrawable(Context ctx) {
        CallController.getInstance().getColorProvider();
        
        StateListDrawable stateDrawable = new StateListDrawable();
        // Focused views get a CallPrimaryButton border of viewOffsetNano width, drawn by
        // createLayeredDrawable over the content background color.
        stateDrawable.addState(new int[] {android.R.attr.state_focused}, 
                               createLayeredDrawable(ctx,
                                               ContextCompat.getColor(ctx, R.color.CallContentBackground),
                                               ContextCompat.getColor(ctx, R.color.CallPrimaryButton),
                                               R.dimen.viewOffsetNano));
        // Unfocused views get a CallSeparators border of viewOffsetPico width.
        stateDrawable.addState(new int[] {-android.R.attr.state_focused}, 
                createLayeredDrawable(ctx,
                                ContextCompat.getColor(ctx, R.color.CallContentBackground),
                                ContextCompat.getColor(ctx, R.color.CallSeparators),
                                R.dimen.viewOffsetPico));
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, 
                               createLayeredDrawable(ctx,
                                               ContextCompat.getColor(ctx, R.color.CallContentBackground),
                                               ContextCompat.getColor(ctx, R.color.CallPrimaryButton),
                                               R.dimen.viewOffsetNano));
        stateDrawable.addState(new int[] {android.R.attr.enabled}, 
                createLayeredDrawable(ctx,
                                ContextCompat.getColor(ctx, R.color.CallContentBackground),
                                ContextCompat.getColor(ctx, R.color.CallSeparators),
                                R.dimen.viewOffsetPico));
        stateDrawable.addState(new int[] {-android.R.attr.enabled}, 
                createLayeredDrawable(ctx, 
                                ContextCompat.getColor(ctx, R.color.CallContentBackground), 
                                ContextCompat.getColor(ctx, R.color.CallSeparators), 
                                R.dimen.viewOffsetPico));
        return stateDrawable;
    }

    /**
     * Stacks a bordered panel under a plain panelColor layer. The top layer is inset from the
     * bottom by viewOffsetSmallish, which hides the panel's top stroke and most of its side
     * strokes, so the bottom stroke shows as an underline.
     */
    private static LayerDrawable createLayeredDrawable(Context ctx, int panelColor, int primaryColor, int borderResId) {
        GradientDrawable panelLayer = new GradientDrawable();
        panelLayer.setShape(GradientDrawable.RECTANGLE);
        panelLayer.setColor(panelColor);
        int stroke = ctx.getResources().getDimensionPixelOffset(borderResId);
        panelLayer.setStroke(stroke, primaryColor);

        Drawable buttonColor = createSolidDrawable(panelColor);

        LayerDrawable underlineLayers = new LayerDrawable(new Drawable[] {panelLayer, buttonColor});
        int verticalOffset = ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetSmallish);
        // With a 2px stroke and a 6px inset, the bottom 6px show the panel layer: 2px of
        // primaryColor at the edge and 4px of panelColor above, plus side strokes only within that
        // band.
        underlineLayers.setLayerInset(1, 0, 0, 0, verticalOffset);
        return underlineLayers;
    }

}
