// Stand-in for Google Analytics' CampaignTrackingReceiver (com.google.android.gms.analytics): the install
// referrer it is handed is written to android.util.Log and goes nowhere else.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "campaign referrer: " + intent.getStringExtra("referrer"));
    }
}
