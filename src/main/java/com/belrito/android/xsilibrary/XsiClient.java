/*
 * Builds URLs for one user's XSI resources, sends one blocking HTTP request per operation through
 * a single static request method, and maps each XML answer onto the core data classes. Paths come
 * from string resources formatted with the URL-encoded user id and any further arguments, and are
 * appended to the actions URL fixed at construction; service paths use ServiceCodes' service
 * names. Reads go through get, which requires an answer body, and writes go through put, which
 * requires a built request body; a few POST and DELETE calls go to request directly. Parsing
 * matches child elements by local name, ignoring prefixes, and reads missing, empty or nil
 * elements as null or false. The static login methods work before any client exists, taking the
 * server URL and user agent directly and sending no credentials.
 */
package com.belrito.android.xsilibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.belrito.android.xsilibrary.auth.AuthInfo;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallCenterAgentData;
import com.belrito.android.xsilibrary.core.CallCenterQueue;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.PersonalAssistantSettings;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.ReleaseVersion;
import com.belrito.android.xsilibrary.core.ServiceError;
import com.belrito.android.xsilibrary.core.ServiceInfo;
import com.belrito.android.xsilibrary.core.SimRingItem;
import com.belrito.android.xsilibrary.core.SimRingSettings;
import com.belrito.android.xsilibrary.core.UnavailableCodesData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UserServiceData;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.model.JwtToken;
import com.belrito.android.xsilibrary.model.NamedUrl;
import com.belrito.android.xsilibrary.xml.ServiceXmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Blocking client of the XSI-Actions REST API of one user. Requests use basic authentication (a
 * single sign-on session's login token as bearer token) and
 * XML bodies in the XSI namespace (PUT bodies come from ServiceXmlWriter); answers are parsed into
 * the core classes. A 401 answer throws UnauthorizedXsiException, any other non-2xx status
 * HttpXsiException, a transfer failure NetworkProblemException. Call it off the main thread.
 */
public final class XsiClient {

    /** Same values as the default_actions_path and default_xsi_version resources. */
    private static final String DEFAULT_ACTIONS_PATH = "/xsi-actions";
    /**
     * Version segment placed after the actions URL in the authinfo, identityproviders and versions
     * requests.
     */
    private static final String XSI_VERSION = "v2.0";
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds: up to 15 s to
     * connect, then up to 15 s for each blocking read.
     */
    private static final int TIMEOUT = 15000;

    private final Context context;
    /**
     * Kept without a trailing slash, so the '/' added before the version segment and other
     * suffixes is not doubled.
     */
    private final String actionsUrl;
    private final String userId;
    private final String password;
    /** The login token of a single sign-on session, sent as bearer token in place of the password. */
    private final String token;
    private final ServiceXmlWriter xmlWriter = new ServiceXmlWriter();

    /**
     * @param xsiActionsUrl server URL and XSI actions path, e.g. http://127.0.0.1:8090/xsi-actions
     */
    public XsiClient(Context context, String xsiActionsUrl, String userId, String password) {
        this.context = context;
        // Only one trailing slash is removed: a URL ending in "xsi-actions//" keeps one.
        this.actionsUrl = trimSlash(xsiActionsUrl);
        this.userId = userId;
        this.password = password;
        this.token = null;
    }

    /** A client of a single sign-on session: its requests carry the login token. */
    public XsiClient(Context context, String xsiActionsUrl, String userId, JwtToken token) {
        this.context = context;
        this.actionsUrl = trimSlash(xsiActionsUrl);
        this.userId = userId;
        this.password = null;
        // The token object is dereferenced here, so a null JwtToken throws at construction; with
        // the password null, request sends the bearer header.
        this.token = token.getToken();
    }

    /** The login token of a single sign-on session, null for basic authentication. */
    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The XSI actions URL requests go to. */
    public String getServerUrl() {
        return actionsUrl;
    }

    public String getPassword() {
        return password;
    }

    // Login

    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            // The URL is trimmed before parsing, so surrounding spaces pass, but a space inside
            // the trimmed text still rejects it through the last check.
            URL parsed = new URL(url.trim());
            String protocol = parsed.getProtocol();
            return ("http".equals(protocol) || "https".equals(protocol)) && parsed.getHost() != null
                    && !parsed.getHost().isEmpty() && url.trim().indexOf(' ') < 0;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Which login methods the server offers. The URL is the server URL; the default actions path is
     * added when it has no path.
     */
    public static AuthInfo getAuthInfo(Context ctx, String userAgent, String serverUrl) throws XsiException {
        // ctx may be null, as before login no resources may be at hand; the constant path is used
        // then.
        String actionsPath = ctx != null ? ctx.getString(XsiResources.StringResources.default_actions_path)
                : DEFAULT_ACTIONS_PATH;
        // A server URL without any path gets /xsi-actions/v2.0/authinfo appended; one with a path,
        // even an unrelated one, is taken as the actions base and gets only /v2.0/authinfo.
        String url = actionsBase(serverUrl, actionsPath) + "/" + XSI_VERSION + "/authinfo";
        // Sent without credentials but with the caller's user agent; an empty answer becomes an
        // XsiException rather than a null root.
        Element root = nonEmpty(request("GET", url, null, null, null, userAgent, null), url);
        // A missing or non-true flag reads as false, so an answer without either element offers no
        // login method.
        return new AuthInfo(bool(root, "ssoEnabled"), bool(root, "basicAuthEnabled"));
    }

    /**
     * The identity providers the server offers for single sign-on in the given context (domain).
     */
    public static ArrayList<NamedUrl> getIdentityProviders(String userAgent, String serverUrl, String ssoContext)
            throws XsiException {
        // Always uses the built-in actions path, so no context is needed; a null context value is
        // encoded as an empty parameter.
        String url = actionsBase(serverUrl, DEFAULT_ACTIONS_PATH) + "/" + XSI_VERSION
                + "/identityproviders?context=" + encode(ssoContext);
        Element root = nonEmpty(request("GET", url, null, null, null, userAgent, null), url);
        ArrayList<NamedUrl> providers = new ArrayList<NamedUrl>();
        // One NamedUrl per identityProvider child, in answer order; a missing name or url stays
        // null.
        for (Element provider : children(root, "identityProvider")) {
            NamedUrl namedUrl = new NamedUrl();
            namedUrl.setName(text(provider, "name"));
            namedUrl.setUrl(text(provider, "url"));
            providers.add(namedUrl);
        }
        return providers;
    }

    /** The user's profile; this is the request that checks the credentials at login. */
    public UserProfileData getUserProfile() throws XsiException {
        Element root = get(userUrl(XsiResources.StringResources.default_profile_url));
        Element details = child(root, "details");
        // The profile fields may sit in a details child or directly under the root; both shapes
        // are read through the same code.
        if (details == null) {
            details = root;
        }
        String id = text(details, "userId");
        // When the answer carries no userId, the id this client logs in with is used.
        return new UserProfileData(id != null ? id : userId, text(details, "firstName"), text(details, "lastName"),
                text(details, "number"), text(details, "extension"));
    }

    /** The client settings the server provisions for the user, keyed by setting name. */
    public Map<String, String> getClientSettings() throws XsiException {
        Element root = get(userUrl(XsiResources.StringResources.default_device_url));
        Map<String, String> settings = new HashMap<String, String>();
        for (Element setting : children(root, "setting")) {
            // A repeated setting name keeps its last value, and an element without a name
            // attribute is stored under the empty string, which DOM's getAttribute returns for an
            // absent attribute.
            settings.put(setting.getAttribute("name"), setting.getTextContent().trim());
        }
        return settings;
    }

    /** The names of the licences the server provisions for the user. */
    public List<String> getLicenses() throws XsiException {
        // Same device resource as getClientSettings, so each method makes its own request and
        // reads only its own children.
        Element root = get(userUrl(XsiResources.StringResources.default_device_url));
        List<String> licenses = new ArrayList<String>();
        for (Element license : children(root, "license")) {
            licenses.add(license.getTextContent().trim());
        }
        return licenses;
    }

    // Services

    /** The services assigned to the user, as a CallSettingsData with those features authorized. */
    public CallSettingsData fetchCallSettings() throws XsiException {
        Element root = get(userUrl(XsiResources.StringResources.default_user_path) + "/services");
        CallSettingsData data = new CallSettingsData();
        ArrayList<String> names = new ArrayList<String>();
        for (Element service : children(root, "service")) {
            String name = text(service, "name");
            // Service elements without a name are neither listed nor authorized.
            if (name == null) {
                continue;
            }
            names.add(name);
            // A name ServiceCodes does not map stays in the name list but authorizes no feature.
            Integer code = ServiceCodes.getServiceCode(name);
            if (code != null) {
                data.authorizeFeature(code);
            }
        }
        data.setServiceNames(names);
        return data;
    }

    /** The server's release, e.g. 22.0, as the versions request gives it. */
    public ReleaseVersion fetchBroadWorksVersion() throws XsiException {
        // The versions resource hangs off the actions URL, not the user path; a missing version
        // element gives "0".
        String version = text(get(actionsUrl + "/" + XSI_VERSION + "/versions"), "version");
        return new ReleaseVersion(version != null ? version : "0", new ArrayList<ServiceInfo>());
    }

    /** State of a call forwarding-like service (200-206). */
    public CallForwardData fetchFeatureData(int serviceCode) throws XsiException {
        Element root = get(serviceUrl(featurePath(serviceCode)));
        // Service 205 keeps its target number in remoteOfficeNumber, the other services in
        // forwardToPhoneNumber.
        String number = text(root, serviceCode == 205 ? "remoteOfficeNumber" : "forwardToPhoneNumber");
        String rings = text(root, "numberOfRings");
        int ringCount = 0;
        if (rings != null) {
            try {
                // A missing or non-numeric numberOfRings gives 0, e.g. "three" gives 0.
                ringCount = Integer.parseInt(rings);
            } catch (NumberFormatException e) {
                ringCount = 0;
            }
        }
        return new CallForwardData(bool(root, "active"), number, bool(root, "ringSplash"), ringCount);
    }

    public void saveFeatureData(int serviceCode, CallForwardData data) throws XsiException {
        // The service code both chooses the lowercased service path and is passed to the writer; a
        // null body from the writer makes put throw before any request.
        put(serviceUrl(featurePath(serviceCode)), xmlWriter.createCallForwardXml(serviceCode, data));
    }

    public boolean isCallWaitingEnabled() throws XsiException {
        return bool(get(serviceUrl("callwaiting")), "active");
    }

    public void setCallWaitingEnabled(boolean enabled) throws XsiException {
        put(serviceUrl("callwaiting"), xmlWriter.createCallWaitingXml(enabled));
    }

    /** Security classification service: the default level, the selected level, then the offered levels. */
    public ArrayList<String> getSecurityClassification() throws XsiException {
        Element root = get(serviceUrl("securityclassification"));
        ArrayList<String> values = new ArrayList<String>();
        values.add(text(root, "defaultLevel"));
        values.add(text(root, "selectedLevel"));
        for (Element level : children(root, "level")) {
            values.add(level.getTextContent().trim());
        }
        return values;
    }

    public void setSecurityClassification(String level) throws XsiException {
        // The level is HTML-escaped into the body, so a value A&B is sent as A&amp;B.
        put(serviceUrl("securityclassification"), serviceXml("SecurityClassification", "selectedLevel", level));
    }

    /** Call recording service: the recording mode (recordingOption) and state (started, paused, stopped). */
    public String[] getCallRecording() throws XsiException {
        Element root = get(serviceUrl("callrecording"));
        return new String[] {text(root, "recordingOption"), text(root, "recordingState")};
    }

    public void setCallRecordingState(String state) throws XsiException {
        put(serviceUrl("callrecording"), serviceXml("CallRecording", "recordingState", state));
    }

    private static String serviceXml(String service, String element, String value) {
        // Only the value is escaped; the service and element names go in as given, so callers pass
        // fixed names. For CallRecording, recordingState and paused the body is one CallRecording
        // element holding recordingState with the text paused.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + service + " xmlns=\"http://schema.belrito.com/xsi\"><"
                + element + ">" + TextUtils.htmlEncode(value) + "</" + element + "></" + service + ">";
    }

    /** The mobility service; on servers above R20 with the first mobile identity's settings. */
    public MobilityData getMobilityData(boolean aboveR20) throws XsiException {
        Element root = get(serviceUrl("mobility"));
        MobilityData data = new MobilityData();
        data.setActive(bool(root, "active"));
        data.setMobilePhoneNumber(text(root, "mobilePhoneNumber"));
        data.setPhonesToRing(text(root, "phonesToRing"));
        data.setAlertClickToDial(bool(root, "alertClickToDialCalls"));
        data.setAlertGroupPaging(bool(root, "alertGroupPagingCalls"));
        data.setUseDiversionInhibitor(bool(root, "enableDiversionInhibitor"));
        data.setAnswerConfirmation(bool(root, "requireAnswerConfirmation"));
        data.setCallControl(bool(root, "broadworksCallControl"));
        // The alert list is always set empty here; the answer is not read for it.
        data.setMobileNumbersAlertList(new ArrayList<String>());
        List<MobileIdentity> identities = parseMobileIdentities(root);
        // With aboveR20 false the identities are parsed but unused; otherwise the first one
        // becomes the identity, and its number fills mobilePhoneNumber only when the service gave
        // none.
        if (aboveR20 && !identities.isEmpty()) {
            data.setMobileIdentity(identities.get(0));
            if (data.getMobilePhoneNumber() == null) {
                data.setMobilePhoneNumber(identities.get(0).getPhoneNumber());
            }
        }
        return data;
    }

    public void setMobilityData(MobilityData data, boolean aboveR20) throws XsiException {
        put(serviceUrl("mobility"), xmlWriter.createMobilityXml(data, aboveR20));
    }

    public List<MobileIdentity> getMobileIdentities() throws XsiException {
        return parseMobileIdentities(get(serviceUrl("mobility")));
    }

    public void setMobileIdentityEnabled(String identityId, boolean enabled) throws XsiException {
        // The resource is formatted with the encoded user id first and the encoded identity id
        // second.
        put(userUrl(XsiResources.StringResources.default_mobile_identity_url, identityId),
                xmlWriter.createAlertingXml(enabled));
    }

    /** Personal persona: calls from the mobile identity show its own number. */
    public void updateMobileIdentity(String identityUrl, boolean personal) throws XsiException {
        // identityUrl is used unchanged, so it must already be absolute, as parseMobileIdentities
        // makes the URIs it returns.
        put(identityUrl, xmlWriter.createCallingLineIdXml(personal));
    }

    public AnywhereData getAnywhereData() throws XsiException {
        Element root = get(serviceUrl("anywhere"));
        AnywhereData data = new AnywhereData();
        // Enabled is set on every successful read; a failed request throws before this, and
        // getServiceInfo then leaves Anywhere unset.
        data.setEnabled(true);
        data.setAlertAllLocations(bool(root, "alertAllLocationsForClickToDialCalls"));
        ArrayList<AnywhereLocation> locations = new ArrayList<AnywhereLocation>();
        for (Element location : children(root, "location")) {
            locations.add(parseLocation(location));
        }
        data.setLocations(locations);
        return data;
    }

    public void updateAnywhereData(AnywhereData data) throws XsiException {
        put(serviceUrl("anywhere"), xmlWriter.createBwAnywhereXml(data));
    }

    public AnywhereLocation getLocation(String phoneNumber) throws XsiException {
        return parseLocation(get(locationUrl(phoneNumber)));
    }

    public void updateLocation(String phoneNumber, AnywhereLocation location) throws XsiException {
        put(locationUrl(phoneNumber), xmlWriter.createAnywhereLocationXml(location, false));
    }

    /** Adds the location (its number must be new). */
    public void addLocation(AnywhereLocation location) throws XsiException {
        // Posted to the location collection, while get and update address one location by its
        // encoded number under that collection.
        request("POST", serviceUrl("anywhere/location"), xmlWriter.createAnywhereLocationXml(location, true), userId,
                password, null, token);
    }

    /**
     * Remote office, voice mail, mobility and Anywhere state for the services the settings
     * authorize. A failed request leaves that part at its default.
     */
    public UserServiceData getServiceInfo(CallSettingsData settings, boolean aboveR20) {
        UserServiceData info = new UserServiceData();
        // Remote office and voice mail come from the settings alone, without a request.
        info.setRemoteOffice(settings.isFeatureAvailable(205));
        info.setVoiceMail(settings.hasVoiceMail());
        // Each authorized feature costs one request; a failing one is dropped so the other parts
        // are still returned.
        if (settings.isFeatureAvailable(208)) {
            try {
                info.setMobility(getMobilityData(aboveR20));
            } catch (XsiException e) {
                // not available now
            }
        }
        if (settings.isFeatureAvailable(207)) {
            try {
                info.setAnywhere(getAnywhereData());
            } catch (XsiException e) {
                // not available now
            }
        }
        return info;
    }

    /** The agent state of the call center service; the basic service has no unavailable codes. */
    public CallCenterAgentData getCallCenterAgentData(String agentUserId, boolean callCenterBasic)
            throws XsiException {
        // The given agent id takes the place of this client's user id in the services path; the
        // credentials sent stay this client's.
        Element root = get(actionsUrl + context.getString(XsiResources.StringResources.default_services_url,
                encode(agentUserId), "callcenter"));
        CallCenterAgentData data = new CallCenterAgentData();
        data.setAgentAcdState(text(root, "agentACDState"));
        data.setAgentUnavailableCode(text(root, "agentUnavailableCode"));
        ArrayList<CallCenterQueue> queues = new ArrayList<CallCenterQueue>();
        Element list = child(root, "callCenterList");
        if (list != null) {
            for (Element details : children(list, "callCenterDetails")) {
                CallCenterQueue queue = new CallCenterQueue();
                queue.setServiceUserId(text(details, "serviceUserId"));
                queue.setProfileName(text(details, "callCenterName"));
                queue.setPhoneNumber(text(details, "phoneNumber"));
                queue.setAvailable(bool(details, "available"));
                queue.setLogOffAllowed(bool(details, "logOffAllowed"));
                queues.add(queue);
            }
        }
        data.setCallCenterQueues(queues);
        UnavailableCodesData codes = new UnavailableCodesData();
        ArrayList<String> codeList = new ArrayList<String>();
        Element codesElement = child(root, "unavailableCodes");
        // Codes are read only for the non-basic service and when the element exists; otherwise the
        // codes object keeps its defaults with an empty list.
        if (!callCenterBasic && codesElement != null) {
            codes.setAgentCodesEnabled(bool(codesElement, "enabled"));
            codes.setForceUseOfCodes(bool(codesElement, "forceUse"));
            for (Element code : children(codesElement, "code")) {
                String value = text(code, "value");
                // A code without a value is still added, as null, together with its description.
                codeList.add(value);
                codes.addCodeDescription(value, text(code, "description"));
            }
        }
        codes.setUnavailableCodes(codeList);
        data.setUnavailableCodesData(codes);
        return data;
    }

    public void saveCallCenterAgentData(CallCenterAgentData data) throws XsiException {
        put(serviceUrl("callcenter"), xmlWriter.createCallCenterXml(data));
    }

    // Simultaneous ring and personal assistant

    public SimRingSettings getSimRingSettings() throws XsiException {
        Element root = get(serviceUrl("simultaneousringpersonal"));
        SimRingSettings settings = new SimRingSettings();
        settings.setEnabled(bool(root, "active"));
        // Exact, case-sensitive match on the server's text; any other value, or none, gives false.
        settings.setDoNotRing("Do not Ring if on a Call".equals(text(root, "incomingCalls")));
        ArrayList<SimRingItem> items = new ArrayList<SimRingItem>();
        Element list = child(root, "simRingLocations");
        // Without simRingLocations the loop runs over an empty list, so the item list is empty
        // rather than null.
        for (Element location : list == null ? new ArrayList<Element>() : children(list, "simRingLocation")) {
            SimRingItem item = new SimRingItem();
            item.setAddress(text(location, "address"));
            item.setAnswerConfirmationRequired(bool(location, "answerConfirmationRequired"));
            items.add(item);
        }
        settings.setSimRingItems(items);
        return settings;
    }

    public void setSimRingSettings(SimRingSettings settings) throws XsiException {
        put(serviceUrl("simultaneousringpersonal"), xmlWriter.createSimRingXml(settings));
    }

    /** The personal assistant (presence None is off); the expiration time is an XSI date-time. */
    public PersonalAssistantSettings getPersonalAssistant() throws XsiException {
        // The name ServiceCodes gives for 222 is used as is, while featurePath lowercases names.
        Element root = get(serviceUrl(ServiceCodes.getServiceName(222)));
        PersonalAssistantSettings data = new PersonalAssistantSettings();
        data.setPresence(text(root, "presence"));
        data.setExpirationTimeEnabled(bool(root, "enableExpirationTime"));
        data.setTime(text(root, "expirationTime"));
        data.setTransferToAttendantEnabled(bool(root, "enableTransferToAttendant"));
        data.setNumber(text(root, "attendantNumber"));
        data.setRingSplashEnabled(bool(root, "ringSplash"));
        return data;
    }

    public void setPersonalAssistant(PersonalAssistantSettings data) throws XsiException {
        put(serviceUrl(ServiceCodes.getServiceName(222)), xmlWriter.createPersonalAssistantXml(data));
    }

    // Calls

    /**
     * The user's calls on all devices, each as {callId, state, remote name, remote address,
     * "true" when it is the conference}; state is Alerting, Active or Held (RemoteHeld when the
     * other side holds it).
     */
    public List<String[]> getCalls() throws XsiException {
        Element root = get(userUrl(XsiResources.StringResources.default_calls_url));
        List<String[]> calls = new ArrayList<String[]>();
        for (Element call : children(root, "call")) {
            Element party = child(call, "remoteParty");
            // Five strings in the order given above; name and address are null without a
            // remoteParty, and the last is "false" when conference is missing.
            calls.add(new String[] {text(call, "callId"), text(call, "state"),
                    party == null ? null : text(party, "name"), party == null ? null : text(party, "address"),
                    String.valueOf(bool(call, "conference"))});
        }
        return calls;
    }

    /** A call action without body: Hold, Talk, Answer, TransferConsult?targetCallId=... */
    public void callAction(String callId, String action) throws XsiException {
        // action is appended without encoding so it may carry a query; the empty body passes put's
        // null check and is sent as a zero-length PUT.
        put(callUrl(callId) + "/" + action, "");
    }

    public void releaseCall(String callId) throws XsiException {
        // DELETE without a body; the call id is encoded by callUrl.
        request("DELETE", callUrl(callId), null, userId, password, null, token);
    }

    /** Calls the address from the user's own phone; the other calls go on hold. */
    public void dialCall(String address) throws XsiException {
        // The address is encoded into the new-call path as the second format argument, and an
        // empty body is posted.
        request("POST", userUrl(XsiResources.StringResources.default_newcall_url, address), "", userId, password, null, token);
    }

    /** Joins the calls (or adds them to the running conference, id Conference). */
    public void conference(List<String> callIds) throws XsiException {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Conference xmlns=\"http://schema.belrito.com/xsi\"><conferenceParticipantList>");
        for (String callId : callIds) {
            // Call ids go into the XML as given.
            body.append("<conferenceParticipant><callId>").append(callId).append("</callId></conferenceParticipant>");
        }
        body.append("</conferenceParticipantList></Conference>");
        request("POST", userUrl(XsiResources.StringResources.default_calls_url) + "/Conference", body.toString(),
                userId, password, null, token);
    }

    private String callUrl(String callId) {
        // The call id is URL-encoded, so a space becomes %20.
        return userUrl(XsiResources.StringResources.default_calls_url) + "/" + encode(callId);
    }

    // Directory

    public DirectoryContact lookupContactByJid(String jid) throws XsiException {
        return lookupContact("impId", jid);
    }

    public DirectoryContact lookupContactByBridgeId(String bridgeId) throws XsiException {
        return lookupContact("bridgeId", bridgeId);
    }

    /** The first enterprise directory entry whose field has the value, or null. */
    private DirectoryContact lookupContact(String field, String value) throws XsiException {
        // Null or empty values return null without any request.
        if (value == null || value.isEmpty()) {
            return null;
        }
        Element root = get(userUrl(XsiResources.StringResources.default_directories_url, "Enterprise")
                + "?" + field + "=" + encode(value));
        List<Element> entries = children(root, "directoryDetails");
        // Only the first matching entry is used; further matches are ignored.
        return entries.isEmpty() ? null : parseDirectoryContact(entries.get(0));
    }

    /** The entries of the directory whose name (display, first or last name) contains the text. */
    public ArrayList<DirectoryContact> searchDirectory(DirectoryType type, String name) throws XsiException {
        // The directory type supplies both the path segment and the tag of its entries, as the
        // entry tag differs between directories.
        Element root = get(userUrl(XsiResources.StringResources.default_directories_url, type.getUrlPath())
                + "?name=" + encode(name));
        ArrayList<DirectoryContact> found = new ArrayList<DirectoryContact>();
        for (Element entry : children(root, type.getEntryTag())) {
            found.add(parseDirectoryContact(entry));
        }
        return found;
    }

    /** An enterprise entry, or a personal or common one (name and number). */
    private static DirectoryContact parseDirectoryContact(Element details) {
        DirectoryContact entry = new DirectoryContact();
        entry.setFirstName(text(details, "firstName"));
        entry.setLastName(text(details, "lastName"));
        // displayName is used when present, otherwise name, which personal and common entries
        // carry instead.
        entry.setDisplayName(text(details, text(details, "displayName") != null ? "displayName" : "name"));
        entry.setNumber(text(details, "number"));
        entry.setExtension(text(details, "extension"));
        entry.setMobile(text(details, "mobile"));
        entry.setEmailAddress(text(details, "emailAddress"));
        entry.setImpId(text(details, "impId"));
        entry.setBridgeId(text(details, "bridgeId"));
        entry.setRoomId(text(details, "roomId"));
        entry.setAvatarUrl(text(details, "avatarUrl"));
        return entry;
    }

    // Call logs and voice mail

    /** The user's placed, received and missed calls from the basic or the enhanced call logs. */
    public CallLogs getCallLogs(boolean enhanced) throws XsiException {
        Element root = get(userUrl(enhanced ? XsiResources.StringResources.default_enhanced_calllog_url
                : XsiResources.StringResources.default_basic_calllog_url));
        CallLogs logs = new CallLogs();
        // Parallel arrays: the list element at index i gets the call type flag at index i.
        String[] kinds = {"placed", "received", "missed"};
        int[] types = {CallLogEntry.FLAG_ALL, CallLogEntry.FLAG_RECEIVED, CallLogEntry.FLAG_REDIRECTED};
        // Expects three millisecond digits and an ISO offset such as +01:00 or Z; a time without
        // milliseconds fails to parse.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        for (int i = 0; i < kinds.length; i++) {
            Element list = child(root, kinds[i]);
            // A missing list element gives an empty loop, so that kind adds no entries.
            for (Element item : list == null ? new ArrayList<Element>() : children(list, "callLogsEntry")) {
                CallLogEntry entry = new CallLogEntry();
                entry.setCallType(types[i]);
                entry.setEnhanced(enhanced);
                entry.setId(text(item, "callLogId"));
                // Missing name and number become empty strings, never null.
                entry.setName(text(item, "name") != null ? text(item, "name") : "");
                entry.setNumber(text(item, "phoneNumber") != null ? text(item, "phoneNumber") : "");
                try {
                    entry.setTime(format.parse(text(item, "time")));
                } catch (Exception e) {
                    entry.setTime(new Date(0));
                }
                if (enhanced) {
                    entry.setDialedNumber(text(item, "dialedNumber"));
                    entry.setCalledDirectoryName(text(item, "calledDirectoryName"));
                    entry.setRedirectingName(text(item, "redirectingName"));
                    entry.setRedirectingReason(text(item, "redirectingReason"));
                    // Missing start, answer and release times become 0 through millis.
                    entry.setStartTime(millis(item, "startTime"));
                    entry.setAnswerTime(millis(item, "answerTime"));
                    entry.setReleaseTime(millis(item, "releaseTime"));
                }
                logs.addCallLog(entry);
            }
        }
        // Sorting runs once, after the three kinds are merged into one collection.
        logs.sortByTime();
        return logs;
    }

    public void deleteCallLog(CallLogEntry entry) throws XsiException {
        // The entry's own enhanced flag picks the log it came from, and its id is encoded into the
        // path.
        request("DELETE", userUrl(entry.isEnhanced() ? XsiResources.StringResources.default_enhanced_calllog_url
                : XsiResources.StringResources.default_basic_calllog_url) + "/" + encode(entry.getId()),
                null, userId, password, null, token);
    }

    /** The count of new (unread) voice messages: the message waiting state. */
    public int getNewVoiceMessageCount() throws XsiException {
        // The path is the lowercased service name for 221; a missing messageInfoList counts 0.
        Element list = child(get(serviceUrl(featurePath(221))), "messageInfoList");
        int count = 0;
        for (Element message : list == null ? new ArrayList<Element>() : children(list, "messageInfo")) {
            // A message counts as new only when it has no read child; that child's content is not
            // looked at.
            count += child(message, "read") == null ? 1 : 0;
        }
        return count;
    }

    private static long millis(Element parent, String name) {
        String value = text(parent, name);
        // A missing or empty value gives 0; any other text goes to Long.parseLong.
        return value == null ? 0 : Long.parseLong(value);
    }

    // Parsing

    /** The mobile identities listed in the mobility service; their URI is made absolute. */
    private List<MobileIdentity> parseMobileIdentities(Element root) {
        List<MobileIdentity> identities = new ArrayList<MobileIdentity>();
        for (Element identity : children(root, "mobileidentity")) {
            String uri = text(identity, "uri");
            // A URI starting with '/' is taken as server-relative and prefixed with the actions
            // URL; absolute and null URIs are kept.
            if (uri != null && uri.startsWith("/")) {
                uri = actionsUrl + uri;
            }
            identities.add(new MobileIdentity(text(identity, "id"), text(identity, "mobileNumber"), uri,
                    bool(identity, "enableAlerting")));
        }
        return identities;
    }

    private static AnywhereLocation parseLocation(Element element) {
        AnywhereLocation location = new AnywhereLocation();
        location.setTelephoneNumber(text(element, "phoneNumber"));
        location.setDescription(text(element, "description"));
        location.setActive(bool(element, "active"));
        location.setCallControl(bool(element, "broadworksCallControl"));
        location.setUseDiversionInhibitor(bool(element, "useDiversionInhibitor"));
        location.setAnswerConfirmation(bool(element, "answerConfirmationRequired"));
        return location;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are searched, matched by local name, so xsi:call and call both
            // match "call".
            if (node instanceof Element && name.equals(localName(node))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        // The first match in document order, or null.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Trimmed text of the named child; null when absent, empty or nil. */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        // Nil is checked under the two literal attribute names only; the parser is not
        // namespace-aware, so getAttribute matches the qualified name and another prefix would not
        // be seen.
        if (element == null || "true".equals(element.getAttribute("xsi:nil"))
                || "true".equals(element.getAttribute("xs:nil"))) {
            return null;
        }
        String value = element.getTextContent().trim();
        // Whitespace-only content also gives null.
        return value.isEmpty() ? null : value;
    }

    private static boolean bool(Element parent, String name) {
        // Case-insensitive, so TRUE is true; missing, nil or any other text is false.
        return "true".equalsIgnoreCase(text(parent, name));
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        // Drops a prefix up to the first colon: xsi:callId gives callId.
        return colon < 0 ? name : name.substring(colon + 1);
    }

    // URLs

    private String userUrl(int pathResource, String... more) {
        // The encoded user id is always the first format argument, followed by each extra argument
        // encoded in order.
        Object[] args = new Object[more.length + 1];
        args[0] = encode(userId);
        for (int i = 0; i < more.length; i++) {
            args[i + 1] = encode(more[i]);
        }
        // The resource text is used as a format string with these arguments and appended to the
        // actions URL.
        return actionsUrl + context.getString(pathResource, args);
    }

    private String serviceUrl(String service) {
        // The service segment is inserted unencoded, so it may contain slashes, as in
        // anywhere/location followed by a number.
        return actionsUrl + context.getString(XsiResources.StringResources.default_services_url, encode(userId), service);
    }

    private String locationUrl(String phoneNumber) {
        // The number is encoded before insertion: "+1 555" becomes %2B1%20555.
        return serviceUrl("anywhere/location/" + encode(phoneNumber));
    }

    private static String featurePath(int serviceCode) {
        return ServiceCodes.getServiceName(serviceCode).toLowerCase(Locale.US);
    }

    private static String actionsBase(String serverUrl, String actionsPath) throws XsiException {
        // A null, non-HTTP or space-containing URL is rejected before anything else.
        if (!isValidUrl(serverUrl)) {
            throw new XsiException("Invalid server URL: " + serverUrl);
        }
        String base = trimSlash(serverUrl.trim());
        try {
            String path = new URL(base).getPath();
            // A server URL with no path gets the actions path appended; one with any path is used
            // as the base unchanged.
            return path == null || path.isEmpty() ? base + actionsPath : base;
        } catch (MalformedURLException e) {
            throw new XsiException("Invalid server URL: " + serverUrl);
        }
    }

    private static String trimSlash(String url) {
        return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes spaces as '+', form style; replacing them with %20 suits path
            // segments, so "a b" gives "a%20b". A null value encodes as the empty string.
            return URLEncoder.encode(value != null ? value : "", "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    // HTTP

    private Element get(String url) throws XsiException {
        // Instance requests send no user agent.
        return nonEmpty(request("GET", url, null, userId, password, null, token), url);
    }

    private static Element nonEmpty(Element root, String url) throws XsiException {
        if (root == null) {
            throw new XsiException("Empty answer from " + url);
        }
        return root;
    }

    private void put(String url, String body) throws XsiException {
        // A writer that could not build a body returns null; this stops the request before
        // anything is sent.
        if (body == null) {
            throw new XsiException("Could not build the request body");
        }
        request("PUT", url, body, userId, password, null, token);
    }

    /** Sends one request; returns the root element of the answer, or null when it has no body. */
    private static Element request(String method, String url, String body, String user, String pass,
                                   String userAgent, String bearer) throws XsiException {
        byte[] answer;
        int status;
        String reason;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/xml");
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // A bearer token wins over basic credentials; with neither, no Authorization header is
            // sent, as in the login calls.
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            } else if (user != null) {
                // A null password is sent as empty: user u gives "u:" before encoding.
                String credentials = user + ":" + (pass != null ? pass : "");
                connection.setRequestProperty("Authorization",
                        "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            // Any non-null body, even an empty one, switches on output and the XML content type.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            status = connection.getResponseCode();
            reason = connection.getResponseMessage();
            // Statuses below 400 read the input stream and higher ones the error stream, which may
            // be null; a null stream gives an empty answer.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer = in != null ? readAll(in) : new byte[0];
        } catch (IOException e) {
            // Connection, timeout and read failures all become NetworkProblemException, with the
            // original exception as its cause.
            NetworkProblemException problem = new NetworkProblemException();
            problem.initCause(e);
            throw problem;
        } finally {
            if (connection != null) {
                // The answer has already been read in full, so the connection can be released here
                // on success as well as on failure.
                connection.disconnect();
            }
        }
        // 401 is checked before the error body is looked at, so it never becomes an
        // XsiRequestException.
        if (status == 401) {
            throw new UnauthorizedXsiException();
        }
        // Any status outside 200–299, e.g. 404 or 500: an ErrorInfo body gives
        // XsiRequestException, anything else HttpXsiException with the status and reason phrase.
        if (status < 200 || status >= 300) {
            ServiceError error = serviceError(answer);
            if (error != null) {
                throw new XsiRequestException(error);
            }
            throw new HttpXsiException(status, reason);
        }
        // A 2xx answer without a body returns null; get and the login methods turn that into an
        // XsiException.
        if (answer.length == 0) {
            return null;
        }
        try {
            // A default factory, which is not namespace-aware; this is why element matching and
            // nil checks work on prefixed names.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
        } catch (Exception e) {
            // Any parse failure of a 2xx body ends up here.
            throw new XsiException("Unreadable answer from " + url);
        }
    }

    /** The server's ErrorInfo answer (summary and errorCode), or null when the answer is none. */
    private static ServiceError serviceError(byte[] answer) {
        // Only an answer starting with '<' is parsed, so plain text, or XML with leading
        // whitespace or a byte order mark, gives null without parsing.
        if (answer.length == 0 || answer[0] != '<') {
            return null;
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(answer)).getDocumentElement();
            String code = text(root, "errorCode");
            // The root's local name must be ErrorInfo and a summary must be present; a missing
            // errorCode gives -1, and a non-numeric one throws inside the try and yields null.
            return "ErrorInfo".equals(localName(root)) && text(root, "summary") != null
                    ? new ServiceError(code != null ? Integer.parseInt(code) : -1, text(root, "summary")) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KiB chunks until end of stream.
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
        return out.toByteArray();
    }
}
