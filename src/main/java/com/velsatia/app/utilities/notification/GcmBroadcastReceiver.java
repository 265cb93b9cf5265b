package com.velsatia.app.utilities.notification;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM push intent and hands it to GcmIntentService, which handles it off the main
 * thread.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GcmIntentService.enqueueIntent(context, intent);
    }
}
