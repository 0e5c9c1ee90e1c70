/*
 * Groups call-log entries into received, originated and redirected lists by the entry's call type,
 * while keeping every added entry in allCalls. addCallLog chooses the bucket, and sortByTime then
 * orders allCalls newest first. The getters hand out the live lists.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class CallLogs {
	private ArrayList<CallLogEntry> receivedCalls;
	private ArrayList<CallLogEntry> originatedCalls;
	private ArrayList<CallLogEntry> redirectedCalls;
	private ArrayList<CallLogEntry> otherCalls;
	private ArrayList<CallLogEntry> allCalls;
	
	public CallLogs() {
		this.receivedCalls = new ArrayList<CallLogEntry>();
		this.originatedCalls = new ArrayList<CallLogEntry>();
		this.redirectedCalls = new ArrayList<CallLogEntry>();
		this.otherCalls = new ArrayList<CallLogEntry>();
		this.allCalls = new ArrayList<CallLogEntry>();
	}

	public ArrayList<CallLogEntry> getAllCalls() {
		return allCalls;
	}
	
	public ArrayList<CallLogEntry> getRedirectedCalls() {
		return redirectedCalls;
	}
	
	public ArrayList<CallLogEntry> getOriginatedCalls() {
		return originatedCalls;
	}
	
	public ArrayList<CallLogEntry> getReceivedCalls() {
		return receivedCalls;
	}
	
	/**
	 * The checks run in order, so an entry lands in at most one category list. A placed hunt-group
	 * call, or one with an unknown call type, appears only in allCalls.
	 */
	public void addCallLog(CallLogEntry callLog) {
	    if(callLog.isReceived()){
	        receivedCalls.add(callLog);
	    }
	    else if (callLog.isPlaced() && !callLog.isHuntGroupCall()) { // hunt-group redirected calls are not listed as originated
	        originatedCalls.add(callLog);
	    }
	    else if (callLog.isMissed()) {
	        redirectedCalls.add(callLog);
	    }
	    allCalls.add(callLog);
	}
	
	public void sortByTime(){
		// Only allCalls is sorted; the category lists keep the order in which entries were added.
		Collections.sort(allCalls,new Comparator<CallLogEntry>() {
			@Override
			public int compare(CallLogEntry lhs, CallLogEntry rhs) {
				return  lhs.compareByTime(rhs);
			}
		});
	}
}
