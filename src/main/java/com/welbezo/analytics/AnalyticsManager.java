/*
 * Keeps beacon sighting timings per monitored region, keyed by the region's unique id, and
 * computes dwell times from them. Each ranging pass through updateBeaconsTimingsForRegion adds one
 * Timing per beacon, stamped with that beacon's proximity and the current time, to the region's
 * TimingsMetrics. The same map is handed to a PersistTimings task that a Timer runs at once and
 * then every minute on its own thread, saving each region's data and passing finished visits to
 * sendStoredVisitData or deleteVisitFile. Real-time and stored visit data go out through the
 * SyviBex service given to the constructor.
 */
package com.welbezo.analytics;

import android.os.Environment;

import com.welbezo.model.analytics.BeaconTimings;
import com.welbezo.model.analytics.RealtimeData;
import com.welbezo.model.analytics.RealtimeTiming;
import com.welbezo.model.analytics.Timing;
import com.welbezo.model.analytics.TimingsMetrics;
import com.welbezo.service.LogManager;
import com.welbezo.service.SyviBex;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class AnalyticsManager
{
	/**
	 * Shared with PersistTimings, which iterates it on the Timer thread while the methods here
	 * read entries and put new ones.
	 */
	private HashMap<String,TimingsMetrics> timingsByRegion;
	private SyviBex mOnyxService;
	/**
	 * Proximity codes passed to computeDwellTimeForBeaconInProximity to pick a single band, from
	 * far (3) down to immediate (1).
	 */
	private static final int PROXIMITY_FAR = 3;
	private static final int PROXIMITY_NEAR = 2;
	private static final int PROXIMITY_IMMEDIATE = 1;
	private static final int PROXIMITY_UNKNOWN = 0;

	/**
	 * Milliseconds between persistence runs: 60000 ms is one minute.
	 */
	private static final int PERSIST_VISIT_INTERVAL = 60000;
	private PersistTimings persistTimings;
	public AnalyticsManager(SyviBex syviBex)
	{
		LogManager.log("Analytics manager instantiated");
		timingsByRegion = new HashMap<String,TimingsMetrics>();
		mOnyxService = syviBex;
		persistTimings = new PersistTimings(timingsByRegion, this);
		// A delay of 0 makes the first save run as soon as the timer thread starts, before any
		// minute has passed.
		Timer visitTimer = new Timer();
		visitTimer.schedule(persistTimings, 0, PERSIST_VISIT_INTERVAL); 
	}

	public void updateBeaconsTimingsForRegion(Region monitoredRegion, List<IBeacon> beaconList)
	{
		TimingsMetrics timingsMetrics;

		// The first batch for a region creates and registers its TimingsMetrics; later batches
		// append to that same object.
		if (timingsByRegion.containsKey(monitoredRegion.getUniqueId()))
		{			
			timingsMetrics = timingsByRegion.get(monitoredRegion.getUniqueId()); 
		}
		else 
		{			
			timingsMetrics = new TimingsMetrics(monitoredRegion.getUniqueId());
			timingsByRegion.put(monitoredRegion.getUniqueId(), timingsMetrics);
		}
		// One Date is shared by the whole batch, so for example three beacons ranged together
		// yield three Timings with equal times but each with its own proximity.
		Date date = new Date();
		for (IBeacon ibeacon : beaconList)
		{
			timingsMetrics.addTimingForBeacon(ibeacon, new Timing(ibeacon.getProximity(), date));
		}
	}

	/**
	 * Tags go to the beacon identified by major and minor within the given region; if the region
	 * or that beacon has no timings yet, the tags are dropped without error.
	 */
	public void setTagsForBeaconTimings(int major, int minor, ArrayList<Integer> tags, String monitoredUniqueId)
	{
		TimingsMetrics timingsMetrics = timingsByRegion.get(monitoredUniqueId);
		if (timingsMetrics != null)
		{
			BeaconTimings beaconTimings = timingsMetrics.getBeaconTimingsForBeacon(major, minor);
			if (beaconTimings != null)
			{
				beaconTimings.setTags(tags);
			}
		}
	}

	public void resetBeaconsTimingsForRegion(Region monitoredRegion)
	{
		// Replaces the region's metrics rather than clearing them, so later timings accumulate in
		// a fresh TimingsMetrics and the previous object drops out of the map that PersistTimings
		// scans.
		timingsByRegion.put(monitoredRegion.getUniqueId(), new TimingsMetrics(monitoredRegion.getUniqueId()));
	}

	public TimingsMetrics getTimingsForRegion(Region monitoredRegion)
	{
		return timingsByRegion.get(monitoredRegion.getUniqueId());
	}

	public int computeTotalDwellTimeForBeacon(IBeacon ibeacon, Region monitoredRegion)
	{
		// Precondition: the region must have been updated at least once, since the lookup result
		// is dereferenced without a null check.
		TimingsMetrics timingsMetrics = timingsByRegion.get(monitoredRegion.getUniqueId());
		return timingsMetrics.computeTotalDwellTimeForBeacon(ibeacon);
	}

	/**
	 * Sums the tag's dwell time over every region in the map, unlike the per-beacon methods that
	 * look at a single region.
	 */
	public int computeTotalDwellTimeForTag(int tagNumber)
	{
		int totalDwellTime = 0;

		Set<Map.Entry<String, TimingsMetrics>> entrySet = timingsByRegion.entrySet();
		for (Map.Entry<String, TimingsMetrics> timingsMetricEntry : entrySet)
		{
			totalDwellTime += timingsMetricEntry.getValue().computeTotalDwellTimeForTag(tagNumber);
		}

		return totalDwellTime;
	}

	public int computeFarDwellTimeForBeacon(IBeacon ibeacon, Region monitoredRegion)
	{
		TimingsMetrics timingsMetrics = timingsByRegion.get(monitoredRegion.getUniqueId());
		// Same lookup as the total, but only Timings recorded at proximity 3 count; the near and
		// immediate variants below pass 2 and 1.
		return timingsMetrics.computeDwellTimeForBeaconInProximity(ibeacon, PROXIMITY_FAR);
	}

	public int computeNearDwellTimeForBeacon(IBeacon ibeacon, Region monitoredRegion)
	{
		TimingsMetrics timingsMetrics = timingsByRegion.get(monitoredRegion.getUniqueId());
		return timingsMetrics.computeDwellTimeForBeaconInProximity(ibeacon, PROXIMITY_NEAR);
	}

	public int computeImmediateDwellTimeForBeacon(IBeacon ibeacon, Region monitoredRegion)
	{
		TimingsMetrics timingsMetrics = timingsByRegion.get(monitoredRegion.getUniqueId());
		return timingsMetrics.computeDwellTimeForBeaconInProximity(ibeacon, PROXIMITY_IMMEDIATE);
	}

	public void sendRealTimeDataForBeacon(IBeacon ibeacon, Region monitoredRegion)
	{
		RealtimeData realData=new RealtimeData();
		// The visit id comes from the region's TimingsMetrics, so this also needs an earlier
		// update for the region.
		realData.id=timingsByRegion.get(monitoredRegion.getUniqueId()).getId();
		RealtimeTiming realtimeTiming = new RealtimeTiming(ibeacon.getProximity(),
				new Date(),
				ibeacon.getMajor(),
				ibeacon.getMinor(),
				monitoredRegion.getUniqueId());
		realData.timings = realtimeTiming;
		mOnyxService.sendRealtimeData(realData);
	}

	public void sendStoredVisitData (TimingsMetrics timingMetrics)
	{
		mOnyxService.sendStoredVisitData(timingMetrics);
	}

	public boolean deleteVisitFile(String visitFile)
	{
		// Same folder that PersistTimings lists; the result is false when the folder is absent or
		// File.delete fails.
		final String BASE_PATH =
				Environment.getExternalStorageDirectory()
				+ File.separator
				+ "BeaconsData";
		File folder = new File(BASE_PATH);
		boolean success = false;
		if (folder.exists())
		{
			File outFile = new File(folder, visitFile);
			success=outFile.delete();
		}
		return success;
	}


}
