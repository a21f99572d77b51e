package com.zalvotec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solvelin.appsupport.helper.AH;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A UUID that stays the same for this app on this device: made from ANDROID_ID (random when that
 * is missing or the known duplicated value of some Android 2.2 devices), then kept in the app's
 * preferences.
 */
public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/** ANDROID_ID shared by many devices of one buggy Android 2.2 build. */
	protected static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	protected static volatile UUID uuid;

	public static UUID getDeviceUuid(Activity activity) {
		// The volatile field plus the second check inside the lock mean only the first caller
		// reads preferences.
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null) {
						// A stored id always wins, so a UUID, even a random one, stays the same
						// across runs.
						uuid = UUID.fromString(id);
					} else {
						String androidId = AH.getAndroidId(activity);
						// nameUUIDFromBytes is deterministic: the same ANDROID_ID always yields
						// the same UUID.
						if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId))
							uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
						else
							uuid = UUID.randomUUID();
						// apply writes in the background; the value in memory is returned at once.
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
					}
				}
			}
		}
		return uuid;
	}
}
