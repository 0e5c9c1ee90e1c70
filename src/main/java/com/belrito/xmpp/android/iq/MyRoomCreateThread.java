package com.belrito.xmpp.android.iq;

import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

    /**
     * Joins the room, submits its configuration, then leaves. A room still in use is kept in the
     * own vCard and reported to the listeners (XmppSession.notifyMyRoomReady).
     */
    final class MyRoomCreateThread extends Thread
    {
        final XmppSession session;
        final String roomName;
        final String previousRoom;

        MyRoomCreateThread(XmppSession xmppsession, String s)
        {
            super();
            session = xmppsession;
            roomName = s;
            // previousRoom is always null, so the else-if branch below never runs.
            previousRoom = null;
        }

        public final void run()
        {
            Looper.prepare();
            ConnectionConfig connectionconfig = session.getConfig();
            org.jivesoftware.smackx.muc.MultiUserChat multiUserChat = session.chatFor(roomName);
            try
            {
                // Entered with join, not create: Smack 3.2.1 misreads Prosody's 201 (see
                // XmppSession.createRoom).
                multiUserChat.join(connectionconfig.getJid());
                ArrayList arraylist = new ArrayList();
                arraylist.add("nonanonymous");
                org.jivesoftware.smackx.Form configForm = multiUserChat.getConfigurationForm().createAnswerForm();
                // History fetch is set to 0. The room is made non-public and persistent, with
                // nonanonymous anonymity. A field the server's form lacks is left out (Prosody has
                // no history fetch and names anonymity muc#roomconfig_whois).
                if (configForm.getField("muc#maxhistoryfetch") != null)
                    configForm.setAnswer("muc#maxhistoryfetch", "0");
                configForm.setAnswer("muc#roomconfig_publicroom", false);
                configForm.setAnswer("muc#roomconfig_persistentroom", true);
                if (configForm.getField("muc#roomconfig_anonymity") != null)
                    configForm.setAnswer("muc#roomconfig_anonymity", arraylist);
                else if (configForm.getField("muc#roomconfig_whois") != null)
                    configForm.setAnswer("muc#roomconfig_whois", java.util.Collections.singletonList("anyone"));
                
                multiUserChat.sendConfigurationForm(configForm);
            
                // Checked after the configuration is submitted and before leaving. The result
                // picks which branch follows.
                boolean isUsedRoom = session.isRoomInUse(roomName, previousRoom);
                
                multiUserChat.leave();
            
                if(!isUsedRoom)
                    multiUserChat.destroy("", "");
                else
                if(!TextUtils.isEmpty(previousRoom))
                {
                    org.jivesoftware.smackx.muc.MultiUserChat multiUserChatOld = new org.jivesoftware.smackx.muc.MultiUserChat(session.connection, previousRoom);
                    multiUserChatOld.destroy("", "");
                }
                if(isUsedRoom)
                    XmppSession.notifyMyRoomReady(session, roomName);
            }
            catch(Exception exception)
            {
                // Any failure is only logged, and the remaining steps are skipped.
                Logger.logError("com.belrito.xmpp.android.service", exception.getMessage());
            }
        }
    }

// END OF MyRoomCreateThread.java
