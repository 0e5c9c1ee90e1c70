/*
 * Records, for each numbered call feature, whether it is authorized, whether it is switched on,
 * and any feature-specific data such as a forwarding number. It also keeps the list of service
 * names the user holds. Callers address a feature by an integer id: getFeatureState maps ids 200
 * to 223 to one FeatureState each, and every public feature method goes through it. The string
 * queries pick call-center, device and collaboration types by checking serviceNames in a fixed
 * order, so setServiceNames must run before any of them. Serializing this object also writes each
 * FeatureState and whatever featureData objects are stored.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;
import java.util.ArrayList;

public final class CallSettingsData implements Serializable {

    /**
     * These references are never reassigned in this class; only the fields inside each
     * FeatureState change in place.
     */
    private volatile FeatureState dndFeature = new FeatureState();
    private volatile FeatureState callFwdAlwaysFeature = new FeatureState();
    private volatile FeatureState callFwdNoAnswerFeature = new FeatureState();
    private volatile FeatureState callFwdBusyFeature = new FeatureState();
    private volatile FeatureState callFwdNotReachableFeature = new FeatureState();
    private volatile FeatureState remoteOfficeFeature = new FeatureState();
    private volatile FeatureState hideNumberFeature = new FeatureState();
    private volatile FeatureState anywhereFeature = new FeatureState();
    private volatile FeatureState mobilityFeature = new FeatureState();
    private volatile FeatureState selectiveForwardingFeature = new FeatureState();
    private volatile FeatureState selectiveRejectionFeature = new FeatureState();
    private volatile FeatureState voiceManageFeature = new FeatureState();
    private volatile FeatureState feature220 = new FeatureState();
    private volatile FeatureState feature221 = new FeatureState();
    private volatile FeatureState voiceThirdPartyFeature = new FeatureState();
    private volatile FeatureState thirdPartyVoiceMailFeature = new FeatureState();
    private volatile FeatureState license19Feature = new FeatureState();
    private volatile FeatureState feature213 = new FeatureState();
    private volatile FeatureState feature216 = new FeatureState();
    private volatile FeatureState feature217 = new FeatureState();
    private volatile FeatureState feature218 = new FeatureState();
    private volatile FeatureState imrnFeature = new FeatureState(); //IMRN
    private volatile FeatureState personalAssistantFeature = new FeatureState();
    private volatile FeatureState feature223 = new FeatureState();
    private ArrayList<String> serviceNames;
    
    /**
     * An id outside 200 to 223 makes getFeatureState return null, so this and the other feature
     * accessors throw NullPointerException for it.
     */
    public boolean isFeatureEnabled(int feature) {
        return getFeatureState(feature).enabled;
    }
    
    public void setFeatureEnabled(int feature, boolean is) {
        getFeatureState(feature).enabled = is;
    }

    public boolean isFeatureAvailable(int feature) {
        return getFeatureState(feature).authorized;
    }
    
    /**
     * Authorization is only ever set to true here; nothing in this class clears it.
     */
    public void authorizeFeature(int feature) {
        getFeatureState(feature).authorized = true;

        // voice management also authorizes features 220 and 221
        if (feature == 214) {
            getFeatureState(220).authorized = true;
            getFeatureState(221).authorized = true;
        }
    }
    
    /**
     * Returns whatever setFeatureData stored, as a plain Object, or null until set, so callers
     * must know which type they used for that id.
     */
    public Object getFeatureData(int feature) {
        return getFeatureState(feature).featureData;
    }
    
    public void setFeatureData(int feature, Object featuredata) {
        getFeatureState(feature).featureData = featuredata;
    }
    
    public void setServiceNames(ArrayList<String> serviceNames2) {
        serviceNames = serviceNames2;
    }
    
    /**
     * Names are checked from Premium down to Basic, so a list holding both Premium and Basic
     * returns Premium; null if none of the three is present.
     */
    public String getCallCenterServiceName() {
        if (serviceNames.contains("Call Center - Premium")) {
            return "Call Center - Premium";
        } else if (serviceNames.contains("Call Center - Standard")) {
            return "Call Center - Standard";
        } else if (serviceNames.contains("Call Center - Basic")) {
            return "Call Center - Basic";
        }
        return null;
    }
    
    /**
     * Video beats audio, and audio beats the plain mobile name. For example, a list with both the
     * Audio name and the plain name returns the audio type. The returned strings are lower-case,
     * unlike the names searched.
     */
    public String getMobileDeviceType() {
        if (serviceNames.contains("Client License 17")
                || serviceNames.contains("BroadTouch Business Communicator Mobile - Video")) {
            return "broadtouch business communicator mobile - video";
        } else if (serviceNames.contains("BroadTouch Business Communicator Mobile - Audio")) {
            return "broadtouch business communicator mobile - audio";
        } else if (serviceNames.contains("BroadTouch Business Communicator Mobile")) {
            return "broadtouch business communicator mobile";
        }
        return null;
    }
    
    /**
     * Chooses from the tablet service names, video before audio before plain, and returns the same
     * lower-case strings as getMobileDeviceType.
     */
    public String getTabletDeviceType(){
    	  if (serviceNames.contains("BroadTouch Business Communicator Tablet - Video")) {
            return "broadtouch business communicator mobile - video";
          } else if (serviceNames.contains("BroadTouch Business Communicator Tablet - Audio")) {
            return "broadtouch business communicator mobile - audio";
          } else if (serviceNames.contains("BroadTouch Business Communicator Tablet")) {
            return "broadtouch business communicator mobile";
          }
          return null;
    }
    
    /**
     * Video is checked only when Audio is present: a list holding only "Collaborate - Video" gives
     * "Collaborate-None".
     */
    public String getCollaborateType(){
    	if(serviceNames.contains("Collaborate - Audio")) {
    		if(serviceNames.contains("Collaborate - Video")) {
    			return "Collaborate-Video";
    		} else
    			return "Collaborate-Audio";
  		} else
  			return "Collaborate-None";
    }    
    
    public boolean hasCollaborateSharing() {
    	return serviceNames.contains("Collaborate - Sharing");
    }
    
    public boolean hasBasicCallLogs() {
    	return serviceNames.contains("Basic Call Logs");
    }
    
    public boolean hasEnhancedCallLogs() {
    	return serviceNames.contains("Enhanced Call Logs");
    }
        
    /**
     * True if either of the two voice-mail service names is present.
     */
    public boolean hasVoiceMail(){
    	return (serviceNames.contains("Voice Messaging User")
    			|| serviceNames.contains("Third-Party Voice Mail Support"));
    }

    /**
     * Case order does not matter in a switch. Ids 209 and 214 map to imrnFeature and
     * voiceManageFeature, and any id without a case falls to default and returns null.
     */
    private FeatureState getFeatureState(int feature){
        FeatureState featureState = null;
        switch (feature) {
            case 200:
                featureState = dndFeature;
                break;
            case 201:
                featureState = callFwdAlwaysFeature;
                break;
            case 202:
                featureState = callFwdNoAnswerFeature;
                break;
            case 203:
                featureState = callFwdBusyFeature;
                break;
            case 204:
                featureState = callFwdNotReachableFeature;
                break;
            case 205:
                featureState = remoteOfficeFeature;
                break;
            case 206:
                featureState = hideNumberFeature;
                break;
            case 207:
                featureState = anywhereFeature;
                break;
            case 208:
                featureState = mobilityFeature;
                break;
            case 209:
                featureState = imrnFeature;
                break;
            case 214:
                featureState = voiceManageFeature;
                break;
            case 210:
                featureState = license19Feature;
                break;            
            case 215:
                featureState = voiceThirdPartyFeature;
                break;
            case 211:
                featureState = selectiveForwardingFeature;
                break;
            case 212:
                featureState = selectiveRejectionFeature;
                break;
            case 213:
                featureState = feature213;
                break;
            case 216:
                featureState = feature216;
                break;
            case 217:
                featureState = feature217;
                break;
            case 218:
                featureState = feature218;
                break;    
            case 219:
                featureState = thirdPartyVoiceMailFeature;
                break;
            case 220:
                featureState = feature220;
                break;
            case 221:
                featureState = feature221;
                break;
            case 222:
                featureState = personalAssistantFeature;
                break;
            case 223:
                featureState = feature223;
                break;
            default:
                break;
        }
        return featureState;
    }
    
    /**
     * The outer class reads and writes these public fields directly; they start as false, false
     * and null.
     */
    static final class FeatureState implements Serializable{
        public boolean enabled;
        public boolean authorized;
        public Object featureData;
    }
    
    /**
     * Only some features are printed; selective forwarding and rejection and the numbered features
     * are left out.
     */
    @Override
    public String toString() {
        return "CallSettingsData [dndEnable=" + dndFeature.enabled + 
                          ", callFwdAlwaysEnable=" + callFwdAlwaysFeature.enabled + ", callFwdAlwaysTn=" + callFwdAlwaysFeature.featureData +
                          ", callFwdNoAnswerEnable=" + callFwdNoAnswerFeature.enabled + ", callFwdNoAnswerTn=" + callFwdNoAnswerFeature.featureData +
                          ", callFwdBusyEnable=" + callFwdBusyFeature.enabled + ", callFwdBusyTn=" + callFwdBusyFeature.featureData +
                          ", callFwdNotReachableEnable=" + callFwdNotReachableFeature.enabled + ", callFwdNotReachableTn=" + callFwdNotReachableFeature.featureData +
                          ", remoteOfficeEnable=" + remoteOfficeFeature.enabled + ", remoteOffice-Tn=" + remoteOfficeFeature.featureData +
                          ", hideNumber=" + hideNumberFeature.enabled +
                          ", voiceManageEnable=" + voiceManageFeature.enabled + 
                          ", voiceThirdPartyEnable=" + voiceThirdPartyFeature.enabled + 
                          ", broadworksAnywhere=" + anywhereFeature.enabled + 
                          ", broadworksMobility=" + mobilityFeature.enabled + 
                          ", broadworksImrn=" + imrnFeature.enabled +
                          ", license19=" + license19Feature.enabled +
                          " , personalAssistant=" + personalAssistantFeature.enabled + 
                          "]";
    }
}
