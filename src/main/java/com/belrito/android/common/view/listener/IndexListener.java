package com.belrito.android.common.view.listener;

/**
 * Listener for index selection.
 */
public interface IndexListener {
    /**
     * Index was selected. 
     */
    public void onIndexSelected(final int index);
}
