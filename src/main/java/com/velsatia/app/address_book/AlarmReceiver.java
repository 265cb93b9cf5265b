/*
 * On each alarm tick, starts an alarm-sourced sync once first launch is over and more than half a
 * day has passed since the last talkers fetch.
 */
package com.velsatia.app.address_book;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The saved timestamp defaults to 0, so the time check passes if no fetch has ever been
        // recorded.
        if (!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true) && (System.currentTimeMillis() - SharedPrefrenceHelper.getDefaultPrefs(context).getLong("mStrPrefKeyLongLastRemoteSyncTimeStamp", 0)) > AlarmManager.INTERVAL_HALF_DAY)
            AddressBookSyncIntentService.startSyncAll(context, AddressBookSyncIntentService.Source.SYNC_SOURCE_ALARM);
    }
}
