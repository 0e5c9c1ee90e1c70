/*
 * Describes one device endpoint of the user: its name, level, type and line/port, the device-type
 * URL, a user name and password, and the endpoint type. isSharedCallAppearance and the mobile and
 * tablet checks classify the endpoint by matching these strings. Every field is null until its
 * setter runs.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;

public final class EndpointData {
	private String deviceName;
	private String deviceLevel;
	private String deviceType;
    private String deviceLinePort;
    
	private String deviceTypeUrl;
	private String userName; 
	private String password;
    
	private String endpointType; // e.g. "Shared Call Appearance"
	

	public String getEndpointType(){
		return this.endpointType;
	}
	
	public void setEndpointType(String endpointType){
		this.endpointType = endpointType;
	}

	/**
	 * Exact, case-sensitive match; a null endpointType gives false.
	 */
	public boolean isSharedCallAppearance(){
	    return "Shared Call Appearance".equals(this.endpointType);
	}
	
	public String getDeviceType() {
		return this.deviceType;
	}
	
	public void setDeviceType(String deviceType){
		this.deviceType = deviceType;
	}

    /**
     * A non-empty branded type replaces the default prefix instead of being tried alongside it.
     * Example: with a branded value of "Custom", a deviceType of "Business Communicator - Mobile"
     * returns false. deviceType must be set, since startsWith is called on it.
     */
    public boolean isMobileDevice(String brandedMobileDeviceType){
    
        if(!TextUtils.isEmpty(brandedMobileDeviceType))
            return this.deviceType.startsWith(brandedMobileDeviceType);
        
        final String mobileDeviceType = "Business Communicator - Mobile";
        return this.deviceType.startsWith(mobileDeviceType);
    }

    /**
     * Follows the same rule as isMobileDevice, with the tablet prefix as the default.
     */
    public boolean isTabletDevice(String brandedTabletDeviceType){
        
        if(!TextUtils.isEmpty(brandedTabletDeviceType))
            return this.deviceType.startsWith(brandedTabletDeviceType);
        
        final String tabletDeviceType = "Business Communicator - Tablet";
        return this.deviceType.startsWith(tabletDeviceType);
    }

    public String getDeviceTypeUrl() {
		return this.deviceTypeUrl;
	}
	
	public void setDeviceTypeUrl(String deviceTypeUrl){
		this.deviceTypeUrl = deviceTypeUrl;
	}

	public String getUserName() {
		return this.userName;
	}
	
	public void setUserName(String userName){
		this.userName = userName;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setPassword(String password){
		this.password = password;
	}

	public String getDeviceName() {
		return this.deviceName;
	}
	
	public void setDeviceName(String deviceName){
		this.deviceName = deviceName;
	}
	
	public String getDeviceLevel() {
		return this.deviceLevel;
	}
	
	public void setDeviceLevel(String deviceLevel){
		this.deviceLevel = deviceLevel;
	}
	
	public String getDeviceLinePort() {
		return this.deviceLinePort;
	}
	
	public void setDeviceLinePort(String deviceLinePort) {
		this.deviceLinePort = deviceLinePort;
	}
}
