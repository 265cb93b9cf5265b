/*
 * Keeps prefetched product JSON for the recommended page, categories, filters and custom
 * notifications, each wrapped in a timestamped PrefetchItem. Items live in an in-memory map backed
 * by Reservoir disk storage under the same keys, and an item counts as fresh only while the
 * repeating interval since its timestamp has not elapsed. runPrefetch refreshes stale entries with
 * blocking RequestFuture calls, then records the oldest timestamp in shared preferences and
 * schedules the next alarm from it. The request methods instead fire asynchronous calls whose
 * results return through onResponse, which stores them on a background thread, or through onError,
 * which schedules a back-off alarm. The enabled flag and the initial interval are read lazily from
 * preferences and cached in fields.
 */
package com.velsatia.app.utilities.prefetch;

import android.os.AsyncTask;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.VolleyError;
import com.anupcowkur.reservoir.Reservoir;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.TimeUtils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.prefetch.BackOfPolicy.ExponentialBackOffPolicy;
import com.velsatia.app.utilities.reservoir.ReservoirKeys;
import com.velsatia.app.widgets.FilterHeaderView;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Singleton that also acts as the listener for its own callApi requests, so every asynchronous
 * prefetch result comes back to onResponse or onError here.
 */
public class PrefetchManager implements ApiHelper.ResponseListener<JSONObject> {

    /**
     * Six hours, or 21,600,000 ms, used as the default for both the initial and the current
     * repeating interval when preferences hold no value.
     */
    public static final long defaultInterval = TimeUnit.MILLISECONDS.convert(6, TimeUnit.HOURS);
    /**
     * Walked in this order by runPrefetch. A failure on one filter returns before the later ones
     * are fetched and before the timestamp and default alarm are updated.
     */
    private static final String[] filterNames = {"discount", "popular", "new"};
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PrefetchManager instance;
    /**
     * Mirror of the stored alarm timestamp, overwritten from preferences on every
     * getmLogLastTimeSetAlarm call.
     */
    Long lastTimeSetAlarm;
    /**
     * Null means the preference has not been read yet. Nothing in this class reassigns it after
     * the first read.
     */
    private Boolean prefetchEnabled = null;
    /**
     * Holds parsed items under the same keys used in Reservoir, so a disk entry only needs parsing
     * once per process.
     */
    private HashMap<String, PrefetchItem> memoryCache;
    /**
     * -1 marks the initial interval as not yet loaded from preferences.
     */
    private long repeatingInterval = -1l;
    /**
     * Replaced with a new AlarmSetter built from a fresh policy on every setAlarm call.
     */
    private AlarmSetter alarmSetter;

    private PrefetchManager() {
        memoryCache = new HashMap<>();
        alarmSetter = new AlarmSetter();
    }

    public static PrefetchManager getInstance() {
        if (instance == null) {
            instance = new PrefetchManager();
        }
        return instance;
    }

    /**
     * On the first call, loads the initial interval from preferences, defaulting to six hours, and
     * keeps it in the field. isItemValid uses this value as the freshness window.
     */
    public long getmLongRepeatingInterval() {
        if (repeatingInterval == -1l) {
            repeatingInterval = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getLong(SharedPrefrenceHelper.prefetchRepeatIntervalInitialKey, defaultInterval);
        }
        HomerLogger.e("Current repeating interval ==" + TimeUtils.formatDuration(repeatingInterval));
        return repeatingInterval;
    }

    /**
     * The current interval is a separate preference from the initial one and is read from
     * preferences on every call, with no caching. resetCurrentInterval copies the initial interval
     * into it.
     */
    public static long getmLongRepeatingCurrentInterval() {
        long currentInterval = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getLong(SharedPrefrenceHelper.prefetchRepeatIntervalCurrentKey, defaultInterval);
        HomerLogger.e("PREFETCh: RepeatTimeInterval currentInterval ==" + TimeUtils.formatDuration(currentInterval));
        return currentInterval;
    }

    public static void setmLongRepeatingCurrentInterval(long currentInterval) {
        HomerLogger.e("PREFETCh: RepeatTimeInterval currentInterval TO::" + TimeUtils.formatDuration(currentInterval));
        SharedPrefrenceHelper.putLong(BaseApplication.getInstance(), SharedPrefrenceHelper.prefetchRepeatIntervalCurrentKey, currentInterval);
    }

