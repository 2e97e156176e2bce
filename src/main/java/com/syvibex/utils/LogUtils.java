package com.syvibex.utils;

import android.util.Log;

/**
 * Writes the beacon service's messages to Android's log.
 */
public abstract class LogUtils {

	public static final String TAG = "SyviBex";

	public static void LOG(String message) {
		Log.d(TAG, message);
	}
}
