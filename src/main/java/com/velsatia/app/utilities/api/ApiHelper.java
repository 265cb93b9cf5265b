/*
 * Builds and queues the app's HTTP calls to its backend through one shared Volley loader, and
 * keeps a few device and account values in encrypted preferences. Endpoint URLs are fixed when the
 * class loads, from getBaseUrl(). Each call runs its URL through buildRequestUrl, which adds key,
 * device, version, country and install parameters with appendQueryParam. Callback-style methods
 * pass results to a ResponseListener through sendApiRequestWithParams, tagged with a request code,
 * while the others return a RequestFuture that the caller waits on. Several product fetches answer
 * from PrefetchManager data without any request, and syncServerTime stores the device-minus-server
 * clock offset that postLoggerEvents sends along.
 */
package com.velsatia.app.utilities.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.AutoEventsHelper;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.prefetch.PrefetchManager;
import com.velsatia.app.widgets.FilterHeaderView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static, so the class is used without instances; cachedApiKey and loader are the
 * process-wide state shared between calls.
 */
public class ApiHelper {
    /**
     * These two are not final: they are the query parameter names buildRequestUrl uses for the
     * version values, so reassigning them changes every URL built afterwards.
     */
    public static String appVersionKey = "app_version";
    public static String verNoKey = "ver_no";
    /**
     * Endpoint constants are computed once, when the class is first loaded, from getBaseUrl().
     * Setting the base URL property later affects only methods that call getBaseUrl() themselves,
     * such as initAutoComplete, syncAddressBook and the verification calls.
     */
    public final static String feedsUrl = ApiHelper.getBaseUrl() + "apiv2/get_feeds";
    public static final String categoriesUrl = ApiHelper.getBaseUrl() + "apiv2/get_categories";
    public static final String autocompleteChangesUrl = ApiHelper.getBaseUrl() + "api/get_autocomplete_changes";
    public static final String syncPicksUrl = ApiHelper.getBaseUrl() + "api/sync_picks";
    /**
     * productsUrl is not final, but the constants built from it below copy its value at class
     * load. Reassigning it later changes only code that reads productsUrl directly: the custom
     * query, category "-1", filter and cached-fetch paths.
     */
    public static String productsUrl = ApiHelper.getBaseUrl() + "apiv2/get_products?limit=30";
    public static final String notifProductsUrl = ApiHelper.getBaseUrl() + "apiv2/get_notif_products?limit=30";
    public static final String recommendationsUrl = ApiHelper.getBaseUrl() + "apiv2/get_recommendations?&limit=30";
    public final static String defaultProductsUrl = ApiHelper.getBaseUrl() + "apiv2/get_products?limit=30";
    /**
     * Ends in "pids=", so case 10 of fetchProductsDetailed appends the encoded comma-separated
     * list straight after it.
     */
    public static final String counterSuggestionUrl = ApiHelper.getBaseUrl() + "apiv2/get_counter_suggestion?limit=30&pids=";
    public static final String logEventsUrl = ApiHelper.getBaseUrl() + "logger/log_events";
    /**
     * Each of these ends with an empty parameter, and fetchProductsDetailed appends the id or
     * encoded text directly. For example, productByCidUrl + "12" ends in
     * get_products?limit=30&cid=12.
     */
    public static final String productByWebUrl = productsUrl + "&web_url=";
    /**
     * Built from defaultProductsUrl, which is final, so pid lookups keep the class-load products
     * endpoint even if productsUrl is reassigned.
     */
    public static final String productByPidUrl = defaultProductsUrl + "&pid=";
    public static final String productByTidUrl = productsUrl + "&tid=";
    public static final String productByCidUrl = productsUrl + "&cid=";
    public static final String productBySidUrl = productsUrl + "&sid=";
    public static final String productByNidUrl = productsUrl + "&nid=";
    public static final String productByStUrl = productsUrl + "&st=";
    public static final String inviteShortUrl = ApiHelper.getBaseUrl() + "api/get_invite_short_url";
    private static final String appInitUrl = ApiHelper.getBaseUrl() + "api/app_init";
    private static String appUpdateUrl = ApiHelper.getBaseUrl() + "api/app_update";
    /**
     * Memo of the stored API key. A null or empty value tells getApiKey to reload it from
     * preferences.
     */
    private static String cachedApiKey = null;
    /**
     * Single shared Volley loader, created lazily by getmLoader().
     */
    private static Loader loader;

    /**
     * Reads the JVM system property on each call and falls back to the built-in host. The endpoint
     * fields above only see the value that was present when the class was loaded.
     */
    public static String getBaseUrl() {
        return System.getProperty("velsatia.api.base", "https://www.shop.example/");
    }

    /**
     * Temporary user id from preferences, or "" when none is stored; an empty value makes
     * buildRequestUrl leave out tuid.
     */
    public static String getTempUuid() {
        return CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempUuid", "");
    }

    public static String getDeviceModelNo() {
        return Build.MODEL;
    }

    /**
     * Manufacturer and product are joined with no separator between them.
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + Build.PRODUCT;
    }

    public static String getDevicePlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * A null or empty memo triggers a reload. A failed load that returned "" is therefore retried
     * on the next call instead of being kept.
     */
    public static String getApiKey() {
        if (cachedApiKey == null || cachedApiKey.isEmpty()) {
            cachedApiKey = loadApiKey();
        }
        return cachedApiKey;
    }

