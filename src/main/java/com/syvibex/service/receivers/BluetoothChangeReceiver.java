/*
 * Receives Bluetooth adapter state changes and is switched on and off at runtime through
 * PackageManager, so it only listens while the service is waiting for Bluetooth. When the adapter
 * reports on, it starts IBeaconService if not already running and then disables itself.
 */
package com.syvibex.service.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.syvibex.service.IBeaconService;
import com.syvibex.utils.LogUtils;

public class BluetoothChangeReceiver extends BroadcastReceiver {

	public BluetoothChangeReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing state extra defaults to STATE_ON and is treated as the adapter turning on.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON);
		LogUtils.LOG("Bluetooth state changed receiver called " + state);
		if (state == BluetoothAdapter.STATE_ON) {
			if (!IBeaconService.isServiceRunning()) {
				AlarmBroadcastReceiver.startIBeaconService(context);
			}
			// Disabling here makes each enable serve a single wait.
			setEnabledBluetoothReceiver(context, false);
		}
	}

	public static void setEnabledBluetoothReceiver(Context context, boolean isEnabled){
		int state = isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName receiver = new ComponentName(context, BluetoothChangeReceiver.class);
		// DONT_KILL_APP keeps the app's process alive while the component setting changes.
		context.getPackageManager().setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP); 
	}
	
	public static boolean isBluetoothConnectivityEnabled(Context context){
		ComponentName receiver = new ComponentName(context, BluetoothChangeReceiver.class);
		int component = context.getPackageManager().getComponentEnabledSetting(receiver); 
		// A component left at its default setting returns COMPONENT_ENABLED_STATE_DEFAULT, so this
		// is true only after an explicit enable.
		return component == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}
	
	public static boolean isBluetoothEnabled(Context context) {
		// Bluetooth LE needs API 18 and the LE hardware feature, so either lacking counts as
		// disabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return false;
		if (!context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE))
			return false;
		BluetoothManager manager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager.getAdapter();
		if (adapter.isEnabled())
			return true;
		return false;
	}
}
