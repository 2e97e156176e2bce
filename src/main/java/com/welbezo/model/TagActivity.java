/*
 * Remembers, for one tag number, when each beacon was last reported, keeping one entry per beacon
 * as IBeacon's equals and hashCode decide.
 */
package com.welbezo.model;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.Calendar;
import java.util.HashMap;

public class TagActivity {
	
	private int mTag;
	private HashMap<IBeacon, Calendar> mBeaconsHash = new HashMap<IBeacon, Calendar>();
	
	public TagActivity(int pTag){
		this.mTag = pTag;
	}
	
	public void updateBeaconsHash(IBeacon beacon, Region region){
		// An existing key is overwritten, so the map keeps only the latest time for each beacon.
		getBeaconsHash().put(beacon, Calendar.getInstance());
	}
	
	public int getTag(){
		return mTag;
	}
	
	public HashMap<IBeacon, Calendar> getBeaconsHash() {
		return mBeaconsHash;
	}

}
