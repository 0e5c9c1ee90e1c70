/*
 * Keeps the client's provisioned configuration in one mutable object: SIP and XMPP account data,
 * calling and transfer features, directory sources, rooms, emergency calling, and which settings
 * screens are shown. Most members read or write one field, but several read-side methods combine
 * fields, so a feature reports on only when its parent switch is also on, as with directory search
 * under directory integration or test-call video under test calls. String modes such as the
 * transfer type, room type, emergency dialog and dial sequence are kept as words and matched
 * against fixed values when queried. applyClientSettings fills the object from a name-to-text map,
 * leaves any absent key at its current value, and sets the XMPP user name before the XMPP domain
 * because the domain setter splits the stored user name. setMyTelephoneNumberShown also copies its
 * value into the CallSettings singleton.
 */
package com.belrito.android.common.settings;

import java.util.Locale;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.core.DirectoryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields start at the defaults given in their declarations and keep them until a setter or
 * applyClientSettings replaces them; no member resets the object, so a second provisioning pass
 * layers over the first.
 */
public final class AppSettings {

	private String domain;
	private String sipUserAgent;
	private boolean rcsTelUri = false;
	private boolean unusedFlag = false;
	/**
	 * The numbered SIP option flags pair with same-numbered setters; a flag that is never set
	 * keeps its declared default, and those defaults differ from flag to flag, so check each one
	 * before relying on it.
	 */
	private boolean sipOptionOneFlag = true;
	private boolean sipOptionTwoFlag = true;
	private boolean sipOptionThreeFlag = true;
	private boolean sipOptionFour = false;
	private boolean sipOptionFive = true;
	private boolean sipOptionSix = false;
	private boolean sipOptionSeven = false;
	private boolean sipOptionEight = true;
	private String sipUserName;
	private String sipPassword;
	private String phoneNumber;
	private String voicemailCenterNumber;
	private boolean voipModeEnabled = false;	
	private boolean transferEnabled = true;
	/**
	 * Read without regard to case by isBlindTransferAvailable and isTalkFirstTransferAvailable:
	 * "full" turns on both transfer kinds, "blind" or "talk-first" turns on one each, and any
	 * other word, or null, turns on neither.
	 */
	private String transferType = "full";
	private boolean circuitSwitchEnabled = false;
	private boolean callParkEnabled = false;
	private boolean conferenceEnabled = true;

	private String xmppDomain;
	/**
	 * Changed by applyClientSettings only when the provisioned text parses as an int, so a bad
	 * value leaves 5222 or the last good port in place.
	 */
	private int xmppPort = 5222;
	private String xmppHost = "";
	private String xmppResource = "";
	private boolean xmppEnabled = false;
	private String xmppSecurityLevel;
	/**
	 * The numbered XMPP option flags, like the SIP ones, each pair with a same-numbered setter and
	 * keep their declared default until set.
	 */
	private boolean xmppOptionOne = false;
	private boolean xmppOptionTwo = true;
	private boolean xmppOptionThree = true;
	private boolean xmppOptionFour = true;
	private boolean selfSignedCertificateEnabled = false;
	private boolean useDomainForSSLValidation = false;
	private boolean xmppOptionFive = false;
	/**
	 * Stays 0 until setKeepAliveIntervalSec is called; applyClientSettings does not touch it.
	 */
	private int keepAliveIntervalSec;
	private boolean pnForChatEnabled = false;
	/**
	 * Both UMS names start as "" rather than null, so isUmsEnabled is false until one of them is
	 * set.
	 */
	private String umsHttpSRVName = "";
	private String umsHttpDomainAddress = "";
	private String umsHttpSslPeerVerifyName = "";
	private boolean umsHttpHostUseSsl = true; 
	/**
	 * Stored exactly as provisioned, with no case change and no check against known values.
	 */
	private String chatType = "xmpp";
	
	/**
	 * Primitive flags without an initializer start false, as Java defaults every boolean field.
	 */
	private boolean customPresenceRulesEnabled;
	private boolean presenceAggregationEnabled;

	private boolean securityClassificationEnabled = false;
	private boolean callsRecordingEnabled = false;
	
	/**
	 * The declared 7 is kept as is, but setHistoryRetentionDays stores one less than its argument,
	 * so provisioning 7 reads back as 6.
	 */
	private int historyRetentionDays = 7;
	private int pageSize = 10;
	
	private boolean roomsEnabled = true;
	private boolean myRoomEnabled = true;
	private boolean projectRoomsEnabled = false;
	private boolean createProjectRooms = true;
	private boolean autodetectMeetmeConference = false;
	private boolean guestClientSupportEnabled = false;
	private String guestClientUri;
	private String guestClientDomain;
	
	/**
	 * Read by isMyRoomMediaAudio with an exact, case-sensitive match on "audio"; any other word,
	 * including null, counts as not audio.
	 */
	private String myRoomMediaType = "audio";
	/**
	 * Starts as the raw word "meetme", while setMyRoomType stores one of "UVS", "Meet-me" or
	 * "Other"; isConferenceAvailable looks only for "UVS", so both the start value and "Meet-me"
	 * fall through to the conference URI test.
	 */
	private String myRoomType = "meetme";
	private String defaultMyRoomBridge = "";
	private String myRoomConferenceTitle = "MyRoom";
	
	private boolean basicAuthEnabled = false;
	private boolean hiraganaNamesEnabled = false;
	private boolean contactTitleEnabled = false;
	private boolean contactDepartmentEnabled = false;	
	private boolean groupIdEnabled = false;	

	private String conferenceServiceUri;

	private String xsiRoot;
	private String xsiRootPath;
	private String xsiActionsPath;
	private String xsiEventsPath;
	
    /**
     * Directory integration gates search: isDirectorySearchEnabled needs both flags, while each
     * setter writes only its own flag.
     */
    private boolean directoryIntegrationEnabled = true;
    private boolean directorySearchEnabled = true;
    private boolean preventDuplicationEnabled = false;
	
    private boolean xsiCacheEnabled = false;

    /**
     * Each true source adds one DirectoryType in getDirectoryTypes; with the defaults only the
     * enterprise source is on.
     */
    private boolean enterpriseSourceEnabled = true;
    private boolean enterpriseCommonSourceEnabled = false;
    private boolean personalSourceEnabled = false;
    private boolean groupCommonSourceEnabled = false;

    /**
     * Returned unchanged by their getters; no range check is made here, so a zero or negative
     * value reaches callers as provisioned.
     */
    private int xsiSearchDelay = 1500;
    private int xsiMinimalSearchStringLength = 3;

    private boolean showSortOrder = false;
    /**
     * The sort, display and short-name modes are stored and returned as given; of this group only
     * contactCardSyncFrom is interpreted here, by isContactCardSyncAutomatic.
     */
    private String sortOrder = "first";
    private boolean showDisplayOrder = false;
    private String displayOrder = "first";
    private boolean showShortNames = false;
    private String shortNames = "fullname";
    private String contactCardSyncFrom = "automatic";

    /**
     * When true, isEmergencyNumber also asks the platform for numbers missing from the provisioned
     * list.
     */
    private boolean checkDeviceEmergencyNumbers = true;
	/**
	 * Null until setEmergencyNumbers runs; null or empty makes isEmergencyNumber rely on the
	 * platform check alone.
	 */
	private ArrayList<String> emergencyNumbers;
    /**
     * Read by shouldShowEmergencyDialog; null or any word other than "always" and "one-time" means
     * no dialog.
     */
    private String showDialog;
    private String dialingBehavior;
    private boolean xsiTransferCallEnabled = false;
    private boolean xsiConferenceCallEnabled = false;
    private boolean updateEmergencyLocationEnabled  = false;
    private int updateEmergencyLocationVerificationTimeout  = 900;
    private String updateEmergencyLocationURL;
    private boolean enableUpdateEmergencyLocationAtLogin = false;
    private boolean updateEmergencyLocationRequired = false;
    /**
     * Stored and returned as a word; nothing in this class interprets it.
     */
    private String updateEmergencyLocationRecurring = "always";
    
    private boolean updateLocationAtWill = false; 

    private boolean screenSharingEnabled = false;
    private String screenSharingAddress;
    /**
     * Null until provisioned, in which case both isEmergencyDialCsFirst and
     * isEmergencyDialVoipOnly are false.
     */
    private String emergencyDialSequence;

	private String tabSelectedOnLogin;
	private String defaultSubTab;

	private String tags;
	private String externalLink = "";
	
	private boolean testCallsEnabled = false;
	private boolean testCallsAddRemoveVideoEnabled = false;
	/**
	 * Created at construction and never reassigned, so hasTestNumbers can call isEmpty without a
	 * null check; this class only adds entries, through addTestNumber.
	 */
	private ArrayList<LocalizedNumber> testNumbers = new ArrayList<>();

	private boolean welcomeDialogEnabled = false;
	private boolean welcomeDialogSecondary = false;
	private boolean confirmationDialogRecurring = false;
	
	private boolean broadworksAnywhereShown = true;
	private boolean broadworksAnywhereMandatory = false;
	private boolean broadworksAnywhereDescriptionShown = true;
	private boolean broadworksAnywhereCallControlShown = true;
	private boolean broadworksAnywhereDiversionInhibitorShown = true;
	private boolean broadworksAnywhereAnswerConfirmationShown = true;
	
	private boolean broadworksMobilityShown = true;
	private boolean broadworksMobilityCallControlShown = true;
	private boolean broadworksMobilityDiversionInhibitorShown = true;
	private boolean broadworksMobilityAnswerConfirmationShown = true;
	/**
	 * Returned unchanged by getXsiChannelHeartbeat; applyClientSettings has no key for it.
	 */
	private int xsiChannelHeartbeat = 10000;
	