    /**
     * Writes both the field and the preference, so the lazy getter and later instances agree on
     * the new value.
     */
    public void setmLongRepeatingInterval(long repeatingInterval) {
        this.repeatingInterval = repeatingInterval;
        SharedPrefrenceHelper.putLong(BaseApplication.getInstance(), SharedPrefrenceHelper.prefetchRepeatIntervalInitialKey, repeatingInterval);
    }

    /**
     * Defaults to true when no preference has been stored, so prefetching is on unless explicitly
     * turned off.
     */
    public Boolean getmBoolPrefetchEnabled() {
        if (prefetchEnabled == null) {
            prefetchEnabled = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getBoolean(SharedPrefrenceHelper.prefetchEnabledKey, true);
        }
        HomerLogger.e("PREFETCh: mBoolPrefetchEnabled ::" + prefetchEnabled.toString());
        return prefetchEnabled;
    }

    /**
     * Blocks the calling thread on each RequestFuture.get in turn. Only stale entries are fetched,
     * and each successful response is written to disk first and then to memory under the same key.
     */
    public void runPrefetch() {
        HomerLogger.e("PREFETCH :PREFETCH REGULARLY TRIGGERED");
        boolean prefetchEnabled = isPrefetchEnabled();
        try {
            if (prefetchEnabled) {
                if (!hasValidRecommendedData()) {
                    RequestFuture<JSONObject> result = ApiHelper.fetchHomeProducts(true);
                    // A null future stores nothing, yet the code still logs and continues as if
                    // the fetch had succeeded.
                    if (result != null) {
                        try {
                            JSONObject reowJsonObject = result.get();
                            PrefetchItem item = new PrefetchItem(reowJsonObject, System.currentTimeMillis());
                            Reservoir.put("mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE", item.toString());
                            memoryCache.put("mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE", item);
                        } catch (Exception e) {
                            e.printStackTrace();
                            setAlarm(true);
                            return;
                        }
                    }
                    HomerLogger.e("PREFETCH :FETCHED RECOMMENDED DATA AND SET ALARM TRIGGERED SUCCESFULLY");
                } else {
                    HomerLogger.e("PREFETCH :SKIPPING PREFETCH RECOMMENDED DATA SINCE VALID DATA FOUND ");
                }


                // Loads the categories from the local database only when the shared list is
                // missing or empty. The list is then also used by updateLastTimeSaved.
                if (AppConstants.categories == null || AppConstants.categories.size() <= 0) {
                    AppConstants.categories = SWXmppDB.getAllCategories();
                }

                if (AppConstants.categories != null) {
                    for (CategoryModel model : AppConstants.categories) {
                        if (!hasValidCategoryData(model.getCid())) {
                            RequestFuture<JSONObject> categoryResponse = ApiHelper.fetchCachedProductsById(model.getCid());
                            if (categoryResponse != null) {
                                try {
                                    JSONObject categoryjsonResp = categoryResponse.get();
                                    PrefetchItem item = new PrefetchItem(categoryjsonResp, System.currentTimeMillis());
                                    Reservoir.put(ReservoirKeys.categoryKey(model.getCid()), item.toString());
                                    memoryCache.put(ReservoirKeys.categoryKey(model.getCid()), item);
                                    HomerLogger.e("Pre Fetched Category :" + model.getCategoryName());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    setAlarm(true);
                                    break;
                                }
                            }
                        }
                    }
                }

                for (String filterName : filterNames) {
                    if (!hasValidFilterData(filterName)) {
                        RequestFuture<JSONObject> result1 = ApiHelper.fetchProductsByFilter(filterName);
                        if (result1 != null) {
                            try {
                                JSONObject result1JSONObject = result1.get();
                                PrefetchItem item = new PrefetchItem(result1JSONObject, System.currentTimeMillis());
                                Reservoir.put(ReservoirKeys.filterKey(filterName), item.toString());
                                memoryCache.put(ReservoirKeys.filterKey(filterName), item);
                            } catch (Exception e) {
                                e.printStackTrace();
                                setAlarm(true);
                                return;
                            }
                        }
                        HomerLogger.e("PREFETCH :FETCHED RECOMMENDED DATA AND SET ALARM TRIGGERED SUCCESFULLY");
                    } else {
                        HomerLogger.e("PREFETCH :SKIPPING PREFETCH RECOMMENDED DATA SINCE VALID DATA FOUND ");
                    }
                }
                // Order matters: setAlarm(false) takes its start time from the stored timestamp,
                // so that timestamp must be written before the alarm is scheduled.
                updateLastTimeSaved();
                scheduleDefaultAlarm();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when no timestamp has ever been stored. updateLastTimeSaved also writes -1
     * whenever any required item is missing.
     */
    public long getmLogLastTimeSetAlarm() {
        lastTimeSetAlarm = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getLong(SharedPrefrenceHelper.prefetchAlarmSetKey, -1L);
        HomerLogger.e("PREFETCH LAST TIME ALARM SET ==" + TimeUtils.formatDate(lastTimeSetAlarm));
        return lastTimeSetAlarm;
    }

    /**
     * Stores the oldest timestamp among the recommended item and every category item, and filters
     * are not considered. For example, recommended at 1000 with categories at 900 and 1200 stores
     * 900. A missing recommended item, or any category without an item, stores -1. If categories
     * are null but the recommended item exists, its timestamp is stored.
     */
    public void updateLastTimeSaved() {
        HomerLogger.e("PREFETCH: UPDATING LAST TIME SAVED TO mCurrentTimeInMillis ==" + TimeUtils.formatDate(System.currentTimeMillis()));
        long leastTS = -1;
        PrefetchItem preFetchedRecommendedData = getPreFetchedRecommendedData();
        if (preFetchedRecommendedData != null)
            leastTS = preFetchedRecommendedData.timestamp;
        if (AppConstants.categories != null && leastTS != -1) {
            boolean flag = true;
            for (CategoryModel model : AppConstants.categories) {
                PrefetchItem item = getCategoryData(model.getCid());
                if (item != null) {
                    if (item.timestamp < leastTS) {
                        leastTS = item.timestamp;
                    }
                } else {
                    flag = false;
                    break;
                }
            }
            if (!flag) {
                leastTS = -1;
            }

        }
        SharedPrefrenceHelper.putLong(BaseApplication.getInstance(), SharedPrefrenceHelper.prefetchAlarmSetKey, leastTS);
    }

    public void initPrefetch() {
        // True when a timestamp is already stored, so initialisation runs only while the stored
        // value is still -1.
        boolean isTimeToPrefetch = getmLogLastTimeSetAlarm() != -1l;
        if (isPrefetchEnabled() && !isTimeToPrefetch) {
            HomerLogger.e("PREFETCH :INITIALISING PREFETCH ");
            updateLastTimeSaved();
            scheduleDefaultAlarm();
        } else {
            HomerLogger.e("PREFETCH :SKIPPING INITIALISING PREFETCH Since Either prefetch is disabled or Alrm has already been set ....");
        }
    }

    public boolean isPrefetchEnabled() {
        return getmBoolPrefetchEnabled();
    }

    public void scheduleDefaultAlarm() {
        setAlarm(false);
    }

    /**
     * The back-off policy is used only when requested and a timestamp exists. It starts now, at 30
     * minutes, capped at 2 days per interval and 3 days in total. Otherwise the policy starts at
     * the stored timestamp, which may be -1, and uses the initial repeating interval.
     */
    public void setAlarm(Boolean useBackOff) {
        ExponentialBackOffPolicy policy = null;
        if (useBackOff && getmLogLastTimeSetAlarm() != -1l) {
            policy = new ExponentialBackOffPolicy.Builder().initialInterval(TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES))
                    .maxInterval(TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS))
                    .maxElapsedTime(TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS))
                    .startTime(System.currentTimeMillis())
                    .build();
        } else {
            policy = new ExponentialBackOffPolicy.Builder().initialInterval(getmLongRepeatingInterval())
                    .maxInterval(TimeUnit.MILLISECONDS.convert(2, TimeUnit.DAYS))
                    .maxElapsedTime(TimeUnit.MILLISECONDS.convert(3, TimeUnit.DAYS))
                    .startTime(getmLogLastTimeSetAlarm())
                    .build();
        }
        // Builds a new AlarmSetter around the chosen policy and schedules it against the
        // application context.
        alarmSetter = new AlarmSetter(policy);
        alarmSetter.setAlarm(BaseApplication.getInstance());
    }

