/*
 * Stores a tag and a start time of zero for each instance, plus one shared static elapsed total.
 */
package com.velsatia.app.utilities;

public class TimeLogger {
    private final String tag;
    private final long startTime;
    private static long totalElapsed = 0;

    public TimeLogger(String tag) {
        this.tag = tag;
        startTime = 0;
    }

    public void logElapsed(String message) {
    }
}
