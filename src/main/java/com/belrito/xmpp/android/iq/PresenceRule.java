/*
 * Serializable holder for one rule's presence, action and param strings. All three default to
 * empty. CallPresenceRulesProvider fills them, and CallPresenceRulesIq writes them out, omitting
 * an empty param.
 */
package com.belrito.xmpp.android.iq;

import java.io.Serializable;

public final class PresenceRule implements Serializable {
	private String presence = "";

	private String action = "";

	private String param = "";

	public final String getPresence() {
		return this.presence;
	}

	public final void setPresence(String presence) {
		this.presence = presence;
	}

	public final String getAction() {
		return this.action;
	}

	public final void setAction(String action) {
		this.action = action;
	}

	public final String getParam() {
		return this.param;
	}

	public final void setParam(String param) {
		this.param = param;
	}
}
