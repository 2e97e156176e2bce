/*
 * Holds one scanned iBeacon and sets its proximity class once, at construction, from a distance
 * estimate. Identity is uuid, major and minor only, so the same beacon seen in two scans with
 * different rssi compares equal and hashes alike. The object travels between processes as a
 * Parcelable and carries the stored proximity instead of recomputing it.
 */
package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One iBeacon seen in a scan. Two beacons are equal when their proximity uuid, major and minor are.
 */
public class IBeacon implements Parcelable, Cloneable {

    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private String proximityUuid;
    private int major;
    private int minor;
    private int proximity;
    private int rssi;
    private int txPower;
    private String bluetoothAddress;

    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, String bluetoothAddress) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
        // Proximity is fixed here and is not recomputed later from rssi or txPower. Example:
        // txPower -59 and rssi -65 give about 2.0 m, so PROXIMITY_NEAR.
        this.proximity = calculateProximity(calculateAccuracy(txPower, rssi));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts every field after the change.
     */
    protected IBeacon(Parcel in) {
        proximityUuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        proximity = in.readInt();
        rssi = in.readInt();
        txPower = in.readInt();
        bluetoothAddress = in.readString();
    }

    /**
     * Distance in metres from the signal loss against the power measured at 1 m (free-space loss,
     * 20 dB a decade); negative when there is no reading.
     */
    static double calculateAccuracy(int txPower, int rssi) {
        // Zero in either reading counts as no measurement and ends up as PROXIMITY_UNKNOWN.
        if (rssi == 0 || txPower == 0) {
            return -1.0;
        }
        // Example: txPower -59 and rssi -85 give 10^(26/20), about 20 m, so far; rssi -62 gives
        // 10^(3/20), about 1.4 m, so near.
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    /**
     * Immediate under half a metre, near up to 4 m, far beyond.
     */
    static int calculateProximity(double accuracy) {
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        if (accuracy <= 4.0) {
            return PROXIMITY_NEAR;
        }
        return PROXIMITY_FAR;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        return proximity;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public Object clone() {
        try {
            // All fields are ints or Strings, so Object's field copy yields an independent beacon;
            // the catch cannot run because the class implements Cloneable.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IBeacon iBeacon = (IBeacon) o;

        // rssi, txPower, proximity and address take no part in equality, matching hashCode.
        if (major != iBeacon.major) return false;
        if (minor != iBeacon.minor) return false;
        return proximityUuid != null ? proximityUuid.equals(iBeacon.proximityUuid) : iBeacon.proximityUuid == null;
    }

    @Override
    public int hashCode() {
        int result = proximityUuid != null ? proximityUuid.hashCode() : 0;
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        return "IBeacon{" + proximityUuid + " " + major + "/" + minor + ", proximity=" + proximity + ", rssi=" + rssi + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(proximityUuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(proximity);
        dest.writeInt(rssi);
        dest.writeInt(txPower);
        dest.writeString(bluetoothAddress);
    }

    /**
     * Required by Parcelable; Android uses it to rebuild beacons from bundles such as the ones
     * IBeaconManager unpacks.
     */
    public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel in) {
            return new IBeacon(in);
        }

        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };
}
