/*
 * Receives the prefetch alarm broadcast and passes the work to IntentServicePrefetch's queue, so
 * onReceive returns quickly and the fetching runs in the job service rather than the receiver.
 */
package com.velsatia.app.utilities.prefetch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.TimeUtils;

public class BroadCastRecieverPrefetch extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HomerLogger.info("PREFETCH :ALARM MANAGER BROADCAST RECIEVED AT...!!!"+TimeUtils.formatDate(System.currentTimeMillis()));
        IntentServicePrefetch.enqueueRegularPrefetch(context);
    }

}
