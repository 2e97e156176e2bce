/*
 * Acts as the app-wide single instance through which callers drive the SyviBex service: most
 * methods build an Intent for that service, put an action code under EXTRA_ACTION plus any payload
 * extras, and call startService. Coupon and API modes are stored as booleans in the default
 * SharedPreferences, while the listener and the logger live only in memory. setForegroundMode
 * remembers the last state so that foreground and background intents are sent only when that state
 * flips. The Bluetooth helpers talk to the system directly and send no intent.
 */
package com.welbezo.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.welbezo.WelbeZoAPIListener;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoCouponListener;
import com.welbezo.WelbeZoManager;
import com.welbezo.model.ILogger;
import com.syvibex.IBeacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each request to SyviBex as an intent whose EXTRA_ACTION holds one of the
 * action codes below.
 */
public class WelbeZoManagerImpl implements WelbeZoManager {

    /**
     * Always the application context, so the long-lived singleton does not keep an Activity alive.
     */
    private Context mContext;

    /**
     * Starts false, so the first setForegroundMode(true) runs init.
     */
    private boolean mIsInForeground = false;
    private WelbeZoCouponListener mCouponListener;
    private WelbeZoAPIListener mAPIListener;
    private SharedPreferences mPreferences;
    private ILogger mLogger = null;

    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static WelbeZoManagerImpl sInstance;

    /**
     * Extra key under which every intent carries one of the action codes below.
     */
    public static final String EXTRA_ACTION = "extra_action";
    /**
     * Preference keys read back by isCouponEnabled and isAPIEnabled.
     */
    public static final String KEY_COUPON_ENABLED = "coupon_mode";
    public static final String KEY_API_ENABLED = "api_mode";

    /**
     * Action codes sent under EXTRA_ACTION; each kind of request has its own value, and the
     * numbers carry no order.
     */
    public static final int IN_FOREGROUND = 1;
    public static final int IN_BACKGROUND = 4;
    public static final int FETCH_COUPONS = 2;
    public static final int FETCH_CONTENT = 3;
    public static final int USER_PROFILE = 5;
    public static final int LOGS = 6;
    public static final int COUPON_EVENT = 7;
    public static final int DELETE_COUPON = 8;



    private WelbeZoManagerImpl(Context context) {
        this.mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static WelbeZoManagerImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WelbeZoManagerImpl(context);
        }

