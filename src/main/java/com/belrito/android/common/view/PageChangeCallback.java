package com.belrito.android.common.view;

import android.support.v4.view.ViewPager;

/**
 * Used to define the callback for page change.
 */
public interface PageChangeCallback extends ViewPager.OnPageChangeListener {
}
