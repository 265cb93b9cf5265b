// Stand-in for App Indexing's AppIndex (com.google.android.gms.appindexing): nothing is indexed; the API token
// for GoogleApiClient and an AppIndexApi that writes each action to android.util.Log.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Api API = new Api();

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient apiClient, Action action) {
            Log.i("AppIndex", "start (connected=" + apiClient.isConnected() + "): " + action);
        }

        @Override
        public void end(GoogleApiClient apiClient, Action action) {
            Log.i("AppIndex", "end (connected=" + apiClient.isConnected() + "): " + action);
        }
    };
}
