package com.belrito.android.log;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Screen-reader helpers: announce a screen's title when it shows and let the title read first.
 */
public final class AccessibilityHelper
{
    private AccessibilityHelper()
    {
    }

    /**
     * Sets the window title (read by screen readers on window change) and announces it.
     */
    public static void announceTitle(Activity activity, View view, CharSequence title)
    {
        if (activity == null || TextUtils.isEmpty(title))
        {
            return;
        }
        activity.setTitle(title);
        if (view != null)
        {
            view.announceForAccessibility(title);
        }
    }

    /**
     * Sets the title and asks the screen reader to start from the top of the content.
     */
    public static void setupAccessibility(Activity activity, View view, CharSequence title)
    {
        if (activity != null && !TextUtils.isEmpty(title))
        {
            activity.setTitle(title);
        }
        if (view != null)
        {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }

}
