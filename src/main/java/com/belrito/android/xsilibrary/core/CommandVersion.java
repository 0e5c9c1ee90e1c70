package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * A command version value with its feature names. Only the value can be read back; the feature
 * list is kept exactly as passed in.
 */
public final class CommandVersion {

    /**
     * The value.
     */
    private String value;

    /**
     * The features.
     */
    private ArrayList<String> features;

    /**
     * Constructor
     *
     * @param mValue    command value
     * @param mFeatures command features
     */
    public CommandVersion(String mValue, ArrayList<String> mFeatures) {
        this.value = mValue;
        this.features = mFeatures;
    }

    /**
     * Get value
     *
     * @return value
     */
    public String getValue() {
        return value;
    }
}
