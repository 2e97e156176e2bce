/*
 * Collects a visit's proximity history per beacon, derives dwell times in seconds, and persists
 * the whole object with Java serialization. addTimingForBeacon groups readings into BeaconTimings
 * matched by major and minor only, and stores a reading only when its proximity differs from the
 * previous one. The compute methods sum the gaps between consecutive stored readings. saveData
 * writes the object to a .visit file named by its random id, and loadData reads it back through a
 * stream that accepts only java.lang, java.util and com.welbezo classes.
 */
package com.welbezo.model.analytics;

import android.os.Environment;

import com.google.gson.Gson;
import com.syvibex.IBeacon;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class TimingsMetrics implements Serializable {
	
	/**
	 * Files written under one value fail to load under another; loadData then catches the
	 * InvalidClassException and returns null.
	 */
	private static final long serialVersionUID = 42L;
	
	private String id;
	private String uuid;
	
	private static final transient int PROXIMITY_FAR = 3;
	private static final transient int PROXIMITY_NEAR = 2;
	private static final transient int PROXIMITY_IMMEDIATE = 1;
	private static final transient int PROXIMITY_UNKNOWN = 0;
	
	private static final transient String FILE_EXTENSION = ".visit";
	
	private transient String filenameWithExtension;

	public ArrayList<BeaconTimings> timings;
	
	public TimingsMetrics(String pUuid){
		System.out.println("Timings metrics constructor");
		
		this.timings = new ArrayList<BeaconTimings>();
		this.uuid = pUuid;
		// A random id makes each visit's file name distinct.
		this.id = UUID.randomUUID().toString();
	}
	
	public void addTimingForBeacon(IBeacon beacon, Timing timing){
				
		boolean timingForBeaconFound = false;
		
		for(BeaconTimings beaconTimings : timings){
			
			// uuid is not compared, so beacons that share major and minor but differ in uuid fall
			// into one entry.
			if(beaconTimings.getMajor() == beacon.getMajor() && beaconTimings.getMinor() == beacon.getMinor()){
				
				// Entries created below receive their first Timing right away, so their list is
				// never empty here. Example: if the stored readings end in NEAR, a new NEAR is
				// dropped and a new FAR is appended.
				int lastTimingInList = beaconTimings.getTimings().get(beaconTimings.getTimings().size() - 1).getProximity();
				int currentTimingInList = timing.getProximity();
				
				if(lastTimingInList != currentTimingInList){
					beaconTimings.getTimings().add(timing);
				}
				
				timingForBeaconFound = true;
				
			}
			
		}
		
		if(!timingForBeaconFound){
			// The new entry takes this object's uuid, not the beacon's.
			BeaconTimings newBeaconTimings = new BeaconTimings(beacon.getMajor(), beacon.getMinor(), this.getUuid());
			this.timings.add(newBeaconTimings);
			
			newBeaconTimings.getTimings().add(timing);
		}
		
		
	}
	
	public BeaconTimings getBeaconTimingsForBeacon(int major, int minor){
		
		for(BeaconTimings beaconTimings : this.timings){
			
			if(beaconTimings.getMajor() == major && beaconTimings.getMinor() == minor){
				return beaconTimings;
			}
		}
		
		return null;
	}
	
	public ArrayList<BeaconTimings> getBeaconTimings(){
		return this.timings;
	}
	
	public int computeTotalDwellTimeForBeacon(IBeacon beacon){
		long totalDwellTime = 0;
		
		for(BeaconTimings beaconTiming : this.timings){
			
			if(beaconTiming.getMajor() == beacon.getMajor() && beaconTiming.getMinor() == beacon.getMinor()){
				
				ArrayList<Timing> timings = beaconTiming.getTimings();
				
				// Starts at 1 because each gap needs an earlier reading; a list with fewer than
				// two readings adds nothing.
				for(int i = 1; i < timings.size(); i++){
					
					Timing currentTiming = timings.get(i);
					Timing previousTiming = timings.get(i -1);
					
					// Time is credited to the earlier reading. For readings NEAR at 0 ms, UNKNOWN
					// at 5000 ms and FAR at 12000 ms, only the first 5000 ms gap counts, giving 5
					// seconds.
					if(previousTiming.getProximity() != PROXIMITY_UNKNOWN){
						totalDwellTime = totalDwellTime + (currentTiming.getDate().getTime() - previousTiming.getDate().getTime());
					}
					
				}

				
			}
			
		}
		
		// Integer division truncates to whole seconds, so 5999 ms becomes 5.
		return (int) (totalDwellTime / 1000);		
	}

	
	public int computeTotalDwellTimeForTag(int tag){
		long totalDwellTime = 0;
		
		for(BeaconTimings beaconTiming : this.timings){
			
			// Entries with a null tag list are skipped, and contains boxes the int tag before
			// comparing.
			if(beaconTiming.getTags() != null){
				if(beaconTiming.getTags().contains(tag)){
					
					ArrayList<Timing> timings = beaconTiming.getTimings();
					
					for(int i = 1; i < timings.size(); i++){
						
						Timing currentTiming = timings.get(i);
						Timing previousTiming = timings.get(i -1);
						
						if(previousTiming.getProximity() != PROXIMITY_UNKNOWN){
							totalDwellTime = totalDwellTime + (currentTiming.getDate().getTime() - previousTiming.getDate().getTime());
						}
						
					}

					
				}
			}
		}
		
		return (int) (totalDwellTime / 1000);
		
	}
	
	public int computeDwellTimeForBeaconInProximity(IBeacon beacon, int proximity){
		long dwellTime = 0;
		
		for(BeaconTimings beaconTiming : this.timings){
			
			if(beaconTiming.getMajor() == beacon.getMajor() && beaconTiming.getMinor() == beacon.getMinor()){
				
				ArrayList<Timing> timings = beaconTiming.getTimings();
				
				for(int i = 1; i < timings.size(); i++){
					
					Timing currentTiming = timings.get(i);
					Timing previousTiming = timings.get(i -1);
										
					// A gap counts when its earlier reading had the requested proximity. With NEAR
					// at 0 ms and FAR at 3000 ms, a query for NEAR gives 3 seconds.
					if(previousTiming.getProximity() == proximity){
						dwellTime = dwellTime + (currentTiming.getDate().getTime() - previousTiming.getDate().getTime());
					}
					
					
				}

			}
			
		}
		
		return (int) (dwellTime / 1000);
	}	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String saveData(){
		try{
			// The directory is built on external storage and created with its parents if it is
			// absent.
			String dir = "" + Environment.getExternalStorageDirectory() + File.separator + "BeaconsData";
			File folder = new File(dir);
			boolean success = true;
			if(!folder.exists()){
				success = folder.mkdirs();
			}

			if(success){

				String filenameWithExtension = id + FILE_EXTENSION;

				File outFile = new File(folder, filenameWithExtension);
				// false truncates any earlier file with the same id instead of appending.
				FileOutputStream fout = new FileOutputStream(outFile, false);

				ObjectOutput out = new ObjectOutputStream(fout);
				out.writeObject(this);

				out.flush();
				out.close();
				
				// The returned id lacks the .visit extension, which loadData expects as part of
				// its argument.
				return id;

			}else{
				return "error";
			}

		}catch(Exception e){

			e.printStackTrace();
		}
		
		return "error";
	}
	
	public static TimingsMetrics loadData(String filenameWithExtension){
		TimingsMetrics tm = null;
		
		Gson gson = new Gson();
		FileInputStream fin = null;
		
		System.out.println("ST Filename with extension " + filenameWithExtension);
		
		try{
			String dir = "" + Environment.getExternalStorageDirectory() + File.separator + "BeaconsData";
			File folder = new File(dir);
			if(folder.exists()){
				File inFile = new File(dir, filenameWithExtension);
				// fin is assigned inline so that finally can close it even if the
				// ObjectInputStream constructor throws while reading the stream header.
				ObjectInput in = new ObjectInputStream(fin = new FileInputStream(inFile)){
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Every class named in the stream is checked before it is loaded, and a
						// rejected name aborts the read.
						if(!isVisitDataClass(desc.getName())){
							throw new InvalidClassException(desc.getName(), "Unexpected class in visit file");
						}
						return super.resolveClass(desc);
					}
				};
				tm = (TimingsMetrics) in.readObject(); 
				
				// Gson is used here only to log the loaded object.
				System.out.println("ST from file timings metrics " + gson.toJson(tm));
				
				in.close();							
			}

		}catch(EOFException e){
			//This means that the file is corrupted, so we delete it
			
			deleteVisitFile(filenameWithExtension);
		}catch(Exception e){
			System.out.println("PT loadData exception " + e.getMessage());
			e.printStackTrace();
		}finally{
			try{
				if(fin != null) fin.close();
			}catch(IOException e){
			}
		}
		
		// Null when the folder is absent or when reading fails for any reason; after an
		// EOFException the file is also deleted.
		return tm;
	}
	
	private static boolean isVisitDataClass(String name){
		String className = name;
		// Array descriptors are unwrapped first. "[[I" reduces to "I", a primitive, and is
		// accepted; "[Ljava.util.ArrayList;" reduces to "java.util.ArrayList" and then passes the
		// prefix test.
		if(className.startsWith("[")){
			while(className.startsWith("[")){
				className = className.substring(1);
			}
			if(className.length() == 1){
				return true;
			}
			if(className.startsWith("L") && className.endsWith(";")){
				className = className.substring(1, className.length() - 1);
			}
		}
		return className.startsWith("java.lang.") || className.startsWith("java.util.") || className.startsWith("com.welbezo");
	}
	
	private static boolean deleteVisitFile(String filenameWithExtension){

		String dir = "" + Environment.getExternalStorageDirectory() + File.separator + "BeaconsData";
		File folder = new File(dir);
		if(folder.exists()){
			File outFile = new File(folder, filenameWithExtension);
			// delete returns false if the file does not exist or cannot be removed.
			return outFile.delete();
		}
		
		return false;

	}

	public String getUuid() {
		return uuid;
	}
	
	}
