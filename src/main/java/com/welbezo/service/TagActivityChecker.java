package com.welbezo.service;

import com.welbezo.model.TagActivity;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Drops beacons not seen within mExpireInterval seconds. Fires onExitTag when the last beacon of a
 * tag is dropped.
 */
class TagActivityChecker extends TimerTask {

    private RegionsListener mRegionsListener;
    private HashMap<Integer, TagActivity> mTagActivityHash;
    /**
     * Value is in seconds and uses integer division. For example, 3 regions give 600/1000 = 0,
     * plus 2, so 2 s.
     */
    private int mExpireInterval;
    private static final int SCAN_INTERVAL_PER_REGION = 200;
    private static final int PROCESSING_TIME = 2;
    /**
     * Stays at 10 until setNoOfRegions is called, which gives a 4 s expiry.
     */
    private int mNoOfRegions = 10;//default


    public TagActivityChecker(HashMap<Integer, TagActivity> tagActivityHash, RegionsListener regionsListener) {
        this.mTagActivityHash = tagActivityHash;
        this.mRegionsListener = regionsListener;

        mExpireInterval = (((mNoOfRegions * SCAN_INTERVAL_PER_REGION)/1000)+PROCESSING_TIME); //seconds

    }

    public void run() {
        // The monitor changes the hash only while holding its lock, so each pass runs whole.
        synchronized (mTagActivityHash) {
            try {
                //check if the last update time is past the expire interval
                Iterator<Map.Entry<Integer, TagActivity>> it = mTagActivityHash.entrySet().iterator();
                ArrayList<Integer> tagActivityToDelete = new ArrayList<Integer>();
                while (it.hasNext()) {

                    Map.Entry<Integer, TagActivity> pairs = it.next();
                    Integer tag = pairs.getKey();
                    TagActivity tagActivity = pairs.getValue();
                    HashMap<IBeacon, Calendar> beaconsHashForActivity = tagActivity.getBeaconsHash();

                    Iterator<Map.Entry<IBeacon, Calendar>> beaconIt = beaconsHashForActivity.entrySet().iterator();

                    int oldNoOfBeacons = beaconsHashForActivity.size();
                    //check if mExpireInterval seconds after the expire date passed, if yes then delete the beacon
                    while(beaconIt.hasNext()) {
                        Map.Entry<IBeacon, Calendar> bPair = beaconIt.next();

                        // Holds the time the beacon was last seen. It counts as expired
                        // mExpireInterval seconds after that time.
                        Calendar beaconExpireDate = bPair.getValue();

                        // Works on a clone so that add() does not change the stored time.
                        Calendar beaconExpireDateClone = (Calendar)beaconExpireDate.clone();
                        beaconExpireDateClone.add(Calendar.SECOND, mExpireInterval);

                        Calendar now = Calendar.getInstance();

                        if (now.after(beaconExpireDateClone)) {
                            // Removal goes through the iterator; calling remove on the map here would
                            // throw ConcurrentModificationException.
                            beaconIt.remove();
                        }
                    }

                    int currentNoOfBeacons = beaconsHashForActivity.size();

                    // The exit is reported only in the pass where the tag's last beacon expires.
                    if (oldNoOfBeacons > 0 && currentNoOfBeacons == 0) {
                        //all beacons for tag expired
                        mRegionsListener.onExitTag(tag);

                        //mark tag activity for deletion
                        tagActivityToDelete.add(tag);
                    }
                }

                //delete expired tag activities
                for (Integer tagKey : tagActivityToDelete) {
                    // Tags are removed after the loop, because removing them during iteration would
                    // break the outer iterator.
                    mTagActivityHash.remove(tagKey);
                }

            } catch (ConcurrentModificationException e) {
                System.out.println("Concurrent modification exception occured");
            }
        }
    }

    public void setNoOfRegions(int noOfRegions) {
        this.mNoOfRegions = noOfRegions;
        //the expire interval depends on the number of regions being scanned
        mExpireInterval = (((mNoOfRegions * SCAN_INTERVAL_PER_REGION)/1000)+PROCESSING_TIME);
    }
}
