package com.belrito.android.xsilibrary.model;

import java.io.Serializable;

/**
 * Name and url pair. It is Serializable so it can be written or passed around whole.
 */
public final class NamedUrl implements Serializable {

	/**
	 * the name.
	 */
	private String name;

	/**
	 * the url.
	 */
	private String url;
	
	/**
	 * Get name
	 * 
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set name
	 * 
	 * @param mName mName
	 */
	public void setName(final String mName) {
		name = mName;
	}
	
	/**
	 * Get url
	 * 
	 * @return url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Set url
	 * 
	 * @param mUrl mUrl
	 */
	public void setUrl(final String mUrl) {
		url = mUrl;
	}
}
