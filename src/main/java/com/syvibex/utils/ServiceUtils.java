/*
 * Holds shared constants: intent extra keys, default scan timings in milliseconds, and message
 * codes for client registration and beacon callbacks.
 */
package com.syvibex.utils;

import android.text.format.DateUtils;

public abstract class ServiceUtils {
	
	public static final String EXTRA_ACTION = "extra_action";
	public static final String EXTRA_REGION = "extra_region";
	public static final String EXTRA_REGION_STATE = "extra_region_state";
	public static final String EXTRA_IBEACONS = "extra_ibeacons";
	public static final String EXTRA_PACKAGE_NAME = "app_package_name_extra";
	public static final long DEFAULT_FOREGROUND_SCAN_PERIOD = 1100;
	public static final long DEFAULT_FOREGROUND_BETWEEN_SCAN_PERIOD = 0;
	
	public static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 1100;
	/**
	 * Background scans wait 5 × 1000 = 5000 ms between runs, against a zero gap in the foreground.
	 */
	public static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 5 * DateUtils.SECOND_IN_MILLIS;	
	
	public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    /**
     * Callback codes restart at 1, so a handler must know which set a message belongs to.
     */
    public static final int MSG_ON_RANGE_BEACONS = 1;
    public static final int MSG_ON_ENTER = 2;
    public static final int MSG_ON_EXIT = 3;
    public static final int MSG_ON_STATE_DETERMINED = 4;
	
}
