/*
 * Serializes a self-closing mobile element in the Tigase mobile v2 namespace. Its enable attribute
 * is "true" or "false" from the enabled flag.
 */
package com.belrito.xmpp.android.iq;

/**
 * XMPP MobileIQ
 */
public final class MobileModeIq extends org.jivesoftware.smack.packet.IQ {
    /**
     * Stays false until setEnabled is called.
     */
    private boolean enabled = false;

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();

        builder.append("<mobile xmlns=\"http://tigase.org/protocol/mobile#v2\" enable=\"").append(this.enabled)
                .append("\"/>");

        return builder.toString();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
