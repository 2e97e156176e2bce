/*
 * Keeps the state for one beacon in mutable fields that other code fills through setters and reads
 * back through getters: its region, proximity, tags, hardware and firmware details and last-seen
 * time. Two int flags, realtime and getInfo, are read as booleans that are true only when the
 * stored value is exactly 1. getSysInfo gathers the device details into nested maps keyed by sysid
 * and turns them into a JSON string with Gson. Fields the constructor does not set keep their Java
 * defaults, zero or null, until their setters run.
 */
package com.welbezo.service;

import com.google.gson.Gson;
import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Holds information about each iBeacon
 */

public class IBeaconInfo {

    /**
     * Set by the constructor; getSysInfo reads its unique id, so getSysInfo throws
     * NullPointerException if this is null.
     */
    private Region region;
    private int range;
    /**
     * Null until setTags runs; the given list itself is stored and returned, not a copy, so later
     * changes made by the caller show up here.
     */
    private ArrayList<Integer> tags;
    /**
     * currentProximity and lastProximity start at NOT_IN_RANGE (-1) until a setter changes them.
     */
    private int currentProximity;
    private int lastProximity;
    private int freq;
    private String fwver;
    private String hwver;
    private String name;
    private int power;
    private int batt;
    private long lastSeenTime;
    /**
     * Marker the constructor puts into both proximity fields.
     */
    public static final int NOT_IN_RANGE = -1;
    /**
     * Stored as an int; isRealtime treats only 1 as true, so 0, 2 or -1 all read as false.
     */
    private int realtime;
    private int major;
    private int minor;
    /**
     * Not used by getSysInfo, whose "uuid" entry comes from the region's unique id instead.
     */
    private UUID uuid;
    private int revision;
    private String sysid;
    /**
     * Same encoding as realtime: getGetInfo is true only for 1, and disableGetInfo stores 0.
     */
    private int getInfo;
    private IBeacon beacon;
    /**
     * The only field with a non-zero default; it stays 60 until setDelay changes it.
     */
    private int delay = 60;


    /**
     * Only region and lastSeenTime are taken here; every other field except delay and the two
     * proximities keeps its Java default until a setter runs.
     */
    public IBeaconInfo(Region region, long lastSeenTime) {
        lastProximity = NOT_IN_RANGE;
        currentProximity = NOT_IN_RANGE;
        this.setRegion(region);
        this.setLastSeenTime(lastSeenTime);
    }


    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getLastProximity() {
        return lastProximity;
    }

    public void setLastProximity(int lastProximity) {
        this.lastProximity = lastProximity;
    }

    public int getCurrentProximity() {
        return currentProximity;
    }

    public void setCurrentProximity(int currentProximity) {
        this.currentProximity = currentProximity;
    }

    public ArrayList<Integer> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Integer> tags) {
        this.tags = tags;
    }

    public boolean isRealtime() {
        if (this.realtime == 1) {
            return true;
        }
        return false;
    }

    /**
     * Builds a three-level map and serializes it with Gson. With sysid "A", batt 80 and major 5
     * the result looks like {"sysids":{"A":{"batt":"80","major":"5",...}}}; every int is first
     * turned into a string with String.valueOf, so numbers appear quoted. HashMap keeps no order,
     * so the order of keys in the string is not fixed.
     */
    public String getSysInfo() {
        HashMap<String, String> beaconInfoHash = new HashMap<String, String>();
        beaconInfoHash.put("batt", String.valueOf(this.getBatteryLevel()));
        beaconInfoHash.put("freq", String.valueOf(this.getFrequency()));
        beaconInfoHash.put("fwver", this.getFwver());
        beaconInfoHash.put("hwver", this.getHwver());
        beaconInfoHash.put("major", String.valueOf(this.getMajor()));
        beaconInfoHash.put("minor", String.valueOf(this.getMinor()));
        beaconInfoHash.put("name", this.getName());
        beaconInfoHash.put("power", String.valueOf(this.getPower()));
        beaconInfoHash.put("revision", String.valueOf(this.getRevision()));
        // Uses the region's unique id rather than the uuid field.
        beaconInfoHash.put("uuid", this.getRegion().getUniqueId());

        HashMap<String, HashMap<String, String>> sysInfoHash = new HashMap<String, HashMap<String, String>>();
        // The middle map holds exactly one entry, keyed by sysid.
        sysInfoHash.put(this.getSysid(), beaconInfoHash);

        HashMap<String, HashMap<String, HashMap<String, String>>> allInfoHash =
                new HashMap<String, HashMap<String, HashMap<String, String>>>();
        allInfoHash.put("sysids", sysInfoHash);


        return new Gson().toJson(allInfoHash);
    }

    public void setRealtime(int realtime) {
        this.realtime = realtime;
    }

    public int getBatteryLevel() {
        return batt;
    }

    public void setBatteryLevel(int batt) {
        this.batt = batt;
    }

    public int getFrequency() {
        return freq;
    }

    public void setFrequency(int freq) {
        this.freq = freq;
    }

    public String getFwver() {
        return fwver;
    }

    public void setFwver(String fwver) {
        this.fwver = fwver;
    }

    public String getHwver() {
        return hwver;
    }

    public void setHwver(String hwver) {
        this.hwver = hwver;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }


    public String getSysid() {
        return sysid;
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    /**
     * True only when the stored flag is exactly 1.
     */
    public boolean getGetInfo() {
        return getInfo == 1;
    }

    public void disableGetInfo() {
        getInfo = 0;
    }

    public void setGetInfo(int getInfo) {
        this.getInfo = getInfo;
    }


    public IBeacon getBeacon() {
        return beacon;
    }

    public void setBeacon(IBeacon beacon) {
        this.beacon = beacon;
    }
}