	private boolean broadworksMobilityGroupPagingCallsShown = true;
	private boolean broadworksMobilityClickToDialCallsShown = true;
	private boolean broadworksMobilityPhonesToRingShown = true;
	private boolean broadworksMobilityPersonaManagementEnabled = false;
	
	/**
	 * Unlike most neighbouring screen flags, call waiting starts hidden; personalAssistantShown
	 * below also starts false.
	 */
	private boolean callWaitingShown = false;  
	private boolean remoteOfficeShown = true;
	private boolean callForwardingAlwaysSShown = true;
	private boolean callForwardingBusyESShown = true;
	private boolean callForwardingNotReachableEShown = true;
	private boolean callForwardingNoAnswerShown = true;
	private boolean callingLineIdDeliveryBlockingShown = true;
	private boolean doNotDisturbShown = true;
	private boolean simultaneousRingPersonalShown = true;
	private boolean connectedLineIdentificationPresentationShown = true;
	private boolean connectedLineIdentificationRestrictionShown = true;
	private boolean personalAssistantShown = false;
	private boolean myTelephoneNumberShown = true;
	/**
	 * A separate field from circuitSwitchEnabled, with its own accessors and the opposite default;
	 * setting one leaves the other as it was.
	 */
	private boolean callsCircuitSwitchedEnabled = true;
	
	private boolean defaultCallTypeShown = true;
	private boolean mobileShown = true;
	private boolean voipShown = true;
	private boolean callBackShown = true;
	private boolean callThroughShown = true;
	private boolean alwaysAskShown = true;
	
	private boolean defaultOptionOne = false;
	private boolean defaultOptionTwo = false;
	private boolean defaultOptionThree = false;
	
	private boolean extendedCallControlEnabled = true;
	private boolean extendedCallControlWindowEnabled = false;
	/**
	 * Neither isMnoScfDeployment nor isMnoScaDeployment matches the default "ott", so both report
	 * false until another type is set.
	 */
	private String extendedCallControlDeploymentType = "ott";
	private String extendedCallDeviceTypeIncomingCalls = "";
	private String extendedCallDeviceTypeOutgoingCalls = "";
	
	private boolean pnEnabled = false;
	private boolean mwiEnabled = true;
	
	private String rejectWithXsiMode = "decline_false";
	/**
	 * Starts at 1; enableRejectMode sets it to 2, and no method sets it back.
	 */
	private int rejectMode = 1;
	
	/**
	 * The codec setters store the caller's list reference, so later changes to that list show here
	 * too.
	 */
	private ArrayList<String> codecs;
	private ArrayList<String> secondaryCodecs;

	/**
	 * Null until setOrderedTabs runs; applyClientSettings builds it from the tabOrder key with
	 * positions counted from 0.
	 */
	private ArrayList<PrioritizedItem> orderedTabs;

    private String registerHost;
    private String proxyHost;
    private int proxyPort;
    private boolean dnsEnabled = false;
    private String dnsRecordName;
    private int sipPort;
    private String realm;
    private String xmppUserName;
    private String xmppPassword;
    private String icsiReference;
    private String iariReference;
    
    /**
     * Kept as a word and returned unchanged; applyClientSettings may replace it.
     */
    private String voipOverCellularState = "always-on";

    private int localPort;
    private String connectType = "udp";
	private String sipProfileName;
 
    private String helpUrl = "";
	
	/**
	 * True only when test calls are switched on and at least one number has been added; either one
	 * alone is not enough.
	 */
	public final boolean hasTestNumbers() {
		return this.testCallsEnabled && !this.testNumbers.isEmpty();
	}
	
	
	/**
	 * TextUtils.isEmpty treats both null and "" as empty, so a link set to null also reads as
	 * absent.
	 */
	public final boolean hasExternalLink(){
		return !TextUtils.isEmpty(this.externalLink);
	}
	
	public final String getExternalLink(){
		return this.externalLink;
	}
	
	public final void setExternalLink(String externalLink){
		this.externalLink = externalLink;
	}
	
	public final void setTestCallsEnabled(boolean isTestCallsEnabled){
		this.testCallsEnabled = isTestCallsEnabled;
	}
	
	/**
	 * The video flag counts only while test calls are enabled; with testCallsEnabled false this is
	 * false whatever the video flag holds.
	 */
	public final boolean isTestCallsAddRemoveVideoEnabled(){
		return this.testCallsEnabled && this.testCallsAddRemoveVideoEnabled;
	}
	
	public final void setTestCallsAddRemoveVideoEnabled(boolean isTestCallsAddRemoveVideoEnabled){
		this.testCallsAddRemoveVideoEnabled = isTestCallsAddRemoveVideoEnabled;
	}
	
	/**
	 * Appends without checking for duplicates or null, so calling it twice with the same number
	 * lists that number twice.
	 */
	public final void addTestNumber(LocalizedNumber testNumber){
		this.testNumbers.add(testNumber);
	}
	
	/**
	 * Returns the live list, not a copy; changes made through it alter what hasTestNumbers
	 * reports.
	 */
	public final ArrayList<LocalizedNumber> getTestNumbers(){
		return this.testNumbers;	
	}	
	
	public final boolean isWelcomeDialogEnabled() {
		return this.welcomeDialogEnabled;
	}
	
	public final void setWelcomeDialogEnabled(boolean welcomeDialogEnabled) {
		this.welcomeDialogEnabled = welcomeDialogEnabled;
	}
	
	public final boolean isWelcomeDialogSecondary() {
		return this.welcomeDialogSecondary;
	}
	
	public final void setWelcomeDialogSecondary(boolean welcomeDialogEnabled) {
		this.welcomeDialogSecondary = welcomeDialogEnabled;
	}
	
	public final boolean isConfirmationDialogRecurring() {
		return this.confirmationDialogRecurring;
	}
	
	public final void setConfirmationDialogRecurring(boolean confirmationDialogRecurring) {
		this.confirmationDialogRecurring = confirmationDialogRecurring;
	}
	
	public final String getTabSelectedOnLogin() {
		return tabSelectedOnLogin;
	}
	
	/**
	 * Lowercases with the default locale; a null argument throws NullPointerException, which
	 * applyClientSettings avoids by passing only non-empty text.
	 */
	public final void setTabSelectedOnLogin(String tabSelectedOnLogin) {
		this.tabSelectedOnLogin = tabSelectedOnLogin.toLowerCase();
	}
	
	public final ArrayList<PrioritizedItem> getOrderedTabs() {
		return orderedTabs;
	}
	
	/**
	 * Stores the caller's list as is; each item's position is whatever it already carries.
	 */
	public final void setOrderedTabs(ArrayList<PrioritizedItem> orderedTabsList) {
		orderedTabs = orderedTabsList;
	}
	
	public final boolean isDirectoryIntegrationEnabled() {
		return directoryIntegrationEnabled;
	}

	public final void setDirectoryIntegrationEnabled(
			boolean isDirectoryIntegrationEnabled) {
		this.directoryIntegrationEnabled = isDirectoryIntegrationEnabled;
	}
	
	/**
	 * Search counts as on only while directory integration is also on; for example, search true
	 * with integration false gives false.
	 */
	public final boolean isDirectorySearchEnabled() {
		return this.directorySearchEnabled && this.directoryIntegrationEnabled;
	}
	
	public final void setDirectorySearchEnabled(boolean isDirectorySearchEnabled) {
		this.directorySearchEnabled = isDirectorySearchEnabled;
	}
	
	public final boolean isPreventDuplicationEnabled() {
		return preventDuplicationEnabled;
	}

	public final void setPreventDuplicationEnabled(
			boolean isPreventDuplicationEnabled) {
		this.preventDuplicationEnabled = isPreventDuplicationEnabled;
	}

	/**
	 * The Anywhere and Mobility screen flags that follow are independent switches: each getter
	 * returns its own field with no combined check, and all but the mandatory and persona ones
	 * start true.
	 */
	public final boolean isBroadworksAnywhereShown() {
		return this.broadworksAnywhereShown;
	}

	public final void setBroadworksAnywhereShown(
			boolean isBroadworksAnywhereShown) {
		this.broadworksAnywhereShown = isBroadworksAnywhereShown;
	}

	public final boolean isBroadworksAnywhereMandatory() {
		return this.broadworksAnywhereMandatory;
	}

	public final void setBroadworksAnywhereMandatory(
			boolean isBroadworksAnywhereMandatory) {
		this.broadworksAnywhereMandatory = isBroadworksAnywhereMandatory;
	}
	
	public final boolean isBroadworksAnywhereDescriptionShown() {
		return this.broadworksAnywhereDescriptionShown;
	}

	public final void setBroadworksAnywhereDescriptionShown(
			boolean isBroadworksAnywhereDescriptionShown) {
		this.broadworksAnywhereDescriptionShown = isBroadworksAnywhereDescriptionShown;
	}

	public final boolean isBroadworksAnywhereCallControlShown() {
		return this.broadworksAnywhereCallControlShown;
	}

	public final void setBroadworksAnywhereCallControlShown(
			boolean isBroadworksAnywhereCallControlShown) {
		this.broadworksAnywhereCallControlShown = isBroadworksAnywhereCallControlShown;
	}

	public final boolean isBroadworksAnywhereDiversionInhibitorShown() {
		return this.broadworksAnywhereDiversionInhibitorShown;
	}

	public final void setBroadworksAnywhereDiversionInhibitorShown(
			boolean isBroadworksAnywhereDiversionInhibitorShown) {
		this.broadworksAnywhereDiversionInhibitorShown = isBroadworksAnywhereDiversionInhibitorShown;
	}

