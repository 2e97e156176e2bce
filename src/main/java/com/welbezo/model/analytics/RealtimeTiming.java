/*
 * Records one proximity reading: the proximity value, its date, and the beacon's major, minor and
 * uuid. All of them are set only in the constructor, and there are no setters.
 */
package com.welbezo.model.analytics;

import java.util.Date;

public class RealtimeTiming {

	private int proximity;
	private Date date;
	private int major;
	private int minor;
	private String uuid;

	public RealtimeTiming(int pProximity, Date pDate, int pMajor, int pMinor, String pUuid){
		this.proximity = pProximity;
		this.date = pDate;
		this.major = pMajor;
		this.minor = pMinor;
		this.uuid = pUuid;
	}
	
	public int getProximity() {
		return proximity;
	}

	public Date getDate() {
		return date;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getUuid() {
		return uuid;
	}
		
}
