package com.radiusnetworks.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN: a small replacement for the outside BluetoothCrashResolver, which no package registry
 * serves. It has only what IBeaconService calls. It counts the distinct devices that scans report;
 * Android's Bluetooth LE stack is known to fail once it has tracked about 2000 of them, so at
 * DEVICE_LIMIT it recovers by turning the adapter off, and on again once it reports off.
 */
public class BluetoothCrashResolver {

    static final int DEVICE_LIMIT = 1990;

    private final Context mContext;
    private final Set<String> mDistinctDevices = new HashSet<String>();
    private boolean mRecovering = false;
    private boolean mStarted = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (mRecovering && state == BluetoothAdapter.STATE_OFF) {
                mRecovering = false;
                adapter().enable();
            }
        }
    };

    public BluetoothCrashResolver(Context context) {
        mContext = context.getApplicationContext();
    }

    public void start() {
        if (!mStarted) {
            mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            mContext.unregisterReceiver(mReceiver);
            mStarted = false;
        }
    }

    public void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
        mDistinctDevices.add(device.getAddress());
        if (mDistinctDevices.size() >= DEVICE_LIMIT && !mRecovering) {
            mRecovering = true;
            mDistinctDevices.clear();
            BluetoothAdapter adapter = adapter();
            adapter.stopLeScan(callback);
            adapter.disable();
        }
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