	public final boolean isBroadworksAnywhereAnswerConfirmationShown() {
		return this.broadworksAnywhereAnswerConfirmationShown;
	}

	public final void setBroadworksAnywhereAnswerConfirmationShown(
			boolean isBroadworksAnywhereAnswerConfirmationShown) {
		this.broadworksAnywhereAnswerConfirmationShown = isBroadworksAnywhereAnswerConfirmationShown;
	}

	public final boolean isBroadworksMobilityShown() {
		return this.broadworksMobilityShown;
	}

	public final void setBroadworksMobilityShown(
			boolean isBroadworksMobilityShown) {
		this.broadworksMobilityShown = isBroadworksMobilityShown;
	}

	public final boolean isBroadworksMobilityCallControlShown() {
		return this.broadworksMobilityCallControlShown;
	}

	public final void setBroadworksMobilityCallControlShown(
			boolean isBroadworksMobilityCallControlShown) {
		this.broadworksMobilityCallControlShown = isBroadworksMobilityCallControlShown;
	}

	public final boolean isBroadworksMobilityDiversionInhibitorShown() {
		return this.broadworksMobilityDiversionInhibitorShown;
	}

	public final void setBroadworksMobilityDiversionInhibitorShown(
			boolean isBroadworksMobilityDiversionInhibitorShown) {
		this.broadworksMobilityDiversionInhibitorShown = isBroadworksMobilityDiversionInhibitorShown;
	}

	public final boolean isBroadworksMobilityAnswerConfirmationShown() {
		return this.broadworksMobilityAnswerConfirmationShown;
	}

	public final void setBroadworksMobilityAnswerConfirmationShown(
			boolean isBroadworksMobilityAnswerConfirmationShown) {
		this.broadworksMobilityAnswerConfirmationShown = isBroadworksMobilityAnswerConfirmationShown;
	}
	
	public final int getXsiChannelHeartbeat() {
		return this.xsiChannelHeartbeat;
	}
	
	public final void setXsiChannelHeartbeat(int xsiChannelHeartbeat) {
		this.xsiChannelHeartbeat = xsiChannelHeartbeat;
	}
	
	/**
	 * These two flags stand apart from transferEnabled and conferenceEnabled; no method in this
	 * class combines them.
	 */
	public final boolean isXsiTransferCallEnabled() {
		return this.xsiTransferCallEnabled;
	}
	
	public final void setXsiTransferCallEnabled(boolean xsiTransferCallEnabled) {
		this.xsiTransferCallEnabled = xsiTransferCallEnabled;
	}
	
	public final boolean isXsiConferenceCallEnabled() {
		return this.xsiConferenceCallEnabled;
	}
	
	public final void setXsiConferenceCallEnabled(boolean xsiConferenceCallEnabled) {
		this.xsiConferenceCallEnabled = xsiConferenceCallEnabled;
	}

	public final boolean isBroadworksMobilityGroupPagingCallsShown() {
		return this.broadworksMobilityGroupPagingCallsShown;
	}

	public final void setBroadworksMobilityGroupPagingCallsShown(
			boolean isBroadworksMobilityGroupPagingCallsShown) {
		this.broadworksMobilityGroupPagingCallsShown = isBroadworksMobilityGroupPagingCallsShown;
	}

	public final boolean isBroadworksMobilityClickToDialCallsShown() {
		return this.broadworksMobilityClickToDialCallsShown;
	}
	
	public final void setBroadworksMobilityClickToDialCallsShown(
			boolean isBroadworksMobilityClickToDialCallsShown) {
		this.broadworksMobilityClickToDialCallsShown = isBroadworksMobilityClickToDialCallsShown;
	}

	public final boolean isBroadworksMobilityPhonesToRingShown() {
		return this.broadworksMobilityPhonesToRingShown;
	}

	public final void setBroadworksMobilityPhonesToRingShown(
			boolean isBroadworksMobilityPhonesToRingShown) {
		 this.broadworksMobilityPhonesToRingShown = isBroadworksMobilityPhonesToRingShown;
	 }
	
	public final boolean isBroadworksMobilityPersonaManagementEnabled() {
		return this.broadworksMobilityPersonaManagementEnabled;
	}

	public final void setBroadworksMobilityPersonaManagementEnabled(
			boolean isBroadworksMobilityPersonaManagementEnabled) {
		this.broadworksMobilityPersonaManagementEnabled = isBroadworksMobilityPersonaManagementEnabled;
	}

	public final boolean isCallWaitingShown() {
		return this.callWaitingShown;
	}

	public final void setCallWaitingShown(
			boolean isCallWaitingShown) {
		this.callWaitingShown = isCallWaitingShown;
	}

	public final boolean isRemoteOfficeShown() {
		return this.remoteOfficeShown;
	}

	public final void setRemoteOfficeShown(
			boolean isRemoteOfficeShown) {
		this.remoteOfficeShown = isRemoteOfficeShown;
	}

	public final boolean isCallForwardingAlwaysSShown() {
		return this.callForwardingAlwaysSShown;
	}

	public final void setCallForwardingAlwaysSShown(
			boolean isCallForwardingAlwaysSShown) {
		this.callForwardingAlwaysSShown = isCallForwardingAlwaysSShown;
	}

	public final boolean isPersonalAssistantShown() {
		return this.personalAssistantShown;
	}

	public final void setPersonalAssistantShown(
			boolean isPersonalAssistantShown) {
		this.personalAssistantShown = isPersonalAssistantShown;
	}

	public final boolean isMyTelephoneNumberShown() {
		return this.myTelephoneNumberShown;
	}

	/**
	 * Besides storing the flag, forwards it to the CallSettings singleton so both objects hold the
	 * same value; writing the field directly would skip that copy.
	 */
	public final void setMyTelephoneNumberShown(boolean isMyTelephoneNumberShown) {
		this.myTelephoneNumberShown = isMyTelephoneNumberShown;
		
		CallSettings.getInstance().setMyTelephoneNumberShown(isMyTelephoneNumberShown);
	}

	public final boolean isCallForwardingBusyESShown() {
		return this.callForwardingBusyESShown;
	}

	public final void setCallForwardingBusyESShown(
			boolean isCallForwardingBusyESShown) {
		this.callForwardingBusyESShown = isCallForwardingBusyESShown;
	}

	public final boolean isCallForwardingNotReachableEShown() {
		return this.callForwardingNotReachableEShown;
	}

	public final void setCallForwardingNotReachableEShown(
			boolean isCallForwardingNotReachableEShown) {
		this.callForwardingNotReachableEShown = isCallForwardingNotReachableEShown;
	}

	public final boolean isCallForwardingNoAnswerShown() {
		return this.callForwardingNoAnswerShown;
	}

	public final void setCallForwardingNoAnswerShown(
			boolean isCallForwardingNoAnswerShown) {
		this.callForwardingNoAnswerShown = isCallForwardingNoAnswerShown;
	}

	public final boolean isCallingLineIdDeliveryBlockingShown() {
		return this.callingLineIdDeliveryBlockingShown;
	}

	public final void setCallingLineIdDeliveryBlockingShown(
			boolean isCallingLineIdDeliveryBlockingShown) {
		this.callingLineIdDeliveryBlockingShown = isCallingLineIdDeliveryBlockingShown;
	}

	public final boolean isDoNotDisturbShown() {
		return this.doNotDisturbShown;
	}

	public final void setDoNotDisturbShown(
			boolean isDoNotDisturbShown) {
		this.doNotDisturbShown = isDoNotDisturbShown;
	}

	public final boolean isSimultaneousRingPersonalShown() {
		return this.simultaneousRingPersonalShown;
	}

	public final void setSimultaneousRingPersonalShown(
			boolean isSimultaneousRingPersonalShown) {
		this.simultaneousRingPersonalShown = isSimultaneousRingPersonalShown;
	}

	
	public final boolean isConnectedLineIdentificationPresentationShown() {
		return this.connectedLineIdentificationPresentationShown;
	}

	public final void setConnectedLineIdentificationPresentationShown(
			boolean isConnectedLineIdentificationPresentationShown) {
		this.connectedLineIdentificationPresentationShown = isConnectedLineIdentificationPresentationShown;
	}

	public final boolean isConnectedLineIdentificationRestrictionShown() {
		return this.connectedLineIdentificationRestrictionShown;
	}

	public final void setConnectedLineIdentificationRestrictionShown(
			boolean isConnectedLineIdentificationRestrictionShown) {
		this.connectedLineIdentificationRestrictionShown = isConnectedLineIdentificationRestrictionShown;
	}

	public final boolean isExtendedCallControlEnabled() {
		return extendedCallControlEnabled;
	}
	
	public final void setExtendedCallControlEnabled(boolean isExtendedCallControlEnabled) {
		this.extendedCallControlEnabled = isExtendedCallControlEnabled;
	}

	public final boolean isExtendedCallControlWindowEnabled() {
		return extendedCallControlWindowEnabled;
	}
	
	public final void setExtendedCallControlWindowEnabled(boolean isExtendedCallControlWindowEnabled) {
		this.extendedCallControlWindowEnabled = isExtendedCallControlWindowEnabled;
	}
	
	/**
	 * Case-sensitive match, unlike the transfer-type checks, so "MNO_SCF" does not count.
	 */
	public final boolean isMnoScfDeployment() {
		return "mno_scf".equals(extendedCallControlDeploymentType);
	}
	
	public final boolean isMnoScaDeployment() {
		return "mno_sca".equals(extendedCallControlDeploymentType);
	}
	
