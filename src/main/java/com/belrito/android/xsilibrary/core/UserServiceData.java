/*
 * Gathers a user's remote office and voice mail flags together with their MobilityData and
 * AnywhereData. Status questions are answered by delegating to those two objects. Both start as
 * fresh instances in the constructor.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class UserServiceData{
	private boolean hasRemoteOffice;
	private boolean hasVoiceMail;
	private MobilityData mobility;
	private AnywhereData anywhere;

	public UserServiceData() {
		mobility = new MobilityData();
		anywhere = new AnywhereData();
	}
	
	public boolean hasRemoteOffice(){
		return hasRemoteOffice;
	}
	
	public void setRemoteOffice(boolean hasRemoteOffice){
		this.hasRemoteOffice = hasRemoteOffice;
	}
	
	public boolean isMobilityActive(){
		return mobility.isActive();
	}
	
	/**
	 * A null argument is stored, after which isMobilityActive throws NullPointerException.
	 */
	public void setMobility(MobilityData aUserMobility) {
	    this.mobility = aUserMobility;
	}
	
	public MobilityData getMobility(){
		return this.mobility;
	}
	
	public boolean hasVoiceMail(){
		return hasVoiceMail;
	}
	
	public void setVoiceMail(boolean hasVoiceMail){
		this.hasVoiceMail = hasVoiceMail;
	}
	
	public boolean isAnywhereEnabled(){
		return anywhere.isEnabled();
	}
	
	public void setAnywhere(AnywhereData aAnywhere){
		// Null is ignored, so anywhere stays non-null.
		if(aAnywhere != null)
			anywhere = aAnywhere;
	}
	public boolean hasAnywhereLocations(){
		// This needs the AnywhereData's list to be non-null, which holds unless setLocations was
		// given null.
		return !anywhere.getLocations().isEmpty();
	}

	public ArrayList<AnywhereLocation> getAnywhereLocations() {
		return anywhere.getLocations();
	}
}
