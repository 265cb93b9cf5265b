package com.velsatia.app.utilities.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

/**
 * A request whose response body is parsed as a JSON array. It sends no JSON body of its own;
 * subclasses supply the params, body and headers.
 */
public class SWJsonArrayRequest extends JsonArrayRequest {

    public SWJsonArrayRequest(int method, String url, Response.Listener<JSONArray> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
    }
}
