/*
 * Serializable record of one beacon's uuid, major and minor together with its Timing list.
 * getTimings returns the live list, so callers append to it directly, and tags stay null until
 * setTags is called.
 */
package com.welbezo.model.analytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The proximity changes of one beacon during a visit
 */
public class BeaconTimings implements Serializable {

	private static final long serialVersionUID = 42L;

	private int major;
	private int minor;
	private String uuid;
	private ArrayList<Timing> timings = new ArrayList<Timing>();
	private ArrayList<Integer> tags;

	public BeaconTimings(int pMajor, int pMinor, String pUuid){
		this.major = pMajor;
		this.minor = pMinor;
		this.uuid = pUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public ArrayList<Timing> getTimings() {
		return timings;
	}

	public ArrayList<Integer> getTags() {
		return tags;
	}

	public void setTags(ArrayList<Integer> tags) {
		this.tags = tags;
	}
}
