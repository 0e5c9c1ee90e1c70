/*
 * Turns an address book XML string into an ExtendedContactStore by walking it with one
 * XmlPullParser. The string entry point builds the parser and hands it to the parser-based entry
 * point. That method reads the addressbook attributes and passes the contacts, groups and
 * favourites elements to helpers that share the same parser. Each helper loop checks the current
 * event for its own end tag before calling next(), so it returns with the parser on that end tag.
 * Group members and favourites are looked up through the store's getContact, which the contacts
 * element fills. Any exception stops the walk and the store is returned as filled so far.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.b.entity.NamedEntry;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Address book parser utility class.
 */
public final class AddressBookParser {
	/**
	 * Parses an address book string into an actual addressbook object.
	 * @param addressBook The address book string to parse.
	 * @return {@link ExtendedContactStore} The actual address book object interpreted from the string.
	 */
	public static ExtendedContactStore parseAddressBook( String addressBook ) {
		ExtendedContactStore result;
		// Null or empty input skips parsing and returns a fresh store; timestamp, version and
		// download state are not set here.
		if ( TextUtils.isEmpty( addressBook ) ) {
			result = new ExtendedContactStore();
		} else {
			try {
				addressBook = new String( addressBook.getBytes(), "utf-8" );
			} catch (UnsupportedEncodingException e) {
			
			}
			// Stays null if factory or input setup fails. The call below then fails inside the
			// parser-based method, which catches the error, logs it and returns an empty store not
			// marked LOADED.
			XmlPullParser contactsXpp = null;
			try {
				contactsXpp = XmlPullParserFactory.newInstance().newPullParser();
				contactsXpp.setInput( new StringReader ( addressBook ) );
	    	} catch (Exception e) {
	    		Logger.logException( "com.belrito.xmpp.android.core", e.getMessage(), e );
	    	}
			result = parseAddressBook( contactsXpp );
		}
		return result;
	}
	
	/**
	 * Parses the address book from the parser.
	 * @param xpp The parser from which the address book should be created.
	 * @return {@link ExtendedContactStore} The parsed address book object.
	 */
	public static ExtendedContactStore parseAddressBook( XmlPullParser xpp ) {
		ExtendedContactStore addressbook = new ExtendedContactStore();
		
		try {
			// Runs until the closing contact_storage tag. Nested elements are consumed by the
			// helpers, so the next pass sees their end tag, which is not contact_storage, and
			// advances past it.
			while ( true ) {
				int current = xpp.getEventType();
				String currentTag = xpp.getName();
				if ( ( current == XmlPullParser.END_TAG ) && ( "contact_storage".equals( currentTag ) ) ) {
					break;
				}
				// A document that ends before the closing contact_storage tag throws here. The
				// catch below logs it, and the store is returned without the LOADED state.
				if ( current == XmlPullParser.END_DOCUMENT ) {
					throw new IllegalStateException( "Unexpected end of address book document" );
				}
				int next = xpp.next();
				currentTag = xpp.getName();
				// Only start tags dispatch; text, end tags and unknown elements are stepped over
				// by the following passes.
				if ( next == XmlPullParser.START_TAG ) {
					if ( "addressbook".equals( currentTag ) ) {
						String tmp = xpp.getAttributeValue( null, "timestamp" );
						addressbook.setTimestamp( tmp );
						
						String version = xpp.getAttributeValue( null, "schema-version" );
						Integer temp_version;
						// A missing or empty schema-version defaults to 1, and a value of "2"
						// gives version 2. A non-numeric value throws NumberFormatException, which
						// ends the whole parse through the catch below.
						if ( TextUtils.isEmpty( version ) ) {
							temp_version = 1;
						} else {
							temp_version = new Integer( version );
						}
						addressbook.setVersion( temp_version.intValue() );
					} else if ( "contacts".equals( currentTag ) ) {
						addressbook.setContacts( parseContacts( xpp ) );
					} else if ( "groups".equals( currentTag ) ) {
						parseGroups( xpp, addressbook );
					} else if ( "favourites".equals( currentTag ) ) {
						parseFavourites( xpp, addressbook );
					}
				}
			}
			
			// Reached only after the closing contact_storage tag, so LOADED marks a document that
			// was walked to its end.
			addressbook.setDownloadState( ExtendedContactStore.LOADED );
		} catch( Exception e ) {
			// Failures thrown by the helpers also land here, so the returned store may hold the
			// timestamp, contacts or groups parsed before the error.
			Logger.logException( "com.belrito.xmpp.android.core", "", e );
		}
		
		return addressbook;
	}
	
