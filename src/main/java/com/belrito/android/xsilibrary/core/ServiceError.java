/*
 * Pairs an integer error code with its message; both are fixed at construction and only read
 * afterwards.
 */
package com.belrito.android.xsilibrary.core;

public final class ServiceError{
	private int errorCode;
	private String errorMessage;
	
	public ServiceError(int errorCode, String errorMessage){
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
	
	public int getErrorCode(){
		return this.errorCode;
	}
	
	public String getErrorMessage(){
		return this.errorMessage;
	}
}
