/*
 * Connects an app to the beacon service in two ways. Ranged regions are written to and read from
 * the beacons content provider. A bound Messenger channel registers the app by package name and
 * brings back ranged beacons, which a main-thread handler fans out to every RangeListener. Binding
 * must happen before anything is received, and messages sent while no service is connected are
 * dropped.
 */
package com.syvibex.client;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvibex.IBeacon;
import com.syvibex.Region;
import com.syvibex.provider.IBeaconContract;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.LogUtils;
import com.syvibex.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of IBeaconService: binds it, registers ranged regions in IBeaconProvider and hands
 * the ranged beacons the service sends to the RangeListeners.
 */
public class IBeaconManager {

    /**
     * Application context, so the manager does not keep an Activity alive and the package name it
     * sends is the app's.
     */
    private final Context mContext;
    /**
     * Copy-on-write, so a listener can add or remove listeners while it is being called without
     * breaking the loop.
     */
    private final List<RangeListener> mRangeListeners = new CopyOnWriteArrayList<RangeListener>();
    /**
     * Null until the service connects and again after a disconnect or unBind; sendToService checks
     * it.
     */
    private Messenger mService;
    private boolean mBound = false;

    // Receives the service's messages on the main thread.
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ServiceUtils.MSG_ON_RANGE_BEACONS) {
                Bundle data = msg.getData();
                // Without the library's class loader, the Bundle cannot unparcel Region and
                // IBeacon.
                data.setClassLoader(Region.class.getClassLoader());
                Region region = data.getParcelable(ServiceUtils.EXTRA_REGION);
                ArrayList<IBeacon> beacons = data.getParcelableArrayList(ServiceUtils.EXTRA_IBEACONS);
                for (RangeListener listener : mRangeListeners) {
                    listener.onBeaconsRangedInRegion(beacons, region);
                }
            }
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Registering right away hands the service replyTo, so ranged results can start coming
            // back.
            mService = new Messenger(binder);
            sendToService(ServiceUtils.MSG_REGISTER_CLIENT);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Package-private: other code reaches the single instance through IBeaconApplication.
     */
    IBeaconManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void bind(Context context) {
        if (!mBound) {
            // mBound takes bindService's result, so a failed bind leaves it false and a later bind
            // tries again.
            mBound = context.bindService(new Intent(context, IBeaconService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void unBind(Context context) {
        if (mBound) {
            // Must run before the unbind, because once mService is cleared the unregister message
            // would be dropped.
            sendToService(ServiceUtils.MSG_UNREGISTER_CLIENT);
            context.unbindService(mConnection);
            mBound = false;
            mService = null;
        }
    }

    private void sendToService(int what) {
        if (mService == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // The service tells clients apart by this package name, which travels in obj, with replyTo
        // set for answers.
        bundle.putString(ServiceUtils.EXTRA_PACKAGE_NAME, mContext.getPackageName());
        Message message = Message.obtain(null, what);
        message.obj = bundle;
        message.replyTo = mMessenger;
        try {
            mService.send(message);
        } catch (RemoteException e) {
            LogUtils.LOG("IBeaconService unreachable: " + e.getMessage());
        }
    }

    public void addRangeListener(RangeListener listener) {
        // A listener added twice is kept once, so it is notified once per result.
        if (!mRangeListeners.contains(listener)) {
            mRangeListeners.add(listener);
        }
    }

    public void removeRangeListener(RangeListener listener) {
        mRangeListeners.remove(listener);
    }

    public void startRangingBeaconsInRegion(Region region) {
        // Ranging is requested only through this provider row; no message goes to the service.
        mContext.getContentResolver().insert(IBeaconContract.Regions.CONTENT_URI,
                IBeaconContract.Regions.toContentValues(mContext.getPackageName(), IBeaconContract.Regions.MODE_RANGE, region));
    }

    public void stopRangingBeaconsInRegion(Region region) {
        // The row's _ID is "<package>.<uniqueId>", as toContentValues writes it.
        Uri uri = Uri.withAppendedPath(IBeaconContract.Regions.CONTENT_URI, mContext.getPackageName() + "." + region.getUniqueId());
        mContext.getContentResolver().delete(uri, null, null);
    }

    public Collection<Region> getRangedRegions() {
        List<Region> regions = new ArrayList<Region>();
        // Selects only this package's rows in range mode; a null cursor yields an empty list.
        Cursor cursor = mContext.getContentResolver().query(IBeaconContract.Regions.CONTENT_URI, null,
                IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ? AND " + IBeaconContract.Regions.COLUMN_MODE + " = ?",
                new String[]{mContext.getPackageName(), String.valueOf(IBeaconContract.Regions.MODE_RANGE)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                regions.add(IBeaconContract.Regions.from(cursor));
            }
            cursor.close();
        }
        return regions;
    }

    /**
     * @return true when the device has Bluetooth LE and the adapter is on
     */
    public boolean isBluetoothAvailable() {
        // The feature check comes first, so a device without LE returns false without querying the
        // adapter.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return true when the beacon service's provider is installed
     */
    public boolean isIBeaconServiceAvailable() {
        // Looks up the provider by its authority; null means it is not installed.
        return mContext.getPackageManager().resolveContentProvider(IBeaconContract.CONTENT_AUTHORITY, 0) != null;
    }
}
