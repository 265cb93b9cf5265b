/*
 * Builds Volley requests for API calls and parses raw response text by an integer response type: 0
 * for a JSON object, 1 for a JSON array, 2 for a plain string. sendRequest picks a factory by that
 * type. Every factory wires the same callbacks, which log, report each error once per path and
 * message, and pass the result with the caller's callId to the ResponseListener. The object and
 * array requests send their JSONObject params as an application/x-www-form-urlencoded body rather
 * than as JSON, with each top-level value flattened by toString. The string request sends no
 * params.
 */
package com.velsatia.app.utilities.api;

import android.net.Uri;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.volley.SWJsonArrayRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * use this to build api call requests, passing
 * 1. Get/Post request method
 * 2. UrlPath
 * 3. Json Params
 * 4. type of response expected.
 */
public class VolleyRequestHelper {

    /**
     * Keys already reported by logVolleyError, each the request path plus the error message; the
     * set is static and never cleared, so each key is reported at most once per process.
     */
    private static final HashSet<String> reportedErrors = new HashSet<String>();

    /**
     * parses the response in correct format depending upon the expected response type
     * (0: json object, 1: json array, 2: string)
     *
     * @return empty string in case of invalid response type or parse failure
     */
    public  static Object parseResponse(int responseType, String mstrResponse) {
        // For example, type 0 with {"a":1} yields a JSONObject, type 0 with [1] fails to parse and
        // yields "", and type 2 returns the input unchanged. A failure comes back as a String
        // rather than null, so callers have to test the result with instanceof.
        Object response = null;
        switch (responseType) {
            case 0:
                try {
                    response = new JSONObject(mstrResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = "";
                }
                break;
            case 1:
                try {
                    response = new JSONArray(mstrResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    response = "";
                }
                break;
            case 2:
                response = mstrResponse;
                break;
            default:
                response = "";
                break;
        }
        return response;
    }


    /**
     * builds the volley request matching the expected response type
     * (0: json object, 1: json array, 2: string)
     *
     * @return object of type volley request, to be added to the volley request queue; null for an unknown response type
     */
    public  static Request sendRequest(final int method, final String urlPath, final JSONObject jsonParams, final int responseType, int callId,
                                    ApiHelper.ResponseListener listener) {
        // Stays null for a response type other than 0, 1 or 2, and also when building the request
        // throws, since that exception is only printed; callers must null-check before queueing.
        // jsonParams is not passed on for string requests.
        Request request = null;
        try {
            switch (responseType) {
                case 2:
                    request = createStringRequest(method, urlPath, callId, listener);
                    break;
                case 0:
                    request = createJsonObjectRequest(method, urlPath, jsonParams, callId, listener);
                    break;
                case 1:
                    request = createJsonArrayRequest(method, urlPath, jsonParams, callId, listener);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;

    }

    /**
     * Array request whose params are still sent as a form-encoded body. jsonParams must not be
     * null, because getParams() below iterates it without a null check.
     */
    private static SWJsonArrayRequest createJsonArrayRequest(int method, final String urlPath, final JSONObject jsonParams, final int callId,
                                                             final ApiHelper.ResponseListener listener) {
        // Each callback catches exceptions thrown by the listener and hands them to
        // Utils.logError, so a failing listener does not propagate into Volley's response
        // delivery.
        return new SWJsonArrayRequest(method, urlPath, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                HomerLogger.debug("recieved api call response For Url ==" + urlPath);
                HomerLogger.debug("recieved api call response ==" + jsonArray);
                try {
                    // A null listener is allowed; the response is then only logged.
                    if (listener != null) {
                        listener.onResponse(jsonArray, callId, urlPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("Error while notifying listeners in ApiCall", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HomerLogger.debug("Error: " + error.getMessage());
                try {
                    // The error is reported before the listener is told, so the report is made
                    // even if onError throws.
                    logVolleyError(error, urlPath);
                    if (listener != null) {
                        listener.onError(error, callId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("Error while notifying listeners in ApiCall from error, call:" + urlPath, e);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                // super.getParams may return null, as Volley's Request default does, hence the
                // empty map. Each top-level JSON value is converted with toString, so a nested
                // object or array travels as its JSON text in a single field.
                Map<String, String> params = super.getParams();

                if (params == null) {
                    params = new HashMap<>();
                }
                for (Iterator<String> iter = jsonParams.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    try {
                        params.put(key, jsonParams.get(key).toString());
                        HomerLogger.debug("post param key==" + key);
                        HomerLogger.debug("post param value==" + jsonParams.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return params;
            }

            @Override
            public byte[] getBody() {
                // getBody is overridden so the params go out as a form body; with no params it
                // returns null and no body is sent.
                Map<String, String> params = null;
                try {
                    params = getParams();

                } catch (com.android.volley.AuthFailureError e) {
                    e.printStackTrace();
                }
                if (params != null && params.size() > 0) {
                    return encodeParams(params, getParamsEncoding());
                }
                return null;
            }

            /**
             * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
             */
            private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
                // For params {q="a b", n="1"} this gives "q=a+b&n=1&" in HashMap iteration order,
                // with a trailing ampersand; URLEncoder turns a space into '+', and
                // getParamsEncoding supplies the charset.
                StringBuilder encodedParams = new StringBuilder();
                try {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                        encodedParams.append('&');
                    }
                    return encodedParams.toString().getBytes(paramsEncoding);
                } catch (UnsupportedEncodingException uee) {
                    throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
                }
            }

            @Override
            public Map<String, String> getHeaders() {
                // Returns only the Content-Type header, in place of whatever headers the
                // superclass would supply.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
    }

    private static void logVolleyError(VolleyError error, String urlPath) {
        Uri request = Uri.parse(urlPath);
        String requestPath = request.getPath();
        String key = requestPath + error.getMessage();
        if (!reportedErrors.contains(key)) {
            String message = "Volley, Path: " + requestPath;
            Utils.logError(message, error);
            reportedErrors.add(key);
        }
    }

    /**
     * returns the volley jsonObject Request so that we can provide it a high priority or low priorty
     */
    private static JsonObjectRequest createJsonObjectRequest(int method, final String urlPath, final JSONObject params, final int callId,
                                                final ApiHelper.ResponseListener listener) {
        // The declared return type is JsonObjectRequest, but the object is a
        // LabeledPostParamJsonObjectRequest, so a caller can cast it to call setPriority.
        return new LabeledPostParamJsonObjectRequest(method, urlPath, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                HomerLogger.debug("recieved api call response For Url ==" + urlPath);
                HomerLogger.debug("recieved api call response ==" + jsonObject);
                try {
                    if (listener != null) {
                        listener.onResponse(jsonObject, callId, urlPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("Error while notifying listeners in ApiCall", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HomerLogger.debug("Error: " + error.getMessage());
                try {
                    logVolleyError(error, urlPath);
                    if (listener != null) {
                        listener.onError(error, callId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("Error while notifying listeners in ApiCall from error, call:" + urlPath, e);
                }
            }
        });
    }

    /**
     * JsonObjectRequest subclass that keeps its JSONObject for form-encoded fields instead of a
     * JSON body, and exposes a settable queue priority.
     */
    public static class LabeledPostParamJsonObjectRequest extends JsonObjectRequest {

        private JSONObject jsonParams;

        public LabeledPostParamJsonObjectRequest(int method, String url, JSONObject jsonRequest
                , Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // Null goes to the superclass so it builds no JSON body; the params are kept here and
            // read by getParams, which, unlike the array request's, accepts null params.
            super(method, url, null, listener, errorListener);
            this.jsonParams = jsonRequest;
        }


        /**
         * Volley orders its queues by getPriority when a request is added, so setPriority has to
         * be called before addToQueue to have any effect.
         */
        private Request.Priority priority = Request.Priority.NORMAL;

        @Override
        public Request.Priority getPriority() {
            return this.priority;
        }

        public void setPriority(Request.Priority priority) {
            this.priority = priority;
        }

        @Override
        protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
            // The same form conversion as in the array request, except that a null jsonParams is
            // skipped and leaves an empty map, so getBody then returns null.
            Map<String, String> params = super.getParams();

            if (params == null) {
                params = new HashMap<>();
            }
            if (jsonParams != null) {

                for (Iterator<String> iter = jsonParams.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    try {
                        params.put(key, jsonParams.get(key).toString());
                        HomerLogger.debug("post param key==" + key);
                        HomerLogger.debug("post param value==" + jsonParams.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return params;
        }

        @Override
        public byte[] getBody() {
            Map<String, String> params = null;
            try {
                params = getParams();

            } catch (com.android.volley.AuthFailureError e) {
                e.printStackTrace();
            }
            if (params != null && params.size() > 0) {
                return encodeParams(params, getParamsEncoding());
            }
            return null;
        }

        /**
         * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
         */
        private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
            // The same encoding as in the array request: {id="7"} becomes "id=7&".
            StringBuilder encodedParams = new StringBuilder();
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
                return encodedParams.toString().getBytes(paramsEncoding);
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Content-Type", "application/x-www-form-urlencoded");
            return params;
        }
    }


    private static StringRequest createStringRequest(int method, final String urlPath, final int callId,
                                            final ApiHelper.ResponseListener listener) {
        // callId is handed back unchanged with the response, so a shared listener can tell which
        // call finished.
        return new StringRequest(method, urlPath, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                HomerLogger.debug("recieved api call response For Url ==" + urlPath);
                HomerLogger.debug("recieved api call response ==" + response);
                try {
                    if (listener != null) {
                        listener.onResponse(response, callId, urlPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("Error while notifying listeners in ApiCall", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The string request uses the same error path as the others: the error is reported
                // once per key, then forwarded with its callId.
                HomerLogger.debug("Error: " + error.getMessage());
                try {
                    logVolleyError(error, urlPath);
                    if (listener != null) {
                        listener.onError(error, callId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.logError("Error while notifying listeners in ApiCall from error, call:" + urlPath, e);
                }
            }
        });
    }

}
