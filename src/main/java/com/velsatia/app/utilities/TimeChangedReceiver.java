package com.velsatia.app.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsatia.app.utilities.api.ApiHelper;

/**
 * Every broadcast delivered here only triggers the server time resync below.
 */
public class TimeChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // refresh server time & offset whenever time is changed
        ApiHelper.syncServerTime(true);
    }
}
