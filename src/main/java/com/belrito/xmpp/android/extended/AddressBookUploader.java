/*
 * Uploads the address book to the user's own private XML storage on a background thread, then
 * announces the update on a pubsub node. run() first sends the wrapped timestamp and the address
 * book XML as two private-storage sets, retrying both together. Only if that succeeds does it
 * record the upload timestamp and publish a last-update item. Each request waits through a packet
 * collector bound to its packet ID. Both phases allow up to 10 attempts, sleeping the timeout
 * between failures while connected.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.session.ConnectionConfig;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class AddressBookUploader extends Thread {
	private static final String LOG_TAG = Logger.getClassTag( AddressBookUploader.class );
	
	private Context context;
	private Connection connection;
	ConnectionConfig config;
	private String addressBookXml;
	private long timeout;
	String timestamp;
	private String node;
	private String pubSubService;
	
	public AddressBookUploader( Context context, Connection connection, ConnectionConfig config, String timestamp, String addressBookXml, String pubSubService ) {
		this.context = context;
		this.connection = connection;
		this.addressBookXml = addressBookXml;
		this.timestamp = timestamp;
		// The user's JID from the config; private-storage sets are addressed to it.
		this.node = config.getJid();
		this.timeout = config.getTimeout();
		this.config = config;
		this.pubSubService = pubSubService;
	}
	
	@Override
	public void run() {
		// The timestamp goes to private storage in its own element in the bsft-private-storage
		// namespace, separate from the address book XML.
		String wrappedTimestamp = "<timestamp xmlns=\"bsft-private-storage\">" + timestamp + "</timestamp>";
		int attemptNum = 0;
		boolean needToRetry = true;
		
		// When connection.isConnected() is false after a failure, the thread returns and the publish phase
		// is skipped. After 10 failures it returns too, so no update is announced.
		while( ( needToRetry ) && ( attemptNum < 10 ) ) {
			try {
				// Both sends share one try block, so if the address book send fails, the timestamp
				// is sent again on the next attempt.
				sendPrivateData( wrappedTimestamp );
				sendPrivateData( addressBookXml );
				needToRetry = false;
			} catch ( Exception e ) {
				Logger.logException( LOG_TAG, e.getMessage(), e );
				
				if ( connection.isConnected() ) {
					try {
						sleep( timeout );
					} catch ( InterruptedException e1 ) {
						Logger.logException( LOG_TAG, e1.getMessage(), e1 );
					}
					
					// Counted only while still connected. An interrupted sleep is logged and the
					// attempt still counts.
					attemptNum++;
				} else {
					return;
				}
			}
		}
		
		// Ten failed attempts leave needToRetry true, so no timestamp is stored and nothing is
		// published.
		if ( needToRetry ) {
			return;
		}
		
		needToRetry = true;
		attemptNum = 0;
		while( ( needToRetry ) && ( attemptNum < 10 ) ) {
			try {
				// Stored before publishing; the catch below overwrites it if the publish fails.
				TimestampStore.storeLastUploadTimestamp( context, timestamp, node );
				
				IQ iq = new IQ() {
					@Override
					public final String getChildElementXML() {
						StringBuilder stringBuilder = new StringBuilder();
						
						stringBuilder.append( "<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">" );
						// For user u and service s, the node is contact-storage-update-u-s and the
						// item id is contact-storage-date-item-u-s.
						stringBuilder.append( "<publish node=\"contact-storage-update-" ).append( config.getUser() ).append( "-" ).append( config.getService() ).append( "\">" );
						stringBuilder.append( "<item id=\"contact-storage-date-item-" ).append( config.getUser() ).append( "-" ).append( config.getService() ).append( "\">");
						stringBuilder.append( "<last-update>" );
						stringBuilder.append( timestamp );
						stringBuilder.append( "</last-update>" );
						stringBuilder.append( "</item>" );
						stringBuilder.append( "</publish>" );
						stringBuilder.append( "</pubsub>" );
						
						return stringBuilder.toString();
					}
				};
				
				iq.setType( IQ.Type.SET );
				iq.setTo( pubSubService );
				
				String packetId = iq.getPacketID();
				// The collector is registered before sending so that a quick reply cannot be
				// missed. It is cancelled on both the failure and success paths, which unregisters
				// it.
				PacketCollector collector = connection.createPacketCollector( new PacketIDFilter( packetId ) );
				try {
					connection.sendPacket( iq );
				} catch ( RuntimeException sendException ) {
					collector.cancel();
					throw sendException;
				}
				
				// nextResult returns null when no reply with this packet ID arrives within timeout
				// milliseconds.
				IQ response = (IQ) collector.nextResult( timeout );
		        collector.cancel();

		        if ( response == null ) {
		            throw new XMPPException("No response from the server.");
		        }

		        // If the server replied with an error, throw an exception.
		        else if ( response.getType() == IQ.Type.ERROR ) {
		            throw new XMPPException( response.getError() );
		        }
		        
		        needToRetry = false;
			} catch ( Exception e ) {
				// Resets the last-upload value to the same default that TimestampStore reads when
				// nothing is stored, which undoes the store made before the publish.
				TimestampStore.storeLastUploadTimestamp( context, "1970-01-01T00:00:00", node );
				Logger.logException( LOG_TAG, e.getMessage(), e );
				
				if ( connection.isConnected() ) {
					try {
						sleep( timeout );
					} catch ( InterruptedException e1 ) {
						Logger.logException( LOG_TAG, e1.getMessage(), e1 );
					}
					
					attemptNum++;
				} else {
					// A dropped connection ends the publish phase and leaves the reset timestamp
					// in place.
					break;
				}
			}
		}
	}
	
	/**
	 * Throws XMPPException when no response arrives, or when response.getType() equals IQ.Type.ERROR, using
	 * response.getError() as the message.
	 */
	private void sendPrivateData( final String xml ) throws Exception {
		IQ set = new IQ() {
			@Override
			public final String getChildElementXML() {
				return "<query xmlns=\"jabber:iq:private\">" +
						xml +
						"</query>";
			}
		};
		
		set.setType( IQ.Type.SET );
		set.setTo( node );
		
		String packetID = set.getPacketID();
		// The filter matches the reply by this set's packet ID, so replies to other requests are
		// not taken for it.
		PacketCollector collector = connection.createPacketCollector( new PacketIDFilter( packetID ) );
		
		try {
			connection.sendPacket( set );
		} catch ( RuntimeException sendException ) {
			collector.cancel();
			throw sendException;
		}
		
		IQ response = (IQ) collector.nextResult( timeout );
        collector.cancel();

        if ( response == null ) {
            throw new XMPPException("No response from the server.");
        }

        // If the server replied with an error, throw an exception.
        else if ( response.getType() == IQ.Type.ERROR ) {
            throw new XMPPException( response.getError() );
        }
	}
}
