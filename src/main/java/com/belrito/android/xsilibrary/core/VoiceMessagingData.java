/*
 * Holds a user's voice messaging settings. These cover whether it is on, which calls go to voice
 * mail (all, busy or unanswered), how messages are processed and delivered, and the notify and
 * carbon-copy emails. They also include a transfer number and flags for the message waiting
 * indicator, notification, carbon copy, transfer on zero and out-of-zone redirection. Each value
 * has its own getter and setter, with no checks and no links between values, so turning a flag on
 * does not require any string to be set.
 */
package com.belrito.android.xsilibrary.core;

public final class VoiceMessagingData {
	private boolean enabled;
	/**
	 * carbonCopyEmail and notifyMeEmail start null, while processing, the delivery email and the
	 * transfer number start as empty strings, so readers of these values must handle both null and
	 * "".
	 */
	private String carbonCopyEmail;
	private String notifyMeEmail;
	private boolean sendAllCalls;
	private boolean sendBusyCalls;
	private boolean sendUnansweredCalls;
	/**
	 * processing is a free-form String; this class neither lists nor checks its values.
	 */
	private String processing = "";
	private String voiceMessageDeliveryEmail = "";
	private String transferPhoneNumber = "";
	private boolean usePhoneMessageWaitingIndicator;
	private boolean sendVoiceMessageNotifyEmail;
	private boolean sendCarbonCopyVoiceMessage;
	private boolean transferOnZeroToPhoneNumber;
	private boolean redirectOutOfPrimaryZoneToVoiceMail;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * The parameter is named isActive, but it sets enabled, the value that isEnabled returns.
	 */
	public void setEnabled(boolean isActive) {
		this.enabled = isActive;
	}

	public String getCarbonCopyEmail() {
		return carbonCopyEmail;
	}
	
	public void setCarbonCopyEmail(String carbonCopyEmail) {
		this.carbonCopyEmail = carbonCopyEmail;
	}
	
	public String getNotifyMeEmail() {
		return notifyMeEmail;
	}
	
	public void setNotifyMeEmail(String notifyMeEmail) {
		this.notifyMeEmail = notifyMeEmail;
	}
	
	public boolean isSendAllCalls() {
		return sendAllCalls;
	}
	
	public void setSendAllCalls(boolean toSendAllCalls) {
		this.sendAllCalls = toSendAllCalls;
	}
	
	public boolean isSendBusyCalls() {
		return sendBusyCalls;
	}
	
	public void setSendBusyCalls(boolean toSendBusyCalls) {
		this.sendBusyCalls = toSendBusyCalls;
	}
	
	public boolean isSendUnansweredCalls() {
		return sendUnansweredCalls;
	}
	
	public void setSendUnansweredCalls(boolean toSendUnansweredCalls) {
		this.sendUnansweredCalls = toSendUnansweredCalls;
	}

    public String getProcessing() {
        return processing;
    }

    public void setProcessing(String processing) {
        this.processing = processing;
    }

    public String getVoiceMessageDeliveryEmail() {
        return voiceMessageDeliveryEmail;
    }

    public void setVoiceMessageDeliveryEmail(String voiceMessageDeliveryEmailAddress) {
        this.voiceMessageDeliveryEmail = voiceMessageDeliveryEmailAddress;
    }

    public String getTransferPhoneNumber() {
        return transferPhoneNumber;
    }

    public void setTransferPhoneNumber(String transferPhoneNumber) {
        this.transferPhoneNumber = transferPhoneNumber;
    }

    public boolean isUsePhoneMessageWaitingIndicator() {
        return usePhoneMessageWaitingIndicator;
    }

    public void setUsePhoneMessageWaitingIndicator(boolean usePhoneMessageWaitingIndicator) {
        this.usePhoneMessageWaitingIndicator = usePhoneMessageWaitingIndicator;
    }

    public boolean isSendVoiceMessageNotifyEmail() {
        return sendVoiceMessageNotifyEmail;
    }

    public void setSendVoiceMessageNotifyEmail(boolean toSendVoiceMessageNotifyEmail) {
        this.sendVoiceMessageNotifyEmail = toSendVoiceMessageNotifyEmail;
    }

    public boolean isSendCarbonCopyVoiceMessage() {
        return sendCarbonCopyVoiceMessage;
    }

    public void setSendCarbonCopyVoiceMessage(boolean toSendCarbonCopyVoiceMessage) {
        this.sendCarbonCopyVoiceMessage = toSendCarbonCopyVoiceMessage;
    }

    public boolean isTransferOnZeroToPhoneNumber() {
        return transferOnZeroToPhoneNumber;
    }

    public void setTransferOnZeroToPhoneNumber(boolean toTransferOnZeroToPhoneNumber) {
        this.transferOnZeroToPhoneNumber = toTransferOnZeroToPhoneNumber;
    }

    public boolean isRedirectOutOfPrimaryZoneToVoiceMail() {
        return redirectOutOfPrimaryZoneToVoiceMail;
    }

    public void setRedirectOutOfPrimaryZoneToVoiceMail(boolean toRedirectOutOfPrimaryZoneToVoiceMail) {
        this.redirectOutOfPrimaryZoneToVoiceMail = toRedirectOutOfPrimaryZoneToVoiceMail;
    }
}
