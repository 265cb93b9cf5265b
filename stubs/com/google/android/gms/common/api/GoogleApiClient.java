// Stand-in for Play services' GoogleApiClient (com.google.android.gms.common.api): it connects to nothing; it
// keeps a connected flag and writes connect/disconnect to android.util.Log.
package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

public class GoogleApiClient {

    private boolean connected;

    public void connect() {
        connected = true;
        Log.i("GoogleApiClient", "connect");
    }

    public void disconnect() {
        connected = false;
        Log.i("GoogleApiClient", "disconnect");
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
