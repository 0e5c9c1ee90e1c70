package com.belrito.android.xsilibrary.conference;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.xsilibrary.crypto.NumberNormalizer;

import java.io.Serializable;

/**
 * Number, room, bridge, pin and vCard values pass through NumberNormalizer in their setters. The
 * conference type is stored as given.
 */
public final class ConferenceNumber implements Serializable {
	private String number;
	private String confType;
	private String roomId;
	private String bridgeId;
	private String pin;
	private String vCardNumber; //Phone number entry for the vCard.
	
	public ConferenceNumber()
	{
		this.number       = "";
		// The "Other" type falls into the plain dial format in getDialNumber, not a SIP URI.
		this.confType     = "Other";
		this.roomId       = "";
		this.bridgeId     = "";
		this.pin          = "";
		this.vCardNumber  = "";
	}
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = NumberNormalizer.normalize(number);
	}
	public String getConfType() {
		return confType;
	}
	public void setConferenceType(String confType) {
		this.confType = confType;
	}
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = NumberNormalizer.normalize(roomId);
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public void setBridgeId(String bridgeId) {
		this.bridgeId = NumberNormalizer.normalize(bridgeId);
	}

	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = NumberNormalizer.normalize(pin);
	}
	public String getVCardNumber() {
		return vCardNumber;
	}
	public void setVCardNumber(String vCardNumber) {
		this.vCardNumber = NumberNormalizer.normalize(vCardNumber);
	}
	@Override
	public boolean equals(Object o)
	{

		boolean equals = false;

		if (null != o) {

			if (o instanceof ConferenceNumber) {
				ConferenceNumber other = (ConferenceNumber) o;

				// Null and empty count as equal field by field, through valuesMatch.
				equals = (valuesMatch(number, other.number)
						&& valuesMatch(confType, other.confType)
						&& valuesMatch(roomId, other.roomId)
						&& valuesMatch(bridgeId, other.bridgeId)
						&& valuesMatch(pin, other.pin)
						&& valuesMatch(vCardNumber, other.vCardNumber));
			}
		}

		return equals;

	}
	
	private static boolean valuesMatch(String ours, String theirs) {
		
		if (TextUtils.isEmpty(ours))
		{
			return (TextUtils.isEmpty(theirs));
		}
		else
		{
			return ours.equals(theirs);
		}
		
	}
	
	@Override
	public int hashCode() {

		// Every field must be non-null here. A setter that stored null makes this throw.
		int hashCode = 13 + number.hashCode()
				+ confType.hashCode()
				+ roomId.hashCode()
				+ bridgeId.hashCode()
				+ pin.hashCode()
				+ vCardNumber.hashCode();
		return hashCode;
	}
	
	/*
	 * Formats vCard number from the original components.
	 * The pin is left out for recorded (UVS) conferences.
	 *  
	 *  vCard format: <phoneNum>;<RoomId>;<Pin>
	 *  Required: phone#, RoomId
	 *  Optional: Pin (Not included for recorded conferencing)
	 *  
	 */
	public void updateVCardNumber() {
		// The vCard number is not refreshed by the setters, so call this after all parts are set.
		// Example: number "5551234", room "77", pin "99" gives "5551234;77;99", or "5551234;77"
		// for UVS. The room is always appended, so an empty room leaves "5551234;".
		StringBuilder builder = new StringBuilder();
		
		builder.append(this.number);
		builder.append(";");
		builder.append(this.roomId);

		//Pin is not included for UVS conferences.
		if (!TextUtils.isEmpty(pin) && !"UVS".equalsIgnoreCase(confType)) {
			builder.append(";");
			builder.append(this.pin);
		}

		this.vCardNumber = builder.toString();
	}
	
	/*
	 * Formats callBack number from the original components
	 * to be exposed through callback. Not to be confused with the vCard Number.
	 * 
	 * Format used: <PhoneOrBridgeId>;<RoomId>;<Pin>
	 * 
	 * Required: PhoneOrBridgeId, RoomId
	 * Optional: Pin (not included for recorded conferences)
	 */
	public String getCallBackNumber() {

		StringBuilder builder = new StringBuilder();
		// A number has its separators stripped. A bridge id is used raw, including any "@host"
		// part. If both are empty the result starts with ";".
		if (!TextUtils.isEmpty(this.number))
		{
			builder.append(PhoneNumberUtils.stripSeparators(this.number));
		}
		else if (!TextUtils.isEmpty(this.bridgeId))
		{
			builder.append(this.bridgeId);
		}

		builder.append(";");
		builder.append(roomId);
		
		//Pin is not included for recorded conferences.
		if (!TextUtils.isEmpty(pin) && !"UVS".equalsIgnoreCase(confType)) {
			builder.append(";");
			builder.append(this.pin);
		}

		return builder.toString();	
	}
	
	
	/*
	 * Uses URI format:
	 * For Recorded Conf:
	 * sip:<phone#|bridgeId>;roomid=<roomId>@<serviceHost>
	 */
	private String buildUvsNumber() {
		StringBuffer builder = new StringBuffer();

		// Only a bridge id contributes a host, and the host goes after the room. Example: bridge
		// "1234@host", room "77" gives "sip:1234;roomid=77@host". A number wins over the bridge
		// and gives no host part.
		boolean bridgeUsed = false; 
		builder.append("sip:");
		if (!TextUtils.isEmpty(this.number))
		{
			builder.append(PhoneNumberUtils.stripSeparators(this.number));
		}
		else if (!TextUtils.isEmpty(this.bridgeId))
		{
			if (this.bridgeId.contains("@"))
			{
				builder.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
			}
			else
			{
				builder.append(this.bridgeId);
			}
			
			bridgeUsed = true;
		}

		builder.append(";");
		builder.append("roomid=");
		builder.append(roomId);

		if (bridgeUsed && this.bridgeId.contains("@"))
		{
			builder.append(bridgeId.substring(bridgeId.indexOf("@")));
		}
		
		return builder.toString();
	}
	
	/*
	 * Uses URI format:
	 * For MeetMe Conf:
	 * sip:<phone#|bridgeId>;confid=<roomId>;pin=<pin>@<serviceHost>
	 */
	private String buildMeetMeNumber() {
		
		StringBuffer builder = new StringBuffer();

		// Example: number "555-1234", room "77", pin "99" gives "sip:5551234;confid=77;pin=99".
		// With bridge "1234@host" and no number it gives "sip:1234;confid=77;pin=99@host".
		boolean bridgeUsed = false; 
		builder.append("sip:");
		if (!TextUtils.isEmpty(this.number))
		{
			builder.append(PhoneNumberUtils.stripSeparators(this.number));
		}
		else if (!TextUtils.isEmpty(this.bridgeId))
		{
			if (this.bridgeId.contains("@"))
			{
				builder.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
			}
			else
			{
				builder.append(this.bridgeId);
			}
			
			bridgeUsed = true;
		}
		
		//RoomId and Pin are each added only when present.
		if (!TextUtils.isEmpty(this.roomId))
		{
			builder.append(";");
			builder.append("confid=");
			builder.append(roomId);
		}
		
		if (!TextUtils.isEmpty(this.pin))
		{
			builder.append(";");
			builder.append("pin=");
			builder.append(pin);
		}

		if (bridgeUsed && this.bridgeId.contains("@"))
		{
			builder.append(bridgeId.substring(bridgeId.indexOf("@")));
		}
		
		return builder.toString();

	}
	
	/*
	 * Builds the Dial number from the individual components based on the conference type.
	 * Format used: <PhoneOrBridgeId>;<RoomId>;<Pin>
	 * 
	 * For Meet Me, URI format based dial number is built.
	 * For Recorded conference, a URI format based dial number without the pin is built.
	 * 
	 * Required: PhoneOrBridgeId, RoomId
	 * Optional: Pin
	 */
	public String getFormattedNumber() {

		String conferenceNumber;
		// Type checks ignore case, so "uvs" and "MEET-ME" select the URI formats too.
		if("UVS".equalsIgnoreCase(confType))
		{
			conferenceNumber = buildUvsNumber();
		}
		else if("Meet-me".equalsIgnoreCase(confType))
		{
			conferenceNumber = buildMeetMeNumber();
		}
		//All other cases/dialtones just built the number in normal format without Uri.
		else
		{
			StringBuffer builder = new StringBuffer();
			// The plain format uses the number only, never the bridge id.
			builder.append(PhoneNumberUtils.stripSeparators(this.number));

			if (!TextUtils.isEmpty(this.roomId))
			{
				builder.append(";");
				builder.append(roomId);
				
				//If last character is a digit, then append # to that.
				if (Character.isDigit(builder.charAt(builder.length() - 1)))
				{
					builder.append("#");
				}
			}
			if (!TextUtils.isEmpty(this.pin))
			{
				builder.append(";");
				builder.append(this.pin);
				//If last character is a digit, then append # to that.
				if (Character.isDigit(builder.charAt(builder.length() - 1)))
				{
					builder.append("#");
				}
			}

			conferenceNumber = builder.toString();	
		}

		return conferenceNumber;
	}
	
	public boolean matchesConferenceNumber(String anotherDialString)
    {
       	boolean matches = false;

    	// Only UVS and Meet-me conferences can match. Every other type returns false. The
    	// comparison is exact, so formatting and host must be identical. The argument must be
    	// non-null for those two types.
    	if("UVS".equalsIgnoreCase(confType))
    	{
    		matches = anotherDialString.equals(buildUvsNumber());
    	}
    	else if("Meet-me".equalsIgnoreCase(confType))
    	{
    		matches = anotherDialString.equals(buildMeetMeNumber());
    	}

		return matches;   	
    }
}
