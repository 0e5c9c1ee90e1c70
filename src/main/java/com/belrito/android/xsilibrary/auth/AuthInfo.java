package com.belrito.android.xsilibrary.auth;

/**
 * The login methods an XSI server offers: single sign-on through identity providers, and/or user
 * name and password (basic authentication).
 */
public final class AuthInfo {

	private final boolean ssoEnabled;
	private final boolean basicAuthEnabled;

	public AuthInfo(boolean ssoEnabled, boolean basicAuthEnabled) {
		this.ssoEnabled = ssoEnabled;
		this.basicAuthEnabled = basicAuthEnabled;
	}

	public boolean isSsoEnabled() {
		return ssoEnabled;
	}

	public boolean isBasicAuthEnabled() {
		return basicAuthEnabled;
	}
}