	/**
	 * Get the local favorites for the given addressbook.
	 * @param xpp The parser from which the addressbook is parsed.
	 * @param addressBook The {@link ExtendedContactStore} to parse the favorites into.
	 * @throws Exception If an exception occurs while parsing the favorites.
	 */
	private static void parseFavourites( XmlPullParser xpp, ExtendedContactStore addressBook ) throws Exception {
		ContactGroup favorites = new ContactGroup();
		
		while ( true ) {
			int current = xpp.getEventType();
			String currentTag = xpp.getName();
			
			if ( ( current == XmlPullParser.END_TAG ) && ( "favourites".equals( currentTag ) ) ) {
				break;
			}
			
			int next = xpp.next();
			currentTag = xpp.getName();
			
			// Each favourite start tag names a contact id. An id for which getContact returns null
			// is dropped. A found contact is both added to the favourites group and flagged as a
			// favourite.
			if ( ( "favourite".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				// A missing or non-numeric id throws NumberFormatException, which propagates to
				// the top-level catch and ends the parse.
				int id = new Integer( xpp.getAttributeValue( null, "id" ) );
				Contact contact = addressBook.getContact( id );
				
				if( contact != null ) {
					favorites.addContact( contact );
					
					contact.setFavourite( true );
				}
			}
		}
		
		// The store's favourites are set only once the closing favourites tag is reached, never
		// from a partial list.
		addressBook.setFavorites( favorites );
	}
	
	/**
	 * Get the local groups for the given addressbook.
	 * @param xpp The parser from which the addressbook is parsed.
	 * @param addressBook The {@link ExtendedContactStore} to parse the groups into.
	 * @throws Exception If an exception occurs while parsing the groups.
	 */
	private static void parseGroups( XmlPullParser xpp, ExtendedContactStore addressBook ) throws Exception {
		ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
		String currentTag;
		int current;
		
		while ( true ) {
			current = xpp.getEventType();
			currentTag = xpp.getName();
			
			if ( ( current == XmlPullParser.END_TAG ) && ( "groups".equals( currentTag ) ) ) {
				break;
			}
			
			int next = xpp.next();
			currentTag = xpp.getName();
			
			// parseGroup returns with the parser on that group's end tag, and groups keep their
			// document order.
			if ( ( "group".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				groups.add( parseGroup( xpp, addressBook ) );
			}
		}
		
		// Set only after the closing groups tag; an exception in any group leaves the store's
		// groups untouched.
		addressBook.setGroups( groups );
	}
	
	/**
	 * Get the local group for the given addressbook.
	 * @param xpp The parser from which the addressbook is parsed.
	 * @param addressbook The {@link ExtendedContactStore} holding the contacts of the group's members.
	 * @return {@link ContactGroup} The parsed group.
	 * @throws Exception If an exception occurs while parsing the group.
	 */
	private static ContactGroup parseGroup( XmlPullParser xpp, ExtendedContactStore addressbook ) throws Exception {
		ContactGroup result = new ContactGroup();
		
		String currentTag;
		int current;
		
		currentTag = xpp.getName();
		current = xpp.getEventType();
		
		// Attributes are read while the parser is still on the group start tag, the only point
		// where they are available. The id and q attributes must parse as integers, or the
		// exception ends the whole parse.
		int id = new Integer( xpp.getAttributeValue( null, "id" ) );
		result.setId( id );
		String tmp = xpp.getAttributeValue( null, "display_name" );
		result.setName( tmp );
		int q = new Integer( xpp.getAttributeValue( null, "q" ) );
		result.setOrder( q );
		
		while ( true ) {
			current = xpp.getEventType();
			currentTag = xpp.getName();
			
			if ( ( current == XmlPullParser.END_TAG ) && ( "group".equals( currentTag ) ) ) {
				break;
			}
			
			int next = xpp.next();
			currentTag = xpp.getName();
			
			// Member ids resolve against the store through getContact; an id it does not return is
			// skipped without error.
			if ( ( "member".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				int current_id = new Integer( xpp.getAttributeValue( null, "id" ) );
				Contact contact = addressbook.getContact( current_id );
				
				if( contact != null ) {
					result.addContact( contact );
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parse the local contacts from the addressbook.
	 * @param xpp The parser to use when parsing the contacts.
	 * @return {@link ArrayList} of {@link NamedEntry} The local contacts of the addressbook.
	 * @throws Exception If an exception occurs while parsing the contacts.
	 */
	private static ArrayList<NamedEntry> parseContacts( XmlPullParser xpp ) throws Exception {
		ArrayList<NamedEntry> result = new ArrayList<NamedEntry>();
		
		String currentTag;
		int current;
		
		currentTag = xpp.getName();
		current = xpp.getEventType();
		
		while ( true ) {
			current = xpp.getEventType();
			currentTag = xpp.getName();
			
			if ( ( current == XmlPullParser.END_TAG ) && ( "contacts".equals( currentTag ) ) ) {
				break;
			}
			
			int next = xpp.next();
			currentTag = xpp.getName();
			
			// parseContact returns with the parser on the contact end tag. contains relies on
			// Contact.equals, so a contact equal to an earlier one is dropped and the first
			// occurrence is kept.
			if ( ( "contact".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				Contact contact = parseContact( xpp );
				if ( !result.contains( contact ) ) {
					result.add( contact );
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parse the local contact.
	 * @param xpp The parser to use for parsing the contact.
	 * @return {@link Contact} The parsed local contact.
	 * @throws Exception If an exception occurs while parsing the contact.
	 */
	private static Contact parseContact( XmlPullParser xpp ) throws Exception {
		Contact result = new Contact();
		
		String currentTag;
		int current;
		
		currentTag = xpp.getName();
		current = xpp.getEventType();
		
		// A missing or non-numeric id throws here and aborts the whole address book parse, not
		// just this contact.
		int id = new Integer( xpp.getAttributeValue( null, "id" ) );
		result.setId( id );
		String tmp = xpp.getAttributeValue( null, "type" );
		result.setType( tmp );
		
		// Address parts are gathered into locals and combined into one Address after the contact
		// end tag. Parts that never appear stay null.
		String street = null;
		String postal_code = null;
		String city = null;
		String country = null;
		String region = null;
		String location = null;
		
		while ( true ) {
			current = xpp.getEventType();
			currentTag = xpp.getName();
			if ( ( current == XmlPullParser.END_TAG ) && ( "contact".equals( currentTag ) ) ) {
				break;
			}
			
			int next = xpp.next();
			currentTag = xpp.getName();
			
			// Each simple field follows the same pattern. On its start tag the parser steps once,
			// and next() reports the element's content as a single TEXT event, which is stored.
			// The parser then steps onto the field's end tag. An empty element such as <title/>
			// yields END_TAG instead, so the field is left unset.
			if ( ( "display_name".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setName( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "title".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setTitle( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "department".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setDepartment( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "first_name".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setFirstName( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "last_name".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setLastName( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "hiragana_first_name".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setHiraganaFirstName( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "hiragana_last_name".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setHiraganaLastName( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "group_id".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setGroupId( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "email".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setEmail( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "web".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					result.setWebsite( xpp.getText() );
					xpp.next();
				}
			} else if ( ( "street".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					street = xpp.getText();
					xpp.next();
				}
			} else if ( ( "postal_code".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					postal_code = xpp.getText();
					xpp.next();
				}
			} else if ( ( "city".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					city = xpp.getText();
					xpp.next();
				}
			} else if ( ( "region".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					region = xpp.getText();
					xpp.next();
				}
			} else if ( ( "country".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					country = xpp.getText();
					xpp.next();
				}
			} else if ( ( "location".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				next = xpp.next();
				if ( next == XmlPullParser.TEXT ) {
					location = xpp.getText();
					xpp.next();
				}
			} else if ( ( "communication".equals( currentTag ) ) && ( next == XmlPullParser.START_TAG ) ) {
				xpp.getEventType();
				// The communication attributes are read before advancing, because once the parser
				// moves to the number text they are no longer available.
				String type = xpp.getAttributeValue( null, "type" );
				String source = xpp.getAttributeValue( null, "source" );
				String sequence = xpp.getAttributeValue( null, "sequence" );
				boolean defaultFlag = false;
				String defaultString = xpp.getAttributeValue( null, "default" );
				if ( defaultString != null ) {
					// Boolean parsing gives true only for "true" in any letter case; "yes" or "1"
					// give false. Every communication marked default calls setDefaultNumber, in
					// document order.
					defaultFlag = new Boolean( defaultString );
				}
				PhoneNumber phoneNumber = new PhoneNumber();
			    phoneNumber.setSequence( sequence );
			    phoneNumber.setSource( source );
			    phoneNumber.setType( type );
			    // The type attribute picks the list the number joins. In each branch the number is
			    // taken only when the next event is TEXT, so an empty communication element adds
			    // nothing.
			    if ( "work_phone".equals( type ) ) {
			        if( xpp.next() == XmlPullParser.TEXT ) {
				        	String workNo = xpp.getText();
				        	phoneNumber.setNumber( workNo );
				        	result.addWorkPhone( phoneNumber );
				        	
				        	if( defaultFlag ) {
				        		result.setDefaultNumber( workNo );
				        	}
				        	
				        	next = xpp.next();
			        }
			    } else if( "home_phone".equals( type ) ) {
		            if( xpp.next() == XmlPullParser.TEXT ) {
		            		String homeNo = xpp.getText();
		            		phoneNumber.setNumber( homeNo );
		            		result.addHomePhone( phoneNumber );
		            		
		            		if( defaultFlag ) {
			        			result.setDefaultNumber( homeNo );
			        		}
		            		
		            		next = xpp.next();
		            }
		        } else if( "mobile_phone".equals( type ) ) {
		            if( xpp.next() == XmlPullParser.TEXT ) {
			        	String mobileNo = xpp.getText();
			        	phoneNumber.setNumber( mobileNo );
			        	result.addMobilePhone( phoneNumber );
			        	
			        	if( defaultFlag ) {
			        		result.setDefaultNumber( mobileNo );
			        	}
			        	
			        	next = xpp.next();
		            }
		        } else if ( "sip".equals( type ) ) {
		            if( xpp.next() == XmlPullParser.TEXT ) {
			        	String sipNo = xpp.getText();
			        	phoneNumber.setNumber( sipNo );
			        	result.addSipPhone( phoneNumber );
			        	
			        	if( defaultFlag ) {
			        		result.setDefaultNumber( sipNo );
			        	}
			        	
			        	next = xpp.next();
		            }
		        } else if ( "jid".equals( type ) ) {
		            if( xpp.next() == XmlPullParser.TEXT ) {
			        	String jidNo = xpp.getText();
			        	// For jid only the text is kept; the PhoneNumber built above with its
			        	// sequence, source and type is not used.
			        	result.addJid( jidNo );
			        	
			        	if( defaultFlag ) {
			        		result.setDefaultNumber( jidNo );
			        	}
			        	
			        	next = xpp.next();
		            }
		        } else if ( "conference_number".equals( type ) ) {
					// The pin attributes must be read here, before next() moves off the start tag.
					String pinOne = xpp.getAttributeValue( null , "pin1" );
					String pinTwo = xpp.getAttributeValue( null , "pin2" );
					phoneNumber.setPinOne( pinOne );
					phoneNumber.setPinTwo( pinTwo );
					
					if( xpp.next() == XmlPullParser.TEXT ) {
						String confNo = xpp.getText();
						phoneNumber.setNumber( confNo );
						result.addConfNumber( phoneNumber );
						if( defaultFlag ) {
							result.setDefaultNumber( confNo );
						}
						next = xpp.next();
					}
				} else if ( "extension_number".equals( type ) ) {
					if( xpp.next() == XmlPullParser.TEXT ) {
						String extensionNo = xpp.getText();
						phoneNumber.setNumber( extensionNo );
						result.addExtNumber( phoneNumber );
						if( defaultFlag ) {
							result.setDefaultNumber( extensionNo );
						}
						next = xpp.next();
					}
				} else if ( "yahoo_id".equals( type ) ) {
					// yahoo_id, bw_userid and pager are set as single values rather than added,
					// and they ignore the default flag.
					if( xpp.next() == XmlPullParser.TEXT ) {
						String yahooId = xpp.getText();
						phoneNumber.setNumber( yahooId );
						result.setYahooId( phoneNumber );
						next = xpp.next();
						}
				} else if ( "bw_userid".equals( type ) ) {
					if( xpp.next() == XmlPullParser.TEXT ) {
						String bwUserId = xpp.getText();
						phoneNumber.setNumber( bwUserId );
						result.setBwUserId( phoneNumber );
						next = xpp.next();
						}
				} else if ( "pager".equals( type ) ) {
					if( xpp.next() == XmlPullParser.TEXT ) {
						String pager = xpp.getText();
						phoneNumber.setNumber( pager );
						result.setPager( phoneNumber );
						next = xpp.next();
						}
				} else {
		            // Any other type, including a missing type attribute, goes to the other
		            // numbers and can still become the default.
		            if( xpp.next() == XmlPullParser.TEXT ) {
		            		String otherNo = xpp.getText();
		            		phoneNumber.setNumber( otherNo );
		            		result.addOtherNumber( phoneNumber );
		            		
		            		if( defaultFlag ) {
	            				result.setDefaultNumber( otherNo );
	            			}
		            		
		            		next = xpp.next();
		            }
		        }
			}
		}
		
		Address address = new Address( street, postal_code, city, region, country, location );
		result.setAddress( address );
		
		return result;
	}
}
