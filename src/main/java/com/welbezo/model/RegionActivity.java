/*
 * Tracks scanning state for one Region: how many beacons were last seen, how many scans have run,
 * and whether the device is INSIDE or OUTSIDE. Position starts OUTSIDE. resetActivity clears only
 * the two counters and keeps the position and region.
 */
package com.welbezo.model;

import com.syvibex.Region;

public class RegionActivity{
	
	private Region mRegion;
	private int mNoOfBeacons;
	private int mNoOfScans;
	private int mPosition;
	
	public static final int INSIDE = 1;
	public static final int OUTSIDE = 0;
	
	public RegionActivity(Region region){
		mRegion = region;
		mNoOfBeacons = 0;
		mNoOfScans = 0;
		mPosition = OUTSIDE; 
	}
	
	public int getNoOfBeacons() {
		return mNoOfBeacons;
	}
	public void setNoOfBeacons(int pBeacons) {
		mNoOfBeacons = pBeacons;
	}
	
	public void incrementNoOfScans(){
		mNoOfScans++;
	}
	
	public int getNoOfScans(){
		return mNoOfScans;
	}
	
	/**
	 * Any int is stored; only INSIDE and OUTSIDE are defined here.
	 */
	public void setPosition(int pPosition){
		this.mPosition = pPosition;
	}
	
	public int getPosition(){
		return mPosition;
	}
	
	public Region getRegion(){
		return mRegion;
	}
	
	public void resetActivity(){
		mNoOfScans = 0;
		mNoOfBeacons = 0;
	}

}
