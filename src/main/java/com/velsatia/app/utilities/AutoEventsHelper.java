package com.velsatia.app.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDataSyncIntentService;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.api.ApiResponseParser;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper Class which handles all behaviours related
 * to the auto events which are sent to the app from the server.
 * Events are kept in the preferences until they have been handled.
 * <p/>
 * We have 3 handle types :
 * UI : Events which need an activity, such as the update dialog
 * BG : Events which are handled without any UI
 * AUTO : Events which are handled right after the auto events api call
 */
public class AutoEventsHelper {


    /**
     * Types of Events
     */
    public static String EVENT_UPDATE_APP = "UPDATE_APP";
    public static String EVENT_UPDATE_API_KEY = "UPDATE_API_KEY";
    public static String EVENT_CAT_CHANGE = "CAT_CHANGE";
    public static String EVENT_USER_LOG = "USER_LOG";
    public static String EVENT_UPDATE_KEYWORDS = "UPDATE_KEYWORDS";
    public static String EVENT_SYNC_ADDRESSES = "SYNC_ADDRESSES";
    public static String EVENT_SHOW_ANALYTICS_LINK = "SHOW_ANALYTICS_LINK";
    public static String EVENT_BUY_REVIEW_FEED_PREFS = "BUY_REVIEW_FEED_PREFS";
    public static String EVENT_UPDATE_USERNAME = "UPDATE_USERNAME";


    /**
     * JSON Keys used in autoevents
     */
    public static String KEY_TYPE = "type";
    public static String KEY_VALUE = "value";
    public static String KEY_DATA = "data";
    public static String KEY_EVENTS = "events";
    public static String KEY_CURR_TIME = "curr_time";


