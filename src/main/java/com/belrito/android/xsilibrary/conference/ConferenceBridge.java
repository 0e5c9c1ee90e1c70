package com.belrito.android.xsilibrary.conference;

import android.text.TextUtils;

/**
 * Has no setters, so every field keeps its constructor value.
 */
public final class ConferenceBridge {

    /**
     * Bridge Id.
     */
    private String bridgeId;
    /**
     * Conference Bridge Name.
     */
    private String name;
    /**
     * Conference Bridge Number.
     */
    private String number;
    /**
     * Conference Bridge Extension.
     */
    private String extension;
    /**
     * Bridge Status.
     */
    private boolean active;
    /**
     * Bridge Uri.
     */
    private String bridgeUri;

    /**
     * Conference Bridge Constructor.
     *
     * @param bridgeId Bridge ID
     * @param name Bridge Name
     * @param number Bridge Number
     * @param extension Bridge Extension
     * @param bridgeUri Bridge URI
     * @param active Bridge status
     */
    public ConferenceBridge(final String bridgeId, final String name,
            final String number, final String extension,
            final String bridgeUri, final boolean active) {
        this.bridgeId = bridgeId;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.active = active;
        this.bridgeUri = bridgeUri;
    }

    /**
     * The bridgeId for this bridge.
     *
     * @return bridgeId
     */
    public String getBridgeId() {
        return this.bridgeId;
    }

    /**
     * Get the proper dial number for this bridge. If there is a bridge number then
     * retrieve that. Else retrieve the extension.
     *
     * @return number or extension.
     */
    public String getDialNumber() {
        // A null or empty number falls back to the extension. The extension is not checked and may
        // itself be null or empty.
        if (!TextUtils.isEmpty(this.number)) {
            return this.number;
        } else {
            return this.extension;
        }
    }

    /**
     * Get the Conference Bridge extension information.
     *
     * @return Conference Bridge Extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Get the Conference Bridge Uri.
     *
     * @return Conference Bridge Uri
     */
    public String getBridgeUri() {
        return bridgeUri;
    }

    /**
     * Conference Bridge Status.
     *
     * @return if the bridge is active.
     */
    public boolean isActive() {
        return active;
    }
}
