/*
 * Tracks whether the app is visible using activity lifecycle callbacks and static counters shared
 * by every instance. Each activity start increments started and calls onAppForeground. That method
 * acts only on the first start of a visible period: it brings XMPP online, sends APP_OPENED,
 * requests auto events and refreshes the feed. Each stop increments stopped and calls
 * onAppBackground. Once stops catch up with starts, it goes offline, sends APP_CLOSED, queues
 * personalization and prefetch work, and zeroes the counters, unless AppConstants.categoriesLoaded
 * is set.
 */
package com.velsatia.app.utilities;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.mothership.feed.FeedLoadAsyncTask;
import com.velsatia.app.personalize.PersonalizationIntentService;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.prefetch.IntentServicePrefetch;
import com.velsatia.app.xmpp.SWXmppService;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Resumed and paused only feed the log line in onActivityPaused, and they are never reset.
     */
    private static int resumed;
    private static int paused;
    /**
     * Started and stopped are zeroed together, so they count only within the current visible
     * period. Example: A starts (1), B starts (2), A stops (1), B stops (2); only the last stop
     * finds started <= stopped.
     */
    private static int started;
    private static int stopped;

    /**
     * This is the number of starts since the last reset, not a live count of open activities.
     * After A and B start and A stops, it still returns 2.
     */
    public static int getOpenedActivitesCount() {
        HomerLogger.logDebug("getActivites count == " + started);
        return started;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.w("test", "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The counter goes up before onAppForeground runs, which is why the first start of a
        // period sees started == 1.
        ++started;
        onAppForeground();
    }

    public void onAppForeground() {
        if (started == 1 || (started == 0 && AppConstants.categoriesLoaded)) {
            if (SWXmppService.getmXmppManager() != null) {
                SWXmppService.getmXmppManager().goOnline();
            }
            // Analytics failures are caught here, so the auto events, feed refresh and sync below
            // still run.
            try {
                GACustomVariables customVariables = new GACustomVariables();
                Utils.fillAnalyticsVariables(customVariables, "");

                customVariables.addPinfo("inst_ref==" + "googleplay");
                customVariables.addPinfo("tuid==" + ApiHelper.getTempUuid());
                GATracker.sendBrowseFunnel("APP_OPENED", "", 1L, customVariables);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AutoEventsHelper.requestAutoEvents();
            FeedLoadAsyncTask.refreshFeed();
            // The restart and full address book sync need the isFirstTimeLaunch preference to be
            // stored as false; if it is absent, the default true skips them.
            if (!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
                SWXmppService.restart();
                AddressBookSyncIntentService.startSyncAll(BaseApplication.getInstance(), AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
            }
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
        onAppBackground();
    }

    public void onAppBackground() {
        HomerLogger.logDebugWithTag("test", "application is visible: " + (started > stopped));
        if (started <= stopped && !AppConstants.categoriesLoaded) {
            if (SWXmppService.getmXmppManager() != null && SWXmppService.getmXmppManager().getConnection() != null) {
                HomerLogger.logDebug(" before  sending unavailable XmppManger's connection variable isConnected ==  " + SWXmppService.getmXmppManager().getConnection().isConnected());
                SWXmppService.getmXmppManager().goOffline();
                HomerLogger.logDebug(" after sending unavailable XmppManger's connection variable isConnected ==  " + SWXmppService.getmXmppManager().getConnection().isConnected());

            }

            try {
                GACustomVariables customVariables = new GACustomVariables();
                Utils.fillAnalyticsVariables(customVariables, "");
                GATracker.sendBrowseFunnel("APP_CLOSED", "", 1L, customVariables);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PersonalizationIntentService.enqueueSend(BaseApplication.getInstance().getApplicationContext());
            BaseActivity.setShowNwError(true);
            IntentServicePrefetch.enqueueRegularPrefetch(BaseApplication.getInstance());
            // Zeroing both counters ends the visible period, so the next start counts as 1 again.
            started = 0;
            stopped = 0;
        }
    }

    /**
     * Returns true while starts exceed stops in this period, or whenever categoriesLoaded is set,
     * whatever the counts.
     */
    public boolean isAppVisible() {
        return started > stopped || AppConstants.categoriesLoaded;
    }
}
