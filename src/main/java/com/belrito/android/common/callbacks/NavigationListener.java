package com.belrito.android.common.callbacks;

/**
 * Used by objects that allow a parent in a linear or hierarchical sequence.
 */
public interface NavigationListener {

    /**
     * Fires when an object is being navigate back to.
     */
    void onNavigateBack();

    /**
     * Fires when a new parent is established.
     *
     * @param to to navigate to
     */
    void onNavigateTo(String to);

    /**
     * Fires when an object is needs to navigate to the next item in its progression.
     */
    void onNavigateNext();

    /**
     * Fires when an object is needs to navigate to the home item in its progression.
     */
    void onNavigateHome();

    /**
     * Fires when the listener is needs to navigate higher to its parent.
     */
    void onNavigateUp();

    /**
     * Fires when the listener is needs to navigate directly to the root, or closed.
     */
    void onNavigateClose();

    /**
     * Fires when the navigation needs to return to default state.
     */
    void onNavigateReset();
}
