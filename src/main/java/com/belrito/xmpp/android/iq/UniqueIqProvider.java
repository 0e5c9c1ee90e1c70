/*
 * Builds a UniqueIq from the parser's text events, XML-escaping each one. A later text event
 * replaces an earlier value. The loop ends at the first end tag of any name, so text after a
 * nested element's end tag is never read.
 */
package com.belrito.xmpp.android.iq;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UniqueIqProvider implements org.jivesoftware.smack.provider.IQProvider {

	@Override
	public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
		UniqueIq uniqueIq = new UniqueIq();
		try {
			for (int eventType = xmlPullParser.getEventType();; eventType = xmlPullParser.next()) {
				switch (eventType) {
				case 4: {
					String unique = org.jivesoftware.smack.util.StringUtils.escapeForXML(xmlPullParser.getText());
					uniqueIq.setUnique(unique);
					break;
				}
				}
				// Stops at any END_TAG, not only the unique end tag.
				if (eventType == 3) {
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
		return uniqueIq;
	}
}