        return sInstance;
    }

    /**
     * Asks the service to switch to foreground mode; setForegroundMode calls this on a
     * false-to-true change.
     */
    protected void init() {
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, IN_FOREGROUND);
        mContext.startService(serviceIntent);
    }

    @Override
    public boolean isBluetoothAvailable() {
        // Checking the BLE feature first means devices without it return false before the
        // Bluetooth manager is touched.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // Bluetooth must be supported on the device and enabled.
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return false;
            }
        } else {
            return false;
        }
        // Reached only when BLE is supported and the adapter exists and is enabled.
        return true;
    }

    @Override
    public void enableBluetooth() {
        // Shows the system prompt to turn Bluetooth on; it neither waits for nor reports the
        // user's answer.
        Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // FLAG_ACTIVITY_NEW_TASK is required because mContext is the application context, not an
        // Activity.
        enableBleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(enableBleIntent);
    }

    @Override
    public void setAPIListener(WelbeZoAPIListener listener) {
        this.mAPIListener = listener;
    }

    @Override
    public WelbeZoAPIListener getContentListener() {
        // Returns whatever setAPIListener stored, null until then.
        return mAPIListener;
    }

    @Override
    public void fetchContentForBeacons(List<IBeacon> beaconList) {
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, FETCH_CONTENT);
        // Copies into an ArrayList because putParcelableArrayListExtra accepts only that type; the
        // caller's list is left untouched, and an empty list still sends the intent.
        ArrayList<IBeacon> iBeacons = new ArrayList<>();
        iBeacons.addAll(beaconList);
        serviceIntent.putParcelableArrayListExtra(SyviBex.EXTRA_IBEACONS, iBeacons);
        mContext.startService(serviceIntent);
    }

    @Override
    public void fetchCouponsForBeacons(List<IBeacon> beaconList) {
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, FETCH_COUPONS);
        // Same copy as in fetchContentForBeacons, sent with FETCH_COUPONS instead.
        ArrayList<IBeacon> iBeacons = new ArrayList<>();
        iBeacons.addAll(beaconList);
        serviceIntent.putParcelableArrayListExtra(SyviBex.EXTRA_IBEACONS, iBeacons);
        mContext.startService(serviceIntent);
    }

    @Override
    public void setCouponEnabled(boolean couponEnabledMode) {
        // apply writes to disk in the background, but isCouponEnabled sees the new value at once.
        mPreferences.edit().putBoolean(KEY_COUPON_ENABLED, couponEnabledMode).apply();
    }

    @Override
    public void setAPIContentEnabled(boolean apiEnabledMode) {
        mPreferences.edit().putBoolean(KEY_API_ENABLED, apiEnabledMode).apply();
    }

    @Override
    public void sendGenericUserProfile(String json) {
        System.out.println("FCB send intent");
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, USER_PROFILE);
        serviceIntent.putExtra(SyviBex.EXTRA_USER_PROFILE_INFO, json);
        mContext.startService(serviceIntent);

    }

    @Override
    public boolean isCouponEnabled() {
        // False when the mode was never set.
        return mPreferences.getBoolean(KEY_COUPON_ENABLED, false);
    }

    @Override
    public boolean isAPIEnabled() {
        return mPreferences.getBoolean(KEY_API_ENABLED, false);
    }

    /**
     * Example: calls with true, true, false send IN_FOREGROUND once, nothing for the second true,
     * then IN_BACKGROUND; a first call with false sends nothing.
     */
    @Override
    public void setForegroundMode(boolean isInForeground) {
        if (!mIsInForeground && isInForeground) {
            init();
        } else if (mIsInForeground && !isInForeground) {
            Intent serviceIntent = new Intent(mContext, SyviBex.class);
            serviceIntent.putExtra(EXTRA_ACTION, IN_BACKGROUND);
            mContext.startService(serviceIntent);
        }
        // Updated after the intents so the checks above compare against the previous state.
        this.mIsInForeground = isInForeground;
    }

    @Override
    public boolean isInForeground() {
        return mIsInForeground;
    }


    @Override
    public void markAsTapped(long couponId) {

        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, COUPON_EVENT);
        serviceIntent.putExtra(SyviBex.EXTRA_COUPON_ID, couponId);
        serviceIntent.putExtra(SyviBex.EXTRA_COUPON_EVENT, WelbeZoApplication.COUPON_EVENT_TYPE_TAPPED);

        mContext.startService(serviceIntent);
    }

    @Override
    public void markAsOpened(long couponId) {
        System.out.println("CE ManagerImpl send intent - coupon " + couponId + " event " + WelbeZoApplication.COUPON_EVENT_TYPE_OPENED);
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, COUPON_EVENT);
        serviceIntent.putExtra(SyviBex.EXTRA_COUPON_ID, couponId);
        serviceIntent.putExtra(SyviBex.EXTRA_COUPON_EVENT, WelbeZoApplication.COUPON_EVENT_TYPE_OPENED);
        mContext.startService(serviceIntent);
    }

    @Override
    public ILogger getLogger() {
        return mLogger;
    }

    @Override
    public void setLogger(ILogger logger) {
        // Kept here for getLogger and also installed in LogManager, so static LogManager.log calls
        // reach the same logger; passing null silences LogManager.
        this.mLogger = logger;
        LogManager.setLogger(logger);
    }

    @Override
    public void sendLogs(String senderName, String logAbsolutePath, String fileName) {
        System.out.println("LGS ManagerImpl Intent sent - > Logs");
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, LOGS);
        serviceIntent.putExtra(SyviBex.EXTRA_LOG_PATH, logAbsolutePath);
        serviceIntent.putExtra(SyviBex.EXTRA_LOG_NAME, fileName);
        serviceIntent.putExtra(SyviBex.EXTRA_SENDER_NAME, senderName);
        mContext.startService(serviceIntent);
    }

    @Override
    public void deleteCoupon(long couponId) {
        System.out.println("LGS ManagerImpl Intent delete coupon");
        Intent serviceIntent = new Intent(mContext, SyviBex.class);
        serviceIntent.putExtra(EXTRA_ACTION, DELETE_COUPON);
        serviceIntent.putExtra(SyviBex.EXTRA_COUPON_ID, couponId);
        mContext.startService(serviceIntent);
    }
}
