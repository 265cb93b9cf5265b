package com.velsatia.app.utilities.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Builds the app's Volley request queue the way toolbox.Volley does on current Android: HurlStack
 * over HttpURLConnection and a disk cache in the "volley" folder of the cache dir. Unlike
 * Volley.newRequestQueue it never touches the Apache HTTP client, which is gone from newer
 * platforms.
 */
public class VolleyToolBoxExtension {

    public static RequestQueue newRequestQueue(Context context) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
