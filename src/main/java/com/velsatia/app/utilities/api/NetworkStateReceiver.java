/*
 * Reacts to connectivity broadcasts while the app is in the background. When a network is
 * connected, it calls PersonalizationIntentService.enqueueSend, and otherwise it only logs the
 * state.
 */
package com.velsatia.app.utilities.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.personalize.PersonalizationIntentService;
import com.velsatia.app.utilities.HomerLogger;

public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Returns at once while the app is visible, so only connectivity changes that happen in
        // the background lead to a send.
        if (BaseApplication.getInstance().getLifecycleHandler().isAppVisible())
            return;
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network lookup runs on the shared AsyncTask thread pool rather than the serial
        // default executor, so it does not wait behind other queued AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnected();
                if (isConnected) {
                    HomerLogger.log("NetworkStateReceiver", networkInfo.getTypeName() + " - CONNECTED");
                    PersonalizationIntentService.enqueueSend(context);
                } else
                    HomerLogger.log("NetworkStateReceiver", networkInfo != null ? networkInfo.getTypeName() + " - DISCONNECTED" : "No active network");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
