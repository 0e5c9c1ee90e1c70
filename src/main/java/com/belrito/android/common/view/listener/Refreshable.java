package com.belrito.android.common.view.listener;

/**
 * Indicates that a view can be refreshed
 */
public interface Refreshable {

    /**
     * Refreshes the view
     */
    void refresh();
}
