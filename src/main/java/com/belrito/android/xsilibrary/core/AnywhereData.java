/*
 * Holds a user's Anywhere settings: an on/off flag, whether all locations are alerted, and a list
 * of AnywhereLocation entries. The constructor starts the list empty, so getLocations stays
 * non-null unless setLocations is passed null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class AnywhereData{
	private boolean enabled;
	private boolean alertAllLocations;
	private ArrayList<AnywhereLocation> locations;

	public AnywhereData() {
		locations = new ArrayList<AnywhereLocation>();
	}

	public boolean isEnabled(){
		return enabled;
	}
	
	public void setEnabled(boolean isEnabled){
		enabled = isEnabled;
	}
	
	public boolean isAlertAllLocations(){
		return alertAllLocations;
	}
	
	public void setAlertAllLocations(boolean toAlertAllLocations){
		alertAllLocations = toAlertAllLocations;
	}
	
	public ArrayList<AnywhereLocation> getLocations(){
		return locations;
	}
	
	/**
	 * Stores the caller's list itself, so later changes to that list show up here.
	 */
	public void setLocations(ArrayList<AnywhereLocation> bwAnywhereLocations){
		locations = bwAnywhereLocations;
	}
}
