/*
 * Builds XML request bodies as strings from settings objects for a set of call services. Most
 * public create methods follow one path: they make a fresh StringWriter and XmlSerializer, call
 * writeHeader to open the document and root element, write child elements mostly through
 * writeElement, then call writeFooter to close the root, end the document and flush before reading
 * the text. The methods keep no state between calls apart from the log tag, so they can be called
 * in any order. Checked exceptions are logged and the method returns null. Runtime exceptions,
 * such as those from a null argument, propagate to the caller.
 */
package com.belrito.android.xsilibrary.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.ServiceCodes;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallCenterAgentData;
import com.belrito.android.xsilibrary.core.CallCenterQueue;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.PersonalAssistantSettings;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.SimRingItem;
import com.belrito.android.xsilibrary.core.SimRingSettings;
import com.belrito.android.xsilibrary.core.VoiceMessagingData;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Declared final with final methods, so subclasses cannot change the output format. Each call
 * works independently of the others.
 */
public final class ServiceXmlWriter {

    /**
     * Tag passed to Logger for every error this class reports. It is the runtime simple name of
     * the class.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Writes a mobile identity root that holds only useMobilityCallingLineID. For true the body is
     * <useMobilityCallingLineID>true</useMobilityCallingLineID>.
     */
    public final String createCallingLineIdXml(final boolean callingLineIdState) {
        String mainTag = "BroadWorksMobilityMobileIdentity";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            serializer.startTag(null, "useMobilityCallingLineID");
            serializer.text(callingLineIdState ? "true" : "false");
            serializer.endTag(null, "useMobilityCallingLineID");

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown unchanged, so the generic catch below only ever sees
            // checked exceptions such as IOException.
            throw e;
        } catch (Exception e) {
            // On a checked failure the error is logged without the exception itself, and xml stays
            // null. Callers must therefore handle a null return.
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Uses the same root as createCallingLineIdXml but carries only enableAlerting. A false
     * argument yields <enableAlerting>false</enableAlerting>.
     */
    public final String createAlertingXml(final boolean enableAlerting) {
        String mainTag = "BroadWorksMobilityMobileIdentity";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            serializer.startTag(null, "enableAlerting");
            serializer.text(enableAlerting ? "true" : "false");
            serializer.endTag(null, "enableAlerting");

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds a forwarding-style document whose root name comes from
     * ServiceCodes.getServiceName(type) and whose children depend on the numeric type. Example:
     * type 202 with data enabled, number "12345" and ring count 3 gives active true,
     * forwardToPhoneNumber 12345 and numberOfRings 3. With an empty number, the same input gives
     * active false and a nil forwardToPhoneNumber, but numberOfRings is still written because data
     * is non-null.
     */
    public final String createCallForwardXml(final int type, final CallForwardData data) {
        final String mainTag = ServiceCodes.getServiceName(type);
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);
            serializer.startTag(null, "active");
            // These service types report their active flag without needing a forward number
            if (type == 201 || type == 200 || type == 206) {

                // For these three types a null data object is written as false rather than
                // throwing.
                serializer.text(String.valueOf(data != null && data.isEnabled()));
            } else if (data != null && data.getNumber() != null && data.getNumber().length() > 0) {
                // Other types are reported active only when a non-empty number exists, so enabling
                // one without a number still sends false.
                serializer.text(String.valueOf(data.isEnabled()));
            } else {
                serializer.text("false");
            }
            serializer.endTag(null, "active");
            // Types 201 through 204 carry a forward number. An absent or empty number is sent as
            // an empty element marked xsi:nil, which relies on the xsi prefix declared by
            // writeHeader.
            if (type == 201 || type == 202 || type == 203 || type == 204) {
                serializer.startTag(null, "forwardToPhoneNumber");
                if (data != null && data.getNumber() != null && data.getNumber().length() > 0) {
                    serializer.text(data.getNumber());
                } else {
                    serializer.attribute(null, "xsi:nil", "true");
                }
                serializer.endTag(null, "forwardToPhoneNumber");
            }
            // Type 205 uses a remoteOfficeNumber element instead, with the same nil rule for an
            // absent or empty number.
            if (type == 205) {
                serializer.startTag(null, "remoteOfficeNumber");
                if (data != null && data.getNumber() != null && data.getNumber().length() > 0) {
                    serializer.text(data.getNumber());
                } else {
                    serializer.attribute(null, "xsi:nil", "true");
                }
                serializer.endTag(null, "remoteOfficeNumber");
            }
            // The ring count is written only for type 202, and only when data exists.
            if (type == 202) {
                if (data != null) {
                    writeElement(serializer, "numberOfRings", String.valueOf(data.getRingCount()));
                }
            }
            // ringSplash is added for types 200 and 201 alone and comes after all other children.
            // For type 201 the order is therefore active, forwardToPhoneNumber, ringSplash.
            if (type == 201 || type == 200) {
                if (data != null) {
                    writeElement(serializer, "ringSplash", String.valueOf(data.isRingSplash()));
                }
            }

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Writes a single alertAllLocationsForClickToDialCalls flag. A null argument throws
     * NullPointerException, which the runtime catch rethrows.
     */
    public final String createBwAnywhereXml(final AnywhereData bwAnywhereData) {
        String mainTag = "BroadWorksAnywhere";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();

        try {
            writeHeader(fileos, mainTag, serializer);

            writeElement(serializer, "alertAllLocationsForClickToDialCalls", String.valueOf(bwAnywhereData.isAlertAllLocations()));

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds one location entry. argAddOp changes only how an empty description is written: when
     * true the element is left out, and when false it is sent as an empty element marked xsi:nil.
     */
    public final String createAnywhereLocationXml(final AnywhereLocation locData, final boolean argAddOp) {
        String mainTag = "BroadWorksAnywhereLocation";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();

        try {
            writeHeader(fileos, mainTag, serializer);

            // The phone number element is omitted entirely when the number is null or empty, since
            // TextUtils.isEmpty covers both cases.
            if (!TextUtils.isEmpty(locData.getTelephoneNumber())) {
                writeElement(serializer, "phoneNumber", String.valueOf(locData.getTelephoneNumber()));
            }

            if (!TextUtils.isEmpty(locData.getDescription())) {
                writeElement(serializer, "description", String.valueOf(locData.getDescription()));
            } else if (!argAddOp) {
                serializer.startTag(null, "description");
                serializer.attribute(null, "xsi:nil", "true");
                serializer.endTag(null, "description");
            }
            // These four flags are always written, each as the text true or false, in this fixed
            // order.
            writeElement(serializer, "active", String.valueOf(locData.isActive()));
            writeElement(serializer, "broadworksCallControl", String.valueOf(locData.hasCallControl()));
            writeElement(serializer, "useDiversionInhibitor", String.valueOf(locData.usesDiversionInhibitor()));
            writeElement(serializer, "answerConfirmationRequired", String.valueOf(locData.hasAnswerConfirmation()));

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds the simultaneous ring document: an active flag, an incomingCalls mode string, then
     * either a list of locations or a nil list element.
     */
    public final String createSimRingXml(final SimRingSettings simRingData) {
        String mainTag = "SimultaneousRingPersonal";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            writeElement(serializer, "active", String.valueOf(simRingData.getEnabled()));
            // A true getDoNotRing selects "Do not Ring if on a Call" and false selects "Ring for
            // all Incoming Calls". These two literal strings are the only values this method can
            // send.
            writeElement(serializer, "incomingCalls", simRingData.getDoNotRing() ? "Do not Ring if on a Call" : "Ring for all Incoming Calls");
            // A null or empty item list falls through to the nil branch, so an empty list is sent
            // as nil rather than as an empty wrapper.
            if (simRingData.getSimRingItems() != null && simRingData.getSimRingItems().size() != 0) {
                serializer.startTag(null, "simRingLocations");
                // Each item becomes one simRingLocation holding its address and
                // answerConfirmationRequired flag, in list order.
                for (int i = 0; i < simRingData.getSimRingItems().size(); i++) {
                    SimRingItem temp = simRingData.getSimRingItems().get(i);
                    serializer.startTag(null, "simRingLocation");

                    writeElement(serializer, "address", temp.getAddress());

                    writeElement(serializer, "answerConfirmationRequired", String.valueOf(temp.getAnswerConfirmationRequired()));
                    serializer.endTag(null, "simRingLocation");
                }

                serializer.endTag(null, "simRingLocations");
            } else {
                // The nil attribute and its namespace are written inline as part of the tag name
                serializer.startTag(null, "simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                // endTag is given the identical string because the serializer checks the end name
                // against the name of the open start tag.
                serializer.endTag(null, "simRingLocations xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Writes only the active flag under the call waiting root.
     */
    public final String createCallWaitingXml(final boolean enabled) {
        String mainTag = "CallWaiting";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            writeElement(serializer, "active", String.valueOf(enabled));

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds the mobility settings document. With no mobile number, active is forced to false and
     * mobilePhoneNumber is sent as nil whatever bAboveR20 is. Otherwise active comes from the
     * data, phonesToRing is added when non-empty, and mobilePhoneNumber is included only when
     * bAboveR20 is false. The five alerting and control flags after the branch are written in
     * every case.
     */
    public final String createMobilityXml(final MobilityData mobilityData, boolean bAboveR20) {
        String mainTag = "BroadWorksMobility";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();

        try {
            writeHeader(fileos, mainTag, serializer);

            if (mobilityData.getMobilePhoneNumber() == null || mobilityData.getMobilePhoneNumber().length() == 0) {
                writeElement(serializer, "active", "false");
                // This nil element declares its own xs prefix inline rather than using the xsi
                // prefix that writeHeader binds.
                serializer.startTag(null, "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null, "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");

            } else {
                writeElement(serializer, "active", String.valueOf(mobilityData.isActive()));
                if (mobilityData.getPhonesToRing() != null && mobilityData.getPhonesToRing().length() > 0) {
                    writeElement(serializer, "phonesToRing", String.valueOf(mobilityData.getPhonesToRing()));
                }
                if (!bAboveR20) {
                    writeElement(serializer, "mobilePhoneNumber", String.valueOf(mobilityData.getMobilePhoneNumber()));
                }
            }

            writeElement(serializer, "alertClickToDialCalls", String.valueOf(mobilityData.isAlertClickToDial()));
            writeElement(serializer, "alertGroupPagingCalls", String.valueOf(mobilityData.isAlertGroupPaging()));
            writeElement(serializer, "enableDiversionInhibitor", String.valueOf(mobilityData.usesDiversionInhibitor()));
            writeElement(serializer, "requireAnswerConfirmation", String.valueOf(mobilityData.hasAnswerConfirmation()));
            writeElement(serializer, "broadworksCallControl", String.valueOf(mobilityData.hasCallControl()));

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds the mobile identity document without writeHeader, so only the default namespace is
     * declared and no xsi prefix is bound. No element in this method is marked nil. Note that
     * enableAlerting takes its value from isActive.
     */
    public final String createMobilityIdentityXml(final MobilityData mobilityData) {
        String mainTag = "BroadWorksMobilityMobileIdentity";
        String xml = null;
        final StringWriter stringWriter = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();

        try {
            // setOutput comes before startDocument, the same order writeHeader uses.
            serializer.setOutput(stringWriter);
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, mainTag);
            serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");

            writeElement(serializer, "enableAlerting", String.valueOf(mobilityData.isActive()));
            writeElement(serializer, "alertClickToDialCalls", String.valueOf(mobilityData.isAlertClickToDial()));
            writeElement(serializer, "alertGroupPagingCalls", String.valueOf(mobilityData.isAlertGroupPaging()));
            writeElement(serializer, "useDiversionInhibitor", String.valueOf(mobilityData.usesDiversionInhibitor()));
            writeElement(serializer, "answerConfirmationRequired", String.valueOf(mobilityData.hasAnswerConfirmation()));
            writeElement(serializer, "broadworksCallControl", String.valueOf(mobilityData.hasCallControl()));

            serializer.startTag(null, "mobileAlertingPolicy");
            // String.valueOf turns a null phonesToRing into the text null.
            writeElement(serializer, "devicesToRing", String.valueOf(mobilityData.getPhonesToRing()));
            // A mobileNumbersAlertList holding the single mobile phone number is added only when
            // devicesToRing is exactly "Mobile" and the alert list held in the data is empty. When
            // that list already has entries, nothing but devicesToRing is written inside
            // mobileAlertingPolicy. A null alert list throws NullPointerException here.
            if ("Mobile".equals(mobilityData.getPhonesToRing())) {
                if (mobilityData.getMobileNumbersAlertList().isEmpty()) {
                    serializer.startTag(null, "mobileNumbersAlertList");
                    writeElement(serializer, "mobileNumber", mobilityData.getMobilePhoneNumber());
                    serializer.endTag(null, "mobileNumbersAlertList");
                }
            }
            serializer.endTag(null, "mobileAlertingPolicy");

            // writeFooter closes mainTag, so it must be the same name that was opened above.
            writeFooter(stringWriter, mainTag, serializer);
            xml = stringWriter.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds the call centre agent document: the ACD state when present, an unavailable code or
     * nil, then queue availability.
     */
    public final String createCallCenterXml(final CallCenterAgentData callCenterData) {
        String mainTag = "CallCenter";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            // A null ACD state omits its element entirely, whereas a null unavailable code is sent
            // as a nil element.
            if (callCenterData.getAgentAcdState() != null) {
                writeElement(serializer, "agentACDState", callCenterData.getAgentAcdState());
            }
            if (callCenterData.getAgentUnavailableCode() != null) {
                writeElement(serializer, "agentUnavailableCode", callCenterData.getAgentUnavailableCode());
            } else {
                serializer.startTag(null, "agentUnavailableCode xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null, "agentUnavailableCode xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            }
            // Only queues whose isLogOffAllowed is true are listed. If the queue list is non-empty
            // but none qualifies, an empty callCenterList element is still written. A null or
            // empty queue list omits callCenterList altogether.
            if (callCenterData.getCallCenterQueues() != null && callCenterData.getCallCenterQueues().size() > 0) {
                serializer.startTag(null, "callCenterList");
                for (int i = 0; i < callCenterData.getCallCenterQueues().size(); i++) {
                    CallCenterQueue temp = callCenterData.getCallCenterQueues().get(i);
                    if (temp.isLogOffAllowed()) {
                        serializer.startTag(null, "callCenterDetails");
                        // Each listed queue contributes its serviceUserId and available flag.
                        writeElement(serializer, "serviceUserId", temp.getServiceUserId());
                        writeElement(serializer, "available", String.valueOf(temp.isAvailable()));
                        serializer.endTag(null, "callCenterDetails");
                    }

                }
                serializer.endTag(null, "callCenterList");
            }
            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds the personal assistant document. expirationTime and attendantNumber appear only when
     * their matching enable flag is true. Only IOException is caught here, so runtime exceptions
     * propagate just as the explicit rethrow does in the other methods.
     */
    public final String createPersonalAssistantXml(final PersonalAssistantSettings personalAssistantData) {
        String mainTag = "PersonalAssistant";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            writeElement(serializer, "presence", personalAssistantData.getPresence());
            // Concatenating with "" turns the boolean into true or false, the same text
            // String.valueOf would give.
            writeElement(serializer, "enableExpirationTime", "" + personalAssistantData.getExpirationTimeEnabled());
            if (personalAssistantData.getExpirationTimeEnabled()) {
                writeElement(serializer, "expirationTime", "" + personalAssistantData.getTime());
            }

            writeElement(serializer, "enableTransferToAttendant", "" + personalAssistantData.getTransferToAttendantEnabled());
            if (personalAssistantData.getTransferToAttendantEnabled()) {
                // The attendant number is written as given, with no empty check.
                writeElement(serializer, "attendantNumber", personalAssistantData.getNumber());
            }

            // ringSplash is written in every case, after the optional elements.
            writeElement(serializer, "ringSplash", "" + personalAssistantData.getRingSplashEnabled());

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (IOException e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds a new conference with the given title and start time. Every other setting is a fixed
     * value; for example, moderatorRequired is always true and attendeeNotification is always Play
     * Tone.
     */
    public final String createMeetMeConferenceXml(final String myRoomName, final String date) {
        String mainTag = "MeetMeConferencingConference";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            writeElement(serializer, "conferenceTitle", myRoomName);
            writeElement(serializer, "restrictParticipants", "false");
            writeElement(serializer, "muteAllAttendeesOnEntry", "false");
            writeElement(serializer, "endConferenceOnModeratorExit", "false");
            writeElement(serializer, "moderatorRequired", "true");
            writeElement(serializer, "requireSecurityPin", "false");
            writeElement(serializer, "allowUniqueIdentifier", "false");
            writeElement(serializer, "attendeeNotification", "Play Tone");
            // The schedule nests scheduleReservationless inside conferenceSchedule, and the tags
            // are closed innermost first below.
            serializer.startTag(null, "conferenceSchedule");

            serializer.startTag(null, "scheduleReservationless");

            // date is written verbatim, so the caller must supply it already formatted.
            writeElement(serializer, "startTime", date);

            // endTime is always nil, leaving the reservationless schedule without an end.
            serializer.startTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");

            serializer.endTag(null, "scheduleReservationless");

            serializer.endTag(null, "conferenceSchedule");

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Writes the same root and schedule block as createMeetMeConferenceXml and nothing else, so
     * only the start time varies between calls.
     */
    public final String createConferenceScheduleXml(final String date) {
        String mainTag = "MeetMeConferencingConference";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            writeHeader(fileos, mainTag, serializer);

            serializer.startTag(null, "conferenceSchedule");
            serializer.startTag(null, "scheduleReservationless");

            writeElement(serializer, "startTime", date);

            serializer.startTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");

            serializer.endTag(null, "scheduleReservationless");
            serializer.endTag(null, "conferenceSchedule");

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Builds the voice messaging document. Each of the four address or number fields is sent as
     * its value when non-empty, and as an empty nil element when null or empty; the boolean flags
     * are always written. For example, a null carbon copy address with sendCarbonCopyVoiceMessage
     * false yields sendCarbonCopyVoiceMessage false followed by a nil
     * voiceMessageCarbonCopyEmailAddress.
     */
    public final String createVoiceMailXml(final VoiceMessagingData voiceMailData) {

        String mainTag = "VoiceMessaging";
        String xml = null;
        final StringWriter fileos = new StringWriter();
        final XmlSerializer serializer = Xml.newSerializer();

        try {
            writeHeader(fileos, mainTag, serializer);

            writeElement(serializer, "active", String.valueOf(voiceMailData.isEnabled()));

            // processing is written with no empty check.
            writeElement(serializer, "processing", voiceMailData.getProcessing());

            if (voiceMailData.getVoiceMessageDeliveryEmail() == null || voiceMailData.getVoiceMessageDeliveryEmail().length() == 0) {
                serializer.startTag(null, "voiceMessageDeliveryEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null, "voiceMessageDeliveryEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            } else {
                writeElement(serializer, "voiceMessageDeliveryEmailAddress", voiceMailData.getVoiceMessageDeliveryEmail());
            }

            writeElement(serializer, "usePhoneMessageWaitingIndicator", String.valueOf(voiceMailData.isUsePhoneMessageWaitingIndicator()));
            writeElement(serializer, "sendVoiceMessageNotifyEmail", String.valueOf(voiceMailData.isSendVoiceMessageNotifyEmail()));

            if (voiceMailData.getNotifyMeEmail() == null || voiceMailData.getNotifyMeEmail().length() == 0) {
                serializer.startTag(null, "voiceMessageNotifyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null, "voiceMessageNotifyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            } else {
                writeElement(serializer, "voiceMessageNotifyEmailAddress", voiceMailData.getNotifyMeEmail());
            }
            writeElement(serializer, "sendCarbonCopyVoiceMessage", String.valueOf(voiceMailData.isSendCarbonCopyVoiceMessage()));

            if (voiceMailData.getCarbonCopyEmail() == null || voiceMailData.getCarbonCopyEmail().length() == 0) {
                serializer.startTag(null, "voiceMessageCarbonCopyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null, "voiceMessageCarbonCopyEmailAddress xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            } else {
                writeElement(serializer, "voiceMessageCarbonCopyEmailAddress", voiceMailData.getCarbonCopyEmail());
            }

            writeElement(serializer, "transferOnZeroToPhoneNumber", String.valueOf(voiceMailData.isTransferOnZeroToPhoneNumber()));

            if (voiceMailData.getTransferPhoneNumber() == null || voiceMailData.getTransferPhoneNumber().length() == 0) {
                serializer.startTag(null, "transferPhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null, "transferPhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            } else {
                writeElement(serializer, "transferPhoneNumber", voiceMailData.getTransferPhoneNumber());

            }

            // The four redirect flags close the document in a fixed order: always, busy, no
            // answer, then out of primary zone.
            writeElement(serializer, "alwaysRedirectToVoiceMail", String.valueOf(voiceMailData.isSendAllCalls()));
            writeElement(serializer, "busyRedirectToVoiceMail", String.valueOf(voiceMailData.isSendBusyCalls()));
            writeElement(serializer, "noAnswerRedirectToVoiceMail", String.valueOf(voiceMailData.isSendUnansweredCalls()));
            writeElement(serializer, "outOfPrimaryZoneRedirectToVoiceMail", String.valueOf(voiceMailData.isRedirectOutOfPrimaryZoneToVoiceMail()));

            writeFooter(fileos, mainTag, serializer);
            xml = fileos.toString();

        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            Logger.logError(logTag, "error occurred while creating xml file");
        }
        return xml;
    }

    /**
     * Opens the document that most create methods share. It binds the serializer to the writer,
     * writes an XML declaration with UTF-8 encoding and no standalone flag, opens the root, and
     * declares the default namespace plus the xsi prefix. Child elements use a null namespace, and
     * the xsi:nil attributes elsewhere are written as literal prefixed names that depend on the
     * declaration made here.
     */
    private static void writeHeader(final StringWriter fileos, final String mainTag, final XmlSerializer serializer) throws IOException {
        // Output must be set before any other serializer call.
        serializer.setOutput(fileos);
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, mainTag);
        serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
        serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    /**
     * Closes the root opened by writeHeader, ends the document and flushes buffered output into
     * the StringWriter so that toString sees the full text. Closing a StringWriter has no effect,
     * so the caller can still read it afterwards.
     */
    private static void writeFooter(final StringWriter fileos, final String mainTag, final XmlSerializer serializer) throws IOException {
        serializer.endTag(null, mainTag);
        serializer.endDocument();
        serializer.flush();
        fileos.close();
    }

    /**
     * Writes <tag>value</tag> with no namespace. For example, tag active with value true produces
     * <active>true</active>.
     */
    private static void writeElement(final XmlSerializer serializer, final String tag, final String value) throws IllegalArgumentException,
            IllegalStateException, IOException {
        serializer.startTag(null, tag);
        serializer.text(value);
        serializer.endTag(null, tag);
    }

}