	/**
	 * Stored as given; null makes both MNO checks false.
	 */
	public final void setExtendedCallControlDeploymentType(String extendedCallControlDeploymentType){
		this.extendedCallControlDeploymentType= extendedCallControlDeploymentType;
	}
	
	public final String getExtendedCallDeviceTypeIncomingCalls() {
		return extendedCallDeviceTypeIncomingCalls;
	}
	
	public final void setExtendedCallDeviceTypeIncomingCalls(String extendedCallDeviceTypeIncomingCalls){
		this.extendedCallDeviceTypeIncomingCalls = extendedCallDeviceTypeIncomingCalls;
	}
	
	public final String getExtendedCallDeviceTypeOutgoingCalls() {
		return extendedCallDeviceTypeOutgoingCalls;
	}
	
	public final void setExtendedCallDeviceTypeOutgoingCalls(String extendedCallDeviceTypeOutgoingCalls) {
		this.extendedCallDeviceTypeOutgoingCalls = extendedCallDeviceTypeOutgoingCalls;
	}
	
	
	/**
	 * The call-type screen flags below are plain switches that all start true, with no check that
	 * at least one stays on.
	 */
	public final boolean isDefaultCallTypeShown() {
		return this.defaultCallTypeShown;
	}

	public final void setDefaultCallTypeShown(
			boolean isDefaultCallTypeShown) {
		this.defaultCallTypeShown = isDefaultCallTypeShown;
	}

	public final boolean isMobileShown() {
		return this.mobileShown;
	}

	public final void setMobileShown(
			boolean isMobileShown) {
		this.mobileShown = isMobileShown;
	}
	
	public final boolean isVoipShown() {
		return this.voipShown;
	}

	public final void setVoipShown(
			boolean isVoipShown) {
		this.voipShown = isVoipShown;
	}

	public final boolean isCallBackShown() {
		return this.callBackShown;
	}

	public final void setCallBackShown(
			boolean isCallBackShown) {
		this.callBackShown = isCallBackShown;
	}

	public final boolean isCallThroughShown() {
		return this.callThroughShown;
	}

	public final void setCallThroughShown(
			boolean isCallThroughShown) {
		this.callThroughShown = isCallThroughShown;
	}
	
	public final boolean isAlwaysAskShown() {
		return this.alwaysAskShown;
	}

	public final void setAlwaysAskShown(
			boolean isAlwaysAskShown) {
		this.alwaysAskShown = isAlwaysAskShown;
	}
	
	public final boolean isCallsCircuitSwitchedEnabled() {
		return this.callsCircuitSwitchedEnabled;
	}

	public final void setCallsCircuitSwitchedEnabled(
			boolean isCallsCircuitSwitchedEnabled) {
		this.callsCircuitSwitchedEnabled = isCallsCircuitSwitchedEnabled;
	}
	
	public final void setCodecs(ArrayList<String> codecsArray){
		codecs = codecsArray;
	}
	
	public final void setSecondaryCodecs(ArrayList<String> codecsArray){
		secondaryCodecs = codecsArray;
	}

	public final boolean isXsiCacheEnabled() {
		return xsiCacheEnabled;
	}

	public final void setXsiCacheEnabled(boolean isXsiCacheEnabled) {
		this.xsiCacheEnabled = isXsiCacheEnabled;
	}
	
	/**
	 * The four source setters each change one flag; the change shows up on the next
	 * getDirectoryTypes call, which rebuilds its list every time.
	 */
	public final void setEnterpriseSourceEnabled(boolean isEnterpriseSourceEnabled) {
		this.enterpriseSourceEnabled = isEnterpriseSourceEnabled;
	}	

	public final void setEnterpriseCommonSourceEnabled(boolean isEnterpriseCommonSourceEnabled) {
		this.enterpriseCommonSourceEnabled = isEnterpriseCommonSourceEnabled;
	}	
	
	public final void setPersonalSourceEnabled(boolean isPersonalSourceEnabled) {
		this.personalSourceEnabled = isPersonalSourceEnabled;
	}	

	public final void setGroupCommonSourceEnabled(boolean isGroupCommonSourceEnabled) {
		this.groupCommonSourceEnabled = isGroupCommonSourceEnabled;
	}	
	
	
	/**
	 * Builds a new list on every call in a fixed order: enterprise, personal, enterprise common,
	 * group common. With the defaults it holds only ENTERPRISE; with every source off it is empty,
	 * not null.
	 */
	public final List<DirectoryType> getDirectoryTypes() {		
		final List<DirectoryType> dirTypes = new ArrayList<DirectoryType>();
		
		if (this.enterpriseSourceEnabled) {
			dirTypes.add(DirectoryType.ENTERPRISE);
		}
		
		if (this.personalSourceEnabled) {
			dirTypes.add(DirectoryType.PERSONAL);
		}
				
		if (this.enterpriseCommonSourceEnabled) {
			dirTypes.add(DirectoryType.ENTERPRISE_COMMON);
		}
		
		if (this.groupCommonSourceEnabled) {
			dirTypes.add(DirectoryType.GROUP_COMMON);
		}
		
		return dirTypes;
	}

	public final int getXsiSearchDelay() {
		return xsiSearchDelay;
	}

	public final void setXsiSearchDelay(int xsiSearchDelay) {
		this.xsiSearchDelay = xsiSearchDelay;
	}

	public final int getXsiMinimalSearchStringLength() {
		return xsiMinimalSearchStringLength;
	}

	public final void setXsiMinimalSearchStringLength(
			int xsiMininalSearchStringLength) {
		this.xsiMinimalSearchStringLength = xsiMininalSearchStringLength;
	}

	public final boolean isShowSortOrder() {
		return showSortOrder;
	}

	public final void setShowSortOrder(boolean showSortOrder) {
		this.showSortOrder = showSortOrder;
	}

	public final String getSortOrder() {
		return sortOrder;
	}

	public final void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public final boolean isShowDisplayOrder() {
		return showDisplayOrder;
	}

	public final void setShowDisplayOrder(boolean showDisplayOrder) {
		this.showDisplayOrder = showDisplayOrder;
	}

	public final String getDisplayOrder() {
		return displayOrder;
	}

	public final void setDisplayOrder(String displayOrder) {
		this.displayOrder = displayOrder;
	}

	public final boolean isShowShortNames() {
		return showShortNames;
	}

	public final void setShowShortNames(boolean showShortNames) {
		this.showShortNames = showShortNames;
	}

	public final String getShortNames() {
		return shortNames;
	}

	public final void setShortNames(String shortNames) {
		this.shortNames = shortNames;
	}

	/**
	 * Exact, case-sensitive match: the default "automatic" gives true, and null or any other word,
	 * such as "Automatic", gives false.
	 */
	public final boolean isContactCardSyncAutomatic(){
		return "automatic".equals(contactCardSyncFrom);	
	}

	public final void setContactCardSyncFrom(String contactCardSyncFrom){
		this.contactCardSyncFrom = contactCardSyncFrom;	
	}

	public final void setCheckDeviceEmergencyNumbers(boolean checkDeviceEmergencyNumbers) {
		this.checkDeviceEmergencyNumbers = checkDeviceEmergencyNumbers;
	}	
	
	/**
	 * Decides whether a dialled number is an emergency number, preferring the provisioned list.
	 * Example: with the list ["112"], input "1 12" is stripped to "112" and matches; with the
	 * device check on, a number absent from the list can still match through the platform.
	 */
	public final boolean isEmergencyNumber(final String number) {
		
		// With no number or no provisioned list there is nothing to compare, so the platform
		// answer is used even when checkDeviceEmergencyNumbers is false.
		if (TextUtils.isEmpty(number) || emergencyNumbers == null || emergencyNumbers.isEmpty()) {
			return PhoneNumberUtils.isEmergencyNumber(number);
		}
		
		boolean found = false;
		// stripSeparators drops characters that are not dialable, so spaces and dashes in the
		// typed number do not block a match; the provisioned entries are compared as stored.
		final String cleanNumber = PhoneNumberUtils.stripSeparators(number);
		
		for (String emNum : emergencyNumbers) {
			// Compares without case, so letters in provisioned entries match either case; the loop
			// stops at the first hit.
			if (cleanNumber.equalsIgnoreCase(emNum)) {
				found = true;
				break;
			}
		}
		
		// The platform is asked only after a miss and only when device numbers are allowed; it
		// gets the number as typed, not the stripped copy.
		if (!found && checkDeviceEmergencyNumbers && PhoneNumberUtils.isEmergencyNumber(number)) {
			found = true;
		}
		
		return found;
	}	
	
	/**
	 * Replaces the list reference; passing null or an empty list makes isEmergencyNumber fall back
	 * to the platform check.
	 */
	public final void setEmergencyNumbers(ArrayList<String> emergencyNumbersArray){
		emergencyNumbers = emergencyNumbersArray;
	}
	
	/**
	 * Three cases: "always" shows the dialog every time, "one-time" shows it until the caller
	 * reports it accepted, and null, empty or any other word never shows it. Example: "one-time"
	 * with accepted true gives false.
	 */
	public final boolean shouldShowEmergencyDialog(boolean isOneTimeEmergencyDialogAccepted){
		return !TextUtils.isEmpty(showDialog) && 
				("always".equals(showDialog) 
						|| ("one-time".equals(showDialog)
								&& !isOneTimeEmergencyDialogAccepted));
	}
	
	public final String getDialingBehavior(){		
		return dialingBehavior;
	}	
	
	public final void setShowDialog(String showDialog){
		this.showDialog = showDialog;	
	}

	public final void setDialingBehavior(String dialingBehavior){
		this.dialingBehavior = dialingBehavior;
	}
	
