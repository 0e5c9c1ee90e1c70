package com.belrito.android.common.smileys;

/**
 * An emoticon: its image and the name of the string resource that describes it.
 */
public final class Smiley {

    private final int imageResId;
    private final String descriptionKey;

    public Smiley(int imageResId, String descriptionKey) {
        this.imageResId = imageResId;
        this.descriptionKey = descriptionKey;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }
}
