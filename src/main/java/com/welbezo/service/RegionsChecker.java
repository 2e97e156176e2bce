package com.welbezo.service;

import com.welbezo.model.RegionActivity;

import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Runs every second. Position 1 means inside the region and 0 means outside.
 */
class RegionsChecker extends TimerTask {

    private ArrayList<RegionActivity> mRegions;
    private RegionsListener mRegionsListener;

    public RegionsChecker(ArrayList<RegionActivity> regions, RegionsListener regionsListener) {
        mRegions = regions;
        mRegionsListener = regionsListener;
    }

    public void run() {
        //loop foreach region and see if no of scans > interval
        //if no of scans > interval and then if no of beacons = 0 then onExitRegion callback
        //interval is the threshold to allow for the scan to skip.
        //callback onEnterRegion
        synchronized (mRegions) {
            for (int i = 0; i < mRegions.size(); i++) {
                // Any beacon counted since the last reset means the region is occupied. onEnterRegion
                // fires only on the change from 0 to 1.
                if (mRegions.get(i).getNoOfBeacons() > 0) {
                    //region has beacons
                    if (mRegions.get(i).getPosition() == RegionActivity.OUTSIDE) {
                        mRegionsListener.onEnterRegion(mRegions.get(i).getRegion());
                    }
                    mRegions.get(i).resetActivity();
                    mRegions.get(i).setPosition(RegionActivity.INSIDE);
                } else if (mRegions.get(i).getNoOfBeacons() == 0 && mRegions.get(i).getNoOfScans() > 4) {
                    //region does not have beacons and the number of scans is greater than a threshold
                    if (mRegions.get(i).getPosition() == RegionActivity.INSIDE) {
                        //let the listener know, mark the region as exited and reset the activity info
                        mRegionsListener.onExitRegion(mRegions.get(i).getRegion());
                    }
                    // Reached only after 5 or more scans with no beacons. The exit callback fires only
                    // if the region was inside before.
                    mRegions.get(i).setPosition(RegionActivity.OUTSIDE);
                    mRegions.get(i).resetActivity();

                }
            }
        }
    }
}
