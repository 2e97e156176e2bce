package com.syvibex.client;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.List;

/**
 * Receives the beacons that IBeaconService ranged in a region during one scan cycle.
 */
public interface RangeListener {

    void onBeaconsRangedInRegion(List<IBeacon> beacons, Region region);
}
