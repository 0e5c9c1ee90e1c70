package com.belrito.android.common.callbacks;

/**
 * Used by anything that needs a toggle callback (on and off states).
 */
public interface ToggleListener {

    /**
     * Callback to indicate the on and off state of the toggle.
     *
     * @param toggle {@code true} if 'on', {@code false} if 'off'.
     */
    void onToggle(boolean toggle);
}
