/*
 * An IQ packet that carries a status text and the id of the pubsub node it came from. Its child
 * XML is a pubsub items element whose node and item ids are built from presenceId, with the free
 * text XML-escaped inside status. PubSubStatusSync's parser fills one of these from server
 * replies.
 */
package com.belrito.xmpp.android.pubsub;

import org.jivesoftware.smack.packet.IQ;

public final class PresenceStatusPacket extends IQ {

	private String freeText = "";
	private String presenceId = "";

            
	@Override
	public String getChildElementXML() {
		// E.g. presenceId "user-example.com" yields node "presence-status-text-user-example.com".
		String payload = "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">" 
				+ "<items node=\"presence-status-text-" + this.presenceId + "\">" 
				+ "<item id=\"presence-status-text-data-item-" + presenceId + "\">" 
				+ "<presencestorage>" + "<presence>" + "<status>"
				+ escapeXml(this.freeText) + "</status>" + "</presence>"
				+ "</presencestorage>" 
				+ "</item>"
				+ "</items>" 
				+ "</pubsub>";
		return payload;
	}

	private static String escapeXml(String text) {
		StringBuilder out = new StringBuilder();
		// String.valueOf turns a null text into "null". Each special character maps to its entity,
		// e.g. "a<b" becomes "a&lt;b".
		for (char c : String.valueOf(text).toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public String getPresenceId() {
		return presenceId;
	}

	public void setPresenceId(String presenceId) {
		this.presenceId = presenceId;
	}
}
