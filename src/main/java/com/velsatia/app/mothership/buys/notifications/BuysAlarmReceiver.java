/*
 * Forwards a fired review alarm to BuysNotificationService by copying the product id into an
 * explicit intent with the create-notification action and enqueuing it as background work.
 */
package com.velsatia.app.mothership.buys.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BuysAlarmReceiver extends WakefulBroadcastReceiver {
    public BuysAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that BuysNotificationService will handle the intent.
        Intent service = new Intent(context, BuysNotificationService.class);
        service.setAction(BuysNotificationService.ACTION_CREATE_NOTIFICATION);
        String pid = intent.getStringExtra(BuysNotificationService.EXTRA_PID);
        service.putExtra(BuysNotificationService.EXTRA_PID, pid);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the intent reach the app even while it is in the
        // stopped state.
        service.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Queue the notification work on the service.
        BuysNotificationService.dispatchCreateNotification(context, service);
    }
}
