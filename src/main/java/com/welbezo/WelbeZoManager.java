package com.welbezo;

import com.welbezo.model.ILogger;
import com.syvibex.IBeacon;

import java.util.List;

/**
 * Main interface for the SDK.
 * Needs a listener attached to listen for callbacks
 */
public interface WelbeZoManager
{	
	boolean isBluetoothAvailable();

	void enableBluetooth();

	/**
	 * This listener receives content, ranged beacons and errors, since WelbeZoAPIListener
	 * extends the error listener.
	 */
	void setAPIListener(WelbeZoAPIListener listener);

	WelbeZoAPIListener getContentListener();

	void fetchContentForBeacons(List<IBeacon> beaconsList);

	void fetchCouponsForBeacons(List<IBeacon> beaconsList);

	void setCouponEnabled(boolean enabled);

	void setAPIContentEnabled(boolean enabled);

	void sendGenericUserProfile(String profile);

	void sendLogs(String senderName, String filePath, String fileName);

	void setLogger(ILogger logger);

	ILogger getLogger();

	boolean isCouponEnabled();

	boolean isAPIEnabled();

	void setForegroundMode(boolean flag);

	boolean isInForeground();

	/**
	 * These take the coupon id as a long. The tapped and opened event names are the
	 * COUPON_EVENT_TYPE_* constants.
	 */
	void markAsTapped(long couponId);

	void markAsOpened(long couponId);

	void deleteCoupon(long couponId);
}