    /**
     * How frequently ww want to check with server for auto event data
     * ---> 30 mins converted into milliseconds
     */
    public final static long AUTO_EVENTS_INTERVAL_MS =
            TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);


    /**
     * Handlers for handling each type of event differently
     */
    public enum HANDLE_TYPE {
        BG,
        UI,
        AUTO
    }


    /**
     * Locking Resources
     */
    private static final Object LOCK = new Object();

    /**
     * Auto Events request status lock
     */
    private static boolean inProgress = false;

    /**
     * Auto events arr
     */
    private static Set<String> pendingEvents = null;

    /**
     * Update dialog ..
     */
    private static AlertDialog updateDialog;

    /**
     * Requests the auto events from the server unless the last call
     * was made less than 30 minutes ago
     */
    public static void requestAutoEvents() {
        // Check and set under LOCK so only one auto events request runs at a time. A second caller
        // returns at once without waiting. inProgress is cleared on success, on failure and when
        // the call is skipped.
        synchronized (LOCK) {
            if (inProgress) {
                return;
            }
            inProgress = true;
        }

        // The application context is used, so the network callback never holds on to an activity.
        final Context context = BaseApplication.getInstance();
        if (AutoEventsHelper.shouldMakeAutoEventsCall()) {
            //Do api call
            ApiHelper.initAutoComplete(new ApiHelper.ResponseListener() {
                @Override
                public void onResponse(Object response, int status, String message) {
                    // The response is merged before inProgress is cleared, so a new request cannot
                    // start while these events are still being stored.
                    handleAutoEventsResponse(context, response);
                    synchronized (LOCK) {
                        inProgress = false;
                    }
                }

                @Override
                public void onError(VolleyError volleyError, int status) {
                    HomerLogger.log("Auto events call failed....!!!" + "with volley error");
                    synchronized (LOCK) {
                        inProgress = false;
                    }
                }
            });
        } else {
            HomerLogger.log("skipping auto events calls because 30 mins hasn't gone by since last auto events call ");
            synchronized (LOCK) {
                inProgress = false;
            }
        }
    }


    /**
     * Merges the server's events into the stored pending set, saves the server time as the last
     * call time, then dispatches. loadEvents uses the same class monitor, and Java re-enters it
     * without blocking.
     */
    private static synchronized void handleAutoEventsResponse(final Context context, Object response) {
        loadEvents();// force load the events arr from the pref
        try {
            JSONObject jsonResponse = ApiHelper.toJsonObject(response);
            // Returning here also skips saving curr_time, so the next request will call the server
            // again instead of waiting 30 minutes.
            if (!jsonResponse.has(KEY_EVENTS)) {
                HomerLogger.log("Response from Server is not appropriate :skipping auto events, parsing ,,,," +
                        "!! auto events call has failed ");
                HomerLogger.log("Response from Server is ==" + jsonResponse.toString());
                return;
            }
            JSONArray jsonArrEvents = jsonResponse.getJSONArray(KEY_EVENTS);
            if (jsonArrEvents != null) {
                for (int i = 0; i < jsonArrEvents.length(); i++) {
                    //scan each json event and put in pref arr if is does not contain already
                    JSONObject eventObj = jsonArrEvents.getJSONObject(i);
                    if (eventObj.has(KEY_TYPE)) {
                        // Events are stored as their JSON text, so duplicates are found only by
                        // identical text. Objects without "type" are never stored.
                        if (!pendingEvents.contains(eventObj.toString())) {
                            pendingEvents.add(eventObj.toString());
                        }
                    }
                }
                // The events are saved before curr_time is read, so they persist even if curr_time
                // is missing and getString throws below.
                saveEvents();// force save the events arr to the pref
                //Since Auto events call is successful ..Save the current time stamp in the pref as a finishing touch
                String currTime = jsonResponse.getString(KEY_CURR_TIME);
                // curr_time is in unix seconds, because toDate multiplies by 1000. A non-numeric
                // value stores 0, which toDate reads as 1970, so the next shouldMakeAutoEventsCall
                // returns true.
                Long currAutoEventsApiCallExecutedTime = 0l;

                try {
                    currAutoEventsApiCallExecutedTime = Long.parseLong(currTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongAutoInitTimeStamp",
                        currAutoEventsApiCallExecutedTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // This runs even when parsing failed, so events stored by earlier responses still get
        // dispatched.
        BaseActivity.handleAutoEvents(context);//dispatch the event

        //force background calls to be executed if we have events waiting
        AutoEventsHelper.processPendingEvents(context, HANDLE_TYPE.AUTO);
    }


    /**
     * @param type    : Specifies the type of event
     * @param jsonStr : Passes the json String received from the server
     *                to each handler for further processing...
     *                The type of event is mentioned in the json itself
     */
    private static void dispatchEvent(final Context context, HANDLE_TYPE type, String jsonStr) {
        // Each event type is handled under exactly one HANDLE_TYPE. Under any other type it falls
        // through to the log branch and stays pending. If "type" is missing, getString throws, the
        // exception is caught below, and the event stays pending.
        try {
            JSONObject jsonEvent = new JSONObject(jsonStr);
            String eventType = jsonEvent.getString(KEY_TYPE);// fetch the event type
            if (eventType == null || eventType.isEmpty()) {
                return; //return immidiately if there is no event type
            }
            if (type == HANDLE_TYPE.BG && eventType.equals(EVENT_UPDATE_API_KEY)) {
                handleApiKeyEvent(jsonStr);
            } else if (type == HANDLE_TYPE.BG && eventType.equals(EVENT_CAT_CHANGE)) {
                handleCategoriesEvent(jsonStr);
            } else if (type == HANDLE_TYPE.UI && eventType.equals(EVENT_UPDATE_APP)) {
                //requires an activity as context
                showUpdateDialog(context, jsonStr);
            } else if (type == HANDLE_TYPE.AUTO && eventType.equals(EVENT_UPDATE_KEYWORDS)) {
                handleKeywordSyncEvent(context, jsonStr);
            } else if (type == HANDLE_TYPE.AUTO && eventType.equals(EVENT_SYNC_ADDRESSES)) {
                handleAddressSyncEvent(context, jsonStr);
            } else if (type == HANDLE_TYPE.BG && eventType.equals(EVENT_USER_LOG)) {
                handleUserLogEvent(jsonStr);
            } else if (type == HANDLE_TYPE.BG && eventType.equals(EVENT_SHOW_ANALYTICS_LINK)) {
                handlePerformanceEvent(jsonStr);
            } else if (type == HANDLE_TYPE.BG && eventType.equals(EVENT_BUY_REVIEW_FEED_PREFS)) {
                handleReviewFeedEvent(jsonStr);
            } else if (type == HANDLE_TYPE.BG && eventType.equals(EVENT_UPDATE_USERNAME)) {
                handleUsernameEvent(jsonStr);
            } else {
                HomerLogger.log("Did Not Perform any Action For event ==" + jsonStr +
                        " with hanlde ==" + (type == HANDLE_TYPE.UI ? "UI" : "BG"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Only keys present in "data" overwrite stored preferences; absent keys keep their old values.
     * The event is removed even without "data". If a value is not boolean or long, the exception
     * skips removeEvent, so the event stays pending.
     */
    private static void handleReviewFeedEvent(final String jsonEvent) {
        try {
            JSONObject ob = new JSONObject(jsonEvent);

            if (ob.has(KEY_DATA)) {
                JSONObject data = ob.getJSONObject(KEY_DATA);
                boolean reload = false;

                if (data.has("showReviewFeed")) {
                    // The old value must be read before the overwrite below. A reload is triggered
                    // only on a false-to-true change: stored false and event true gives
                    // notifyPendingReview; stored true and event true does not.
                    boolean reviewPreference = CustomSaltEncryptedPreferenceHelper.
                            getPref().getBoolean("mStrPrefKeyBoolShowReviewFeed", false);
                    CustomSaltEncryptedPreferenceHelper.
                            putBoolean("mStrPrefKeyBoolShowReviewFeed", data.getBoolean("showReviewFeed"));
                    if (reviewPreference == false && data.getBoolean("showReviewFeed")) {
                        reload = true;
                    }
                }

                if (data.has("timeSpanInMills")) {
                    CustomSaltEncryptedPreferenceHelper.
                            putLong("mStrPrefKeyLongShowReviewFeedForNMillisecondsAgo", data.getLong("timeSpanInMills"));
                }

                if (data.has("hideOnReview")) {
                    CustomSaltEncryptedPreferenceHelper.
                            putBoolean("mStrPrefKeyBoolHideReviewFeedOnReview", data.getBoolean("hideOnReview"));
                }

                if (data.has("hideOnDelete")) {
                    CustomSaltEncryptedPreferenceHelper.
                            putBoolean("mStrPrefKeyBoolHideReviewFeedOnDelete", data.getBoolean("hideOnDelete"));
                }

                if (data.has("showNotification")) {
                    CustomSaltEncryptedPreferenceHelper.
                            putBoolean("mStrPrefKeyBoolShowReviewFeedNotification", data.getBoolean("showNotification"));
                }

                if (reload) {
                    SWXmppDB.notifyPendingReview();
                }

            }

            removeEvent(jsonEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When "value" is false, only the flag is written, and any stored title, link and image URL
     * are left as they were. The refresh flag is set for true and false alike.
     */
    private static void handlePerformanceEvent(final String jsonEvent) {
        try {
            JSONObject ob = new JSONObject(jsonEvent);

            if (ob.has(KEY_VALUE)) {
                final Boolean mBoolSetValue = ob.getBoolean(KEY_VALUE);
                CustomSaltEncryptedPreferenceHelper.putBoolean("mStrPrefKeyBoolShouldShowPerformance", mBoolSetValue);
                if (mBoolSetValue && ob.has(KEY_DATA)) {
                    JSONObject data = ob.getJSONObject(KEY_DATA);
                    if (data.has("title")) {
                        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrPerformanceTitle",
                                data.getString("title"));
                    }
                    if (data.has("link")) {
                        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrPerformanceUrl",
                                data.getString("link"));
                    }
                    if (data.has("imgUrl")) {
                        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrPerformanceImgUrl",
                                data.getString("imgUrl"));
                    }
                }
                ActivityMotherShip.shouldRefreshPerformance = true;
                HomerLogger.log("performed action Show Performance....");
                HomerLogger.log("performed value mBoolSetValue == " + mBoolSetValue);
                HomerLogger.log("Performed value mStrPrefKeyBoolShouldShowPerformance ::"
                        + CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShouldShowPerformance", false));
            } else {
                HomerLogger.log("skipping Show Performance Because couldn't find key 'value' in the event's json , something is wrong");
            }
            removeEvent(jsonEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The logging cache is cleared on every valid event. Stored personalization data is deleted
     * only when logging is switched off.
     */
    private static void handleUserLogEvent(final String jsonEvent) {
        try {
            JSONObject ob = new JSONObject(jsonEvent);

            if (ob.has(KEY_VALUE)) {
                final Boolean mBoolSetValue = ob.getBoolean(KEY_VALUE);
                CustomSaltEncryptedPreferenceHelper.putBoolean
                        ("mStrPrefKeyBoolShouldLogPersonalisationData", mBoolSetValue);

                PersonalizationDB.clearLoggingCache();
                if (!mBoolSetValue) {
                    PersonalizationDB.deleteAll();
                }

                HomerLogger.log("performed action User Log....");
                HomerLogger.log("performed value mBoolSetValue == " + mBoolSetValue);
                HomerLogger.log("Performed value mBoolShouldLogPersonalisationData ::"
                        + CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShouldLogPersonalisationData", false));

            } else {
                HomerLogger.log("skipping User Log Because couldn't find key 'value' in the event's json , something is wrong");
            }
            removeEvent(jsonEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param jsonEvent : Json Based event data String;
     *                  starts the address book sync when its value is true
     */
    private static void handleAddressSyncEvent(final Context context, final String jsonEvent) {
        // A missing "value" counts as false. The event is removed whether or not a sync is
        // started.
        try {
            JSONObject ob = new JSONObject(jsonEvent);
            Boolean shouldUpdateAddresses = false;
            if (ob.has(KEY_VALUE)) {
                shouldUpdateAddresses = ob.getBoolean(KEY_VALUE);
            }
            if (shouldUpdateAddresses) {
                AddressBookSyncIntentService.startClearAndSyncAll(context, AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
                HomerLogger.log("initiated address update  successfully");
            } else {
                HomerLogger.log("skipping update address because value returned from server is false ");
            }
            removeEvent(jsonEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This handler never calls removeEvent, so the event stays pending and is looked at again on
     * every AUTO pass. No new sync is queued while one is running.
     */
    private static void handleKeywordSyncEvent(final Context context, final String jsonEvent) {
        //run keyword sync only when the server requests it ..
        try {
            JSONObject ob = new JSONObject(jsonEvent);
            Boolean shouldUpdateKeywords = false;
            if (ob.has(KEY_VALUE)) {
                shouldUpdateKeywords = ob.getBoolean(KEY_VALUE);
            }
            if (shouldUpdateKeywords && !KeywordAutoCompleteDataSyncIntentService.isRunning()) {
                KeywordAutoCompleteDataSyncIntentService.enqueueSync(context);
                HomerLogger.log("initiated keywords update  successfully");
            } else {
                HomerLogger.log("skipping update keywords because value returned from server is false ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A true value leaves the event pending until the categories response is saved on a background
     * thread. removeEvent follows the JSONException catch, so a malformed response still removes
     * it. On fetch failure the event stays pending.
     */
    private static void handleCategoriesEvent(final String jsonEvent) {
        try {
            JSONObject ob = new JSONObject(jsonEvent);
            boolean shouldUpdateCategories = false;
            if (ob.has(KEY_VALUE)) {
                shouldUpdateCategories = ob.getBoolean(KEY_VALUE);
            }
            if (shouldUpdateCategories) {
                ApiHelper.fetchCategories(new ApiHelper.ResponseListener() {
                    @Override
                    public void onResponse(final Object response, int status, String message) {
                        final TimeLogger logger = new TimeLogger("AutoEventsHelper::performCategoriesUpdateAction");
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            protected Void doInBackground(Void... param) {
                                logger.logElapsed("Background Start Time");
                                JSONObject jsonResponse = ApiHelper.toJsonObject(response);
                                try {
                                    ApiResponseParser.saveCategories(jsonResponse.getJSONArray("categories"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //Remove the event from the queue
                                removeEvent(jsonEvent);
                                logger.logElapsed("Background End Time");
                                return null;
                            }
                        };
                        task.execute();
                    }

                    @Override
                    public void onError(VolleyError volleyError, int status) {
                    }
                });

            } else {
                removeEvent(jsonEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event is removed on every path, including exceptions, so a malformed username event is
     * never retried.
     */
    private static void handleUsernameEvent(final String jsonEvent) {
        try {
            JSONObject ob = new JSONObject(jsonEvent);
            if (ob.has(KEY_DATA)) {
                JSONObject data = ob.getJSONObject(KEY_DATA);
                if (data.has("username")) {
                    ApiHelper.setGeneratedUserName(data.getString("username"));
                    removeEvent(jsonEvent);
                    HomerLogger.log("Api Key update event performed successfully");
                } else {
                    //doesnt have a username key in the data arr
                    HomerLogger.log("skipping the foll event " + jsonEvent);
                    HomerLogger.log("Because jsonOb Data doesn't have key 'username' in it");
                    HomerLogger.log("removing the event from queue due to inappropriate data arr");
                    removeEvent(jsonEvent);

                }
            } else {
                //doesnt have a data key in the event structuree
                HomerLogger.log("skipping the foll event " + jsonEvent);
                HomerLogger.log("Because event update api key doesn't have key 'data' in it");
                HomerLogger.log("removing the event from queue due to inappropriate data arr");
                removeEvent(jsonEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            HomerLogger.log("removing the event from queue due to inappropriate data arr");
            removeEvent(jsonEvent);
        }
    }

    /**
     * The event is removed on every path, including exceptions, so a malformed api key event is
     * never retried.
     */
    private static void handleApiKeyEvent(final String jsonEvent) {
        try {
            JSONObject ob = new JSONObject(jsonEvent);
            if (ob.has(KEY_DATA)) {
                JSONObject data = ob.getJSONObject(KEY_DATA);
                if (data.has("api_key")) {
                    //Successful event
                    ApiHelper.updateApiKey(data.getString("api_key"));
                    removeEvent(jsonEvent);
                    HomerLogger.log("Api Key update event performed successfully");
                } else {
                    //doesnt have an api key key in the data arr
                    HomerLogger.log("skipping the foll event " + jsonEvent);
                    HomerLogger.log("Because jsonOb Data doesn't have key 'api_key' in it");
                    HomerLogger.log("removing the event from queue due to inappropriate data arr");
                    removeEvent(jsonEvent);
                }
            } else {
                //doesnt have a data key in the event structuree
                HomerLogger.log("skipping the foll event " + jsonEvent);
                HomerLogger.log("Because event update api key doesn't have key 'data' in it");
                HomerLogger.log("removing the event from queue due to inappropriate data arr");
                removeEvent(jsonEvent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            HomerLogger.log("removing the event from queue due to inappropriate data arr");
            removeEvent(jsonEvent);
        }
    }

    /**
     * Dispatches every pending event stored in the pref;
     * invoked among others right after the auto events call has been handled
     *
     * @param type: Assigns the dispatcher with the type of event which the
     *              helper class is supposed to execute
     */
    public static synchronized void processPendingEvents(Context context, HANDLE_TYPE type) {
        try {
            loadEvents();// force load the events arr from the pref
            if (pendingEvents.size() > 0) {
                // The loop runs over a copy because the handlers call removeEvent during dispatch.
                // Iterating pendingEvents directly while it is changed would throw
                // ConcurrentModificationException.
                Object[] eventArr = pendingEvents.toArray(new String[pendingEvents.size()]);// place all into an arr
                for (Object eventObj : eventArr) {
                    if (eventObj != null) {
                        String eventJsonStr = (String) eventObj;
                        if (!eventJsonStr.isEmpty()) {
                            dispatchEvent(context, type, eventJsonStr);
                            HomerLogger.log("auto event in pref found=" + eventJsonStr);
                        }// empty strings are skipped and not removed from the pending events

                    }
                }
            } else {
                HomerLogger.log("auto event in pref : DID NOT FIND ANY " +
                        "EVENT IN PREFS EVENTS ARR...PREFS EVENT ARR IS EMPTY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Removal is by exact text, so the caller must pass the same string that was stored.
     */
    public static synchronized void removeEvent(String eventJsonStr) {
        loadEvents();// force load the events arr from the pref
        pendingEvents.remove(eventJsonStr);
        saveEvents();// force save the events arr to the pref
    }

    /**
     * The set is read from the preference only once per process. After that, the in-memory set is
     * what every later load, remove and save works on. An absent preference gives an empty set.
     */
    private static synchronized void loadEvents() {
        if (pendingEvents == null) {
            pendingEvents = (Set<String>) CustomSaltEncryptedPreferenceHelper.getPref().getStringSet
                    ("mStrPrefKeyStrSetAutoEventsToBeHandled",
                            new HashSet<String>());
        }
    }

    private static void saveEvents() {
        CustomSaltEncryptedPreferenceHelper.putStringSet
                ("mStrPrefKeyStrSetAutoEventsToBeHandled", pendingEvents);
    }


    /**
     * @param eventType: removes the first event of the mentioned type from the pendingEvents
     */
    public static synchronized void removeEventByType(final String eventType) {
        if (eventType == null || eventType.isEmpty()) {
            return;
        }
        loadEvents();// force load the events arr from the pref
        // The break right after remove is needed. Continuing the for-each over a set just modified
        // would throw ConcurrentModificationException. Only the first matching event is removed,
        // and entries that fail to parse are skipped.
        for (String eventJsonStr : pendingEvents) {
            try {
                JSONObject eventJsonOb = new JSONObject(eventJsonStr);
                String currentEventType = eventJsonOb.getString(KEY_TYPE);
                if (currentEventType.equals(eventType)) {
                    pendingEvents.remove(eventJsonStr);
                    saveEvents();
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void showUpdateDialog(final Context context, String jsonStr) {
        try {
            // The context must be an Activity. Any other context throws ClassCastException, which
            // is caught and logged below, and the event stays pending.
            Activity activity = (Activity) context;
            if (activity != null && !activity.isFinishing())  //avoid crashes if the activity is finishing
            {
                JSONObject jsonOb = new JSONObject(jsonStr);//deserialize
                JSONObject data = new JSONObject();//fallback
                if (jsonOb.has(KEY_DATA)) {//in some cases there is no data
                    data = jsonOb.getJSONObject(KEY_DATA);//extract data
                }
                //check if msg key is present...
                String message = "A new version of brightnest is available on play store. would you like to update ?";
                if (data.has("msg")) {
                    message = data.getString("msg");
                }

                // Order of message sources: the built-in text, then data.msg, and only if data.msg
                // was an empty string, a top-level "msg".
                if (message.isEmpty()) {
                    //sometimes the message is passed by the server directly without the data array
                    if (jsonOb.has("msg")) {
                        message = jsonOb.getString("msg");
                    }
                }

                //Check if you should force update now
                Boolean shouldForceUpdate = false;
                if (data.has("isforced")) {
                    shouldForceUpdate = data.getBoolean("isforced");
                }

                /*
                    For a forced update, compare the current apk version
                    with the latest version sent by the server;
                    the dialog is not shown if the app is already up to date
                 */
                Boolean isAlreadyUpdated = false;
                if (shouldForceUpdate) {

                    int currVersion = ApiHelper.getAppVersionCode();
                    HomerLogger.log("Curr Version No ==" + currVersion);
                    // -1 marks an unknown version. A missing, empty or non-integer "ver_no" leaves
                    // it at -1.
                    int latestVersion = -1;

                    if (data.has("ver_no")) {
                        try {
                            //Parse the latest version number of the play store apk from the server
                            final String latestVersionStr = data.getString("ver_no");
                            if (latestVersionStr != null && !latestVersionStr.isEmpty()) {
                                latestVersion = Integer.parseInt(latestVersionStr);
                                HomerLogger.log("Latest Avail Version No ==" + latestVersion);
                            } else {
                                HomerLogger.log("Error :Could not parse Latest Avail Version No from server ..");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        HomerLogger.log("Error :Could not parse Latest Avail Version No from server ..||");
                    }

                    //if either version is unknown, do not force the update
                    if (currVersion == -1 || latestVersion == -1) {
                        shouldForceUpdate = false;
                        HomerLogger.log("Skipping Force update because //something wrong with either the parsing or the data .." +
                                "\n                    //please check if you are reciving curr version code from system properly \n" +
                                "                    // also check if you are reciving latest version code from auto init api .. properly, it should be of the Type int; a non forced update dialog wil still be shown ");
                    }

                    if (currVersion != -1 && latestVersion != -1) {
                        //the app is already at the latest version
                        if (currVersion >= latestVersion) {
                            isAlreadyUpdated = true;
                            shouldForceUpdate = false;
                        }
                    }
                }

                // The one-per-day limit applies to forced dialogs too. Forced dialogs never save
                // the shown time, so only an earlier non-forced dialog can hold them back.
                Boolean eligibleForDialogShow = shouldShowUpdateDialog();
                if (!isAlreadyUpdated && eligibleForDialogShow) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("");
                    // Not cancelable, and a forced dialog gets no Cancel button, so the back key
                    // cannot close it. Only Update closes it.
                    builder.setMessage(message).setCancelable(false);
                    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openPlayStore(context);//open play store
                        }
                    });
                    if (!shouldForceUpdate) {
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //just dismiss the dialog
                                updateDialog.dismiss();
                            }
                        });
                    }

                    updateDialog = builder.create();
                    updateDialog.show();

                    GACustomVariables analyticsExtra = new GACustomVariables();
                    Utils.fillAnalyticsVariables(analyticsExtra, null);
                    // Records "true" or "false" for whether the shown dialog was forced.
                    analyticsExtra.addPinfo(shouldForceUpdate.toString());//log whether forced update
                    GATracker.sendAppEvent("APP_UPDATE_DIALOG_SHOWN", "", 1L, analyticsExtra);
                } else {
                    if (isAlreadyUpdated) {
                        HomerLogger.log("skipping Showing update dialog cause app has been updated to latest version ...");
                    }
                    if (!eligibleForDialogShow) {
                        HomerLogger.log("skipping Showing update dialog cause dialog has been shown today ...!");
                    }

                }

                //The event is removed and the shown timestamp saved only if the update is not forced,
                //so a forced update dialog keeps being shown
                if (!shouldForceUpdate) {
                    // This also runs when the dialog was skipped by the daily limit, so the saved
                    // time is refreshed then as well. The time is stored in seconds.
                    removeEvent(jsonStr);
                    CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongTimeStampAppUpdateDialogShown",
                            AutoEventsHelper.getUnixTimeStamp());
                }
            } else {
                HomerLogger.log("skipping Showing update dialog cause activity ia either null or finsihing ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            HomerLogger.log("Auto Events Show update App Dialog requires you to provide activity as context ; one possible reason of the above crash is because the context couldn;t be cast to activity ...!!");
        }
    }

    /**
     * Logic for Whether to Show Update Dialog:
     * returns true if the dialog has never been shown
     * or was last shown at least one day ago
     */
    public static Boolean shouldShowUpdateDialog() {
        // Stored in seconds, with -1 meaning never shown. Example: shown 20 hours ago gives
        // 72,000,000 ms, which is below 86,400,000 ms, so the dialog is not shown.
        long lastDialogShownTimeStamp =
                CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongTimeStampAppUpdateDialogShown", -1);

        Boolean shouldShow = true;//show by default
        if (lastDialogShownTimeStamp == -1) {
            shouldShow = true;
        } else {
            //need to check if desired dialog has been shown within the last day
            Date oldDate = toDate(lastDialogShownTimeStamp);
            Date currDate = new Date();
            long MILLES_PER_DAY = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            long diffBetweenDateObms = currDate.getTime() - oldDate.getTime();
            if (diffBetweenDateObms < MILLES_PER_DAY) {
                shouldShow = false;
            }
        }
        return shouldShow;
    }


    /**
     * Opens the play store page of this app
     * from the context that has been passed to it
     **/
    public static void openPlayStore(final Context context) {

        // The market scheme opens the store app. ActivityNotFoundException means no app handles
        // it, and the https page is opened instead.
        final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
        try {
            //try with the default android marketplace
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            //no market app found, open the play store in the browser instead
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns false if the last auto events call was made less than
     * AUTO_EVENTS_INTERVAL_MS ago, else true;
     * also true if no timestamp has been saved yet
     */
    public static boolean shouldMakeAutoEventsCall() {
        // Stored in seconds, with -1 meaning no call yet. Example: a call 10 minutes ago gives
        // 600,000 ms, which is below 1,800,000 ms, so this returns false.
        long lastTimeStamp =
                CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongAutoInitTimeStamp", -1);
        Date currentDate = new Date();
        Date dateExtractedFromTimeStamp = toDate(lastTimeStamp);
        if (lastTimeStamp != -1) {//the call will always be made if the timestamp is -1
            long diff = currentDate.getTime() - dateExtractedFromTimeStamp.getTime();
            if (diff < AUTO_EVENTS_INTERVAL_MS) {
                try {
                    HomerLogger.log("Auto event : call will not be made since the last logged time is " + dateExtractedFromTimeStamp.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Takes unix seconds, not milliseconds: 1,700 becomes new Date(1,700,000).
     */
    public static Date toDate(long unixSeconds) {
        return new Date(unixSeconds * 1000L);
    }

    public static long getUnixTimeStampForWhenLastTimeTheAutoEventsApiWasTriggered() {
        // Defaults to 0 here, while shouldMakeAutoEventsCall reads the same key with a default of
        // -1.
        return CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongAutoInitTimeStamp", 0);
    }


    /**
     * Seconds, the same unit as curr_time and the dialog time, so toDate can read all of them.
     */
    public static long getUnixTimeStamp() {
        long unixTimeStampMs = (System.currentTimeMillis());
        return unixTimeStampMs / 1000L;
    }
}
