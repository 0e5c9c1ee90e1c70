/*
 * Parses a dotted version string into integer major and minor parts and a text patch part, and
 * keeps the list of patched services passed in with it.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class ReleaseVersion{
	private int major;
	private int minor;
	private String patch;
	private ArrayList<ServiceInfo> patchedCommands = new ArrayList<ServiceInfo>();
	
	/**
	 * Example: "20.1.sp2" gives 20, 1 and "sp2", and "20" gives minor 0 and patch "". A
	 * non-numeric major throws NumberFormatException, while a non-numeric minor is left at 0.
	 */
	public ReleaseVersion(String baselineString, ArrayList<ServiceInfo> patchedCommands){
		String[] splittedVersion = baselineString.split("\\.");
		if(splittedVersion.length > 0)
			this.major = Integer.parseInt(splittedVersion[0]);
		if(splittedVersion.length > 1){
			try{
				this.minor = Integer.parseInt(splittedVersion[1]);
			}catch(NumberFormatException nfe){}
		}
		if(splittedVersion.length > 2){
			this.patch = splittedVersion[2];
		} else {
			this.patch = "";
		}
		
		// This replaces the field's initial empty list, so a null argument leaves patchedCommands
		// null.
		this.patchedCommands = patchedCommands;
	}
	
	public int getMajor(){
		return this.major; 
	}
	
	public int getMinor(){
		return this.minor;
	}
	
	public ArrayList<ServiceInfo> getPatchedCommands(){
		return this.patchedCommands;
	}
	
	/**
	 * Always prints three parts, so "20.1" comes back as "20.1." because its patch is "".
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(this.major).append('.').append(this.minor).append('.').append(this.patch);
		return sb.toString();
	}
}
