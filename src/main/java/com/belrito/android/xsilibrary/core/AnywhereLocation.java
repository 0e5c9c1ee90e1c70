/*
 * A plain mutable record for one Anywhere location: a telephone number with a description, plus
 * four flags for whether it is active and which call-handling options apply. Strings stay null and
 * flags false until set, and nothing checks the number's format.
 */
package com.belrito.android.xsilibrary.core;

public final class AnywhereLocation{
	private String telephoneNumber;
	private String description;
	private boolean active;
	private boolean callControl;
	private boolean diversionInhibitor;
	private boolean answerConfirmation;
	
	public String getTelephoneNumber(){
		return telephoneNumber;
	}
	
	public void setTelephoneNumber(String telephoneNumber){
		this.telephoneNumber = telephoneNumber;
	}

	public String getDescription(){
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public boolean isActive(){
		return active;
	}
	
	public void setActive(boolean isActive){
		active = isActive;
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
	
	/**
	 * The getter and setter names differ (usesDiversionInhibitor and setUseDiversionInhibitor),
	 * but both read or write the same diversionInhibitor field.
	 */
	public void setUseDiversionInhibitor(boolean toUseDiversionInhibitor){
		this.diversionInhibitor = toUseDiversionInhibitor;
	}
	
	public boolean hasAnswerConfirmation(){
		return answerConfirmation;
	}
	
	public void setAnswerConfirmation(boolean hasAnswerConfirmation){
		this.answerConfirmation = hasAnswerConfirmation;
	}
}
