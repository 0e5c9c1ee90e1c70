/*
 * Holds call-center unavailable-code settings: whether agent codes are enabled and whether they
 * are forced, the list of codes, and a map from code to description. The map is created empty in
 * the constructor and filled through addCodeDescription. The code list stays null until
 * setUnavailableCodes is called.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

public final class UnavailableCodesData {
	private boolean agentCodesEnabled;
	private boolean forceUseOfCodes;
	private ArrayList<String> unavailableCodes;
	private HashMap<String, String>codeDescriptions;
	
	public UnavailableCodesData(){
		codeDescriptions = new HashMap<String, String>();
	}
	
	public boolean isAgentCodesEnabled() {
		return agentCodesEnabled;
	}
	
	public void setAgentCodesEnabled(boolean isEnableAgentUnavailableCodes) {
		agentCodesEnabled = isEnableAgentUnavailableCodes;
	}
	
	public boolean isForceUseOfCodes() {
		return forceUseOfCodes;
	}
	
	public void setForceUseOfCodes(boolean isForceUseOfAgentUnavailableCodes) {
		forceUseOfCodes = isForceUseOfAgentUnavailableCodes;
	}

	public ArrayList<String> getUnavailableCodes() {
		return unavailableCodes;
	}

	public void setUnavailableCodes(ArrayList<String> unavailableCodes) {
		this.unavailableCodes = unavailableCodes;
	}
	
	/**
	 * Returns the live map, so edits made through it change this object.
	 */
	public HashMap<String, String> getCodeDescriptions() {
		return codeDescriptions;
	}

	/**
	 * A repeated code overwrites the earlier description.
	 */
	public void addCodeDescription(String code, String description) {
		codeDescriptions.put(code, description);
	}
}
