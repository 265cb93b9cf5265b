/*
 * Opens private SharedPreferences files by name, caching one instance per name in a static map,
 * and provides typed writers for them. Calls that give no file name, or a null one, use "MyPrefs",
 * which getPref opens through the application instance so callers need no Context. The writers
 * catch exceptions and log them to Crashlytics. The boolean, long and string-set writers commit
 * synchronously and return the result, while putInt applies asynchronously and returns nothing.
 */
package com.velsatia.app.utilities.SharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.HomerLogger;

import java.util.HashMap;
import java.util.Set;

public class SharedPrefrenceHelper {

	public static String prefetchEnabledKey = "mStrPrefKeyBoolPrefetchEnabled";
	public static String prefetchAlarmSetKey = "mStrPrefKeyLongPrefetchTimeStampAlarmSet";
	public static String prefetchRepeatIntervalInitialKey = "mStrPrefKeyLongPrefetchRepeatTimeIntervalInitial";
	public static String prefetchRepeatIntervalCurrentKey = "mStrPrefKeyLongPrefetchRepeatTimeIntervalCurrent";

	/**
	 * Entries are added on first use and never removed, so each file is opened once per process.
	 */
	private static HashMap<String, SharedPreferences> prefsByName = new HashMap<String, SharedPreferences>();

	/**
	 * Returns the cached instance for file, opening it in MODE_PRIVATE on first use. The context
	 * is read only on that first call, so later calls with a different context get the same
	 * instance.
	 */
	public static SharedPreferences getPrefs(Context context, String file) {
	if(file == null) {
		file = "MyPrefs";
	}
	SharedPreferences sharedPreferences = null;
	if(prefsByName != null) {
		sharedPreferences = prefsByName.get(file);
		if(sharedPreferences == null) {
			sharedPreferences = context.getSharedPreferences(file, Context.MODE_PRIVATE);
			prefsByName.put(file, sharedPreferences);
		}
	} else {
		HomerLogger.log("ERROR WHILE FETCHING SHAREDPREF MAP IS NULL");
	}
	return prefsByName.get(file);
}

	public static SharedPreferences getDefaultPrefs(Context context) {
		return getPrefs(context, null);
	}

	public static SharedPreferences getPref() {
	return getDefaultPrefs(BaseApplication.getInstance());
}

	public static boolean putBoolean(Context context,String key, Boolean value) {
		boolean success = false;
		try {
			success = putBoolean(context, "MyPrefs", key, value);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return success;
	}

	public static boolean putBoolean(Context context, String file, String key, Boolean value) {
		boolean success = false;
		try {
			// A null Boolean fails on unboxing; the exception is caught and false is returned.
			success = getPrefs(context, file).edit().putBoolean(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return success;
	}

	public static void putInt(Context context,String key, int value) {
		try {
			putInt(context, "MyPrefs", key, value);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public static void putInt(Context context, String file, String key, int value) {
		try {
			// apply updates memory at once and writes to disk in the background. This is why both
			// putInt overloads cannot report success and return void.
			getPrefs(context, file).edit().putInt(key, value).apply();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public static boolean putLong(Context context,String key, long value) {
		boolean success = false;
		try {
			success = putLong(context, "MyPrefs", key, value);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return success;
	}

	public static boolean putLong(Context context,String file,String key, long value) {
		boolean success = false;
		try {
			success = getPrefs(context, file).edit().putLong(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return success;
	}

	public static boolean putStringSet(Context context, String key, Set<String> value) {
	boolean success = false;
	try {
		success = putStringSet(context, "MyPrefs", key, value);
	} catch (Exception e) {
		e.printStackTrace();
		Crashlytics.logException(e);
	}
	return success;
}

	public static boolean putStringSet(Context context, String file, String key, Set<String> value) {
		boolean success = false;
		try {
			success = getPrefs(context, file).edit().putStringSet(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return success;
	}
}
