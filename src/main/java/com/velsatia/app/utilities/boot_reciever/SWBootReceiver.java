package com.velsatia.app.utilities.boot_reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.prefetch.PrefetchManager;
import com.velsatia.app.xmpp.SWXmppService;

/**
 * BOOT_COMPLETED: alarms do not survive a reboot, so the contact sync and prefetch alarms are set
 * again, and a registered user is put back online.
 */
public class SWBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AddressBookSyncIntentService.scheduleAlarm(context);
            // initPrefetch skips once an alarm time is stored, so the alarm is set directly.
            if (PrefetchManager.getInstance().isPrefetchEnabled()) {
                PrefetchManager.getInstance().scheduleDefaultAlarm();
            }
            // "isFirstTimeLaunch" turns false once the number is verified.
            if (!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
                SWXmppService.restart();
            }
        }
    }
}
