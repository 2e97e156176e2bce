/*
 * Holds one beacon's settings as the server sends them. Only uuid, major and minor have setters.
 * delay, range, tags, realtime and getInfo are read-only in this class, so they keep 0 or null
 * unless something outside it fills them.
 */
package com.welbezo.model.web;

import java.util.ArrayList;

/**
 * A beacon as the server describes it
 */
public class WelbeZo {

	private String uuid;
	private int major;
	private int minor;
	/**
	 * Seconds before the beacon's coupons are requested again.
	 */
	private int delay;
	private int range;
	private ArrayList<Integer> tags;
	private int realtime;
	private int getInfo;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getDelay() {
		return delay;
	}

	public int getRange() {
		return range;
	}

	public ArrayList<Integer> getTags() {
		return tags;
	}

	public int getRealtime() {
		return realtime;
	}

	public int getGetInfo() {
		return getInfo;
	}
}
