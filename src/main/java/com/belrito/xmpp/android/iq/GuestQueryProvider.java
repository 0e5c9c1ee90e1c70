/*
 * Parses a guest query into a GuestQueryIq. It tracks the most recent start-tag name and routes
 * text under firstname, lastname, mucroom and timeout to the matching setter after XML-escaping
 * it. The loop ends on the end tag of query.
 */
package com.belrito.xmpp.android.iq;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class GuestQueryProvider implements org.jivesoftware.smack.provider.IQProvider {

	@Override
	public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
		GuestQueryIq guestQueryIq = new GuestQueryIq();

		String currentTag = null;
		try {
			for (int eventType = xmlPullParser.getEventType();; eventType = xmlPullParser.next()) {

				String tagName;
				switch (eventType) {
				case 2: {
					currentTag = xmlPullParser.getName();
					break;
				}
				case 3: {
					// Text after an end tag (whitespace between the elements) belongs to no field.
					currentTag = "query".equals(xmlPullParser.getName()) ? "query" : null;
					break;
				}
				case 4: {
					tagName = currentTag;
					String text = xmlPullParser.getText();

					if ("firstname".equals(tagName)) {
						guestQueryIq.setFirstName(org.jivesoftware.smack.util.StringUtils.escapeForXML(text));
					} else if ("lastname".equals(tagName)) {
						guestQueryIq.setLastName(org.jivesoftware.smack.util.StringUtils.escapeForXML(text));
					} else if ("mucroom".equals(tagName)) {
						guestQueryIq.setRoomId(org.jivesoftware.smack.util.StringUtils.escapeForXML(text));
					} else if ("timeout".equals(tagName)) {
						// "90" becomes 90. Non-numeric text throws NumberFormatException, which
						// neither catch block handles, so it propagates.
						guestQueryIq.setTimeout(Integer.parseInt(org.jivesoftware.smack.util.StringUtils.escapeForXML(text)));
					}
				}

					break;

				}

				// Only the query end tag reaches this point with currentTag set to "query". Every
				// other end tag has reset it to null.
				if ((eventType == 3) && ("query".equals(currentTag))) {
					break;
				}
			}
		} catch (XmlPullParserException xmlException) {
			xmlException.printStackTrace();
			throw xmlException;
		} catch (IOException ioException) {
			ioException.printStackTrace();
			throw ioException;
		}
		return guestQueryIq;
	}

}
