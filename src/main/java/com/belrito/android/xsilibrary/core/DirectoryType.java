package com.belrito.android.xsilibrary.core;

/**
 * Directory kinds, each with a url path segment, a main tag and an entry tag. The url path and
 * main tag are the same string for every constant. GROUP_COMMON and ENTERPRISE_COMMON share the
 * entry tag "commonPhoneEntry", so the entry tag alone cannot tell them apart.
 */
public enum DirectoryType {
    ENTERPRISE("Enterprise", "Enterprise", "directoryDetails"),
    PERSONAL("Personal", "Personal", "entry"),
    GROUP_COMMON("GroupCommon", "GroupCommon", "commonPhoneEntry"),
    ENTERPRISE_COMMON("EnterpriseCommon", "EnterpriseCommon", "commonPhoneEntry");

    /**
     * The url path.
     */
    private final String urlPath;

    /**
     * The main tag.
     */
    private final String mainTag;

    /**
     * The entry tag.
     */
    private final String entryTag;

    /**
     * Constructor
     *
     * @param mUrlPath  url path value
     * @param mMainTag  main tag
     * @param mEntryTag entry tag
     */
    DirectoryType(final String mUrlPath, final String mMainTag, final String mEntryTag) {
        this.urlPath = mUrlPath;
        this.mainTag = mMainTag;
        this.entryTag = mEntryTag;
    }

    /**
     * Get the url path
     *
     * @return url path value
     */
    public String getUrlPath() {
        return urlPath;
    }

    /**
     * Get the main tag Value
     *
     * @return main tag value
     */
    public String getMainTag() {
        return mainTag;
    }

    /**
     * Get the entry tag value
     *
     * @return entry tag value
     */
    public String getEntryTag() {
        return entryTag;
    }
}
