package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Holds a service uri and its command versions. The list given to the constructor is stored and
 * returned as the same instance, not copied.
 */
public final class ServiceInfo {

    /**
     * The command versions.
     */
    private ArrayList<CommandVersion> commandVersions = new ArrayList<>();

    /**
     * The uri.
     */
    private String uri;

    /**
     * Service info constructor
     *
     * @param mUri             uri
     * @param mCommandVersions command versions
     */
    public ServiceInfo(final String mUri, final ArrayList<CommandVersion> mCommandVersions) {
        this.uri = mUri;
        // Replaces the empty default list, so a null argument makes getCommandVersions return
        // null.
        this.commandVersions = mCommandVersions;
    }

    /**
     * Get uri
     *
     * @return uri
     */
    public String getUri() {
        return uri;
    }

    /**
     * Get version commands
     *
     * @return version commands
     */
    public ArrayList<CommandVersion> getCommandVersions() {
        return commandVersions;
    }
}
