/*
 * Writes a stanza's XML to the debug log under the XMPP_TRAFFIC_LOGS tag, with _SENT appended for
 * outgoing stanzas. For a message with a non-empty body, the body element is cut out first. If the
 * XML does not split cleanly around exactly one body element, an error is logged and the stanza is
 * not written. The XML is then logged in pieces of at most 1000 characters.
 */
package com.belrito.xmpp.android.traffic;

import android.text.TextUtils;

import com.belrito.android.log.Logger;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public final class XmppTrafficLogger {

	public static void logPacket(Packet stanza, boolean isSent) {
		if (stanza != null) {	
			String xmlInfo = stanza.toXML();
			String tag = "XMPP_TRAFFIC_LOGS";
			
			if (isSent){
				tag += "_SENT";
			}
			
			/*
			 * if we have a text message, remove text body
			 */
			if(stanza instanceof Message && !TextUtils.isEmpty(((Message) stanza).getBody())){
				try{
					// Cuts only when there is exactly one <body> and one </body>, e.g.
					// "<message><body>hi</body></message>" becomes "<message></message>".
					String subs[] = xmlInfo.split("<body>");
					if (subs.length == 2){
						subs = subs[1].split("</body>");
						if (subs.length == 2){
							xmlInfo = xmlInfo.split("<body>")[0] + subs[1];
						}else{
							Logger.logError(tag, "can't remove text body!");
							return;
						}
					}else{
						Logger.logError(tag, "can't remove text body!");
						return;
					}
				}catch (Exception e){
					Logger.logError(tag, "can't remove text body!");
				}
			}
			
			
			/*
			 * cut by parts and output to logcat;
			 */
			int cnt = 1000;
			// E.g. 2500 characters give three pieces: 0 to 1000, 1000 to 2000 and 2000 to 2500.
			for (int i = 0; i <= xmlInfo.length() / cnt; ++i) {
				int start = i * cnt;
				int end = (i + 1) * cnt;
				if (end > xmlInfo.length()) {
					end = xmlInfo.length();
				}
				
				String subGmlInfo = xmlInfo.substring(start, end);
				
				Logger.logDebug(tag, subGmlInfo);
			}
 		}
	}
}