	/**
	 * The SIP connection setters below store their values unchanged; none of them checks a port or
	 * host.
	 */
	public final void setSipProfileName(String name)
	{
        this.sipProfileName = name;
	}
	
	
	public final void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}
	
	public final void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}
	
	public final void setDnsEnabled(boolean isDnsEnabled)
	{
		this.dnsEnabled = isDnsEnabled;
	}

	public final void setDnsRecordName(String recordName)
	{
		this.dnsRecordName = recordName;
	}
	
	
	public final void setRegisterHost(String registerHost)
	{
		this.registerHost = registerHost;
	}
	
	/**
	 * Fixes the port at 5060, the standard SIP port; sipPort has no other setter in this class.
	 */
	public final void useDefaultSipPort(){
		this.sipPort = 5060;
	}
	
	public final void setLocalPort(int localPort)
	{
		this.localPort = localPort;
	}
	
	public final void setDomain(String domain)
	{
        this.domain = domain;
	}
	
	public final void setConnectType(String connectType)
	{
		this.connectType = connectType;
	}
	
	public final void setRcsTelUri(boolean rcsTelUri)
	{
		this.rcsTelUri = rcsTelUri;
	}
	
	public final void setSipUserAgent(String sipUserAgent)
	{
        this.sipUserAgent = sipUserAgent;
	}
	
	public final void setRealm(String realm)
	{
        this.realm = realm;
	}

	
	public final void setSipOptionOne(boolean set_value)
	{
        this.sipOptionOneFlag = set_value;
	}

	public final void setSipOptionTwo(boolean set_value)
	{
        this.sipOptionTwoFlag = set_value;
	}
	public final void setSipOptionEight(boolean set_value)
	{
        this.sipOptionEight = set_value;
	}
	
	public final void setSipOptionThree(boolean set_value)
	{
        this.sipOptionThreeFlag = set_value;
	}

	public final void setSipOptionFour(boolean set_value)
	{
        this.sipOptionFour = set_value;
	}
	
	public final void setSipOptionFive(boolean set_value)
	{
        this.sipOptionFive = set_value;
	}
	
	public final void setSipOptionSix(boolean set_value)
	{
        this.sipOptionSix = set_value;
	}
	
	public final void setSipOptionSeven(boolean set_value)
	{
        this.sipOptionSeven = set_value;
	}
	
	public final void setIcsiReference(String icsiRef)
	{
        this.icsiReference = icsiRef;
	}
	
	public final void setIariReference(String iariRef)
	{
        this.iariReference = iariRef;
	}

	public final void setTags(String tags)
	{
        this.tags = tags;
	}

	/**
	 * Together with setSipPassword this decides hasSipCredentials, where an empty string counts
	 * the same as null.
	 */
	public final void setSipUserName(String sipUserName){
		this.sipUserName = sipUserName;
	}
	
	public final void setSipPassword(String sipPassword){
		this.sipPassword = sipPassword;
	}
	
	public final void setPhoneNumber(String phoneNumber){
		this.phoneNumber = phoneNumber;
	}
	
	public final void setXsiRoot(String xsiRoot){
		this.xsiRoot = xsiRoot;
	}	

	public final void setVoicemailCenterNumber(String voicemailCenterNumber){
		this.voicemailCenterNumber = voicemailCenterNumber;
	}
	
	/**
	 * Turning transfer off hides both transfer kinds whatever transferType holds.
	 */
	public final void setTransferEnabled(boolean value) {
		this.transferEnabled = value;

	}
	
	/**
	 * Stored as given; case is ignored later, when the transfer checks read it.
	 */
	public final void setTransferType(String type) {
		this.transferType = type;

	}
	
	public final void setCircuitSwitchEnabled(boolean value){
		this.circuitSwitchEnabled = value;
	}
	
	public final void setCallParkEnabled(boolean value){
		this.callParkEnabled = value;
	}	
	
	/**
	 * Read by isConferenceAvailable, where a value of just "sip:", in any case, counts as no URI.
	 */
	public final void setConferenceServiceUri(String conferenceServiceUri){
		this.conferenceServiceUri = conferenceServiceUri;
	}

	public final String getDomain() {
		return domain;
	}

	public final String getSipUserAgent() {
		return sipUserAgent;
	}

	public final boolean isSipOptionOne() {
		return sipOptionOneFlag;
	}
	public final boolean isSipOptionTwo() {
		return sipOptionTwoFlag;
	}
	public final boolean isSipOptionEight() {
		return sipOptionEight;
	}

	public final boolean isSipOptionThree() {
		return sipOptionThreeFlag;
	}

	public final boolean isSipOptionFour() {
		return sipOptionFour;
	}

	public final boolean isSipOptionFive() {
		return sipOptionFive;
	}

	public final boolean isSipOptionSix() {
		return sipOptionSix;
	}
	
	public final String getSipUserName() {
		return sipUserName;
	}

	public final String getPhoneNumber() {
		return phoneNumber;
	}

	public final String getXsiRoot() {
		return xsiRoot;
	}
	
	public final String getVoicemailCenterNumber() {
		return voicemailCenterNumber;
	}

	public final boolean isTransferEnabled() {
		return transferEnabled;
	}
	
	/**
	 * Blind transfer needs transfer enabled and a type of "blind" or "full", compared without
	 * case; example: "FULL" gives true, "talk-first" gives false.
	 */
	public final boolean isBlindTransferAvailable() {
		return transferEnabled
				&& ("blind".equalsIgnoreCase(transferType) || "full".equalsIgnoreCase(transferType));
	}

	/**
	 * Mirror of the blind check: "talk-first" or "full" qualify, so "full" is the one type that
	 * allows both.
	 */
	public final boolean isTalkFirstTransferAvailable() {
		return transferEnabled
				&& ("talk-first".equalsIgnoreCase(transferType) || "full"
						.equalsIgnoreCase(transferType));
	}
	
	public final boolean isCircuitSwitchEnabled() {
		return circuitSwitchEnabled;
	}

	public final boolean isCallParkEnabled() {
		return callParkEnabled;
	}

	public final boolean isSecurityClassificationEnabled() {
		return securityClassificationEnabled;
	}
	
	public final void setSecurityClassificationEnabled(boolean isSecurityClassificationEnabled) {
		securityClassificationEnabled = isSecurityClassificationEnabled;
	}

	public final boolean isCallsRecordingEnabled() {
		return callsRecordingEnabled;
	}
	
	public final void setCallsRecordingEnabled(boolean isCallsRecordingEnabled) {
		callsRecordingEnabled = isCallsRecordingEnabled;
	}
	
	public final String getChatType() {
		return chatType;
	}
	
	public final void setChatType(String chattype) {
		chatType = chattype;
	}

	public final boolean isDefaultOptionOne() {
		return defaultOptionOne;
	}
	
	public final void setDefaultOptionOne(boolean defaultValue) {
		defaultOptionOne = defaultValue;
	}

	public final boolean isDefaultOptionTwo() {
		return defaultOptionTwo;
	}
	
	public final void setDefaultOptionTwo(boolean defaultValue) {
		defaultOptionTwo = defaultValue;
	}	
	
	public final boolean isDefaultOptionThree() {
		return defaultOptionThree;
	}
	
	public final void setDefaultOptionThree(boolean defaultValue) {
		defaultOptionThree = defaultValue;
	}
	

	/**
	 * Both name and password must be non-empty; null and "" count alike, so a name without a
	 * password gives false.
	 */
	public final boolean hasSipCredentials() {
		return !TextUtils.isEmpty(sipUserName)
				&& !TextUtils.isEmpty(sipPassword);
	}

	/**
	 * Same rule for XMPP; setXmppUserName ignores empty input, so an earlier non-empty name can
	 * keep this true after a blank provisioned value.
	 */
	public final boolean hasXmppCredentials() {
		return !TextUtils.isEmpty(xmppUserName)
				&& !TextUtils.isEmpty(xmppPassword);
	}

