package com.welbezo;

import android.os.Parcelable;

import com.syvibex.IBeacon;

import java.util.List;

/**
 * Interface for receiving fetched content and
 * information about ranged beacons
 */
public interface WelbeZoAPIListener extends WelbeZoErrorListener
{
	/**
	 * Callback when content was received
	 * @param resourcesList {@link List} of coupons or content depending
	 * on what was fetched
	 */
	void onContentReceived( List<? extends Parcelable> resourcesList );
	
    /**
     * Callback for discovered iBeacons in a region
     * @param ibeaconsList collection of iBeacons inside the region range
     */
	void didRangeBeaconsInRegion( List<IBeacon> ibeaconsList);
}
