package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Enable and do-not-ring flags plus the sim ring targets. simRingItems starts null until set.
 */
public final class SimRingSettings implements Cloneable {

    /**
     * The is enabled.
     */
    private boolean enabled;

    /**
     * The do not ring.
     */
    private boolean doNotRing;

    /**
     * The sim ring items.
     */
    private ArrayList<SimRingItem> simRingItems;

    /**
     * Get enabled value
     *
     * @return enabled value
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Set enabled value
     *
     * @param isEnabled enabled value
     */
    public void setEnabled(final boolean isEnabled) {
        this.enabled = isEnabled;
    }

    /**
     * Get do not ring value
     *
     * @return do not ring value
     */
    public boolean getDoNotRing() {
        return doNotRing;
    }

    /**
     * Set do not ring value
     *
     * @param mDoNotRing do not ring value
     */
    public void setDoNotRing(final boolean mDoNotRing) {
        this.doNotRing = mDoNotRing;
    }

    /**
     * Get sim ring list
     *
     * @return sim ring items
     */
    public ArrayList<SimRingItem> getSimRingItems() {
        return simRingItems;
    }

    /**
     * Set sim ring items
     *
     * @param mSimRingItems sim ring items
     */
    public void setSimRingItems(final ArrayList<SimRingItem> mSimRingItems) {
        this.simRingItems = mSimRingItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the same simRingItems list and the same SimRingItem
        // objects. Editing the list or an item through either instance affects both; clone the
        // list and its items for an independent copy.
        return super.clone();
    }
}
