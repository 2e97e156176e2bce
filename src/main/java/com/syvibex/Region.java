/*
 * Describes a beacon filter in which a null uuid, major or minor acts as a wildcard, and tests
 * scanned beacons against it. It is a Parcelable so it can cross to the beacon service. equals and
 * hashCode cover all four fields, including uniqueId, so two regions with the same filter but
 * different ids are unequal.
 */
package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A set of beacons: a proximity uuid, major and minor, where null matches any value.
 */
public class Region implements Parcelable {

    /**
     * IBeaconManager builds the provider row key from this id together with the package name.
     */
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    /**
     * readValue pairs with writeValue, so a null major or minor comes back as null rather than 0.
     */
    protected Region(Parcel in) {
        uniqueId = in.readString();
        proximityUuid = in.readString();
        major = (Integer) in.readValue(Integer.class.getClassLoader());
        minor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * Uuids compare without regard to case, since servers and scans may write them differently.
     */
    public boolean matchesIBeacon(IBeacon iBeacon) {
        if (proximityUuid != null && !proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid())) {
            return false;
        }
        // major is unboxed here, so the check compares values. Example: a region with major 1 and
        // a null minor matches beacons 1/1 and 1/2 but not 2/1.
        if (major != null && major != iBeacon.getMajor()) {
            return false;
        }
        return minor == null || minor == iBeacon.getMinor();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Region region = (Region) o;

        if (uniqueId != null ? !uniqueId.equals(region.uniqueId) : region.uniqueId != null) return false;
        // Unlike matchesIBeacon, equals compares the uuid with case, so regions that differ only
        // in uuid case are unequal.
        if (proximityUuid != null ? !proximityUuid.equals(region.proximityUuid) : region.proximityUuid != null)
            return false;
        if (major != null ? !major.equals(region.major) : region.major != null) return false;
        return minor != null ? minor.equals(region.minor) : region.minor == null;
    }

    @Override
    public int hashCode() {
        int result = uniqueId != null ? uniqueId.hashCode() : 0;
        result = 31 * result + (proximityUuid != null ? proximityUuid.hashCode() : 0);
        result = 31 * result + (major != null ? major.hashCode() : 0);
        result = 31 * result + (minor != null ? minor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Region{" + uniqueId + ": " + proximityUuid + " " + major + "/" + minor + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor.
        dest.writeString(uniqueId);
        dest.writeString(proximityUuid);
        dest.writeValue(major);
        dest.writeValue(minor);
    }

    /**
     * Lets Android rebuild a Region from a Bundle, as IBeaconManager's message handler does.
     */
    public static final Creator<Region> CREATOR = new Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