// BEGIN CHAT

	public final void setXmppUserName(String xmppUserName) {
		// Empty or null input is ignored and keeps the earlier name; otherwise the name is
		// lowercased with Locale.ROOT so the result does not depend on the device language.
		// Example: "User@Host" is stored as "user@host".
		if (!TextUtils.isEmpty(xmppUserName)) {
			this.xmppUserName = xmppUserName.toLowerCase(Locale.ROOT);
		}
	}

	public final void setXmppPassword(String xmppPassword) {
		this.xmppPassword = xmppPassword;
	}
	
	public final void setXmppDomain(String domain) {
		// Stores the domain, then reconciles it with the stored XMPP user name, so setXmppUserName
		// must run first for the name to take part. Examples: name "u1" with domain "host1"
		// becomes "u1@host1"; name "u1@host1/desk" with an empty domain sets the domain to
		// "host1".
		this.xmppDomain = domain;

		// part of the user name before the last "@"
		String user;
		if (xmppUserName == null) {
			user = null;
		} else {
			int atIndex = xmppUserName.lastIndexOf("@");
			// A name with no "@", or one starting with "@", gives an empty user part, which the
			// steps below treat as a bare name; for "@host1" the user is "" because atIndex is 0.
			user = atIndex <= 0 ? "" : xmppUserName.substring(0, atIndex);
		}

		// part of the user name after the last "@", without a resource
		String service;
		if (xmppUserName == null) {
			service = null;
		} else {
			int atIndex = xmppUserName.lastIndexOf("@");
			if (atIndex + 1 > xmppUserName.length()) {
				service = "";
			} else {
				int slashIndex = xmppUserName.indexOf("/");
				// A slash counts as the start of a resource only when it follows the last "@"; for
				// "u1@host1/desk" the service is "host1", while a slash before the "@" stays in
				// the user part.
				if (slashIndex > 0 && slashIndex > atIndex) {
					service = xmppUserName.substring(atIndex + 1, slashIndex);
				} else {
					service = xmppUserName.substring(atIndex + 1);
				}
			}
		}

		// With a domain given, only a bare name is changed, and any resource on it is dropped:
		// "u1/desk" with domain "host1" becomes "u1@host1". A name that already has a user part
		// keeps its own host even when that host differs from the new domain.
		if (!TextUtils.isEmpty(domain)) {
			if (TextUtils.isEmpty(user)) {
				xmppUserName = service + "@" + domain;
			}
		} else {
			// With no domain given, the domain is taken from the name's host part; a bare name
			// leaves the domain empty, as passed.
			if (!TextUtils.isEmpty(user)) {
				xmppDomain = service;
			}
		}
	}

	public final void setXmppResource(String resource) {
		this.xmppResource = resource;
	}
	
	public final void setXmppEnabled(boolean enabled) {
		this.xmppEnabled = enabled;
	}

	public final void setXmppSecurityLevel(String xmppSecurityLevel) {
		this.xmppSecurityLevel = xmppSecurityLevel;
	}
	
	public final void setXmppOptionOne(boolean enabled) {
		this.xmppOptionOne = enabled;
	}

	public final void setXmppOptionTwo(boolean enabled) {
		this.xmppOptionTwo = enabled;
	}

	public final void setXmppOptionThree(boolean enabled) {
		this.xmppOptionThree = enabled;
	}

	public final void setXmppOptionFour(boolean enabled) {
		this.xmppOptionFour = enabled;
	}
	
	public final boolean isSelfSignedCertificateEnabled() {
		return selfSignedCertificateEnabled;
	}
	
	public final void setSelfSignedCertificateEnabled(boolean selfSignedCertificateEnabled) {
		this.selfSignedCertificateEnabled = selfSignedCertificateEnabled;
	}
	
	public final boolean isUseDomainForSSLValidation() {
		return useDomainForSSLValidation;
	}

	public final void setUseDomainForSSLValidation(boolean useDomainForSSLValidation) {
		this.useDomainForSSLValidation = useDomainForSSLValidation;
	}

	public final void setXmppOptionFive(boolean enabled) {
		this.xmppOptionFive = enabled;
	}

	public final void setKeepAliveIntervalSec(int keep_alive_interval_sec) {
		this.keepAliveIntervalSec = keep_alive_interval_sec;
	}

	/**
	 * Returns the name as adjusted by setXmppDomain, so it can differ from what setXmppUserName
	 * received.
	 */
	public final String getXmppUserName() {
		return this.xmppUserName;
	}

	public final String getXmppPassword() {
		return this.xmppPassword;
	}

	/** The port the server provisions, else 5222, the standard XMPP client port. */
	public final int getXmppPort() {
		return this.xmppPort;
	}

	/** The host the server provisions for XMPP; empty means the XMPP domain itself. */
	public final String getXmppHost() {
		return this.xmppHost;
	}

	public final String getXmppDomain() {
		return this.xmppDomain;
	}

	public final String getXmppResource() {
		return this.xmppResource;
	}
	
	public final boolean isXmppEnabled() {
		return this.xmppEnabled;
	}

	public final String getXmppSecurityLevel() {
		return this.xmppSecurityLevel;
	}
	
	public final boolean isXmppOptionOne() {
		return this.xmppOptionOne;
	}

	public final boolean isXmppOptionTwo() {
		return this.xmppOptionTwo;
	}
	
	public final boolean isXmppOptionThree() {
		return this.xmppOptionThree;
	}

	public final boolean isXmppOptionFour() {
		return this.xmppOptionFour;
	}

// END CHAT
	
	public final boolean isConferenceAvailable() {
		// Conference is available when enabled and either the room type is "UVS" or a conference
		// URI other than an empty one or a bare "sip:" is set. Example: conferenceEnabled true,
		// room type "Meet-me" and URI "sip:" give false; the same with room type "UVS" gives true.
		return conferenceEnabled && ("UVS".equalsIgnoreCase(myRoomType) || (!TextUtils
				.isEmpty(conferenceServiceUri) && !"sip:"
				.equalsIgnoreCase(conferenceServiceUri)));
	}
	
	public final boolean isCustomPresenceRulesEnabled(){
		return customPresenceRulesEnabled;
	}
	
	public final void setCustomPresenceRulesEnabled(boolean areCustomPresenceRulesEnabled){		
		customPresenceRulesEnabled = areCustomPresenceRulesEnabled;
	}
	
	public final boolean isRoomsEnabled(){
		return roomsEnabled;
	}
	
	public final void setRoomsEnabled(boolean areRoomsEnabled){		
		roomsEnabled = areRoomsEnabled;
	}
	
	/**
	 * My room needs both its own flag and the rooms switch; turning rooms off hides it whatever
	 * myRoomEnabled holds.
	 */
	public final boolean isMyRoomAvailable(){
		return myRoomEnabled && roomsEnabled;
	}
	
	public final void setMyRoomEnabled(boolean isMyRoomEnabled){		
		myRoomEnabled = isMyRoomEnabled;
	}
	
	public final int getPageSize(){	
		return pageSize;
	}
	
	/**
	 * Stored unchecked, so a zero or negative size reaches callers as given.
	 */
	public final void setPageSize(int size){
		pageSize = size;
	}
	
	/**
	 * Same gating as my room, but project rooms start off, so both flags must be on to get true.
	 */
	public final boolean isProjectRoomsAvailable(){
		return projectRoomsEnabled && roomsEnabled;
	}
	
	public final void setProjectRoomsEnabled(boolean areProjectRoomsEnabled){
		projectRoomsEnabled = areProjectRoomsEnabled;
	}
	
	public final void setCreateProjectRooms(boolean createProjectRooms){
		this.createProjectRooms = createProjectRooms;
	}
	
	public final boolean isAutodetectMeetmeConference(){
		return autodetectMeetmeConference;
	}
	
	public final void setAutodetectMeetmeConference(boolean autodetectMeetmeConference){
		this.autodetectMeetmeConference = autodetectMeetmeConference;
	}
	
	public final boolean isMyRoomMediaAudio(){
		return "audio".equals(myRoomMediaType);
	}
	
	public final void setMyRoomMediaType(String myRoomMediaType){
		this.myRoomMediaType = myRoomMediaType;
	}
	
	public final String getMyRoomType(){
		return myRoomType;
	}
	
	/**
	 * Normalizes the provisioned word, ignoring case: "uvs" becomes "UVS", "MeetMe" becomes
	 * "Meet-me", and null or anything else becomes "Other", so getMyRoomType returns one of three
	 * values once this has run.
	 */
	public final void setMyRoomType(String myRoomType){
		if ("UVS".equalsIgnoreCase(myRoomType)) {
			this.myRoomType = "UVS";
		} else if ("meetme".equalsIgnoreCase(myRoomType)) {
			this.myRoomType = "Meet-me";
		} else {
			this.myRoomType = "Other";
		}
	}
	
	public final String getDefaultMyRoomBridge(){
		return defaultMyRoomBridge;
	}
	
	public final void setDefaultMyRoomBridge(String defaultMyRoomBridge){
		this.defaultMyRoomBridge = defaultMyRoomBridge;
	}
	
	public final String getMyRoomConferenceTitle(){
		return myRoomConferenceTitle;
	}
	
	public final void setMyRoomConferenceTitle(String myRoomConferenceTitle){
		this.myRoomConferenceTitle = myRoomConferenceTitle;
	}
	
	public final boolean isGuestClientSupportEnabled(){
		return guestClientSupportEnabled;
	}
	
	public final void setGuestClientSupportEnabled(boolean isGuestClientSupportEnabled){
		this.guestClientSupportEnabled = isGuestClientSupportEnabled;
	}
	
	public final String getGuestClientUri(){
		return guestClientUri;
	}
	
	public final void setGuestClientUri(String guestClientUri){
		this.guestClientUri = guestClientUri;
	}
	
	public final String getGuestClientDomain(){
		return guestClientDomain;
	}
	
	public final void setGuestClientDomain(String guestClientDomain){
		this.guestClientDomain = guestClientDomain;		
	}
	
	/**
	 * Starts false; applyClientSettings reads it through isCallCenterEnabled as the fallback for
	 * an absent key.
	 */
	private boolean callCenterEnabled;
	
	public final boolean isCallCenterEnabled(){
		return callCenterEnabled;
	}
	
	public final void setCallCenterEnabled(boolean isCallCenterEnabled){
		this.callCenterEnabled = isCallCenterEnabled;		
	}
	
