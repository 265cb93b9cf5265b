/*
 * Offers static logging entry points that take a tag and a message, and turns an exception's stack
 * trace into text through Android's Log.
 */
package com.velsatia.app.utilities;

import android.util.Log;

public class Logger {
    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static String getStackTrace(Exception ex) {
        return Log.getStackTraceString(ex);
    }
}
