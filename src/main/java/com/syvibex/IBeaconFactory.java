/*
 * Walks an advertisement's length-type-data structures, looking for manufacturer data that starts
 * with the iBeacon prefix. It decodes the first match into an IBeacon, or returns null when no
 * structure matches.
 */
package com.syvibex;

import android.bluetooth.BluetoothDevice;

/**
 * Reads an iBeacon out of an LE advertisement.
 */
public class IBeaconFactory {

    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    /**
     * Apple's company id (0x004C, little endian), then the iBeacon type 0x02 and length 0x15.
     */
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};
    /**
     * 25 bytes: the prefix, a 16-byte uuid, a 2-byte major, a 2-byte minor and one signed tx power
     * byte.
     */
    private static final int IBEACON_DATA_LENGTH = IBEACON_PREFIX.length + 16 + 2 + 2 + 1;

    /**
     * @return the beacon in the record's manufacturer data, or null when the record holds none
     */
    public static IBeacon fromScanData(byte[] scanRecord, int rssi, BluetoothDevice device) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // A zero length byte ends the walk, as padding after the last structure.
            if (length == 0) {
                break;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int start = i + 2;
            // length counts the type byte plus the data, so the data ends at i + 1 + length; e.g.
            // bytes 02 01 06 give type 0x01, start 2 and end 3, and the walk goes on at 3.
            int end = i + 1 + length;
            // A structure running past the record's end stops the search instead of reading out of
            // bounds.
            if (end > scanRecord.length) {
                break;
            }
            if (type == TYPE_MANUFACTURER_DATA && end - start >= IBEACON_DATA_LENGTH && hasPrefix(scanRecord, start)) {
                return parse(scanRecord, start + IBEACON_PREFIX.length, rssi, device);
            }
            i = end;
        }
        return null;
    }

    private static boolean hasPrefix(byte[] data, int offset) {
        for (int j = 0; j < IBEACON_PREFIX.length; j++) {
            if (data[offset + j] != IBEACON_PREFIX[j]) {
                return false;
            }
        }
        return true;
    }

    private static IBeacon parse(byte[] data, int offset, int rssi, BluetoothDevice device) {
        StringBuilder uuid = new StringBuilder();
        for (int j = 0; j < 16; j++) {
            if (j == 4 || j == 6 || j == 8 || j == 10) {
                uuid.append('-');
            }
            uuid.append(String.format("%02x", data[offset + j] & 0xFF));
        }
        // Big-endian: bytes 0x00 0x02 give 2.
        int major = ((data[offset + 16] & 0xFF) << 8) | (data[offset + 17] & 0xFF);
        int minor = ((data[offset + 18] & 0xFF) << 8) | (data[offset + 19] & 0xFF);
        // The byte stays signed: 0xC5 becomes -59.
        int txPower = data[offset + 20];
        String address = device == null ? null : device.getAddress();
        return new IBeacon(uuid.toString(), major, minor, txPower, rssi, address);
    }
}
