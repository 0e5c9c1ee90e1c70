/*
 * Holds the call center agent's settings, fetched through the Xsi client, as one shared instance;
 * callers edit them in memory and write them back. loadAgentData must succeed before any other
 * instance method is used, because each one dereferences agentData, and reset drops the data
 * again. Every successful load or save snapshots the data into backupData via clone(). A failed
 * save copies that snapshot back, so edits made since the last good load or save are discarded.
 */
package com.belrito.android.common.invite;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallCenterAgentData;
import com.belrito.android.xsilibrary.core.CallCenterQueue;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

public class CallCenterManager {
  private static final String TAG = CallCenterManager.class.getSimpleName();
  /**
   * Created lazily on the first getInstance call; the private constructor keeps this the only way
   * to get one.
   */
  private static CallCenterManager instance = null;
  private CallCenterAgentData agentData;
  private CallCenterAgentData backupData;

  private CallCenterManager() {}

  public static CallCenterManager getInstance() {

    if (instance == null) {
      instance = new CallCenterManager();
    }

    return instance;
  }

  public final void setUnavailableCode(String code) {
    agentData.setAgentUnavailableCode(code);
  }

  public final String getUnavailableCodeDescription() {
    String code = agentData.getAgentUnavailableCode();
    // Null when the current code has no entry in the descriptions map.
    String description = getUnavailableCodesMap().get(code);
    return description;
  }

  public final HashMap<String, String> getUnavailableCodesMap() {
    return agentData.getUnavailableCodesData().getCodeDescriptions();
  }

  public final ArrayList<String> getUnavailableCodeList() {
    return agentData.getUnavailableCodesData().getUnavailableCodes();
  }

  public final ArrayList<CallCenterQueue> getCallCenterQueues() {
    // Substitutes a fresh empty list when the data holds none, so callers can iterate without a
    // null check.
    return agentData.getCallCenterQueues() != null ? agentData.getCallCenterQueues() : new ArrayList<CallCenterQueue>();
  }

  public final void setAgentAcdState(String state) {
    agentData.setAgentAcdState(state);
  }

  public final String getAgentAcdState() {
    return agentData.getAgentAcdState();
  }

  public final boolean loadAgentData() {
    boolean success = false;
    try {
      XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiClient();
      // On XsiException the assignment never happens, so the previous agentData and backup stay as
      // they were and false is returned.
      agentData = xsiClient.getCallCenterAgentData(xsiClient.getUserId(), isCallCenterBasic());
      backupAgentData();
      success = true;
    } catch (XsiException e) {
      Logger.logException(TAG, "", e);
    }

    return success;
  }

  private void backupAgentData() {
    try {
      // If cloning fails, the previous snapshot is kept.
      backupData = (CallCenterAgentData) agentData.clone();
    } catch (CloneNotSupportedException e) {
      Logger.logException(TAG, "", e);
    }
  }

  public final boolean saveAgentData() {
    boolean success = false;
    try {
      ClientCommonApplication.getInstance().getXsiClient().saveCallCenterAgentData(agentData);
      backupAgentData();
      success = true;
    } catch (XsiException e) {
      Logger.logException(TAG, "", e);
      // restore the last saved state
      try {
        // Rolls back in-memory changes, such as a toggled queue or a new ACD state set before the
        // failed save.
        this.agentData = (CallCenterAgentData) backupData.clone();
      } catch (CloneNotSupportedException e1) {
        Logger.logException(TAG, "", e1);
      }
    }
    return success;
  }

  public static boolean isCallCenterBasic() {
    String userServicesProfileName = UserServicesManager.getInstance().getUserServicesProfileName();
    // A null profile name gives false, since the literal is the receiver of equals.
    return "Call Center - Basic".equals(userServicesProfileName);
  }

  public final void toggleQueueAvailability(int position) {
    // position indexes the list as the data holds it; a value outside 0..size-1 makes
    // ArrayList.get throw.
    CallCenterQueue q = agentData.getCallCenterQueues().get(position);
    q.setAvailable(!q.isAvailable());
  }

  public final boolean isUnavailableCodeEnabled() {
    return agentData.getUnavailableCodesData().isAgentCodesEnabled();
  }

  public final boolean isUnavailableCodeOverridden() {
    return agentData.getUnavailableCodesData().isForceUseOfCodes();
  }

  public final void reset() {
    // Afterwards, every accessor except isCallCenterBasic needs another loadAgentData first.
    backupData = null;
    agentData = null;
  }
}
