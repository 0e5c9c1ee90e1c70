package com.welmelin.android.common.dialer;

/**
 * A fragment shown as a tab of the main screen.
 */
public interface TabFragment {

    /**
     * The tab became the selected one.
     */
    void onTabSelected();

    /**
     * The tab is no longer the selected one.
     */
    void onTabUnselected();

    /**
     * Reload what the tab shows.
     */
    void refresh();

    /**
     * Release what the tab holds (the tabs are rebuilt or the user signs out).
     */
    void cleanUp();
}
