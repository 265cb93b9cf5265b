/*
 * Shares one name and start time in static fields: startTrackingTime resets both, and each
 * logTimeElapsedStatic call writes a debug line with the milliseconds since then.
 */
package org.jivesoftware.smack;

import android.util.Log;

/**
 * Logs the milliseconds elapsed since the last startTrackingTime().
 */
public class TimeLogger {
    private static final String TAG = "TimeLogger";

    private static String trackedName = "";

    /**
     * Until the first startTrackingTime call, elapsed time counts from when the class loaded.
     */
    private static long startTime = System.currentTimeMillis();

    public static void startTrackingTime(String name) {
        trackedName = name;
        startTime = System.currentTimeMillis();
    }

    public static void logTimeElapsedStatic(String message) {
        Log.d(TAG, trackedName + " " + message + ": " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
