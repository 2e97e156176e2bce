/*
 * Checks that the SDK reads a ranged beacon's device information over GATT and posts it to the
 * stub server. The test waits for the SDK to open a GATT client on the beacon's address, fills the
 * shadow GATT with services built from 16-bit ids, reports a connection, then checks the posted
 * body and that the connection was closed.
 */
package com.welbezo.service.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welbezo.SdkHarness;

import org.junit.Test;


public class BleManagerTest extends SdkHarness {

    /**
     * Arguments after the service id come in pairs of characteristic id and value; a String is
     * stored as its bytes, a byte array as it is.
     */
    private static BluetoothGattService service(int id, Object... characteristicsAndValues) {
        BluetoothGattService service = new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristicsAndValues.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid16((Integer) characteristicsAndValues[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            Object value = characteristicsAndValues[i + 1];
            characteristic.setValue(value instanceof String ? ((String) value).getBytes() : (byte[]) value);
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static java.util.UUID uuid16(int id) {
        // Expands a 16-bit id into the Bluetooth base UUID, e.g. 0x180F becomes
        // 0000180f-0000-1000-8000-00805f9b34fb.
        return java.util.UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    @Test
    public void deviceInformationIsReadOverGattAndPosted() {
        manager.setCouponEnabled(true);
        startForeground();
        range(2, FAR);
        // Minor 2's address as range builds it.
        BluetoothDevice device = host.adapter().getRemoteDevice("00:11:22:33:44:02");
        assertTrue(await(() -> !shadowOf(device).getBluetoothGatts().isEmpty()));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service(0x1800, 0x2A00, "Checkout beacon"));
        shadowOf(gatt).addDiscoverableService(service(0x180F, 0x2A19, new byte[]{87}));
        shadowOf(gatt).addDiscoverableService(service(0x180A, 0x2A26, "1.4.2", 0x2A27, "rev-B",
                0x2A23, new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, (byte) 0xA8}));
        shadowOf(gatt).addDiscoverableService(service(0x1804, 0x2A07, new byte[]{-4}));

        // Services are added before the connection is reported, so discovery finds them all.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        assertTrue(await(() -> !server.received("/beacons/01020304050607A8/info").isEmpty()));
        String body = server.received("/beacons/01020304050607A8/info").get(0).body;
        // Each value set above must appear as a string field: the byte 87 as "87" and the byte -4
        // as "-4"; major and minor come from the ranged beacon.
        for (String field : new String[]{"\"name\":\"Checkout beacon\"", "\"batt\":\"87\"", "\"fwver\":\"1.4.2\"",
                "\"hwver\":\"rev-B\"", "\"power\":\"-4\"", "\"major\":\"1\"", "\"minor\":\"2\""}) {
            assertTrue(field + " in " + body, body.contains(field));
        }
        // After posting, the beacon's get-info flag is expected cleared and the GATT disconnected.
        assertFalse(info(2).getGetInfo());
        assertFalse(shadowOf(gatt).isConnected());
    }
}
