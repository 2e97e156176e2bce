package com.welbezo.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Utilities {

	private static final String PREFERENCES = "welbezo_install";
	private static final String KEY_INSTALL_ID = "install_id";

	/**
	 * An id made once for this install and kept in the app's preferences.
	 */
	public static synchronized String getUniqueId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_INSTALL_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(KEY_INSTALL_ID, id).commit();
		}
		return id;
	}
}
