/*
 * Reads two background scan timing values from the app's default shared preferences, falling back
 * to defaults held in ServiceUtils when a key has never been written.
 */
package com.syvibex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syvibex.utils.ServiceUtils;

/**
 * Utility class to hold settings which are stored in the shared preferences.
 */
public class IBeaconSettings {

    public static final String KEY_BACKGROUND_SCAN_PERIOD = "background_scan_period";

    public static final String KEY_BACKGROUND_BETWEEN_SCAN_PERIOD = "background_between_scan_period";


    public static long getBackgroundScanPeriod(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Values are stored as strings, so the default is turned into a string too; a stored value
        // that is not a decimal long makes parseLong throw NumberFormatException.
        String result = sp.getString(KEY_BACKGROUND_SCAN_PERIOD, String.valueOf(ServiceUtils.DEFAULT_BACKGROUND_SCAN_PERIOD));
        return Long.parseLong(result);
    }

    public static long getBackgroundBetweenScanPeriod(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String result = sp.getString(KEY_BACKGROUND_BETWEEN_SCAN_PERIOD, String.valueOf(ServiceUtils.DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD));
        return Long.parseLong(result);
    }

}