    // Request tags: 15 recommended page, 16 category, 17 custom notification, 18 filter
    public void requestRecommendedPage() {
        if (!hasValidRecommendedData()) {
            // Tag 15 must match the cases in onResponse and onError, which store the response
            // under the fixed recommended key or schedule a back-off.
            callApi("", 8, "", -1, this, 15);
        } else {
            HomerLogger.e("SKIPPING MAKING PREFETCH RECOMMENED CALL CAUSE VALID DATA ALREADY PRESENT");
        }
    }

    //NOTIFICAION
    public void requestCustomNotif(String nid) {
        if (!hasValidCustomNotifData(nid)) {
            // Tag 17 sends the response to the nid branch of onResponse. A failure only logs, with
            // no back-off alarm.
            callApi(nid, 5, "", -1, this, 17);
        } else {
            HomerLogger.e("SKIPPING MAKING PREFETCH CUSTOM NOTIFICATION  CALL CAUSE VALID DATA ALREADY PRESENT");
        }
    }

    //CATEGORY
    public void requestCategory(String cid) {
        if (!hasValidCategoryData(cid)) {
            // Tag 16 sends the response to the branch that keys by the URL's cid parameter.
            callApi(cid, -1, "", 3, this, 16);
        } else {
            HomerLogger.e("SKIPPING MAKING PREFETCH CATEGORY  CALL CAUSE VALID DATA ALREADY PRESENT");
        }
    }

