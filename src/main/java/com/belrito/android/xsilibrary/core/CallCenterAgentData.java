/*
 * Holds a call-center agent's ACD state and unavailable code, the queues the agent belongs to, and
 * the unavailable-code settings. Every field starts null until its setter runs. clone lets a
 * caller change queue flags on a copy while the original's queues stay as they were.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class CallCenterAgentData implements Cloneable{
	private String agentAcdState;
	private String agentUnavailableCode;
	private ArrayList<CallCenterQueue> callCenterQueues;
	private UnavailableCodesData unavailableCodesData;

	public String getAgentAcdState() {
		return agentAcdState;
	}

	public void setAgentAcdState(String agentACDState) {
		this.agentAcdState = agentACDState;
	}

	public String getAgentUnavailableCode() {
		return agentUnavailableCode;
	}
	
	public void setAgentUnavailableCode(String agentUnavailableCode) {
		this.agentUnavailableCode = agentUnavailableCode;
	}

	/**
	 * Returns the live list, so edits change this object; clone first to work on a copy.
	 */
	public ArrayList<CallCenterQueue> getCallCenterQueues() {
		return callCenterQueues;
	}
	
	public void setCallCenterQueues(ArrayList<CallCenterQueue> callCenterQueues) {
		this.callCenterQueues = callCenterQueues;
	}
	
	public UnavailableCodesData getUnavailableCodesData() {
		return unavailableCodesData;
	}
	
	public void setUnavailableCodesData(UnavailableCodesData unavailableCodesData) {
		this.unavailableCodesData = unavailableCodesData;
	}
	
	/**
	 * The clone has its own queue list with copies of the queues, so a toggled queue can be
	 * rolled back; it shares the UnavailableCodesData object with the original.
	 */
	public Object clone() throws CloneNotSupportedException{
		CallCenterAgentData copy = (CallCenterAgentData) super.clone();
		// A null queue list stays null in the clone, because super.clone already copied the field.
		if (callCenterQueues != null) {
			copy.callCenterQueues = new ArrayList<CallCenterQueue>();
			for (CallCenterQueue queue : callCenterQueues) {
				copy.callCenterQueues.add((CallCenterQueue) queue.clone());
			}
		}
		return copy;
	}
}
