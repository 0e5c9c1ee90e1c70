/*
 * Combines three Smack MUC listener interfaces and PacketListener, so one implementation can
 * receive invitation rejections, participant changes, subject updates and packets.
 */
package com.belrito.xmpp.android.iq;

public interface ExtendedListener extends org.jivesoftware.smackx.muc.InvitationRejectionListener, org.jivesoftware.smackx.muc.ParticipantStatusListener, org.jivesoftware.smackx.muc.SubjectUpdatedListener,
		org.jivesoftware.smack.PacketListener {

}
