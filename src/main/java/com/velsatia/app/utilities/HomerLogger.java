/*
 * Static logging helpers that forward to android.util.Log at the debug, info, verbose or error
 * level. Most names are aliases that pass through to a handful of base methods: debug, log,
 * logVerbose and e, plus their tagged forms. Every message goes through String.valueOf, so a null
 * message is logged as "null".
 */
package com.velsatia.app.utilities;

import android.util.Log;

/**
 * The app's logger: every shape writes to android.util.Log under the app's tag, or under the tag given.
 */
public class HomerLogger {
    /**
     * Used by every untagged method, and by e(tag, msg, t) when its tag is null.
     */
    private static final String TAG = "Velsatia";
    private boolean keepLoggingAtObjectLevel;

    public void setkeepLoggingAtObjectLevel(boolean keepLoggingAtObjectLevel) {
        this.keepLoggingAtObjectLevel = keepLoggingAtObjectLevel;
    }

    public static void debug(String msg) { Log.d(TAG, String.valueOf(msg)); }

    public static void logDebug(String msg) { debug(msg); }

    public static void d(String msg) { debug(msg); }

    public static void log(String msg) { Log.i(TAG, String.valueOf(msg)); }

    public static void info(String msg) { log(msg); }

    public static void logInfo(String msg) { log(msg); }

    public static void logMessage(String msg) { log(msg); }

    public static void logEvent(String msg) { log(msg); }

    public static void a(String msg) { log(msg); }

    /**
     * Unlike a(msg), which logs at info level, b(msg) logs at debug level.
     */
    public static void b(String msg) { debug(msg); }

    public static void logVerbose(String msg) { Log.v(TAG, String.valueOf(msg)); }

    public static void e(String msg) { Log.e(TAG, String.valueOf(msg)); }

    public static void error(String msg) { e(msg); }

    public static void logError(String msg) { e(msg); }

    /**
     * Tagged forms pass the caller's tag straight to Log, with no fallback to TAG.
     */
    public static void log(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }

    public static void a(String tag, String msg) { log(tag, msg); }

    public static void logWithTag(String tag, String msg) { log(tag, msg); }

    public static void logTagged(String tag, String msg) { log(tag, msg); }

    public static void debugTagged(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }

    public static void logDebugWithTag(String tag, String msg) { debugTagged(tag, msg); }

    public static void logError(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }

    public static void errorTagged(String tag, String msg) { logError(tag, msg); }

    /**
     * Only this three-argument family replaces a null tag with TAG; all four of its aliases log at
     * error level with the throwable's stack trace.
     */
    public static void e(String tag, String msg, Throwable t) { Log.e(tag == null ? TAG : tag, String.valueOf(msg), t); }

    public static void error(String tag, String msg, Throwable t) { e(tag, msg, t); }

    public static void logException(String tag, String msg, Throwable t) { e(tag, msg, t); }

    public static void a(String tag, String msg, Throwable t) { e(tag, msg, t); }

    public static void b(String tag, String msg, Throwable t) { e(tag, msg, t); }
}
