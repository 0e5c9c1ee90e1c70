/*
 * Parses a cpr element into a CallPresenceRulesIq by walking pull-parser events. A start tag named
 * item opens a new PresenceRule, and a start tag named field records its var attribute. Text
 * events go into the rule property that var names, and the end tag of an item appends the rule to
 * the list. Parsing stops at the end tag of cpr.
 */
package com.belrito.xmpp.android.iq;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CallPresenceRulesProvider implements org.jivesoftware.smack.provider.IQProvider {

	
	/**
	 * 以Xml作为参数解析.
	 * @param xmlPullParser 解析的Xml
	 */
	@Override
	public org.jivesoftware.smack.packet.IQ parseIQ(XmlPullParser xmlPullParser) throws Exception {
		
		// CallPresenceRules xml 解析
		CallPresenceRulesIq rulesIq = new CallPresenceRulesIq();
		ArrayList<PresenceRule> rules = new ArrayList<PresenceRule>();
		String currentField = null;
		PresenceRule rule = null;
		try {
			// Starts from the parser's current event rather than advancing first, then loops until
			// the cpr end tag. Event 2 is START_TAG, 3 is END_TAG and 4 is TEXT.
			for (int eventType = xmlPullParser.getEventType();; eventType = xmlPullParser.next()) {
				switch (eventType) {
				case 2: {
					String tagName = xmlPullParser.getName();
					if ("item".equals(tagName)) {
						// 新增一项.
						rule = new PresenceRule();
					} else if ("field".equals(tagName)) {
						currentField = xmlPullParser.getAttributeValue(null, "var");
					}
					break;
				}
				case 3: {
					// Any end tag, including the end of value, clears the field. Whitespace after
					// it therefore lands in no property, while a later text event for the same
					// field overwrites an earlier one.
					currentField = null;
					if ("item".equals(xmlPullParser.getName())) {
						// 添加到列表当中.
						rules.add(rule);
					}
					break;
				}
				case 4: {
					String text = xmlPullParser.getText();
					if ("presence".equals(currentField))
						rule.setPresence(text);
					else if ("action".equals(currentField))
						rule.setAction(text);
					else if ("param".equals(currentField))
						rule.setParam(text);
					break;
				}
				}

				// 当遇到结束标签.
				if ((eventType == 3) && ("cpr".equals(xmlPullParser.getName()))) {
					break;
				}
			}
		} catch (XmlPullParserException exception) {
			// Only XmlPullParserException is logged here. Other exceptions still propagate,
			// because the method declares Exception.
			exception.printStackTrace();
			throw exception;
		}
		// 设置Rules内容.
		rulesIq.setRules(rules);
		return rulesIq;
	}
}
