package com.welbezo.model.web;

/**
 * One proximity UUID of the beacons the app ranges
 */
public class BeaconUUID {
	private String uuid;

	public String getUuid() {
		return uuid;
	}
}
