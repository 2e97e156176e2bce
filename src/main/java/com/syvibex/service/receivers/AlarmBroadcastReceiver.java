/*
 * Wakes the app on a one-shot elapsed-time alarm and starts IBeaconService when it fires, or waits
 * for Bluetooth first. A boolean in private shared preferences records whether an alarm is
 * pending, so repeated scheduling calls add no second alarm. scheduleBackgroundAlarm sets the
 * alarm and the flag; stopAlarmManager clears both, and onReceive calls it first. The
 * PendingIntent is rebuilt from the same explicit intent and request code 0 in both places, so
 * cancel matches the alarm that set registered.
 */
package com.syvibex.service.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.syvibex.IBeaconSettings;
import com.syvibex.service.IBeaconService;
import com.syvibex.utils.LogUtils;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	public final static String ALARM_PREFERENCES = "ibeacon_alarm_preferences";
	public final static String KEY_IS_ALARM_SET = "is_alarm_set";

	public AlarmBroadcastReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Clearing the flag first lets a later scheduleBackgroundAlarm register a new alarm; if it
		// stayed true, rescheduling would be skipped.
		stopAlarmManager(context);
		if (BluetoothChangeReceiver.isBluetoothEnabled(context)) {
			startIBeaconService(context);
		} else {
			LogUtils.LOG("Bluetooth is off!");
			LogUtils.LOG("Enabling bluetooth change receiver and waiting to bluetooth to be enabled");
			// The Bluetooth receiver then starts the service once the adapter turns on.
			BluetoothChangeReceiver.setEnabledBluetoothReceiver(context, true);
		}
	}

	public static void scheduleBackgroundAlarm(Context context) {
		if (!isAlarmSet(context)) {
			long betweenScanPeriod = IBeaconSettings
					.getBackgroundBetweenScanPeriod(context);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);
			// Delay is measured on the clock that counts deep sleep: with elapsedRealtime at
			// 100000 and a period of 5000 ms, the alarm fires at 105000 and wakes the device.
			long time = SystemClock.elapsedRealtime() + betweenScanPeriod;
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time,
					pendingIntent);
			context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putBoolean(KEY_IS_ALARM_SET, true).commit();
		}
	}

	public static void startIBeaconService(Context context) {
		Intent intent = new Intent(context, IBeaconService.class);
		context.startService(intent);
	}

	public static boolean isAlarmSet(Context context) {
		SharedPreferences sp = context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE);
		return sp.getBoolean(KEY_IS_ALARM_SET, false);
	}

	public static void stopAlarmManager(Context context) {
		// Canceling is skipped when no alarm is recorded.
		if (isAlarmSet(context)) {
			context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putBoolean(KEY_IS_ALARM_SET, false).commit();
			Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
}
