package com.syvibex.client;

import android.content.Context;

/**
 * Entry point of the client library.
 */
public abstract class IBeaconApplication {

    private static IBeaconManager sIBeaconManager;

    /**
     * @return the one IBeaconManager of the app
     */
    public static synchronized IBeaconManager getIBeaconManager(Context context) {
        if (sIBeaconManager == null) {
            sIBeaconManager = new IBeaconManager(context);
        }
        return sIBeaconManager;
    }
}
