package com.belrito.xmpp.android.b.entity;

import com.belrito.android.xsilibrary.crypto.NumberNormalizer;

/**
 * An abstract class representing a named entry with a unique identity.
 */
public abstract class NamedEntry implements Comparable<Object>
{
    /**
     * -1 marks an id not assigned yet, and anything below -1 counts as invalid. Ids of 0 and above
     * are neither.
     */
    protected int id = -1;                          // Unique identifier
    protected String name = "";                     // Non-unique name

    /**
     * Sets the user's name which is NOT necessarily unique.
     * @param name the user's name in String
     */
    public final void setName(String name)
    {
        // getName returns the normalized form, not the string passed in here.
        this.name = NumberNormalizer.normalize(name);
    }

    /**
     * Gets the user's name which is NOT necessarily unique.
     * @return the user's name in String
     */
    public final String getName()
    {
        return this.name;
    }

    /**
     * Sets the unique identifier.
     * @param userId the userId to set
     */
    public final void setId(int userId)
    {
        this.id = userId;
    }

    /**
     * Gets the unique identifier.
     * @return the userId
     */
    public final int getId()
    {
        return this.id;
    }

    /**
     * Returns true if the ID has not be assigned, yet.
     */
    public final boolean isUnassigned()
    {
        return (this.id == -1);
    }

    /**
     * Returns true if the ID is invalid.
     */
    public boolean hasInvalidId()
    {
        // Stays false for -1, since that value means unassigned rather than invalid.
        return (this.id < -1);
    }

    /**
     * Returns the number to dial for this entry, or null when it has none.
     */
    public String getPhoneNumber()
    {
        return null;
    }

    /**
     * Returns the key of this entry.
     */
    public abstract String getKey();

    /**
     * Returns the label of this entry.
     */
    public abstract String getLabel();
}
