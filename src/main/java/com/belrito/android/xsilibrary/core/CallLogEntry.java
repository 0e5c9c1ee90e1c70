/*
 * Represents one call-log row from the server in one of two forms. The basic form has a name,
 * number, time and call type. The enhanced form adds dialed, called, connected and redirecting
 * details, plus start, answer and release times in milliseconds. The enhanced flag picks which
 * fields isAnswered, getDisplayName and getDisplayNumber read. callType holds one FLAG_ constant
 * and decides whether the entry counts as placed, received or missed, which CallLogs uses to file
 * it. Entries sort newest first through compareTo and compareByTime, and equals treats null and
 * empty strings as the same value.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.android.log.NumberFormatter;

import java.io.Serializable;
import java.util.Date;

public final class CallLogEntry implements Serializable, Comparable{
    private String name;
    private String number;
    private Date time;
    /**
     * FLAG_ALL is the value isPlaced tests, so an entry counts as originated until setCallType
     * changes it.
     */
    private int callType = FLAG_ALL;
    /**
     * Only one value is stored at a time, and the is-methods test for equality, so any other value
     * makes isPlaced, isReceived and isMissed all false.
     */
    public static final int FLAG_ALL = 0x0020;
    public static final int FLAG_RECEIVED = 0x0040; //Inbound
    public static final int FLAG_REDIRECTED = 0x0080;
    public static final int FLAG_UNDEFINED = -1;
    private String id;
    
    /**
     * Stays -1 until setContactId is called.
     */
    private int contactId = FLAG_UNDEFINED;
    
    private boolean isFlagged = false;
    private boolean isMarked = false;
    private boolean isPending = false;
    
    /** Enhanced CallLogAPI support */
    private String subscriberType;
    private String dialedNumber;
    
    private String calledNumber;
    private String calledDirectoryName;
    private String calledGroupId;
    
    private String connectedNumber;
    private String connectedName;
    
    private String basicCallType;
    private long startTime;
    private long answerTime;
    private long releaseTime;
    
    private String securityClassification;
    
    private String redirectingNumber;
    private String redirectingName;
    private String redirectingReason;
    
    private boolean enhanced = false;
    
    /**
     * The raw Comparable means that passing anything other than a CallLogEntry throws
     * ClassCastException from the cast.
     */
    public int compareTo(Object another) {
        return this.compareByTime((CallLogEntry) another);
    }
    
    public void setName(String n) { 
    	name = n;
    }
    
    public void setNumber(String n){
    	number = n; 
    }
    
    public void setCallType(int flag) { 
        callType = flag;
    }
    
    public void setTime(Date time) {
    	this.time = time;
    }
    
    public void setId(String id){
    	this.id = id; 
    }
    
    public boolean isPlaced() {
    	return (callType == FLAG_ALL); 
    }
    
    public boolean isReceived() {
    	return (callType == FLAG_RECEIVED); 
    }
    
    public boolean isMissed() {
    	return (callType == FLAG_REDIRECTED); 
    }
    
    /** Answered: with an answer time in enhanced logs; a received entry in basic logs. */
    public boolean isAnswered() {
        // In an enhanced entry, a zero answerTime means not answered, whatever the call type.
        return enhanced ? answerTime != 0 : isReceived();
    }

    /** The number as the server gave it, unformatted. */
    public String getNumber() {
        return number;
    }

    /** The name as the server gave it. */
    public String getName() {
        return name;
    }

    public String getId() {
    	return id;
    }
    
    @Override
    public boolean equals(Object another) {
        if (this == another)
            return true;
        if (!(another instanceof CallLogEntry))
            return false;
        CallLogEntry ch = (CallLogEntry) another;
        // this.time is dereferenced directly, so this entry must have a time set or a
        // NullPointerException follows; the strings are compared through bothEmptyOrEqual.
        return bothEmptyOrEqual(name, ch.name)
                && bothEmptyOrEqual(id, ch.id)
                && bothEmptyOrEqual(number, ch.number)
                && time.equals(ch.time)
                && callType == ch.callType;
    }
    
    private static boolean bothEmptyOrEqual(String a, String b) {
        // Example: null and "" match, and "a" and "a" match, but "" and "a" do not.
        return (TextUtils.isEmpty(a) && TextUtils.isEmpty(b))
                || (!TextUtils.isEmpty(a) && a.equals(b));
    }    
    
    /**
     * Expects time to be non-null; a null name, number or id hashes like an empty one.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + (name == null ? 0 : name.hashCode());
        result = 37 * result + (number == null ? 0 : number.hashCode());
        result = 37 * result + time.hashCode();
        result = 37 * result + (id == null ? 0 : id.hashCode());
        result = 37 * result + callType;
        return result;
    }
    
    /**
     * A null or empty number gives "" without calling NumberFormatter.
     */
    private static String formatPhoneNumber(String number) {
	    if (TextUtils.isEmpty(number)) {
	        return "";
	    }
	
	    return NumberFormatter.format(number);
	}
    
    public Date getDate() {
        return time;
    }
    
    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }
    
    public void setDialedNumber(String dialedNumber) {
        this.dialedNumber = dialedNumber;
    }
   
    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }
    
    public void setCalledDirectoryName(String calledDirectoryName) {
        this.calledDirectoryName = calledDirectoryName;
    }

    public void setCalledGroupId(String calledGroupId) {
        this.calledGroupId = calledGroupId;
    }

    public void setConnectedNumber(String connectedNumber) {
        this.connectedNumber = connectedNumber;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }
    
    public void setBasicCallType(String basicCallType) {
        this.basicCallType = basicCallType;
    }
        
    public void setStartTime(long time) {
        this.startTime = time;
    }
    
    public void setAnswerTime(long time) {
        this.answerTime = time;
    }    

    public void setReleaseTime(long time) {
        this.releaseTime = time;
    }
    
    public String getDuration() {
        String callDuration = "";
        // Both times must be non-zero, otherwise the result is "". Example: answerTime 10000 and
        // releaseTime 75000 give 65000 ms, or 65 seconds, which formatElapsedTime shows as 01:05.
        if (answerTime != 0 && releaseTime != 0) {
            long durationInMillis = releaseTime - answerTime;
            callDuration = DateUtils.formatElapsedTime(durationInMillis / 1000);
        }
        return callDuration;
    }

    public void setSecurityClassification(String securityClassification) {
        this.securityClassification = securityClassification;
    }

    public void setRedirectingNumber(String redirectingNumber) {
        this.redirectingNumber = redirectingNumber;
    }
    
    public String getHuntGroupName() {
        return redirectingName;
    }

    public void setRedirectingName(String redirectingName) {
        this.redirectingName = redirectingName;
    }

    public void setRedirectingReason(String redirectingReason) {
        this.redirectingReason = redirectingReason;
    }
    
    public boolean isEnhanced() {
        return enhanced;
    }

    public void setEnhanced(boolean isEnhanced) {
        this.enhanced = isEnhanced;
    }
    
    public boolean isHuntGroupCall() {
        // Compares against fixed text, so a null redirectingReason gives false.
        return "hunt-group".equals(redirectingReason);
    }
    
    public String getDisplayName() {
        // For missed calls in enhanced logs, the called directory name and the dialed number are
        // shown instead of name and number. In that branch the name can come back null, while the
        // other branch turns null into "".
        if (enhanced && isMissed()) {
            return calledDirectoryName;
        } else {
            return TextUtils.isEmpty(name) ? "" : name;
        }
    }
    
    public String getDisplayNumber() {
        if (enhanced && isMissed() ) { 
            return formatPhoneNumber(dialedNumber);
        } else {
        	return formatPhoneNumber(number);
        }
    }
    
    // newest first; entries compared to one without a time sort before it
    public int compareByTime(CallLogEntry another) {
        Date t = this.time;
        Date t2 = another.time;
        // Example: this entry at 10:00 and another at 11:00 give 11:00.compareTo(10:00) = 1, so
        // the newer entry sorts first.
        if (t2 != null)
            return t == null ? 1 : t2.compareTo(t);
        else
            return t == null ? 0 : -1;
    }

    public int getContactId() {
        return contactId;
    }
    public void setContactId(int contactId) {
        this.contactId = contactId;
    }
}
