package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Bridge details plus its rooms. rooms starts as an empty list, so getRooms returns non-null
 * unless setRooms was given null.
 */
public final class MeetMeBridge {

    /**
     * The bridge id.
     */
    private String bridgeId;

    /**
     * The bridge address.
     */
    private String bridgeAddress;

    /**
     * The bridge extension.
     */
    private String bridgeExtension;

    /**
     * The bridge rooms.
     */
    private ArrayList<BridgeRoom> rooms = new ArrayList<>();

    /**
     * The max set of users.
     */
    private int maxParticipants;

    /**
     * Get bridge id
     *
     * @return bridge id
     */
    public String getBridgeId() {
        return bridgeId;
    }

    /**
     * Set bridge id
     *
     * @param mBridgeId bridge id
     */
    public void setBridgeId(final String mBridgeId) {
        this.bridgeId = mBridgeId;
    }

    /**
     * Get bridge address
     *
     * @return bridge address
     */
    public String getBridgeAddress() {
        return bridgeAddress;
    }

    /**
     * Set bridge address
     *
     * @param mBridgeAddress bridge address
     */
    public void setBridgeAddress(final String mBridgeAddress) {
        this.bridgeAddress = mBridgeAddress;
    }

    /**
     * Get bridge extension
     *
     * @return bridge extension
     */
    public String getBridgeExtension() {
        return bridgeExtension;
    }

    /**
     * Set bridge extension
     *
     * @param mBridgeExtension bridge extension
     */
    public void setBridgeExtension(final String mBridgeExtension) {
        this.bridgeExtension = mBridgeExtension;
    }

    /**
     * Get bridge rooms
     *
     * @return bridge rooms
     */
    public ArrayList<BridgeRoom> getRooms() {
        return rooms;
    }

    /**
     * Set bridge rooms
     *
     * @param userRooms bridge rooms
     */
    public void setRooms(final ArrayList<BridgeRoom> userRooms) {
        // Stores the caller's list itself, replacing the default; later changes to that list show
        // up here.
        this.rooms = userRooms;
    }

    /**
     * Set the max set of users.
     *
     * @param mMaxParticipants the max set of users.
     */
    public void setMaxParticipants(final int mMaxParticipants) {
        // Stored as given, with no range check; the value stays 0 until this is called.
        this.maxParticipants = mMaxParticipants;
    }
}
