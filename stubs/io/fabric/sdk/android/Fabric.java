// Stand-in for Fabric (io.fabric.sdk.android): the service is not rebuilt; with() only writes the kits it is
// given to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
