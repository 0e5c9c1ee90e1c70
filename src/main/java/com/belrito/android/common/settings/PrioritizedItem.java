/*
 * Orders named items by an integer position, lowest first, with 100 until setPosition is called.
 * compareTo, equals and hashCode all use position alone, so items with different names but equal
 * positions compare equal.
 */
package com.belrito.android.common.settings;

public final class PrioritizedItem implements Comparable {
    private String name;
    private int position = 100;

    public PrioritizedItem(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final int compareTo(Object other) {
        final PrioritizedItem c1 = (PrioritizedItem) other;
        if (this.position < c1.position) {
            return -1;
        } else if (this.position > c1.position) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof PrioritizedItem)
                && this.position == ((PrioritizedItem) other).position;
    }

    @Override
    public final int hashCode() {
        return position + 817;
    }

    public final String getName() {
        return name;
    }

    /**
     * Changing position while the item sits in a sorted or hashed collection leaves it in the
     * wrong slot; remove it first and re-add it after.
     */
    public final void setPosition(int position) {
        this.position = position;
    }
}