// BEGIN UPDATE EMERGENCY LOCATION
	
	public final boolean isUpdateEmergencyLocationEnabled() {
		return updateEmergencyLocationEnabled;
	}
	
	public final void setUpdateEmergencyLocationEnabled(boolean isUpdateEmergencyLocationEnabled) {
		this.updateEmergencyLocationEnabled = isUpdateEmergencyLocationEnabled;
	}
	
	/**
	 * Returned as stored, starting at 900; no unit or range is enforced here.
	 */
	public final int getUpdateEmergencyLocationVerificationTimeout() {
		return updateEmergencyLocationVerificationTimeout;
	}
	
	public final void setUpdateEmergencyLocationVerificationTimeout(int updateEmergencyLocationVerificationTimeout) {
		this.updateEmergencyLocationVerificationTimeout = updateEmergencyLocationVerificationTimeout;
	}
	
	public final String getUpdateEmergencyLocationURL() {
		return updateEmergencyLocationURL;
	}
	
	public final void setUpdateEmergencyLocationURL(String updateEmergencyLocationURL) {
		this.updateEmergencyLocationURL = updateEmergencyLocationURL;
	}
	
	public final boolean isEnableUpdateEmergencyLocationAtLogin() {
		return this.enableUpdateEmergencyLocationAtLogin;
	}
	
	public final void setEnableUpdateEmergencyLocationAtLogin(boolean enableUpdateEmergencyLocationAtLogin) {
		this.enableUpdateEmergencyLocationAtLogin = enableUpdateEmergencyLocationAtLogin;
	}
	
	public final boolean isUpdateEmergencyLocationRequired() {
		return this.updateEmergencyLocationRequired;
	}
	
	public final void setUpdateEmergencyLocationRequired(boolean updateEmergencyLocationRequired) {
		this.updateEmergencyLocationRequired = updateEmergencyLocationRequired;
	}
	
	public final String getUpdateEmergencyLocationRecurring() {
		return this.updateEmergencyLocationRecurring;
	}
	
	public final void setUpdateEmergencyLocationRecurring(String updateEmergencyLocationRecurring) {
		this.updateEmergencyLocationRecurring = updateEmergencyLocationRecurring;
	}
	
// END UPDATE EMERGENCY LOCATION

	public final boolean isEmergencyDialCsFirst() {
		// Matched without case, so "CS-First" counts; a null sequence, or any word other than the
		// two checked, leaves this and isEmergencyDialVoipOnly both false.
		return "cs-first".equalsIgnoreCase(emergencyDialSequence);
	}
	
	public final boolean isEmergencyDialVoipOnly() {
		return "voip-only".equalsIgnoreCase(emergencyDialSequence);
	}
	
	public final void setEmergencyDialSequence(String emergencyDialSequence) {
		this.emergencyDialSequence = emergencyDialSequence;
	}

// BEGIN SCREEN SHARING

	public final boolean isScreenSharingEnabled() {
		return screenSharingEnabled;
	}
	
	public final void setScreenSharingEnabled(boolean isScreenSharingEnabled) {
		this.screenSharingEnabled = isScreenSharingEnabled;
	}
	
	public final void setScreenSharingAddress(String screenSharingAddress) {
		this.screenSharingAddress = screenSharingAddress;
	}
	
