/*
 * Holds the four call-bridge strings and an auto-provisioned flag for the my-room-call-bridge
 * element in the bsft-private-storage namespace. The parser in CallBridgeSyncThread fills it
 * through the setters and markAutoProvisioned(). toXML() turns it back into the fragment that
 * CallBridgePublishThread stores, writing either the auto-provisioned marker or all four values.
 */
package com.belrito.xmpp.android.callbridge;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.log.Logger;

import java.io.StringWriter;

import org.jivesoftware.smackx.packet.PrivateData;
import org.xmlpull.v1.XmlSerializer;

public final class MyRoomCallBridge implements PrivateData {

    /**
     * Fields start empty rather than null, so toXML() writes empty elements for any value never set.
     */
    private String dialNumber = "";
    private String moderatorPin = "";
    private String confId = "";
    private String securityPin = "";
    /**
     * No method clears this flag once markAutoProvisioned() has set it.
     */
    private boolean autoProvisioned = false;

    public final String getDialNumber() {
        return this.dialNumber;
    }

    public final void setDialNumber(String dialNumber) {
        this.dialNumber = dialNumber;
    }

    public final String getModeratorPin() {
        return moderatorPin;
    }

    public final void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public final String getConfId() {
        return confId;
    }

    public final void setConfId(String confId) {
        this.confId = confId;
    }

    public final String getSecurityPin() {
        return securityPin;
    }

    public final void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    public final void markAutoProvisioned() {
        autoProvisioned = true;
    }

    @Override
    public final String getElementName() {
        return "my-room-call-bridge";
    }

    @Override
    public final String getNamespace() {
        return "bsft-private-storage";
    }

    @Override
    public final String toXML() {
        // Stays null if serialization throws, so callers can receive null instead of XML.
        String result = null;
        final StringWriter writer = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(writer);
            serializer.startTag(null, "my-room-call-bridge");
            // The namespace is written as a plain xmlns attribute, because the tags are started
            // with a null namespace.
            serializer.attribute(null, "xmlns", "bsft-private-storage");
            // An auto-provisioned bridge is written without its four values. Serializing such a
            // bridge and parsing it again therefore yields empty strings for them.
            if (autoProvisioned) {
                serializer.startTag(null, "auto-provisioned");
                serializer.endTag(null, "auto-provisioned");
            } else {
                serializer.startTag(null, "dial");
                serializer.text(dialNumber);
                serializer.endTag(null, "dial");

                serializer.startTag(null, "moderatorPin");
                serializer.text(moderatorPin);
                serializer.endTag(null, "moderatorPin");

                serializer.startTag(null, "confId");
                serializer.text(confId);
                serializer.endTag(null, "confId");

                serializer.startTag(null, "securityPin");
                serializer.text(securityPin);
                serializer.endTag(null, "securityPin");
            }
            serializer.endTag(null, "my-room-call-bridge");
            // startDocument is never called, so no XML declaration is written. This lets the
            // result be embedded directly inside the query element.
            serializer.endDocument();
            serializer.flush();
            writer.close();
            result = writer.toString();
        } catch (Exception e) {
            Logger.logError("test", "error occurred while creating xml file");
        }

        return result;
    }

    /**
     * Returns true if any one of the four values is non-empty. TextUtils.isEmpty treats null as
     * empty, and the auto-provisioned flag is not considered.
     */
    public final boolean hasValues() {
        return !TextUtils.isEmpty(dialNumber)
                || !TextUtils.isEmpty(moderatorPin)
                || !TextUtils.isEmpty(confId)
                || !TextUtils.isEmpty(securityPin);
    }

}