    //FILTERS
    public void requestFilter(String filter) {
        int prefetchApiActionCode = -1;
        // Maps the filter name to the call type passed to callApi. These values are separate from
        // the response tag, which is 18 for every filter. An unknown name leaves -1, and no
        // request is made.
        switch (filter) {
            case "popular":
                prefetchApiActionCode = 16;
                break;
            case "new":
                prefetchApiActionCode = 17;
                break;
            case "discount":
                prefetchApiActionCode = 15;
                break;
        }
        if (prefetchApiActionCode != -1) {
            if (!hasValidFilterData(filter)) {
                callApi(filter, -1, "", prefetchApiActionCode, this, 18);
            } else {
                HomerLogger.e("SKIPPING MAKING PREFETCH Filter  CALL CAUSE VALID DATA ALREADY PRESENT");
            }
        }
    }

    /**
     * Every other fetchProductsDetailed argument is a fixed blank or default. customTag is the
     * value onResponse and onError switch on, and this instance is passed as the listener.
     */
    private void callApi(String extraData, int filterType, String brandId, int callType, ApiHelper.ResponseListener listener, int customTag) {
        ApiHelper.fetchProductsDetailed(extraData
                , filterType,
                brandId,
                callType,
                "", "", "", "", listener, null, -1.0f, customTag, "", null, null, FilterHeaderView.Filter.FILTER_NONE, null, true);
    }

    //IS VALID DATA
    public boolean hasValidRecommendedData() {
        HomerLogger.e("Checking if valid data present for Recommended Page");
        return isItemValid(getPreFetchedRecommendedData());
    }

    public boolean hasValidCustomNotifData(String nid) {
        HomerLogger.e("Checking if valid data present for Custom notification");
        return isItemValid(getCustomNotifData(nid));
    }

    public boolean hasValidCategoryData(String cid) {
        HomerLogger.e("Checking if valid data present for Custom notification");
        return isItemValid(getCategoryData(cid));
    }

    public boolean hasValidFilterData(String filter) {
        HomerLogger.e("Checking if valid data present for Custom notification");
        return isItemValid(getFilterData(filter));
    }

