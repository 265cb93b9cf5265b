// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): hits are not sent anywhere; send
// writes them, with the current screen name, to android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GoogleAnalytics";

    private String screenName;

    public void send(Map<String, String> params) {
        Log.i(TAG, "send screen=" + screenName + " " + params);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(TAG, "enableAdvertisingIdCollection " + enabled);
    }
}
