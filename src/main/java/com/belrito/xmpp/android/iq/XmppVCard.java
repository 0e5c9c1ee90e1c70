/*
 * Holds a flat set of contact card fields, filled either from three values or copied from a
 * ContactCard, with the own room and call ids stored Base64-decoded. Equality compares the
 * toString text of both cards, and hashCode combines every field with a 31 multiplier.
 */
package com.belrito.xmpp.android.iq;

import android.text.TextUtils;
import android.util.Base64;

public final class XmppVCard
{
    private String  uri;	
    
    private String  name;	
	
    private String  firstName;
	
	private String  middleName;
	
	private String  lastName;
	
	private String  organization;
	
	private String  organizationUnit;
	
	private String  phoneHome;
	
    private String  phoneWork;
	
    private String  emailHome;
	
	private String  emailWork;
	
	private String  productId;
	
	private String	sipUri;
	
	private String	ownRoomId;
	
	private String	ownCallId;
	
    /**
     * Only sipUri, ownRoomId and ownCallId are set; every other field stays null. The ids are
     * stored as given, with no Base64 decoding.
     */
    public XmppVCard(String sipUri,String ownRoomId,String ownCallId)
    {
        this.sipUri = sipUri;
        this.ownRoomId = ownRoomId;
        this.ownCallId = ownCallId;
    }
    
    public XmppVCard(ContactCard card)
    {
        name = card.getName();
        firstName = card.getFirstName();
        middleName = card.getMiddleName();
        lastName = card.getLastName();
        organization = card.getOrganization();
        organizationUnit = card.getOrganizationUnit();
        phoneHome = card.getPhoneNumber("VOICE");
        phoneWork = card.getPhoneLabel("VOICE");
        emailHome = card.getEmailHome();
        emailWork = card.getEmailWork();
        sipUri = card.getSipUri();
        productId = card.getProperty("PRODID");
        ownRoomId = card.getEncodedOwnRoomId();
        
        // Null or empty ids are kept as they are. Otherwise the text is Base64-decoded with
        // default flags and turned into a String with the platform charset, so "cm9vbQ==" becomes
        // "room". Malformed Base64 makes Base64.decode throw IllegalArgumentException out of this
        // constructor.
        if(!TextUtils.isEmpty(ownRoomId))
            ownRoomId = new String(Base64.decode(ownRoomId, 0));
        
        ownCallId = card.getEncodedOwnCallId();
        
        if(!TextUtils.isEmpty(ownCallId))
            ownCallId = new String(Base64.decode(ownCallId, 0));
    }
	
    /**
     * Null fields print as "null". Field order matters, because equals compares these strings.
     */
    public final String toString()
    {
        return (new StringBuilder("XMPPVCard uri=")).append(uri).append(";name=").append(name).append(";firstName=").append(firstName).append(";middleName=").append(middleName).append(";middleName=").append(lastName).append(";organization=").append(organization).append(";organizationUnit=").append(organizationUnit).append(";phoneHome=").append(phoneHome).append(";phoneWork=").append(phoneWork).append(";emailHome=").append(emailHome).append(";emailWork=").append(emailWork).append(";sipUri=").append(sipUri).append(";productId=").append(productId).append(";ownCallId=").append(ownCallId).append(";ownRoomId=").append(ownRoomId).toString();
    }

	public final String getSipUri() {
		return sipUri;
	}
	
    public final String getOwnRoomId() {
		return ownRoomId;
	}

	public final String getOwnCallId() {
		return ownCallId;
	}
	
	 public final boolean equals(Object obj)
	    {
	        if(this == obj)
	            return true;
	        if(!(obj instanceof XmppVCard))
	        {
	            return false;
	        } else
	        {
	            XmppVCard xmppcard = (XmppVCard)obj;
	            // Two cards are equal exactly when their toString outputs match, and that text
	            // includes every field.
	            return toString().equals(xmppcard.toString());
	        }
	    }

	    public final int hashCode()
	    {
	        // uri is assigned by neither constructor and has no setter, so the seed is 0 + 403 =
	        // 403. Null fields add 0. With all fields null, the result is 403 multiplied by 31
	        // fourteen times, wrapping on int overflow.
	        int result = (uri == null ? 0 : uri.hashCode()) + 403;
	        result = 31 * result + (name == null ? 0 : name.hashCode());
	        result = 31 * result + (firstName == null ? 0 : firstName.hashCode());
	        result = 31 * result + (middleName == null ? 0 : middleName.hashCode());
	        result = 31 * result + (lastName == null ? 0 : lastName.hashCode());
	        result = 31 * result + (organization == null ? 0 : organization.hashCode());
	        result = 31 * result + (organizationUnit == null ? 0 : organizationUnit.hashCode());
	        result = 31 * result + (phoneHome == null ? 0 : phoneHome.hashCode());
	        result = 31 * result + (phoneWork == null ? 0 : phoneWork.hashCode());
	        result = 31 * result + (emailHome == null ? 0 : emailHome.hashCode());
	        result = 31 * result + (emailWork == null ? 0 : emailWork.hashCode());
	        result = 31 * result + (productId == null ? 0 : productId.hashCode());
	        result = 31 * result + (sipUri == null ? 0 : sipUri.hashCode());
	        result = 31 * result + (ownRoomId == null ? 0 : ownRoomId.hashCode());
	        return 31 * result + (ownCallId == null ? 0 : ownCallId.hashCode());
	    }
	    
}
