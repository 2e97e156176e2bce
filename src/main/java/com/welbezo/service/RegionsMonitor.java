package com.welbezo.service;

import com.welbezo.model.RegionActivity;
import com.welbezo.model.TagActivity;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * This class is responsible for scheduling timers that monitor the registered regions and their tag activity.
 * It relays region and tag events to the given RegionsListener.
 */
public class RegionsMonitor {


    /**
     * RegionsChecker iterates this same list on its timer thread, so additions made here are seen
     * on its next run. Both sides hold the list's lock, as they do the tag hash's.
     */
    private ArrayList<RegionActivity> registeredRegions = new ArrayList<RegionActivity>();
    private RegionsListener mRegionsListener;
    private HashMap<Integer, TagActivity> tagActivityHash = new HashMap<Integer, TagActivity>();
    private SyviBex mSyviBex;
    private TagActivityChecker mTagActivityChecker;
    private static final int CHECK_INTERVAL = 2000;
    private Timer regionTimer;
    private Timer tagTimer;

    public RegionsMonitor(
            RegionsListener regionsListener,
            SyviBex syviBex) {
        mRegionsListener = regionsListener;
        mSyviBex = syviBex;

        //schedule the checker to determine whether a region activity has completed
        regionTimer =
                new Timer();
        // Both checks start as soon as the object is built, on separate Timer threads: regions
        // every 1 s and tags every 2 s.
        regionTimer.schedule(
                new RegionsChecker(registeredRegions, mRegionsListener),
                0, //initial delay
                1*1000); //subsequent rate

        //schedule the checker to determine whether a tag has expired
        tagTimer =
                new Timer();
        mTagActivityChecker = new TagActivityChecker(tagActivityHash, mRegionsListener);
        tagTimer.schedule(mTagActivityChecker,
                0, //initial delay
                2*1000); //subsequent rate

    }

    public void registerRegions(ArrayList<RegionActivity> regions) {
        synchronized (registeredRegions) {
            registeredRegions.addAll(regions);
            // Recomputes tag expiry from the total region count. For example, 10 regions give
            // 10*200/1000+2 = 4 s.
            mTagActivityChecker.setNoOfRegions(registeredRegions.size());
        }
    }

    /**
     * Stops both checks, when the service that built this monitor is destroyed.
     */
    public void cancel() {
        regionTimer.cancel();
        tagTimer.cancel();
    }

    /**
     * Update region activity for the received list of beacons
     * @param region the scanned region
     * @param iBeaconList the beacons found in the region
     */
    public void updateRegionActivity(Region region, List<IBeacon> iBeaconList) {
        //find region and update the region activity
        synchronized (registeredRegions) {
            for (RegionActivity regionActivity : registeredRegions) {
                // Regions match by unique id. There is no break, so every registered entry with the
                // same id is updated.
                if (regionActivity.getRegion().getUniqueId().equals(region.getUniqueId())) {
                    //region found, update the activity
                    regionActivity.incrementNoOfScans();
                    // Beacon counts add up over several scans until RegionsChecker resets the
                    // activity.
                    regionActivity.setNoOfBeacons(regionActivity.getNoOfBeacons()+iBeaconList.size());
                }
            }
        }

        Map<IBeacon, IBeaconInfo> beaconMap = mSyviBex.getBeaconMap();

        //create tag activities for any unmatched tags
        synchronized (tagActivityHash) {
            for (IBeacon beacon : iBeaconList) {
                // Beacons with no info entry, or with null tags, create no tag activity.
                IBeaconInfo beaconInfo = beaconMap.get(beacon);
                if (beaconInfo != null) {
                    ArrayList<Integer> tags = beaconInfo.getTags();
                    if (tags != null) {
                        for (int tag : tags) {
                            if (tagActivityHash.containsKey(tag)) {
                                //update the tag activity hash
                                TagActivity tagActivity = tagActivityHash.get(tag);
                                // Refreshes this beacon's time under the tag. onEnterTag fires again
                                // only after TagActivityChecker has removed the tag.
                                tagActivity.updateBeaconsHash(beacon, region);

                            } else {
                                //found a new tag
                                TagActivity tagActivity = new TagActivity(tag);
                                tagActivity.updateBeaconsHash(beacon, region);
                                tagActivityHash.put(tag, tagActivity);
                                //callback
                                mRegionsListener.onEnterTag(tag);
                            }
                        }
                    }
                }
            }
        }
    }
}
