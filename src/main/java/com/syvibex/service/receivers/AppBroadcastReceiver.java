/*
 * Reads the package-removal extras and, when an app's data is removed and it is not being replaced
 * by an update, deletes every stored region row owned by that package through the content
 * provider.
 */
package com.syvibex.service.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.syvibex.provider.IBeaconContract;
import com.syvibex.utils.LogUtils;

public class AppBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean replacing = intent
				.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		boolean hasData = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED,
				false);
		// For a package URI the scheme-specific part is the package name.
		String packageName = intent.getData().getEncodedSchemeSpecificPart();
		// An update keeps the app's data, so its regions are kept too.
		if (!replacing && hasData) {
			String[] selectionArgs = { packageName };
			ContentResolver contentResolver = context.getContentResolver();
			String where = IBeaconContract.Regions.COLUMN_PACKAGE_NAME + " = ?";
			int result = contentResolver.delete(
					IBeaconContract.Regions.CONTENT_URI, where, selectionArgs);
			if (result > 0) {
				LogUtils.LOG("Application " + packageName
						+ "is uninstalling and records deleted from DB.");
			}
		}
	}
}