// END SCREEN SHARING

	private long vCardInterval;
	
	/**
	 * Stored as given; the field starts at 0 because it has no initializer.
	 */
	public final void setVCardInterval(long vCardInterval){
		this.vCardInterval = vCardInterval;
	}
	
	public final long getVCardInterval(){
		return this.vCardInterval;
	}
	
	public final void setUpdateLocationAtWill(boolean isUpdateLocationAtWill){
		this.updateLocationAtWill = isUpdateLocationAtWill;
	}
	
	public final boolean isUpdateLocationAtWill(){
		return this.updateLocationAtWill;
	}
		
	public final void setBasicAuthEnabled(boolean isBasicAuthEnabled){
		this.basicAuthEnabled = isBasicAuthEnabled;
	}
	
	public final boolean isBasicAuthEnabled(){
		return this.basicAuthEnabled;
	}
	
	public final void setPnEnabled(boolean arePNEnabled){
		this.pnEnabled = arePNEnabled;
	}
	
	public final boolean isPnEnabled(){
		return this.pnEnabled;
	}
	
	public final void setMwiEnabled(boolean areMWIEnabled){
		this.mwiEnabled = areMWIEnabled;
	}
	
	public final boolean isMwiEnabled(){
		return this.mwiEnabled;
	}
	
	public final void setRejectWithXsiMode(String rejectWithXSIMode){
		this.rejectWithXsiMode = rejectWithXSIMode;
	}
	
	/**
	 * Moves rejectMode from its start value 1 to 2; calling it again changes nothing.
	 */
	public final void enableRejectMode(){
		this.rejectMode = 2;
	}
		
	public final boolean isVoipModeEnabled(){
		return this.voipModeEnabled;
	}
	
	public final void setVoipModeEnabled(boolean isVoipModeEnabled){
		this.voipModeEnabled = isVoipModeEnabled;
	}

	public final String getVoipOverCellularState(){
		return this.voipOverCellularState;
	}

	public final void setVoipOverCellularState(String voipOverCellularState){
		this.voipOverCellularState = voipOverCellularState;
	}

	public final void setPnForChatEnabled(boolean arePNforChatEnabled){
		this.pnForChatEnabled = arePNforChatEnabled;
	}
	
	public final boolean isPnForChatEnabled(){
		return this.pnForChatEnabled;
	}

	public final String getUmsHttpSRVName() {
		return umsHttpSRVName;
	}

	public final void setUmsHttpSRVName(String umsHttpSRVName) {
		this.umsHttpSRVName = umsHttpSRVName;
	}

	public final String getUmsHttpDomainAddress() {
		return umsHttpDomainAddress;
	}

	public final void setUmsHttpDomainAddress(String umsHttpDomainAddress) {
		this.umsHttpDomainAddress = umsHttpDomainAddress;
	}
	
	public final boolean isUmsHttpHostUseSsl() {
		return umsHttpHostUseSsl;
	}

	public final void setUmsHttpHostUseSsl(boolean umsHttpHostUseSsl) {
		this.umsHttpHostUseSsl = umsHttpHostUseSsl;
	}

	public final String getUmsHttpSslPeerVerifyName() {
		return umsHttpSslPeerVerifyName;
	}

	public final void setUmsHttpSslPeerVerifyName(String umsHttpSslPeerVerifyName) {
		this.umsHttpSslPeerVerifyName = umsHttpSslPeerVerifyName;
	}
	
	public final int getHistoryRetentionDays(){
		return this.historyRetentionDays;
	}

	/**
	 * Stores one less than the argument: 30 is read back as 29 and 1 as 0; there is no lower
	 * bound, so 0 gives -1.
	 */
	public final void setHistoryRetentionDays(int retentionDays){
		this.historyRetentionDays = retentionDays - 1;
	}
	
	public final void setDefaultSubTab(String defaultSubTab){
		this.defaultSubTab = defaultSubTab;
	}
	
	public final String getDefaultSubTab(){
		return this.defaultSubTab;
	}
	
	public final String getXsiRootPath() {
		return xsiRootPath;
	}

	/**
	 * The parameter is named xsiRoot but the value goes to the path field; getXsiRoot is
	 * unaffected.
	 */
	public final void setXsiRootPath(String xsiRoot) {
		this.xsiRootPath = xsiRoot;
	}

	public final String getXsiActionsPath() {
		return xsiActionsPath;
	}

	public final void setXsiActionsPath(String xsiActionsPath) {
		this.xsiActionsPath = xsiActionsPath;
	}

	public final String getXsiEventsPath() {
		return xsiEventsPath;
	}

	public final void setXsiEventsPath(String xsiEventsPath) {
		this.xsiEventsPath = xsiEventsPath;
	}
	
	public final void setHiraganaNamesEnabled(boolean areHiraganaNamesEnabled){
		this.hiraganaNamesEnabled = areHiraganaNamesEnabled;
	}
	
	public final boolean isHiraganaNamesEnabled(){
		return this.hiraganaNamesEnabled;
	}	
	
	public final void setContactTitleEnabled(boolean isContactTitleEnabled){
		this.contactTitleEnabled = isContactTitleEnabled;
	}
	
	public final boolean isContactTitleEnabled(){
		return this.contactTitleEnabled;
	}
	
	public final void setContactDepartmentEnabled(boolean isContactDepartmentEnabled){
		this.contactDepartmentEnabled = isContactDepartmentEnabled;
	}
	
	public final boolean isContactDepartmentEnabled(){
		return this.contactDepartmentEnabled;
	}
	
	public final void setGroupIdEnabled(boolean isGroupIdEnabled){
		this.groupIdEnabled = isGroupIdEnabled;
	}
	
	public final boolean isGroupIdEnabled(){
		return this.groupIdEnabled;
	}
	
	public final boolean isPresenceAggregationEnabled(){
		return presenceAggregationEnabled;
	}
	
	public final void setPresenceAggregationEnabled(boolean isPresenceAggregationEnabled){
		presenceAggregationEnabled = isPresenceAggregationEnabled;
	}
	
	public final String getHelpUrl(){
		return this.helpUrl;
	}
	
	public final void setHelpUrl(String helpUrl){
		this.helpUrl = helpUrl;
	}

	// Provisioned flags that have no field above.
	private boolean voipModeSwitchEnabled = false;
	/**
	 * These flags have getters but no setters; applyClientSettings is the one place that changes
	 * them.
	 */
	private boolean anywhereDialogEnabled = false;
	private boolean idleXmppLogoutEnabled = false;
	private boolean contactUpdateEnabled = false;
	private boolean huntGroupNameEnabled = false;
	private boolean testCallControlsEnabled = false;
	private boolean pushForVoipModeOnly = false;
	private boolean callPullEnabled = false;

	public final boolean isCallPullEnabled() {
		return callPullEnabled;
	}

	public final boolean isVoipModeSwitchEnabled() {
		return voipModeSwitchEnabled;
	}

	public final boolean isAnywhereDialogEnabled() {
		return anywhereDialogEnabled;
	}

	public final boolean isIdleXmppLogoutEnabled() {
		return idleXmppLogoutEnabled;
	}

	public final boolean isContactUpdateEnabled() {
		return contactUpdateEnabled;
	}

	public final boolean isHuntGroupNameEnabled() {
		return huntGroupNameEnabled;
	}

	public final boolean areTestCallControlsEnabled() {
		return testCallControlsEnabled;
	}

	public final boolean isPushForVoipModeOnly() {
		return pushForVoipModeOnly;
	}

	/**
	 * UMS (message history and chat push) is used when the server names its address or SRV name.
	 */
	public final boolean isUmsEnabled() {
		// Either value alone is enough; applyClientSettings only ever sets the domain address, so
		// the SRV name has to come from setUmsHttpSRVName.
		return !TextUtils.isEmpty(umsHttpDomainAddress) || !TextUtils.isEmpty(umsHttpSRVName);
	}

	/**
	 * Fills the settings from the client settings the server provisions at login, keyed by
	 * setting name. Keys that are absent leave the default; booleans are "true"/"false".
	 */
	public final void applyClientSettings(Map<String, String> values) {
		// A null map changes nothing; every setting keeps its value.
		if (values == null) {
			return;
		}
		// Every lookup passes the current value as its fallback, so a key that is absent leaves
		// that setting untouched. Re-applying the same map leaves most settings as they were; the
		// test numbers are the exception, since each pass appends them again.
		ClientSettingsReader in = new ClientSettingsReader(values);
		setXmppEnabled(in.bool("xmppEnabled", xmppEnabled));
		// Must come before setXmppDomain: that setter splits the stored name, so swapping the two
		// calls would reconcile the domain against the previous name.
		setXmppUserName(in.text("xmppUserName", xmppUserName));
		setXmppPassword(in.text("xmppPassword", xmppPassword));
		setXmppResource(in.text("xmppResource", xmppResource));
		// Passing the current domain as fallback still runs the reconciliation, so a bare
		// provisioned name gains the existing domain even when the map has no xmppDomain key.
		setXmppDomain(in.text("xmppDomain", xmppDomain));
		// Assigned straight to the field because this class has no setter for the XMPP host.
		xmppHost = in.text("xmppHost", xmppHost);
		try {
			// The current port is turned into text as the fallback, so one parse covers both
			// cases; example: "5223" gives 5223, while "abc" or a null value throws
			// NumberFormatException and the catch keeps the old port.
			xmppPort = Integer.parseInt(in.text("xmppPort", String.valueOf(xmppPort)));
		} catch (NumberFormatException e) {
			// A port that is not a number keeps the previous value.
		}
		setChatType(in.text("chatType", chatType));
		// Only the address is read from the map; the UMS SRV name and peer verify name have no key
		// here and keep their values.
		setUmsHttpDomainAddress(in.text("umsAddress", umsHttpDomainAddress));
		// Booleans go through Boolean.parseBoolean: "true" in any case is true, and any other
		// text, such as "yes" or "1", is false.
		setUmsHttpHostUseSsl(in.bool("umsUseSsl", umsHttpHostUseSsl));
		setPnEnabled(in.bool("pushEnabled", pnEnabled));
		setPnForChatEnabled(in.bool("chatPushEnabled", pnForChatEnabled));
		setMwiEnabled(in.bool("mwiEnabled", mwiEnabled));
		setCustomPresenceRulesEnabled(in.bool("customPresenceRulesEnabled", customPresenceRulesEnabled));
		setPresenceAggregationEnabled(in.bool("presenceAggregationEnabled", presenceAggregationEnabled));
		setCallCenterEnabled(in.bool("callCenterEnabled", isCallCenterEnabled()));
		setCallWaitingShown(in.bool("callWaitingShown", callWaitingShown));
		setPersonalAssistantShown(in.bool("personalAssistantShown", personalAssistantShown));
		// The rooms switch and the my-room and project-room flags are set independently;
		// isMyRoomAvailable and isProjectRoomsAvailable apply the gating when they are read.
		setRoomsEnabled(in.bool("roomsEnabled", roomsEnabled));
		setMyRoomEnabled(in.bool("myRoomEnabled", myRoomEnabled));
		setProjectRoomsEnabled(in.bool("projectRoomsEnabled", projectRoomsEnabled));
		setGuestClientSupportEnabled(in.bool("guestClientSupportEnabled", guestClientSupportEnabled));
		setGuestClientUri(in.text("guestClientUri", guestClientUri));
		// Sets only the search flag; isDirectorySearchEnabled still reports false while directory
		// integration is off, and the map has no key for integration.
		setDirectorySearchEnabled(in.bool("directorySearchEnabled", directorySearchEnabled));
		setWelcomeDialogEnabled(in.bool("welcomeDialogEnabled", welcomeDialogEnabled));
		setVoipModeEnabled(in.bool("voipModeEnabled", voipModeEnabled));
		setSipUserName(in.text("sipUserName", sipUserName));
		setSipPassword(in.text("sipPassword", sipPassword));
		setVoicemailCenterNumber(in.text("voicemailCenterNumber", voicemailCenterNumber));
		setExternalLink(in.text("externalLink", externalLink));
		setHelpUrl(in.text("helpUrl", helpUrl));
		voipModeSwitchEnabled = in.bool("voipModeSwitchEnabled", voipModeSwitchEnabled);
		anywhereDialogEnabled = in.bool("anywhereDialogEnabled", anywhereDialogEnabled);
		idleXmppLogoutEnabled = in.bool("idleXmppLogoutEnabled", idleXmppLogoutEnabled);
		contactUpdateEnabled = in.bool("contactUpdateEnabled", contactUpdateEnabled);
		huntGroupNameEnabled = in.bool("huntGroupNameEnabled", huntGroupNameEnabled);
		testCallControlsEnabled = in.bool("testCallControlsEnabled", testCallControlsEnabled);
		pushForVoipModeOnly = in.bool("pushForVoipModeOnly", pushForVoipModeOnly);
		callPullEnabled = in.bool("callPullEnabled", callPullEnabled);
		setBroadworksMobilityPersonaManagementEnabled(in.bool("broadworksMobilityPersonaManagementEnabled",
				broadworksMobilityPersonaManagementEnabled));
		setVoipOverCellularState(in.text("voipOverCellularState", voipOverCellularState));
		setCallParkEnabled(in.bool("callParkEnabled", callParkEnabled));
		setSecurityClassificationEnabled(in.bool("securityClassificationEnabled", securityClassificationEnabled));
		setCallsRecordingEnabled(in.bool("callsRecordingEnabled", callsRecordingEnabled));
		// Setting this false does not remove numbers already added; hasTestNumbers just reports
		// false while it stays off.
		setTestCallsEnabled(in.bool("testCallsEnabled", testCallsEnabled));
		// Each pass appends the listed numbers to those already held. An absent key gives "",
		// which splits into one empty piece that the check below skips. Example: "100, 200,,"
		// yields 100 and 200.
		for (String number : in.text("testNumbers", "").split(",")) {
			if (!TextUtils.isEmpty(number.trim())) {
				addTestNumber(new LocalizedNumber(number.trim(), null));
			}
		}
		// An absent or empty key leaves the tab chosen earlier.
		String defaultTab = in.text("defaultTab", null);
		if (!TextUtils.isEmpty(defaultTab)) {
			setTabSelectedOnLogin(defaultTab);
		}
		String tabOrder = in.text("tabOrder", null);
		if (!TextUtils.isEmpty(tabOrder)) {
			// A new list replaces the old one only when tabOrder has text; positions come from the
			// list size, so skipped blanks leave no gaps. Example: "Calls, ,Chat" gives calls at 0
			// and chat at 1.
			ArrayList<PrioritizedItem> tabs = new ArrayList<>();
			for (String name : tabOrder.split(",")) {
				if (!TextUtils.isEmpty(name.trim())) {
					// Names are lowercased with the default locale, the same way
					// setTabSelectedOnLogin treats the login tab.
					PrioritizedItem item = new PrioritizedItem(name.trim().toLowerCase());
					item.setPosition(tabs.size());
					tabs.add(item);
				}
			}
			setOrderedTabs(tabs);
		}
		// Emergency calling: the warning dialog (always, one-time, never), the numbers, the dial
		// sequence (cs-first, voip-only) and the emergency location page.
		setShowDialog(in.text("emergencyDialog", showDialog));
		// The null fallback tells a missing key apart from an empty one: a missing key keeps the
		// current list, while a present but blank value installs an empty list, which sends
		// isEmergencyNumber back to the platform check.
		String numbers = in.text("emergencyNumbers", null);
		if (numbers != null) {
			ArrayList<String> list = new ArrayList<>();
			for (String number : numbers.split(",")) {
				if (!TextUtils.isEmpty(number.trim())) {
					list.add(number.trim());
				}
			}
			setEmergencyNumbers(list);
		}
		setEmergencyDialSequence(in.text("emergencyDialSequence", emergencyDialSequence));
		setUpdateEmergencyLocationEnabled(in.bool("updateEmergencyLocationEnabled", updateEmergencyLocationEnabled));
		setUpdateEmergencyLocationURL(in.text("updateEmergencyLocationUrl", updateEmergencyLocationURL));
	}

	/**
	 * Wraps the provisioned map for the typed lookups above; it keeps the caller's map and reads
	 * it without changing it.
	 */
	private static final class ClientSettingsReader {
		private final Map<String, String> values;

		ClientSettingsReader(Map<String, String> values) {
			this.values = values;
		}

		String text(String key, String fallback) {
			// Uses containsKey rather than a null test, so a key mapped to null returns null
			// instead of the fallback.
			return values.containsKey(key) ? values.get(key) : fallback;
		}

		boolean bool(String key, boolean fallback) {
			// A present key is parsed even when its value is null, which Boolean.parseBoolean
			// reads as false; only an absent key yields the fallback.
			return values.containsKey(key) ? Boolean.parseBoolean(values.get(key)) : fallback;
		}
	}
}
