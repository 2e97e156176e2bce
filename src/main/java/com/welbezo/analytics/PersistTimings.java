/*
 * Timer task that first asks every TimingsMetrics in the shared map to save itself, then scans the
 * BeaconsData folder on external storage for .visit files. A file counts as ended when its name
 * contains the id of no TimingsMetrics still in the map. An ended file is reloaded and either sent
 * through the AnalyticsManager when it holds beacon timings or deleted when it holds none, while a
 * file that fails to load is left in place.
 */
package com.welbezo.analytics;

import android.os.Environment;

import com.google.gson.Gson;
import com.welbezo.model.analytics.TimingsMetrics;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

class PersistTimings extends TimerTask
{
	private HashMap<String,TimingsMetrics> timingsHash;
	private AnalyticsManager analyticsManager;

	public PersistTimings(HashMap<String,TimingsMetrics> timingsHash, AnalyticsManager analyticsManager)
	{
		this.timingsHash=timingsHash;
		this.analyticsManager=analyticsManager;
	}


	@Override
	public void run ()
	{
		// Saving first means the files scanned below already include the latest data of entries
		// still in the map.
		Iterator<Map.Entry<String,TimingsMetrics>> timingsIterator=timingsHash.entrySet().iterator();
		while (timingsIterator.hasNext())
		{

			Map.Entry<String, TimingsMetrics> entry=timingsIterator.next();
			TimingsMetrics tm = entry.getValue();
			tm.saveData();
		}
		//search for ended visit and send to server
		Gson gson = new Gson();
		final String BASE_PATH =
				Environment.getExternalStorageDirectory()
				+ File.separator
				+ "BeaconsData";
		File folder = new File(BASE_PATH);
		boolean success = true;
		// If the folder cannot be created, the empty NO_FILES array turns the loop below into a
		// no-op.
		if (!folder.exists())
		{
			success = folder.mkdirs();            
		}
		String[] visitArray =
				success
				? folder.list(visitFilter)
						: NO_FILES;
		for (String visitFile : visitArray)
		{
			boolean visitOver=true;
			Iterator<Map.Entry<String,TimingsMetrics>> ti=timingsHash.entrySet().iterator();
			while (ti.hasNext())
			{
				Map.Entry<String, TimingsMetrics> entry=ti.next();
				// Substring match on the file name: a file whose name contains an id from the map
				// is kept for a later run, and one matching no live entry is treated as over.
				if (visitFile.indexOf(entry.getValue().getId())>-1)
				{
					visitOver=false;
				}
			}
			System.out.println("ST Visit for "+visitFile+ " STATUS over "+visitOver);
			if (visitOver)
			{
				TimingsMetrics timingsMetrics=TimingsMetrics.loadData(visitFile);
				if (timingsMetrics!=null)
				{
					System.out.println("Beacon timings size "+timingsMetrics.getBeaconTimings().size());
					if ( timingsMetrics.getBeaconTimings().size()>0)
					{
						System.out.println("ST send visit to server"+visitFile);
						analyticsManager.sendStoredVisitData(timingsMetrics);
					}
					else
					{
						System.out.println("ST delete visit "+visitFile);
						analyticsManager.deleteVisitFile(visitFile);
					}
				}
			}
		}

	}

	private static final String[] NO_FILES = new String[0];
	/**
	 * Accepts only names ending in .visit, so other files in BeaconsData are never loaded or
	 * deleted.
	 */
	private FilenameFilter visitFilter = new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String name)
		{
			if ( name.endsWith(".visit"))
				return true;

			return false;
		}
	};
}
