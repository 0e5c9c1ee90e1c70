package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * An override level plus the levels allowed. allowedLevels starts null, and the setter and getter
 * pass the same list instance through, so changes made to it are seen everywhere it is held.
 */
public final class OverridePolicy {

    /**
     * The override level.
     */
    private String overrideLevel;

    /**
     * The allowed levels.
     */
    private ArrayList<String> allowedLevels;

    /**
     * Get override level
     *
     * @return override level
     */
    public String getOverrideLevel() {
        return overrideLevel;
    }

    /**
     * Set override level
     *
     * @param mOverrideLevel override level
     */
    public void setOverrideLevel(final String mOverrideLevel) {
        this.overrideLevel = mOverrideLevel;
    }

    /**
     * Get allowed levels
     *
     * @return allowed levels
     */
    public ArrayList<String> getAllowedLevels() {
        return allowedLevels;
    }

    /**
     * Set allowed levels
     *
     * @param mAllowedLevels allowed levels
     */
    public void setAllowedLevels(final ArrayList<String> mAllowedLevels) {
        this.allowedLevels = mAllowedLevels;
    }
}
