/*
 * Runs queued prefetch work as a JobIntentService. The static enqueue methods tag an Intent with
 * one of two actions and queue it. onHandleWork later dispatches on that action to
 * PrefetchManager, either for a regular prefetch or for a single custom notification identified by
 * its nid extra. Callers go through the enqueue helpers rather than starting the service directly.
 */
package com.velsatia.app.utilities.prefetch;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.velsatia.app.utilities.HomerLogger;

public class IntentServicePrefetch extends JobIntentService {

    private static final String ACTION_PREFETCH_REGULARLY = "com.velsatia.app.utilities.prefetch.action.PREFETCH_REGULARLY";
    private static final String ACTION_PREFETCH_CUSTOM_NOTIF = "com.velsatia.app.utilities.prefetch.action.PREFETCH_CUSTOM_NOTIF";

    private static final String EXTRA_NID = "com.velsatia.app.Utils.Prefetch.extra.NID";

    /**
     * JobIntentService expects one job id per service class, so every enqueue for this class
     * passes through here with 1005.
     */
    static void enqueueIntent(Context context, Intent intent) {
        enqueueWork(context, IntentServicePrefetch.class, 1005, intent);
    }

    public static void enqueueRegularPrefetch(Context context){
        final Intent intent = new Intent(context, IntentServicePrefetch.class);
        intent.setAction(ACTION_PREFETCH_REGULARLY);
        enqueueIntent(context, intent);
    }

    public static void enqueueCustomNotifPrefetch(Context context, String nid){
        final Intent intent = new Intent(context, IntentServicePrefetch.class);
        intent.setAction(ACTION_PREFETCH_CUSTOM_NOTIF);
        intent.putExtra(EXTRA_NID, nid);
        enqueueIntent(context, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        // Runs on a background thread, and an Intent with any other action, or with none, is
        // ignored.
        final String action = intent.getAction();
        if (ACTION_PREFETCH_REGULARLY.equals(action)) {
            handleRegularPrefetch();
        }else if (ACTION_PREFETCH_CUSTOM_NOTIF.equals(action)){
            handleCustomNotif(intent);
        }
    }

    private void handleCustomNotif(Intent intent){

        //  Get Notification Nid from Intent
        if(intent.hasExtra(EXTRA_NID)){

            // hasExtra only proves the key is present, so a nid stored as null still reaches
            // requestCustomNotif as null.
            String nid = intent.getExtras().getString(EXTRA_NID);
            PrefetchManager.getInstance().requestCustomNotif(nid);

        }else{
            HomerLogger.debug("PREFETCH: PREFETCH INTENT SERVICE FAILED :: COULD NOT FETCH CUSTOM NOTIF DATA CAUSE CAN'T RETRIEVE NID FROM INTENT");
        }
    }

    private void handleRegularPrefetch() {

        PrefetchManager.getInstance().runPrefetch();
    }

}