    /**
     * Fresh means non-null, holding JSON, and the initial repeating interval not yet elapsed since
     * the item's timestamp, as judged by TimeUtils.isIntervalElapsed. With a six-hour interval, an
     * item from two hours ago is valid, while one from seven hours ago is not. Any exception
     * counts as invalid.
     */
    private boolean isItemValid(PrefetchItem item) {
        try {
            if (item != null && item.jsonData != null && !TimeUtils.isIntervalElapsed(item.timestamp, System.currentTimeMillis(), getmLongRepeatingInterval())) {
                HomerLogger.e("Valid data found");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HomerLogger.e("Valid data not found");
        return false;
    }

    //GET PREFETCHED DATA
    public PrefetchItem getPreFetchedRecommendedData() {
        HomerLogger.e("retrieving  prefetched data for recommended Page From Our Lru Cache");
        // This literal key is shared with runPrefetch, onResponse and deleteRecommendedData, and
        // all of them must use the same string.
        return getCachedItem("mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE");
    }

    public PrefetchItem getCustomNotifData(String nid) {
        HomerLogger.e("retrieving  prefetched data for Custom Notif With Nid==" + nid + " From Our Lru Cache");
        return getCachedItem(ReservoirKeys.notificationKey(nid));
    }

    public PrefetchItem getCategoryData(String cid) {
        HomerLogger.e("retrieving  pre-fetched data for Catigory With Cid==" + cid + " From Our Lru Cache");
        return getCachedItem(ReservoirKeys.categoryKey(cid));
    }

    public PrefetchItem getFilterData(String filter) {
        HomerLogger.e("retrieving  pre-fetched data for filter With Filter==" + filter + " From Our Lru Cache");
        return getCachedItem(ReservoirKeys.filterKey(filter));
    }

    /**
     * memoryCache is checked first. On a hit, Reservoir is not consulted. Items found through Reservoir are
     * parsed and kept in memoryCache. Every write through Reservoir.put here also updates
     * memoryCache. Returns null on a miss or on any exception.
     */
    private PrefetchItem getCachedItem(String key) {
        HomerLogger.e("PREFETCH: RETRIVING KEY==" + key + " FROM LRU DISK AND MEM CACHE...!!!");

        try {
            if (memoryCache.containsKey(key)) {
                HomerLogger.e("PREFETCH: FOUND ENTRY IN MEMCACHE");
                return memoryCache.get(key);
            } else {
                HomerLogger.e("PREFETCH: DID NOT FIND ENTRY IN MEMCACHE LOOKING FOR ENTRY IN DISK CACHE ");
                boolean containsKey = Reservoir.contains(key);
                if (containsKey) {
                    HomerLogger.e("PREFETCH: FOUND ENTRY IN DISK CACHE : RETRIEVING.... ");
                    String object = Reservoir.get(key, String.class);
                    // Rebuilds the item from the string written by item.toString(). If parsing
                    // throws, null is returned and nothing is added to memory.
                    PrefetchItem item = new PrefetchItem(object);
                    memoryCache.put(key, item);
                    HomerLogger.e("PREFETCH: FOUND ENTRY IN DISK CACHE : RETRIEVE SUCCESS");
                    return item;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HomerLogger.e("PREFETCH: RETRIVING FAILED DID NOT FIND ANY ENTRY FOR KEY==" + key);
        return null;
    }

    //deleting Data
    public void deleteRecommendedData() {
        HomerLogger.log("Deleting prefetched Data For Recommnded Page");
        // Deleting recommended, category or filter data also resets the current interval, but
        // deleting custom notification data does not.
        deleteFromCache("mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE");
        resetCurrentInterval();
    }

    private void resetCurrentInterval() {
        HomerLogger.e("resetting Current Interval to Initial Interval ");
        HomerLogger.e("Current interval  ==" + PrefetchManager.getmLongRepeatingCurrentInterval());
        HomerLogger.e("inital interval == " + getmLongRepeatingInterval());
        // Copies the initial interval into the current-interval preference. The initial interval
        // itself is unchanged.
        PrefetchManager.setmLongRepeatingCurrentInterval(getmLongRepeatingInterval());
    }

    public void deleteCustomNotifData(String nid) {
        HomerLogger.log("Deleting pre-fetched Data For Custom Notif");
        deleteFromCache(ReservoirKeys.notificationKey(nid));
    }

    public void deleteCategoryData(String cid) {
        HomerLogger.log("Deleting pre-fetched Data For Custom Notif");
        deleteFromCache(ReservoirKeys.categoryKey(cid));
        resetCurrentInterval();
    }

    public void deleteFilterData(String filter) {
        HomerLogger.log("Deleting pre-fetched Data For Custom Notif");
        deleteFromCache(ReservoirKeys.filterKey(filter));
        resetCurrentInterval();
    }

    /**
     * Clears the key from both memoryCache and Reservoir. Returns true even if the key was in neither.
     * Returns false only when an exception is thrown.
     */
    private boolean deleteFromCache(String key) {
        try {
            HomerLogger.e("Deleting data from Mem Cache ");
            // Memory is cleared before disk. If the disk delete then throws, the entry is gone
            // from memory but still on disk, and the next getCachedItem call reloads it.
            if (memoryCache.containsKey(key)) {
                memoryCache.remove(key);
            }
            HomerLogger.e("Deleting data from Disk Cache");
            if (Reservoir.contains(key)) {
                Reservoir.delete(key);
            }
            HomerLogger.e("DELETED DATA SUCCESSFULLY FOR KEY =" + key);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            HomerLogger.e("FAILED TO DELETE DATA SUCCESSFULLY FOR KEY =" + key);
            return false;
        }
    }

    /**
     * Stores the response on the AsyncTask thread pool instead of the calling thread. The key
     * comes from the request URL's filter, cid or nid parameter. If that parameter is absent,
     * nothing is stored. The recommended page always uses its fixed key. memoryCache is
     * updated along with Reservoir.
     */
    @Override
    public void onResponse(final JSONObject response, final int requestType, final String url) {
        // Storage runs on the shared thread pool, so the calling thread does not wait for the
        // Reservoir write.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                switch (requestType) {
                    case 15:
                        HomerLogger.log("Prefetched response recieved for recomendded page :");
                        // Each branch timestamps the item with its arrival time, which restarts
                        // its freshness window.
                        PrefetchItem item = new PrefetchItem(response, System.currentTimeMillis());
                        try {
                            Reservoir.put("mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE", item.toString());
                            memoryCache.put("mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE", item);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 18:
                        item = new PrefetchItem(response, System.currentTimeMillis());
                        try {
                            HashMap<String, String> params1 = ApiHelper.parseUrlParams(url);
                            if (params1 != null) {
                                if (params1.containsKey("filter")) {
                                    // The filter value is used exactly as parsed from the URL, so
                                    // it must equal the name passed to requestFilter for later
                                    // lookups to hit.
                                    Reservoir.put(ReservoirKeys.filterKey(params1.get("filter")), item.toString());
                                    memoryCache.put(ReservoirKeys.filterKey(params1.get("filter")), item);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 16:
                        item = new PrefetchItem(response, System.currentTimeMillis());

                        try {
                            HashMap<String, String> params2 = ApiHelper.parseUrlParams(url);
                            if (params2 != null) {
                                if (params2.containsKey("cid")) {
                                    Reservoir.put(ReservoirKeys.categoryKey(params2.get("cid")), item.toString());
                                    memoryCache.put(ReservoirKeys.categoryKey(params2.get("cid")), item);

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 17:
                        item = new PrefetchItem(response, System.currentTimeMillis());
                        try {
                            HashMap<String, String> params3 = ApiHelper.parseUrlParams(url);
                            if (params3 != null) {
                                if (params3.containsKey("nid")) {
                                    // The nid is URL-decoded so the key matches the raw nid given
                                    // to getCustomNotifData. A decoding error is caught, and the
                                    // response is then not stored.
                                    Reservoir.put(ReservoirKeys.notificationKey(java.net.URLDecoder.decode(params3.get("nid"), "UTF-8")), item.toString());
                                    memoryCache.put(ReservoirKeys.notificationKey(java.net.URLDecoder.decode(params3.get("nid"), "UTF-8")), item);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onError(VolleyError error, int requestCode) {
        // Failures for tags 15, 16 and 18 schedule a back-off alarm, which starts only when a
        // timestamp is stored. Custom notification failures just log, and unknown codes are
        // ignored.
        switch (requestCode) {
            case 15:
                HomerLogger.log("Error While Fetching RECOMMENDED PAGE DATA .. API CALL FAILED ");
                setAlarm(true);
                break;
            case 16:
                HomerLogger.log("Error While Fetching CAT DATA .. API CALL FAILED ");
                setAlarm(true);
                break;
            case 17:
                HomerLogger.log("Error While Fetching CUSTOM NOTIF DATA .. API CALL FAILED ");
                break;
            case 18:
                HomerLogger.log("Error While Fetching FILTER DATA .. API CALL FAILED ");
                setAlarm(true);
                break;
        }
    }
}
