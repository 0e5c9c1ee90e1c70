/*
 * Holds one joined or created chat room as the room threads pass it to
 * XmppSession.notifyRoomReady: the chat object, its JID, a type string and an optional display
 * name.
 */
package com.belrito.xmpp.android.iq;

import org.jivesoftware.smackx.muc.MultiUserChat;

import com.belrito.android.xsilibrary.conference.ConferenceNumber;

/*
 * Data container holding chat and the conference number.
 */

public final class Room
{
	
	private MultiUserChat chat;
	
	private String  roomName;
	
	private String  roomType;
	
	private String  roomJid;
	
	/**
	 * Not null after construction, since the constructor creates an empty ConferenceNumber;
	 * setData can still replace it with any value, null included.
	 */
	private ConferenceNumber	data;
	
	public Room()
	{
	    data = new ConferenceNumber();
	}

	public final MultiUserChat getChat()
	{
	    return chat;
	}

	public final void setChat(MultiUserChat chat)
	{
	    this.chat = chat;
	}

	public final String getRoomName()
	{
	    return roomName;
	}

	public final void setRoomName(String roomName)
	{
	    this.roomName = roomName;
	}

	public final String getRoomType()
	{
	    return roomType;
	}

	public final void setRoomType(String roomType)
	{
	    this.roomType = roomType;
	}

	public final String getRoomJid()
	{
	    return roomJid;
	}

	public final void setRoomJid(String roomJid)
	{
	    this.roomJid = roomJid;
	}

	public final ConferenceNumber getData()
	{
	    return data;
	}

	public final void setData(ConferenceNumber conferenceNumber)
	{
	    data = conferenceNumber;
	}

}
