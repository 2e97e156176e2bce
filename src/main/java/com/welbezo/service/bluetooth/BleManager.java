/*
 * Reads a beacon's identity and status characteristics over GATT in a strict chain: connect,
 * discover services, queue the known characteristics the device offers, and read them one by one.
 * It then posts the collected info and disconnects, and closes the client once disconnected. Each
 * GATT callback drives the next step, and all state for one connection sits in its own
 * DeviceInfoReader. Posting goes through the web service, with one retry after a 401.
 */
package com.welbezo.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welbezo.model.server.SysInfoResponse;
import com.welbezo.service.IBeaconInfo;
import com.welbezo.service.LogManager;
import com.welbezo.service.api.WelbeZoWebService;
import com.syvibex.IBeacon;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Reads a beacon's device information over GATT and posts it to the server.
 */
public class BleManager {

    // Services and characteristics as the Bluetooth SIG assigns them.
    private static final UUID GENERIC_ACCESS = uuid16(0x1800);
    private static final UUID DEVICE_NAME = uuid16(0x2A00);
    private static final UUID BATTERY_SERVICE = uuid16(0x180F);
    private static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    private static final UUID DEVICE_INFORMATION = uuid16(0x180A);
    private static final UUID SYSTEM_ID = uuid16(0x2A23);
    private static final UUID FIRMWARE_REVISION = uuid16(0x2A26);
    private static final UUID HARDWARE_REVISION = uuid16(0x2A27);
    private static final UUID TX_POWER_SERVICE = uuid16(0x1804);
    private static final UUID TX_POWER_LEVEL = uuid16(0x2A07);

    /**
     * Service and characteristic pairs, in the order they are read.
     */
    private static final UUID[][] READS = {
            {GENERIC_ACCESS, DEVICE_NAME},
            {BATTERY_SERVICE, BATTERY_LEVEL},
            {DEVICE_INFORMATION, FIRMWARE_REVISION},
            {DEVICE_INFORMATION, HARDWARE_REVISION},
            {TX_POWER_SERVICE, TX_POWER_LEVEL},
            {DEVICE_INFORMATION, SYSTEM_ID},
    };

    /**
     * Created once: the first call's context and web service are kept, and later arguments are
     * ignored.
     */
    private static BleManager sInstance;

    private final Context mContext;
    private final WelbeZoWebService mWebService;

    private BleManager(Context context, WelbeZoWebService webService) {
        mContext = context.getApplicationContext();
        mWebService = webService;
    }

    public static synchronized BleManager getInstance(Context context, WelbeZoWebService webService) {
        if (sInstance == null) {
            sInstance = new BleManager(context, webService);
        }
        return sInstance;
    }

    private static UUID uuid16(int assignedNumber) {
        // Expands a 16-bit number onto the Bluetooth base UUID; e.g. 0x2A19 gives
        // 00002a19-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", assignedNumber));
    }

    /**
     * Connects to the beacon's device, fills the info from the standard characteristics, posts it
     * under its system id, disables getInfo for the beacon and disconnects.
     */
    public void readCharacteristicsForDevice(IBeacon iBeacon, IBeaconInfo iBeaconInfo) {
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Without an adapter or an address, such as a beacon parsed with no device, nothing
        // connects and getInfo is not disabled.
        if (adapter == null || iBeacon.getBluetoothAddress() == null) {
            return;
        }
        // autoConnect false makes a direct connection attempt. A fresh reader for each call keeps
        // each connection's queue separate.
        adapter.getRemoteDevice(iBeacon.getBluetoothAddress()).connectGatt(mContext, false, new DeviceInfoReader(iBeaconInfo));
    }

    private class DeviceInfoReader extends BluetoothGattCallback {

        private final IBeaconInfo mInfo;
        private final LinkedList<BluetoothGattCharacteristic> mPending = new LinkedList<BluetoothGattCharacteristic>();

        DeviceInfoReader(IBeaconInfo info) {
            mInfo = info;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Services can only be discovered once connected, and the discovery callback
                // starts the reads.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases the GATT client after any disconnect, including the one
                // readNext requests.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Missing services or characteristics are skipped, so only what the device offers is
            // queued, in READS order.
            for (UUID[] read : READS) {
                BluetoothGattService service = gatt.getService(read[0]);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(read[1]);
                if (characteristic != null) {
                    mPending.add(characteristic);
                }
            }
            // With nothing queued, readNext goes straight to posting and disconnecting.
            readNext(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read leaves that info field unset but still moves the chain on, so one bad
            // characteristic does not stall it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                store(characteristic);
            }
            readNext(gatt);
        }

        private void store(BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            if (DEVICE_NAME.equals(uuid)) {
                mInfo.setName(characteristic.getStringValue(0));
            } else if (BATTERY_LEVEL.equals(uuid)) {
                // Unsigned byte at offset 0: 0x5A gives 90.
                mInfo.setBatteryLevel(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            } else if (FIRMWARE_REVISION.equals(uuid)) {
                mInfo.setFwver(characteristic.getStringValue(0));
            } else if (HARDWARE_REVISION.equals(uuid)) {
                mInfo.setHwver(characteristic.getStringValue(0));
            } else if (TX_POWER_LEVEL.equals(uuid)) {
                // Signed byte: 0xF4 gives -12.
                mInfo.setPower(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
            } else if (SYSTEM_ID.equals(uuid)) {
                StringBuilder sysid = new StringBuilder();
                for (byte b : characteristic.getValue()) {
                    // Uppercase hex of every byte; 0x0A 0xFF gives 0AFF.
                    sysid.append(String.format("%02X", b & 0xFF));
                }
                mInfo.setSysid(sysid.toString());
            }
        }

        // One GATT operation at a time: the next read starts from the previous one's callback.
        private void readNext(BluetoothGatt gatt) {
            while (!mPending.isEmpty()) {
                // poll removes the head of the queue. A false return means no read started and no
                // callback will come, so the loop tries the next characteristic instead of
                // waiting.
                if (gatt.readCharacteristic(mPending.poll())) {
                    return;
                }
            }
            // The info is posted only when a system id was read, since the post is made under that
            // id.
            if (mInfo.getSysid() != null) {
                postSysInfo(mInfo.getSysid(), mInfo.getSysInfo());
            }
            // Runs whether or not anything was read or posted.
            mInfo.disableGetInfo();
            gatt.disconnect();
        }
    }

    private void postSysInfo(final String sysId, final String sysInfo) {
        final Response.Listener<SysInfoResponse> listener = new Response.Listener<SysInfoResponse>() {
            @Override
            public void onResponse(SysInfoResponse response) {
                LogManager.log((response.result ? "SUCCESS" : "FAILED") + ", System info sent for " + sysId);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            // A flag for each postSysInfo call, so each call retries at most once.
            private boolean mRetried = false;
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a 401 that comes with a response is retried; any other error is dropped
                // without logging.
                if (!mRetried && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    mRetried = true;
                    // Repeats the request with the last argument true and this same error
                    // listener, whose flag stops a second retry.
                    mWebService.postSysInfo(sysId, sysInfo, listener, this, true);
                }
            }
        };
        mWebService.postSysInfo(sysId, sysInfo, listener, errorListener, false);
    }
}
