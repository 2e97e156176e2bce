package com.welbezo.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbezo.service.SyviBex;

/**
 * Receiver that fires when an alarm fires
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Extra key and value read back by SyviBex to choose its start mode.
	 */
	public static final String EXTRA_ACTION = "extra_action";
	public static final int IN_FOREGROUND = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		//in this implementation we just fire the service in foreground mode
		System.out.println("RST Start service alarm");
		Intent i = new Intent(context, SyviBex.class);
		i.putExtra(EXTRA_ACTION, IN_FOREGROUND);
		// Each alarm delivers a fresh start intent, even when the service is already running.
		context.startService(i);
	}
}
