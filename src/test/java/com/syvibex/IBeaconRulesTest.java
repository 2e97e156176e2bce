/*
 * Checks the beacon model rules under Robolectric. A raw advertisement must become an IBeacon only
 * when it has the expected layout, and the result must survive a Parcel round trip. The other
 * cases cover how signal strength maps to proximity bands, how a Region matches with null fields
 * as wildcards, and when MonitorState reports entering and leaving. Every case builds its objects
 * directly, so no service or provider takes part.
 */
package com.syvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.welbezo.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IBeaconRulesTest {

    /**
     * Kept in lower case; several calls pass the upper-case form to show that parsing and region
     * matching do not depend on letter case.
     */
    private static final String UUID = "8ae4b6a1-2c3d-4e5f-8a9b-0c1d2e3f4a5b";

    /**
     * Robolectric's default adapter hands out a device for a fixed address, which the parsed
     * beacon must report back as its Bluetooth address.
     */
    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    @Test
    public void iBeaconAdvertisementIsParsedAndOtherRecordsAreNot() {
        // Major 258 needs both bytes of its field (read in the wrong order it would be 513), and
        // minor 65535 is the largest unsigned 16-bit value, which a signed read would turn into
        // -1.
        IBeacon beacon = IBeaconFactory.fromScanData(AndroidHost.iBeaconRecord(UUID.toUpperCase(), 258, 65535, -59), -65, device());
        assertEquals(UUID, beacon.getProximityUuid());
        assertEquals(258, beacon.getMajor());
        assertEquals(65535, beacon.getMinor());
        assertEquals("00:11:22:33:44:55", beacon.getBluetoothAddress());

        Parcel parcel = Parcel.obtain();
        beacon.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written.
        parcel.setDataPosition(0);
        IBeacon copy = IBeacon.CREATOR.createFromParcel(parcel);
        assertEquals(beacon, copy);
        assertEquals(beacon.getProximity(), copy.getProximity());
        // The expected hash comes from a beacon with a different signal (-90 against -65) and null
        // as its last argument, so equal hashes show that neither of those changes the hash here.
        assertEquals(beacon.hashCode(), new IBeacon(UUID, 258, 65535, -59, -90, null).hashCode());

        byte[] otherCompany = AndroidHost.iBeaconRecord(UUID, 1, 1, -59);
        // Overwriting only the byte at index 5 must be enough for the parser to reject the record.
        otherCompany[5] = 0x59;
        assertNull(IBeaconFactory.fromScanData(otherCompany, -65, device()));
        // Twenty bytes cut the record short, which must give null rather than an exception.
        byte[] truncated = Arrays.copyOf(AndroidHost.iBeaconRecord(UUID, 1, 1, -59), 20);
        assertNull(IBeaconFactory.fromScanData(truncated, -65, device()));
        assertNull(IBeaconFactory.fromScanData(new byte[]{0x02, 0x01, 0x06, 0x00}, -65, device()));
    }

    @Test
    public void proximityBandsFollowTheSignalAgainstTheMeasuredPower() {
        // With measured power -59, the signal minus that power is +9 here, 0 and -11 on the next
        // two lines and -16 after that, so the immediate, near and far bands are pinned between
        // those gaps; a signal of 0 gives unknown.
        assertEquals(IBeacon.PROXIMITY_IMMEDIATE, new IBeacon(UUID, 1, 1, -59, -50, null).getProximity());
        assertEquals(IBeacon.PROXIMITY_NEAR, new IBeacon(UUID, 1, 1, -59, -59, null).getProximity());
        assertEquals(IBeacon.PROXIMITY_NEAR, new IBeacon(UUID, 1, 1, -59, -70, null).getProximity());
        assertEquals(IBeacon.PROXIMITY_FAR, new IBeacon(UUID, 1, 1, -59, -75, null).getProximity());
        assertEquals(IBeacon.PROXIMITY_UNKNOWN, new IBeacon(UUID, 1, 1, -59, 0, null).getProximity());
    }

    @Test
    public void regionMatchesWithNullAsAnyValue() {
        IBeacon beacon = new IBeacon(UUID, 4, 9, -59, -60, null);
        // Null fields match any value, and the UUID comparison ignores case, as the upper-case
        // region on the next line shows.
        assertTrue(new Region("all", null, null, null).matchesIBeacon(beacon));
        assertTrue(new Region("uuid", UUID.toUpperCase(), null, null).matchesIBeacon(beacon));
        assertTrue(new Region("exact", UUID, 4, 9).matchesIBeacon(beacon));
        assertFalse(new Region("other uuid", "00000000-0000-0000-0000-000000000000", null, null).matchesIBeacon(beacon));
        assertFalse(new Region("major", UUID, 5, null).matchesIBeacon(beacon));
        assertFalse(new Region("minor", UUID, 4, 8).matchesIBeacon(beacon));
    }

    @Test
    public void monitorStateEntersOnceAndExpiresOnceAfterTenSeconds() {
        // A fresh outside state reports entering only on the first markInside, and nothing about
        // leaving right after.
        MonitorState outside = new MonitorState(false, 0);
        assertTrue(outside.markInside());
        assertFalse(outside.markInside());
        assertFalse(outside.isNewlyOutside());

        // Last seen 10.5 seconds ago while inside: the first check reports leaving and clears the
        // inside flag, so a second check reports nothing.
        MonitorState stale = new MonitorState(true, System.currentTimeMillis() - 10500);
        assertTrue(stale.isNewlyOutside());
        assertFalse(stale.isInside());
        assertFalse(stale.isNewlyOutside());
    }
}
