// Stand-in for App Indexing's AppIndexApi (com.google.android.gms.appindexing): start and end of a user
// action; the stand-in in AppIndex only writes them to android.util.Log.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    void start(GoogleApiClient apiClient, Action action);

    void end(GoogleApiClient apiClient, Action action);
}
