/*
 * Schedules the repeating prefetch alarm, whose interval grows according to a back-off Policy.
 * getNextInterval reads the current interval kept in PrefetchManager's shared static state, asks
 * the policy for the next value and writes it back. setAlarm then uses that value both as the
 * delay to the first trigger and as the repeat period. The alarm broadcasts to
 * BroadCastRecieverPrefetch, which queues the prefetch work.
 */
package com.velsatia.app.utilities.prefetch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.TimeUtils;
import com.velsatia.app.utilities.prefetch.BackOfPolicy.ExponentialBackOffPolicy;
import com.velsatia.app.utilities.prefetch.BackOfPolicy.Policy;

import java.io.IOException;
import java.util.Calendar;

public class AlarmSetter {

    private Policy policy;

    /**
     * With no policy given, an ExponentialBackOffPolicy with its builder defaults is used.
     */
    public AlarmSetter() {
        initDefaultPolicy();
    }

    public AlarmSetter(Policy policy) {
        setmPolicy(policy);
    }

    private void initDefaultPolicy() {
        policy = new ExponentialBackOffPolicy.Builder().build();
    }

    public void setmPolicy(Policy policy) {
        this.policy = policy;
    }

    /**
     * Advances the shared interval as a side effect, so two calls step the back-off twice. If the
     * policy is null or throws, the stored interval is returned unchanged.
     */
    public long getNextInterval(){
        if(policy != null){
            try {
                long currentInterval = PrefetchManager.getmLongRepeatingCurrentInterval();
                long nextInterval = policy.nextBackOffMillis(currentInterval);
                HomerLogger.info("PREFETCH : nextBackOffMillis == " + TimeUtils.formatDuration(nextInterval));
                PrefetchManager.setmLongRepeatingCurrentInterval(nextInterval);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return PrefetchManager.getmLongRepeatingCurrentInterval();
    }

    public void setAlarm(Context context){
        long currentInterval = getNextInterval();
        HomerLogger.debug("PREFETCH: SET ALARM ");
        Calendar calendar = Calendar.getInstance();
        // The first trigger is now plus the interval, so with an interval of 60000 ms the alarm
        // first fires about one minute from now.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + currentInterval);
        HomerLogger.info("PREFETCH : SETTING ALARM To "+ calendar.getTime().toString());
        Intent intent = new Intent(context, BroadCastRecieverPrefetch.class);
        // Request code 0 and the same target Intent are used every time, so the PendingIntent
        // matches the earlier one and the new alarm replaces the old instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() , currentInterval, pendingIntent);
    }
}
