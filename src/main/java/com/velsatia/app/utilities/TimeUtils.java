/*
 * Compares millisecond timestamps against an interval, prints a timestamp as a date, and spells
 * out a duration in days, hours, minutes and seconds.
 */
package com.velsatia.app.utilities;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeUtils {
    public static boolean isIntervalElapsed(long startTime, long endTime, long interval) {
        boolean result = false;
        HomerLogger.logVerbose("Comparing Time :");
        HomerLogger.logVerbose("Start Time :" + formatDate(startTime));
        HomerLogger.logVerbose("end Time :" + formatDate(endTime));
        // A start of -1 means there is no earlier time, so the interval counts as elapsed.
        // Otherwise, for example, start 1000, end 6000 and interval 5000 give true.
        if ((startTime == -1) || (endTime - startTime) >= interval) {
            result = true;
            HomerLogger.logDebug("compared time :: result == true");
        } else {

            try {
                HomerLogger.logDebug("compared time :: result == false");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    public static String formatDate(long time) {
        String date = "";
        try {
            Date foo = new Date(time);
            // Date.toString renders the time in the default time zone.
            date = foo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            date = "couldn't convert to date ";
        }

        return date;
    }


    public static String formatDuration(long duration) {
        // Negative durations print as all zeros instead of negative parts.
        if (duration < 0) {
            return "0 Days 0 Hours 0 Minutes 0 Seconds";
        } else {
            //Compute in days, hours ,minutes , seconds.
            long days = TimeUnit.MILLISECONDS.toDays(duration);
            // Each step subtracts the whole units already taken, and leftover milliseconds are
            // dropped. Example: 90061000 ms gives 1 Days 1 Hours 1 Minutes 1 Seconds.
            long millisMinusDays = duration - TimeUnit.DAYS.toMillis(days);
            long hours = TimeUnit.MILLISECONDS.toHours(millisMinusDays);
            long millisMinusDaysHours = millisMinusDays - TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisMinusDaysHours);
            long millisMinusDaysHoursMinutes = millisMinusDaysHours - TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisMinusDaysHoursMinutes);
            return String.valueOf(days) + " Days " + String.valueOf(hours) + " Hours " + String.valueOf(minutes) + " Minutes " + String.valueOf(seconds) + " Seconds";
        }
    }
}
