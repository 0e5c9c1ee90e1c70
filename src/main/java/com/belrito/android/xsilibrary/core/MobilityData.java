/*
 * Holds a user's mobility settings: the mobile number, which phones ring, an active flag, alerting
 * and call-handling flags, an alert number list and a MobileIdentity. clone is shallow, so the
 * copy has its own strings and flags. It shares the alert list and MobileIdentity objects with the
 * original, so a change made to them through either object is seen by both. UserServiceData holds
 * one of these and reads isActive from it.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class MobilityData implements Cloneable{
	private String mobilePhoneNumber;
	private String phonesToRing;
	private boolean active;
	private boolean alertClickToDial;
	private boolean alertGroupPaging;
	private boolean callControl;
	private boolean diversionInhibitor;
	private boolean answerConfirmation;
	private ArrayList<String> mobileNumbersAlertList;
	private MobileIdentity mobileIdentity;
	
	public String getMobilePhoneNumber(){
		return mobilePhoneNumber;
	}
	
	public void setMobilePhoneNumber(String mobilePhoneNumber){
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	/**
	 * Kept as a single String and stored as given, with no checks.
	 */
	public String getPhonesToRing(){
		return phonesToRing;
	}
	
	public void setPhonesToRing(String phonesToRing){
		this.phonesToRing = phonesToRing;
	}
	
	public boolean isActive(){
		return active;
	}
	
	public void setActive(boolean isActive){
		this.active = isActive;
	}
	
	public boolean isAlertClickToDial(){
		return alertClickToDial;
	}
	
	public void setAlertClickToDial(boolean toAlertClickToDialCalls){
		this.alertClickToDial = toAlertClickToDialCalls;
	}
	
	public boolean isAlertGroupPaging(){
		return alertGroupPaging;
	}
	
	public void setAlertGroupPaging(boolean toAlertGroupPagingCalls){
		this.alertGroupPaging = toAlertGroupPagingCalls;
	}
	
	public boolean hasCallControl(){
		return callControl;
	}
	
	public void setCallControl(boolean hasCallControl){
		this.callControl = hasCallControl;
	}
	
	public boolean usesDiversionInhibitor(){
		return diversionInhibitor;
	}
	
	public void setUseDiversionInhibitor(boolean toUseDiversionInhibitor){
		this.diversionInhibitor = toUseDiversionInhibitor;
	}
	
	public boolean hasAnswerConfirmation(){
		return answerConfirmation;
	}
	
	public void setAnswerConfirmation(boolean hasAnswerConfirmation){
		this.answerConfirmation = hasAnswerConfirmation;
	}
	
	/**
	 * Object.clone copies fields only; to keep the copy's list or identity apart from the
	 * original, replace them on the copy with the setters.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException{
		return super.clone();
	}

	public MobileIdentity getMobileIdentity() {
		return mobileIdentity;
	}

	public void setMobileIdentity(MobileIdentity mobileIdentity) {
		this.mobileIdentity = mobileIdentity;
	}
	
	/**
	 * Null until set; returns the stored list, not a copy.
	 */
	public ArrayList<String> getMobileNumbersAlertList() {
		return mobileNumbersAlertList;
	}
	
	public void setMobileNumbersAlertList(ArrayList<String> mobileNumbersAlertList) {
		this.mobileNumbersAlertList = mobileNumbersAlertList;
	}
}
