package com.belrito.android.common.view.listener;

/**
 * Listener that stores the position of the view where a gesture has started
 */
public interface PositionListener {
    /**
     * Pass the position of a view
     * @param position position of the view
     */
    void onPosition(final int position);
}
