/*
 * Holds one lazily created Volley request queue and adds requests to it after tagging them.
 */
package com.velsatia.app.utilities.api;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.volley.VolleyToolBoxExtension;

public class Loader {

    private RequestQueue requestQueue;

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = VolleyToolBoxExtension.newRequestQueue(BaseApplication.getInstance());
        }
        return requestQueue;
    }

    public Loader() {
        this.getRequestQueue();
    }

    /**
     * Every request gets the same tag, so RequestQueue.cancelAll with that tag cancels all of them
     * at once.
     */
    public <T> void addToQueue(Request<T> request) {
        //Set a tag on the request
        request.setTag((Object) "VolleyPatterns");
        //Add a request to the queue
        getRequestQueue().add(request);
    }
}
