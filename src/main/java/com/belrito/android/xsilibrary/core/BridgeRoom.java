package com.belrito.android.xsilibrary.core;

/**
 * Type, id and name of one bridge room; all three start null. The name can be set but this class
 * never reads it back.
 */
public final class BridgeRoom {

    /**
     * The room type.
     */
    private String roomType;

    /**
     * The room id.
     */
    private String roomId;

    /**
     * The room name.
     */
    private String name;

    /**
     * Get bridge room type
     *
     * @return room type
     */
    public String getRoomType() {
        return roomType;
    }

    /**
     * Set bridge room type
     *
     * @param mRoomType room type
     */
    public void setRoomType(final String mRoomType) {
        this.roomType = mRoomType;
    }

    /**
     * Get room id
     *
     * @return room id
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * Set room id
     *
     * @param mRoomId room id
     */
    public void setRoomId(final String mRoomId) {
        this.roomId = mRoomId;
    }

    /**
     * Set room name
     *
     * @param mName room name
     */
    public void setName(final String mName) {
        this.name = mName;
    }
}