    /**
     * Reads the stored key and treats a whitespace-only value as blank. A blank key is replaced by
     * a built-in default, which is also written back so later loads find it. On any exception, the
     * value read so far, possibly "", is returned.
     */
    private static String loadApiKey() {
        String apiKey = "";

        try {
            apiKey = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrApiKey", "");
            if (apiKey.trim().isEmpty()) {
                apiKey = "YOUR_API_KEY";
                CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrApiKey", apiKey);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return apiKey;
    }

    /**
     * Returns the telephony device id after logging it. Returns "" when the service is missing or
     * the call throws. getDeviceId itself may yield null, which appendQueryParam later sends as an
     * empty value.
     */
    public static String getPhoneId() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String imeiNo = telephonyManager.getDeviceId();

                HomerLogger.info("IMEI NO == " + imeiNo);
                return imeiNo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HomerLogger.info("IMEI NO == ");
        return "";
    }

    /**
     * Writes the new key and clears the memo, so the next getApiKey call loads the fresh value
     * instead of returning the old cached one.
     */
    public static void updateApiKey(String newApiKey) {
        try {
            HomerLogger.debug("UPDATING API KEY ");
            CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrApiKey", newApiKey);
            cachedApiKey = null;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * A null or empty name removes the preference rather than storing "". This lets
     * getDiscoveredByUrl fall back to the uuid and keeps buildRequestUrl from sending username.
     */
    public static void setGeneratedUserName(String userName) {
        try {
            if (userName == null || userName.isEmpty()) {
                CustomSaltEncryptedPreferenceHelper.remove("mStrPrefKeyStrGeneratedUserName");
            } else {
                CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrGeneratedUserName", userName);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }


    /**
     * Returns the manifest version name, or "" if the package lookup fails.
     */
    public static String getAppVersion() {
        String appVersion = "";
        try {
            PackageInfo info = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            appVersion = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return appVersion;
    }

    /**
     * Returns the manifest version code, or -1 if the lookup fails; buildRequestUrl then sends
     * ver_no=-1.
     */
    public static int getAppVersionCode() {
        int appVersione = -1;
        try {
            PackageInfo info = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            appVersione = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return appVersione;
    }

    /**
     * Creates the loader on first use; every request in this class is queued through this one
     * instance.
     */
    public static Loader getmLoader() {
        if (loader == null) {
            loader = new Loader();
        }
        return loader;
    }

    /**
     * Looks up Volley's cache under the exact URL string and decodes the stored bytes with the
     * platform default charset. It parses them with the given response type and returns null when
     * there is no entry or parsing throws, which sends the caller to the network.
     */
    private static Object getCachedResponse(int responseType, String url) {
        Cache.Entry entry;
        entry = getmLoader().getRequestQueue().getCache().get(url);
        if (entry != null) {
            try {
                return VolleyRequestHelper.parseResponse(responseType, new String(entry.data));
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return null;
    }

    /**
     * GET shortcut with no body.
     */
    private static void sendApiRequest(String tag, String url, int responseType, int actualRequestCode, @SuppressWarnings("rawtypes") ResponseListener responseListener, Boolean shouldCache, DefaultRetryPolicy retryPolicy) {
        sendApiRequestWithParams(tag, url, responseType, Request.Method.GET, null, actualRequestCode, responseListener, shouldCache, retryPolicy);
    }

    /**
     * Central send path. A cache hit answers the listener at once and returns; otherwise the
     * helper builds the request, tags it, applies a retry policy and queues it. shouldCache is a
     * Boolean that gets unboxed, so it must not be null.
     */
    private static void sendApiRequestWithParams(String tag, String url, int responseType, int httpMethodType, JSONObject postParams, int actualRequestCode, @SuppressWarnings("rawtypes") ResponseListener responseListener, Boolean shouldCache, DefaultRetryPolicy retryPolicy) {
        HomerLogger.debug("url == " + url);
        if (postParams != null) {
            HomerLogger.debug("postparams== " + postParams.toString());
        }
        Object cacheResponse = null;
        if (shouldCache) {
            cacheResponse = getCachedResponse(responseType, url);
        }
        // A cache hit calls onResponse synchronously on the calling thread, with the caller's
        // request code and the URL.
        if (shouldCache && cacheResponse != null) {
            HomerLogger.debug("received response from cache==" + cacheResponse);
            responseListener.onResponse(cacheResponse, actualRequestCode, url);
            return;
        }

        // VolleyRequestHelper may return null; then nothing is queued and the listener is never
        // called.
        Request request = VolleyRequestHelper.sendRequest(httpMethodType, url, postParams, responseType, actualRequestCode, responseListener);

        if (request == null) {
            HomerLogger.debug("Request Not Created  --  Skipping API Call");
            return;
        }

        // Volley's response cache follows the same flag, so only requests that read the cache also
        // store their responses in it.
        request.setShouldCache(shouldCache);
        request.setTag(tag);

        // Default policy: a 20 s timeout and one retry. With backoff multiplier 1, Volley adds the
        // current timeout to itself, so the retry may wait up to 40 s.
        if (retryPolicy == null) {
            request.setRetryPolicy(new DefaultRetryPolicy(
                    (int) TimeUnit.SECONDS.toMillis(20),
                    1,
                    1));

        } else {
            request.setRetryPolicy(retryPolicy);
        }
        getmLoader().addToQueue(request);
    }

    /**
     * Returns the stored install referrer. When none exists, it first stores the default, so later
     * calls read it from preferences.
     */
    public static String getInstallRefFromPrefs() {

        if (CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyStrInstallRefValue")) {
            return CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrInstallRefValue", "googleplay");
        } else {
            setDefaultInstallRef();
            return "googleplay";
        }
    }

    public static void setDefaultInstallRef() {
        setInstallRef("googleplay");
    }

    /**
     * Overwrites the referrer that every URL built after this sends as inst_ref.
     */
    public static void setInstallRef(String installRef) {
        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrInstallRefValue", installRef);
    }

    /**
     * Adds the common parameters without forcing uuid; uuid still appears once the first launch is
     * over.
     */
    private static String withCommonParams(String url) throws UnsupportedEncodingException {
        return buildRequestUrl(url, false);
    }

    /**
     * Appends the parameters every backend call carries, in this order: api_key, uuid, lid,
     * app_version, ver_no, inst_ref, device_platform, then username and tuid when non-empty.
     * api_key is always added, so the result always contains a "?", and later raw "&"
     * concatenations rely on that. The getInstallRefFromPrefs call here may also write the default
     * referrer.
     */
    private static String buildRequestUrl(String url, boolean forceUuid) throws UnsupportedEncodingException {
        // Falls back to "0" when no uuid is stored.
        String uuid = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", "0");
        String appVersion = getAppVersion();
        String appVersionCode = "" + getAppVersionCode();
        String apiKey = getApiKey();
        String generatedUserName = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrGeneratedUserName", "");
        String countryCode;
        String tuid = getTempUuid();
        url = appendQueryParam(url, "api_key", apiKey);

        // Reads as true while the preference is absent, so a fresh install counts as a first
        // launch.
        boolean isFirstTimeLaunch = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);

        // During first launch uuid is left out unless forceUuid is set, as the verification calls
        // do; after that it is always sent.
        if (!isFirstTimeLaunch || forceUuid) {
            url = appendQueryParam(url, "uuid", uuid);
        }
        // A first launch uses the IP-based code and later launches use the saved one; both default
        // to "+91".
        if (isFirstTimeLaunch) {
            countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", "+91");
        } else {
            countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "+91");
        }
        // removing + sign
        countryCode = countryCode.replace("+", "");
        // With plus signs stripped, "+91" is sent as lid=91.
        url = appendQueryParam(url, "lid", countryCode);

        url = appendQueryParam(url, appVersionKey, appVersion);
        url = appendQueryParam(url, verNoKey, appVersionCode);
        url = appendQueryParam(url, "inst_ref", getInstallRefFromPrefs());
        url = appendQueryParam(url, "device_platform", "android");
        if (!generatedUserName.isEmpty()) {
            url = appendQueryParam(url, "username", generatedUserName);
        }
        if (!tuid.isEmpty()) {
            url = appendQueryParam(url, "tuid", tuid);
        }
        return url;
    }

    /**
     * Adds name=value, using "?" if the URL has no query yet and "&" otherwise. The value is
     * URL-encoded as UTF-8 and null becomes empty, while the name is not encoded. For example, a
     * URL ending in get_feeds?api_key=k with name action and value "a b" gains &action=a+b.
     */
    private static String appendQueryParam(String url, String name, String value) throws UnsupportedEncodingException {
        String query = "";
        if (url.contains("?")) {
            query += "&";
        } else {
            query += "?";
        }
        if (value == null) {
            value = "";
        }

        query += name + "=" + URLEncoder.encode(value, "UTF-8");

        return url + query;
    }

    /**
     * Asks for the feed after lastFeedId, sending a null id as an empty value, plus an optional
     * action. It is a GET with response type 0 and no caching, and the listener receives request
     * code 13.
     */
    public static void fetchFeed(String lastFeedId, String
            action, ResponseListener<JSONObject> responseListener) {
        try {
            String url = appendQueryParam(withCommonParams(feedsUrl), "last_feedid", lastFeedId);

            if (action != null && !action.isEmpty()) {
                url = appendQueryParam(url, "action", action);
            }

            sendApiRequest(
                    "feed",
                    url,
                    0,
                    13,
                    responseListener,
                    false,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }

    /**
     * Fetches categories as a GET with response type 0, request code 0 and the default retry
     * policy.
     */
    public static void fetchCategories(ResponseListener responseListener) {
        try {
            String url = withCommonParams(categoriesUrl);
            sendApiRequest(
                    "category",
                    url,
                    0,
                    0,
                    responseListener,
                    false,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The returned future is both success and error listener, so get() blocks until Volley
     * delivers the JSON or throws with the Volley error wrapped. Returns null if building the URL
     * failed.
     */
    public static RequestFuture<JSONObject> fetchAutoCompleteChanges(int version) {
        RequestFuture<JSONObject> future = null;
        try {
            String url = withCommonParams(autocompleteChangesUrl);
            url = appendQueryParam(url, "version", "" + version);
            future = RequestFuture.newFuture();
            JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(20),
                            1,
                            1));
            getmLoader().addToQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            future = null;
        }
        return future;
    }

    /**
     * Posts the events with HIGH priority, a 30 s timeout and one retry, and returns the future,
     * or null on failure. A null eventsObject throws at the debug log below and also ends in null.
     */
    public static RequestFuture<JSONObject> postLoggerEvents(JSONObject eventsObject) {
        RequestFuture<JSONObject> future = null;
        try {
            String url = withCommonParams(logEventsUrl);

            //-----Using the server time for logs--------------//
            if (PersonalizationDB.timeOffset != null) {
                // time_diff is the device-minus-server offset in seconds that syncServerTime sets.
                // It is left out until a sync or a stored value has filled it.
                url = appendQueryParam(url, "time_diff", "" + PersonalizationDB.timeOffset);
            }
            //-------------------------------------------------//

            future = RequestFuture.newFuture();
            VolleyRequestHelper.LabeledPostParamJsonObjectRequest request = new VolleyRequestHelper.LabeledPostParamJsonObjectRequest(
                    Request.Method.POST,
                    url,
                    eventsObject,
                    future,
                    future);

            request.setPriority(Request.Priority.HIGH);
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(30),
                            1,
                            1));

            HomerLogger.debug("logger request sent to = " + url);
            HomerLogger.debug("logger post data = " + eventsObject.toString());
            getmLoader().addToQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            future = null;
        }
        return future;
    }

    /**
     * Sends only when at least one list is non-empty; && binds tighter than ||, so the test reads
     * (delete non-empty) or (merge non-empty). Each list is appended whenever it is non-null, so
     * an empty one still goes out as del= or add=. Uses response type 2 and request code 3.
     */
    public static void syncPicks(ResponseListener<String> sync_pics, String deleteCids, String mergeCids) {
        try {
            if (deleteCids != null && !deleteCids.isEmpty() || (mergeCids != null && !mergeCids.isEmpty())) {
                String url = withCommonParams(syncPicksUrl);

                if (deleteCids != null) {
                    url = appendQueryParam(url, "del", deleteCids);
                }
                if (mergeCids != null) {
                    url = appendQueryParam(url, "add", mergeCids);
                }

                sendApiRequestWithParams(
                        "sync_pics",
                        url,
                        2, Request.Method.GET,
                        null,
                        3,
                        sync_pics,
                        false,
                        null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }

    }

    /**
     * Convenience entry with empty to, from and thread id. It goes through
     * fetchProductsWithSearch, which adds request code -1 and turns caching off.
     */
    public static void fetchProductsSimple(
            final String strId,
            final int SRCtype,
            final String searchText,
            final int mIntDATAType,
            String mStrCommaSeparatedListOfCidsVisitedFromCounterSuggestion,
            final ResponseListener responseListener,
            String ast,
            float astd,
            String mStrCommaSeparatedListOfPids,
            String customQuery,
            String action,
            FilterHeaderView.Filter filter,
            String version) {
        fetchProductsWithSearch(
                strId,
                SRCtype,
                searchText,
                mIntDATAType,
                mStrCommaSeparatedListOfCidsVisitedFromCounterSuggestion,
                "",
                "",
                "",
                responseListener,
                ast,
                astd,
                mStrCommaSeparatedListOfPids,
                customQuery,
                action,
                filter,
                version
        );
    }

    /**
     * Passes request code -1, which fetchProductsDetailed replaces with 1, and shouldCache false.
     */
    public static void fetchProductsWithSearch(
            final String strId,
            final int SRCtype,
            final String searchText,
            final int mIntDATAType,
            String mStrCommaSeparatedListOfCidsVisitedFromCounterSuggestion,
            final String to,
            String from, String threadId,
            final ResponseListener responseListener,
            String ast,
            float astd,
            String mStrCommaSeparatedListOfPids,
            String customQuery,
            String action, FilterHeaderView.Filter filter, String version) {

        fetchProductsDetailed(
                strId,
                SRCtype,
                searchText,
                mIntDATAType,
                mStrCommaSeparatedListOfCidsVisitedFromCounterSuggestion,
                to,
                from,
                threadId,
                responseListener,
                ast,
                astd,
                -1,
                mStrCommaSeparatedListOfPids,
                customQuery,
                action,
                filter,
                version,
                false);
    }

    /**
     * Resolves a products URL from the custom query, then the source type, then the data type;
     * prefetched data may answer the listener instead. It then adds filter, cache, from, to,
     * thread_id and action, the common parameters and the raw version string. Finally it POSTs
     * {"visited": pids} with the chosen request code and response type 0.
     */
    public static void fetchProductsDetailed(
            final String strId,
            final int SRCtype,
            final String searchText,
            final int mIntDATAType,
            String mStrCommaSeparatedListOfCidsVisitedFromCounterSuggestion,
            final String to,
            String from, String threadId,
            final ResponseListener responseListener,
            String ast,
            float astd,
            final int actualRequestCode,
            String mStrCommaSeparatedListOfPids,
            String customQuery,
            String action,
            FilterHeaderView.Filter filter,
            String version,
            boolean shouldCache) {

        // Data type 7 returns with no request and no callback.
        if (mIntDATAType == 7) {
            // Do Nothing
        } else {

            try {
                String url = "";
                int reqCode;
                HomerLogger.debug("Starting get products Api calls Below Are the params");
                HomerLogger.debug("strId=" + strId);
                HomerLogger.debug("SRCtype =" + SRCtype);
                HomerLogger.debug("searchText" + searchText);
                HomerLogger.debug("mIntDATAType" + mIntDATAType);
                HomerLogger.debug("mStrCommaSeparatedListOfPids" + mStrCommaSeparatedListOfPids);


                // -1 means the caller gave no code, so 1 is used, and that value is what the
                // listener receives.
                if (actualRequestCode == -1) {
                    reqCode = 1;
                } else {
                    reqCode = actualRequestCode;
                }

                // A custom query is appended raw to productsUrl and bypasses both switches and
                // every prefetch check; for example, "&tid=5" gives get_products?limit=30&tid=5.
                if (customQuery != null && !customQuery.isEmpty()) {
                    url = productsUrl + customQuery;
                } else {

                    // a url picked by source type skips the data type switch below
                    switch (SRCtype) {
                        // Sets a URL only for a web-URL search with no id and a data type other
                        // than 2. Otherwise url stays empty and the data type switch decides.
                        case 4:
                            if (mIntDATAType != 2 && strId == null) {
                                url = productByWebUrl + URLEncoder.encode(searchText, "UTF-8");
                            }
                            break;
                        case 5:
                            // strId must be non-null; a null makes encode throw, and the catch
                            // below runs.
                            url = productByNidUrl + URLEncoder.encode(strId, "UTF-8");

                            // Unless request code 17 asks for a fresh fetch, valid prefetched
                            // notification data for this id is delivered synchronously and then
                            // discarded. Unlike the other prefetch paths, no refill is requested
                            // here.
                            if (actualRequestCode != 17) {
                                if (PrefetchManager.getInstance().hasValidCustomNotifData(strId)) {
                                    responseListener.onResponse(PrefetchManager.getInstance().getCustomNotifData(strId).jsonData, reqCode, url);
                                    PrefetchManager.getInstance().deleteCustomNotifData(strId);
                                    return;
                                }
                            }

                            break;
                        case 6:
                            // The pid is appended without encoding.
                            url = productByPidUrl + strId;
                            break;
                        case 8:
                            url = recommendationsUrl;

                            // Recommendations come from prefetch only when the request code is not
                            // 15, no filter is set and the visited list is empty. The used data is
                            // deleted and a new page is requested, so the next call can be served
                            // the same way.
                            if (actualRequestCode != 15
                                    && filter == FilterHeaderView.Filter.FILTER_NONE) {
                                if (PrefetchManager.getInstance().hasValidRecommendedData()
                                        &&
                                        (mStrCommaSeparatedListOfPids == null
                                                || mStrCommaSeparatedListOfPids.replaceAll(",", "").trim().isEmpty())) {
                                    responseListener.onResponse(PrefetchManager.getInstance().getPreFetchedRecommendedData().jsonData, reqCode, url);
                                    PrefetchManager.getInstance().deleteRecommendedData();
                                    PrefetchManager.getInstance().requestRecommendedPage();
                                    return;
                                }
                            }

                            break;
                    }

                    if (url.isEmpty()) {

                        switch (mIntDATAType) {

                            case 3:
                                // "-1" selects all products with no cid; a null strId throws here.
                                if (strId.equals("-1")) {
                                    url = productsUrl;
                                } else {
                                    url = productByCidUrl + strId;
                                }

                                // Same prefetch rule as recommendations, but request code 16
                                // forces the network and the data is keyed by category id. The
                                // listener then gets this bare URL, without common parameters.
                                if (actualRequestCode != 16
                                        && filter == FilterHeaderView.Filter.FILTER_NONE) {
                                    if (PrefetchManager.getInstance().hasValidCategoryData(strId)
                                            && (mStrCommaSeparatedListOfPids == null
                                            || mStrCommaSeparatedListOfPids.replaceAll(",", "").trim().isEmpty())) {
                                        responseListener.onResponse(PrefetchManager.getInstance().getCategoryData(strId).jsonData, reqCode, url);
                                        PrefetchManager.getInstance().deleteCategoryData(strId);
                                        PrefetchManager.getInstance().requestCategory(strId);
                                        return;
                                    }
                                }

                                break;

                            case 4:
                                url = productBySidUrl + strId;
                                break;

                            case 2:
                                // Search text is encoded. ast and astd are added only when ast is
                                // set, with astd printed as a float, so 0.5 becomes "0.5".
                                url = productByStUrl + URLEncoder.encode(searchText, "UTF-8");
                                if (ast != null) {
                                    url = appendQueryParam(url, "ast", ast);
                                    url = appendQueryParam(url, "astd", "" + astd);
                                }
                                break;

                            case 6:
                                url = productByPidUrl + strId;
                                break;

                            case 5:
                                url = productByTidUrl + strId;
                                break;

                            case 1:
                                url = recommendationsUrl;

                                if (actualRequestCode != 15
                                        && filter == FilterHeaderView.Filter.FILTER_NONE) {
                                    if (PrefetchManager.getInstance().hasValidRecommendedData()
                                            &&
                                            (mStrCommaSeparatedListOfPids == null
                                                    || mStrCommaSeparatedListOfPids.replaceAll(",", "").trim().isEmpty())) {
                                        responseListener.onResponse(PrefetchManager.getInstance().getPreFetchedRecommendedData().jsonData, reqCode, url);
                                        PrefetchManager.getInstance().deleteRecommendedData();
                                        PrefetchManager.getInstance().requestRecommendedPage();
                                        return;
                                    }
                                }

                                break;

                            // The position of default inside the switch does not matter: any data
                            // type not listed here, such as 0, 8 or 9, uses the notification
                            // products URL.
                            default:
                                url = notifProductsUrl;
                                break;

                            case 10:
                                // The visited-category list is encoded as a single value after
                                // pids=; a null list makes encode throw.
                                url = counterSuggestionUrl + URLEncoder.encode(mStrCommaSeparatedListOfCidsVisitedFromCounterSuggestion, "UTF-8");
                                break;

                            case 16:
                                // resolveFilterUrl returns null once it has answered from
                                // prefetch, and returning here keeps a second response from going
                                // out.
                                url = resolveFilterUrl(responseListener, actualRequestCode, mStrCommaSeparatedListOfPids, reqCode, "popular");
                                if (url == null) {
                                    return;
                                }

                                break;

                            case 17:
                                url = resolveFilterUrl(responseListener, actualRequestCode, mStrCommaSeparatedListOfPids, reqCode, "new");
                                if (url == null) {
                                    return;
                                }

                                break;

                            case 15:
                                url = resolveFilterUrl(responseListener, actualRequestCode, mStrCommaSeparatedListOfPids, reqCode, "discount");
                                if (url == null) {
                                    return;
                                }

                                break;
                        }
                    }

                }
                // A null filter makes this switch throw, which ends in the catch below with no
                // request sent. FILTER_NONE and any other unlisted value add nothing.
                switch (filter) {

                    case FILTER_NEW:
                        url = appendQueryParam(url, "filter", "new");
                        break;
                    case FILTER_POPULAR:
                        url = appendQueryParam(url, "filter", "popular");
                        break;
                    case FILTER_ON_SALE:
                        url = appendQueryParam(url, "filter", "discount");
                        break;
                    case FILTER_PRICE_ASC:
                        url = appendQueryParam(url, "filter", "lowprice");
                        break;
                    case FILTER_PRICE_DESC:
                        url = appendQueryParam(url, "filter", "highprice");
                        break;
                    default:
                        break;
                }


                // This flag only adds cache=true for the server; the request itself is sent with
                // Volley caching off.
                if (shouldCache) {
                    url = appendQueryParam(url, "cache", "true");
                }

                if (from != null && !from.isEmpty()) {
                    url = appendQueryParam(url, "from", from);
                }
                // The value from Utils.encodeParam is URL-encoded again by appendQueryParam.
                String encodedTo = Utils.encodeParam(to);
                if (to != null && !to.isEmpty()) {
                    url = appendQueryParam(url, "to", encodedTo);
                }

                if (threadId != null && !threadId.isEmpty()) {
                    url = appendQueryParam(url, "thread_id", threadId);
                }

                if (action != null && !action.isEmpty()) {
                    url = appendQueryParam(url, "action", action);
                }


                // Common parameters are added after the product parameters, so api_key and the
                // rest follow them in the query.
                url = withCommonParams(url);

                // version is URL-decoded and appended verbatim after "&", so it can carry several
                // name=value pairs. The "?" already added by withCommonParams keeps the query
                // well-formed.
                if (version != null) {
                    url = url + "&" + URLDecoder.decode(version, "UTF-8");
                }

                // org.json removes a key that is put with a null value, so a null pid list sends
                // an empty object.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("visited", mStrCommaSeparatedListOfPids);

                sendApiRequestWithParams(
                        "SearchScreenProducts",
                        url,
                        0,
                        Request.Method.POST,
                        jsonObj,
                        reqCode,
                        responseListener,
                        false,
                        null);

            } catch (Exception e) {
                // On any failure, the recommended prefetch and this id's notification prefetch are
                // deleted, and the listener gets no callback from here.
                e.printStackTrace();
                Crashlytics.logException(e);
                PrefetchManager.getInstance().deleteRecommendedData();
                PrefetchManager.getInstance().deleteCustomNotifData(strId);
            }
        }
    }

    // Returns null when prefetched data for the filter was handed to the listener instead
    public static String resolveFilterUrl(ResponseListener responseListener, int actualRequestCode,
            String mStrCommaSeparatedListOfPids, int reqCode, String filterKey) throws UnsupportedEncodingException {
        // Starts from the unfiltered products URL plus filter=filterKey. Request code 18 always
        // skips the prefetch, and so does a non-empty visited list. When prefetch is used, the
        // data is discarded and a refill is requested for the same key.
        String url = appendQueryParam(productsUrl, "filter", filterKey);
        if (actualRequestCode != 18
                && PrefetchManager.getInstance().hasValidFilterData(filterKey)
                && (mStrCommaSeparatedListOfPids == null
                || mStrCommaSeparatedListOfPids.replaceAll(",", "").trim().isEmpty())) {
            responseListener.onResponse(PrefetchManager.getInstance().getFilterData(filterKey).jsonData, reqCode, url);
            PrefetchManager.getInstance().deleteFilterData(filterKey);
            PrefetchManager.getInstance().requestFilter(filterKey);
            url = null;
        }
        return url;
    }

    /**
     * Uses the stored performance URL or the built-in default and adds the common parameters; an
     * encoding failure returns it without them.
     */
    public static String getShopPerformanceURL() {
        String shopPerfURL = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrPerformanceUrl", "https://www.shop.example/harvest/redirect");
        try {
            shopPerfURL = withCommonParams(shopPerfURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return shopPerfURL;
    }

    /**
     * Common parameters come first, then the product's pid, price, currency and earnings, where
     * nulls become empty values. The encoded source URL is added last when given.
     */
    public static String getCartPageUrl(ProductDetailModel pdmObject, String url) {
        String urlCart = "https://www.shop.example/app_cart_page";

        try {
            urlCart = withCommonParams(urlCart);

            if (pdmObject != null) {
                urlCart = appendQueryParam(urlCart, "pid", pdmObject.getProductId());
                urlCart = appendQueryParam(urlCart, "price", pdmObject.getPrice());
                urlCart = appendQueryParam(urlCart, "cur", pdmObject.getCur());
                urlCart = appendQueryParam(urlCart, "earnings", pdmObject.getEarnings());
            }
            if (url != null) {
                urlCart = appendQueryParam(urlCart, "srcUrl", url);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return urlCart;
    }

    /**
     * Earnings page URL with the common parameters only.
     */
    public static String getEarningsURL() {
        String url = "https://www.shop.example/app_earnings_page";
        try {
            url = withCommonParams(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }


    /**
     * Builds a path, not a query. The name falls back from generated user name to uuid to temp
     * uuid to "", and is joined to the product id with "-" without encoding. Each fallback applies
     * only when a key is absent, which is why setGeneratedUserName removes the key rather than
     * storing an empty name.
     */
    public static String getDiscoveredByUrl(String productId) {
        String discoveredByURL = "https://www.shop.example/" + "product-discovered-by" + "/";

        String username;
        username = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrGeneratedUserName",
                CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempUuid", "")));

        discoveredByURL += username + "-" + productId;

        return discoveredByURL;
    }

    /**
     * Queues a GET for recommendations, with cache=true when asked, and returns the future. The
     * future stays null if building the URL fails.
     */
    public static RequestFuture<JSONObject> fetchHomeProducts(boolean cached) {
        String url = ApiHelper.recommendationsUrl;
        RequestFuture<JSONObject> future = null;
        try {
            url = withCommonParams(url);

            if (cached) {
                url = appendQueryParam(url, "cache", "true");
            }

            future = RequestFuture.newFuture();
            VolleyRequestHelper.LabeledPostParamJsonObjectRequest request = new VolleyRequestHelper.LabeledPostParamJsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    future,
                    future
            );
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(20),
                            1, 1));
            getmLoader().addToQueue(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return future;
    }

    /**
     * "-1" requests all products. cid must be non-null, because equals runs outside the try. The
     * server is always sent cache=true.
     */
    public static RequestFuture<JSONObject> fetchCachedProductsById(String cid) {
        String url = productsUrl;
        if (!cid.equals("-1")) {
            url = productByCidUrl + cid;
        }
        RequestFuture<JSONObject> future = null;
        try {
            url = withCommonParams(url);
            url = appendQueryParam(url, "cache", "true");
            future = RequestFuture.newFuture();
            VolleyRequestHelper.LabeledPostParamJsonObjectRequest request = new VolleyRequestHelper.LabeledPostParamJsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    future,
                    future
            );
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(20),
                            1, 1));
            getmLoader().addToQueue(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return future;
    }

    /**
     * Here the filter follows the common parameters, whereas fetchProductsDetailed adds it before
     * them.
     */
    public static RequestFuture<JSONObject> fetchProductsByFilter(String filter) {
        String url = productsUrl;
        RequestFuture<JSONObject> future = null;
        try {
            url = appendQueryParam(withCommonParams(url), "filter", filter);
            url = appendQueryParam(url, "cache", "true");
            future = RequestFuture.newFuture();
            VolleyRequestHelper.LabeledPostParamJsonObjectRequest request = new VolleyRequestHelper.LabeledPostParamJsonObjectRequest(
                    Request.Method.GET,
                    url,
                    null,
                    future,
                    future
            );
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(20),
                            1, 1));
            getmLoader().addToQueue(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return future;
    }

    /**
     * A stored version below 1, including the missing-key default 0, is replaced by a fixed
     * fallback. After that the version is at least 1, so kw_ver is always sent. The device id is
     * sent only when stored, with spaces removed. Request code 4.
     */
    public static void initAutoComplete(ResponseListener autoCompleteResponseListener) {
        try {

            String mStrCurrentDeviceId = CustomSaltEncryptedPreferenceHelper.getPref().getString("DeviceId", "");
            int autoVersionNo = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteDBVersion", 0);
            if (autoVersionNo < 1)
                autoVersionNo = 828;
            String url = getBaseUrl() + "api/auto_init";
            url = withCommonParams(url);
            if (!mStrCurrentDeviceId.isEmpty()) {
                url = appendQueryParam(url, "device_id", mStrCurrentDeviceId.replaceAll(" ", ""));
            }
            if (autoVersionNo > 0) {
                url = appendQueryParam(url, "kw_ver", "" + autoVersionNo);
            }
            url = appendQueryParam(url, "timestamp", "" + AutoEventsHelper.getUnixTimeStampForWhenLastTimeTheAutoEventsApiWasTriggered());
            sendApiRequest(
                    "AUTO_INIT_TAG",
                    url,
                    0,
                    4,
                    autoCompleteResponseListener,
                    false,
                    null);


        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }

    /**
     * Chooses the endpoint that syncAddressBook posts to.
     */
    public enum AddressBookRemoteSyncCallType {
        ADD, DELETE
    }

    /**
     * ADD posts to the address sync endpoint and DELETE to the contacts update endpoint. Both use
     * a 30 s timeout with one retry, and the method returns the future, or null on failure.
     */
    public static RequestFuture<JSONObject> syncAddressBook(JSONObject postBody, AddressBookRemoteSyncCallType type) {
        RequestFuture<JSONObject> future = null;
        try {
            String url = ApiHelper.getBaseUrl();
            switch (type) {
                case DELETE:
                    url += "api/contacts_update";
                    break;
                case ADD:
                    url += "api/sync_addresses";
                    break;
            }

            url = withCommonParams(url);

            // When the local synced table is empty, ADD also sends clear=true. The raw "&" works
            // because withCommonParams always leaves a "?" in the URL.
            if (type == AddressBookRemoteSyncCallType.ADD && AddressBookDB.isSyncedTableEmpty()) {
                url += "&clear=true";
            }

            future = RequestFuture.newFuture();
            VolleyRequestHelper.LabeledPostParamJsonObjectRequest request = new VolleyRequestHelper.LabeledPostParamJsonObjectRequest(
                    Request.Method.POST,
                    url,
                    postBody,
                    future,
                    future
            );
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(30),
                            1, 1));
            getmLoader().addToQueue(request);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            future = null;
        }
        return future;
    }

    /**
     * Queues a JSON array GET with the common parameters, a 30 s timeout and one retry; returns
     * null on failure.
     */
    public static RequestFuture<JSONArray> fetchTalkers() {
        RequestFuture<JSONArray> talkersFuture = null;
        try {
            String talkerURL = ApiHelper.getBaseUrl() + "api/get_talkers";
            talkerURL = withCommonParams(talkerURL);
            HomerLogger.debugTagged("Api Helper", talkerURL);
            talkersFuture = RequestFuture.newFuture();
            JsonArrayRequest volleyRequest = new JsonArrayRequest(talkerURL, talkersFuture, talkersFuture);
            volleyRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            (int) TimeUnit.SECONDS.toMillis(30),
                            1, 1));
            getmLoader().addToQueue(volleyRequest);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            talkersFuture = null;
        }

        return talkersFuture;
    }

    /**
     * Forces uuid so it is sent even on first launch, and uses zero retries, so a timed-out
     * request is not sent twice. A null deviceId throws before anything is queued. Request code 2.
     */
    public static void requestCallVerification(String deviceId, ResponseListener<JSONObject> responseListener) {
        String requestCallUrl = ApiHelper.getBaseUrl() + "api/callme_verification";
        try {
            requestCallUrl = buildRequestUrl(requestCallUrl, true);
            requestCallUrl = appendQueryParam(requestCallUrl, "device_id", deviceId.replaceAll(" ", ""));
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    (int) TimeUnit.SECONDS.toMillis(30),
                    0, 1);

            sendApiRequest(
                    "verify_code_via_call",
                    requestCallUrl,
                    0,
                    2,
                    responseListener,
                    false,
                    retryPolicy);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }

    /**
     * Same shape as requestCallVerification: forced uuid, device id without spaces, zero retries.
     * Request code 6.
     */
    public static void resendVerificationCode(String mStrDeviceId, ResponseListener<JSONObject> responseListener) {
        String requestCallUrl = ApiHelper.getBaseUrl() + "api/resend_verification";
        try {
            requestCallUrl = buildRequestUrl(requestCallUrl, true);
            requestCallUrl = appendQueryParam(requestCallUrl, "device_id", mStrDeviceId.replaceAll(" ", ""));
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                    (int) TimeUnit.SECONDS.toMillis(30),
                    0, 1);

            sendApiRequest(
                    "verify_code_resend_req",
                    requestCallUrl,
                    0,
                    6,
                    responseListener,
                    false,
                    retryPolicy);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }

    /**
     * Sends the code and device id with forced uuid. Unlike the call and resend requests, it keeps
     * the default policy with one retry. Request code 8.
     */
    public static void verifyUser(String mStrDeviceId, String verificationCode, ResponseListener<JSONObject> responseListener) {
        String verify_user_url = ApiHelper.getBaseUrl() + "api/verify_user";
        try {
            verify_user_url = buildRequestUrl(verify_user_url, true);
            verify_user_url = appendQueryParam(verify_user_url, "verification_code", verificationCode);
            verify_user_url = appendQueryParam(verify_user_url, "device_id", mStrDeviceId.replaceAll(" ", ""));

            sendApiRequest(
                    "verify_user",
                    verify_user_url,
                    0,
                    8,
                    responseListener,
                    false,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }
    }

    /**
     * Reports the verified number to the update endpoint with isverified=1 and forced uuid;
     * request code 9.
     */
    public static void notifyNumberVerified(String mStrDeviceId, ResponseListener<JSONObject> responseListener) {
        try {
            String url = buildRequestUrl(appUpdateUrl, true);
            url = appendQueryParam(url, "device_id", mStrDeviceId.replaceAll(" ", ""));
            url = appendQueryParam(url, "isverified", "1");
            sendApiRequest(
                    "notify_number_verified",
                    url,
                    0,
                    9,
                    responseListener,
                    false,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds device name, platform version, model, registration id and phone id to the common
     * parameters. The send sits outside the try, so if building throws, the URL built up to that
     * point is still sent, with zero retries and request code 14.
     */
    public static void createTempUser(String mStrGcmRegId, ResponseListener<JSONObject> responseListener) {

        String url = ApiHelper.getBaseUrl() + "api/create_temp_user";
        try {
            url = withCommonParams(url);
            url = appendQueryParam(url, "device_name", getDeviceName());
            url = appendQueryParam(url, "device_platform_ver", getDevicePlatformVersion());
            url = appendQueryParam(url, "device_model_no", getDeviceModelNo());
            url = appendQueryParam(url, "reg_id", mStrGcmRegId);
            //phone id
            url = appendQueryParam(url, "phone_id", getPhoneId());

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30),
                0, 1);

        sendApiRequest(
                "URL_CREATE_TEMP_USER",
                url,
                0,
                14,
                responseListener,
                false,
                retryPolicy);
    }

    /**
     * Adds device, registration, contact and fixed server and port values. cc is sent as given,
     * unlike lid in buildRequestUrl. As in createTempUser, a failure part way through still sends
     * the partial URL. Request code 10.
     */
    public static void registerAppInit(String deviceId, String mStrGcmRegId, String countryCode, String mobileNo, String nameToBeUsed, ResponseListener<JSONObject> responseListener) {
        String url = appInitUrl;
        try {
            url = withCommonParams(url);
            url = appendQueryParam(url, "device_id", deviceId.replaceAll(" ", ""));
            url = appendQueryParam(url, "device_name", getDeviceName());
            url = appendQueryParam(url, "device_platform_ver", getDevicePlatformVersion());
            url = appendQueryParam(url, "device_model_no", getDeviceModelNo());
            url = appendQueryParam(url, "reg_id", mStrGcmRegId);
            // The regex matches a literal plus, so "+12345" is sent as 12345.
            url = appendQueryParam(url, "mobile", mobileNo.replaceAll("\\+", ""));
            url = appendQueryParam(url, "name", nameToBeUsed);
            url = appendQueryParam(url, "server", "xmpp2.shop.example");
            url = appendQueryParam(url, "port", "5222");
            url = appendQueryParam(url, "cc", countryCode);
            url = appendQueryParam(url, "phone_id", getPhoneId());
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

        }

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(30),
                0, 1);

        sendApiRequest(
                "APPINIT",
                url,
                0,
                10,
                responseListener,
                false,
                retryPolicy);

    }

    /**
     * Sends a new registration id and device id to the update endpoint with request code 11;
     * failures are only logged.
     */
    public static void updateGcmRegId(String mStrGcmRegId, String mStrDeviceId, ResponseListener responseListener) {
        String url = appUpdateUrl;

        try {
            url = withCommonParams(url);
            url = appendQueryParam(url, "device_id", mStrDeviceId.replaceAll(" ", ""));
            url = appendQueryParam(url, "reg_id", mStrGcmRegId);
            sendApiRequest(
                    "UPDATEGCMREGID",
                    url,
                    0,
                    11,
                    responseListener,
                    false, null);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            HomerLogger.debug("something went wrong while updating gcm id ");

        }

    }

    /**
     * Never returns null: a JSONObject is returned as is, and null or any other type gives a new
     * empty object.
     */
    public static JSONObject toJsonObject(Object data) {
        JSONObject jsonObject = new JSONObject();
        if (data != null) {

            try {
                HomerLogger.debug("response ==" + data.toString());
                if (data instanceof JSONObject) {
                    jsonObject = (JSONObject) data;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);

            }
        }
        return jsonObject;
    }

    /**
     * Splits on every & and ?, so the part before the query is also tried as a pair and then
     * skipped. Each pair keeps only its first value segment: "c=x=y" maps c to x. "b" and "c="
     * have no value and are skipped, later duplicates win, and values stay encoded. A null or
     * invalid URL gives an empty map.
     */
    public static HashMap<String, String> parseUrlParams(String url) {
        HashMap<String, String> mapParams = new HashMap<>();
        if (url != null && URLUtil.isValidUrl(url)) {
            String[] urlSplit = url.split("[&?]");
            for (String key : urlSplit) {
                try {
                    mapParams.put(key.split("=")[0], key.split("=")[1]);
                } catch (Exception e) {
                    HomerLogger.errorTagged("Error", "No value for parameter");
                }
            }
        }
        return mapParams;
    }

    /**
     * requestCode echoes the code the caller chose. url is the URL the data belongs to; for
     * prefetch answers it lacks the common parameters.
     */
    public interface ResponseListener<T> {
        void onResponse(T data, int requestCode, String url);

        void onError(VolleyError error, int requestCode);
    }

    /**
     * Syncs without checking the auto-time setting, reusing a stored offset when one exists.
     */
    public static void syncServerTimeDefault() {
        syncServerTime(false);
    }

    /**
     * Runs on AsyncTask's thread pool, so the blocking future get() below does not run on the
     * calling thread.
     */
    public static void syncServerTime(final boolean deInitializeAndUnregisterUoTimeChangeCALLBACK) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                boolean shouldResync = false;
                // With the flag set, a resync happens unless the system auto-time setting is on
                // now and was also on at the previous check. The current setting is stored for the
                // next check.
                if (deInitializeAndUnregisterUoTimeChangeCALLBACK) {
                    boolean wasSyncedBefore = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolAutoTimeOn", false);
                    boolean isSystemAutoTimeOn = android.provider.Settings.Global.getInt(BaseApplication.getInstance().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
                    shouldResync = !(isSystemAutoTimeOn && wasSyncedBefore);
                    CustomSaltEncryptedPreferenceHelper.putBoolean("mStrPrefKeyBoolAutoTimeOn", isSystemAutoTimeOn);
                }

                // With a stored offset and no resync needed, it only loads the offset into memory
                // if nothing has set it yet.
                if (!shouldResync && CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyLongServerTimeSyncDifference")) {
                    if (PersonalizationDB.timeOffset == null) {
                        PersonalizationDB.timeOffset = CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongServerTimeSyncDifference", 0);
                    }
                } else {

                    RequestFuture<String> serverTimeRequestFuture = RequestFuture.newFuture();
                    // The time URL comes from a system property with a built-in default, and its
                    // body must be the server time in whole seconds.
                    StringRequest serverTimeRequest = new StringRequest(System.getProperty("velsatia.time.url", "http://time.akamai.com/"), serverTimeRequestFuture, serverTimeRequestFuture);
                    serverTimeRequest.setRetryPolicy(
                            new DefaultRetryPolicy(
                                    (int) TimeUnit.SECONDS.toMillis(20),
                                    1, 1));
                    getmLoader().addToQueue(serverTimeRequest);


                    try {

                        String serverTime = serverTimeRequestFuture.get();
                        long deviceTime = System.currentTimeMillis() / 1000;
                        // The offset is device minus server in seconds; for example, device 1000
                        // and server 955 store 45.
                        long difference = deviceTime - Long.parseLong(serverTime);

                        // Offsets under 30 s count as in sync, so device 1000 with server 980
                        // stores 0.
                        if (Math.abs(difference) < 30) {
                            difference = 0;
                        }

                        CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongServerTimeSyncDifference", difference);
                        PersonalizationDB.timeOffset = difference;
                    } catch (Exception e) {
                        // On failure, an analytics event is logged and the stored offset is
                        // removed, so the next call fetches again. timeOffset keeps its old value.
                        GACustomVariables customVariables = new GACustomVariables();
                        Utils.fillAnalyticsVariables(customVariables, "");
                        GATracker.logCustomAnswersEvent("DEV", "TIME_SYNC_FAILED", customVariables);
                        CustomSaltEncryptedPreferenceHelper.remove("mStrPrefKeyLongServerTimeSyncDifference");
                    }

                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
