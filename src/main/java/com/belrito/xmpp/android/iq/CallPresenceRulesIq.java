/*
 * Builds the outgoing call-presence-rules IQ: getChildElementXML turns the held list of
 * PresenceRule objects into a cpr element that wraps a jabber:x:data submit form, with one item
 * per rule. The list is held by reference, so changes made through getRules, or to a list passed
 * to setRules, show up in the next serialization.
 */
package com.belrito.xmpp.android.iq;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class CallPresenceRulesIq extends org.jivesoftware.smack.packet.IQ {
	/**
	 * Must not be null, because getChildElementXML reads its size without a check.
	 */
	private ArrayList<PresenceRule> rules = new ArrayList<PresenceRule>();

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		builder.append("<cpr xmlns='").append("urn:xmpp:belrito:cpr").append("'>");
		// An empty list gives only the bare cpr element, with no data form inside it.
		if (this.rules.size() > 0) {
			builder.append("<x xmlns='jabber:x:data' type='submit'>");
			Iterator<PresenceRule> iterator = this.rules.iterator();
			while (iterator.hasNext()) {
				PresenceRule rule = iterator.next();
				builder.append("<item>");
				builder.append("<field var='presence'><value>");
				// String.valueOf turns a null presence into the text "null". htmlEncode escapes
				// markup characters so that a value cannot break the XML.
				builder.append(TextUtils.htmlEncode(String.valueOf(rule.getPresence())));
				builder.append("</value></field>");
				builder.append("<field var='action'><value>");
				builder.append(TextUtils.htmlEncode(String.valueOf(rule.getAction())));
				builder.append("</value></field>");
				// The param field is written only for a non-null, non-empty value. A rule with
				// param "" therefore yields an item with just the presence and action fields.
				if (!TextUtils.isEmpty(rule.getParam())) {
					builder.append("<field var='param'><value>");
					builder.append(TextUtils.htmlEncode(String.valueOf(rule.getParam())));
					builder.append("</value></field>");
				}
				builder.append("</item>");
			}
			builder.append("</x>");
		}
		builder.append("</cpr>");
		return builder.toString();
	}

	public final ArrayList<PresenceRule> getRules() {
		return this.rules;
	}

	public final void setRules(ArrayList<PresenceRule> rules) {
		this.rules = rules;
	}
}
