/*
 * Shows the launch screen, starts background setup, then hands off through finishSplashRunnable,
 * which calls onCouchClicked and finishes. On a normal launch the runnable is posted after one
 * second. On a first launch with no stored country code it is posted after five seconds and again
 * once LocationFetcher completes. Categories are counted off the main thread and fetched from the
 * API when none exist, the app version changed or a country lookup is needed. onResponse stores
 * them and then either starts the location lookup or queues the keyword data check.
 */
package com.velsatia.app.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.VolleyError;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDataSyncIntentService;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.api.ApiResponseParser;
import com.velsatia.app.utilities.locationUtils.LocationFetcher;
import com.velsatia.app.utilities.notification.GCMHelper;
import com.velsatia.app.xmpp.SWXmppDB;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity implements ApiHelper.ResponseListener<JSONObject> {

    private Handler handler;
    private final int shortDelayMs = 1000;
    private final int longDelayMs = 5000;
    private boolean needsCountryLookup = false;
    /**
     * Static, so one lock is shared by every instance, while navigationPending belongs to each
     * instance.
     */
    private static final Object lock = new Object();
    /**
     * True until the runnable has navigated once or back was pressed; guarded by lock.
     */
    private boolean navigationPending = true;


    Runnable finishSplashRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can be run by the delayed post and by fetchLocation; checking and
            // clearing the flag under the lock lets only the first run navigate.
            synchronized (lock) {
                // Ensure only one load is valid.
                if (!navigationPending) {
                    return;
                }
                navigationPending = false;
            }
            onCouchClicked();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When the task is only brought forward, the splash finishes at once and skips every later
        // step, including posting the runnable.
        if((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            /*kill this if the app is already open*/
            this.finish();
            HomerLogger.b("Finsihing splash screen .....!!!");
            return;
        }

        GCMHelper.registerGcm(BaseApplication.getInstance(), false);

        GACustomVariables eventVars = new GACustomVariables();
        Utils.fillAnalyticsVariables(eventVars, "");
        GATracker.sendBrowseFunnel("APP_LAUNCHED", "", 1L, eventVars);

        boolean isFirstTime = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);
        // Example: with no stored value this reads 0, which differs from any nonzero current
        // version, so versionDiffers is true and a category sync is forced.
        int dbGenVersion = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntCategoryDBClearAppVersion", 0);
        int currVersion = GCMHelper.getAppVersion(BaseApplication.getInstance());

        boolean versionDiffers  = (dbGenVersion != currVersion);
        // first launch without a stored country code: look it up before leaving the splash
        needsCountryLookup = isFirstTime && !CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyStrIpBasedCc");

        handler = new Handler();

        // The normal path queues the keyword data check now; the lookup path queues it only when
        // fetchLocation completes.
        if(!needsCountryLookup){
            KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(getApplicationContext());

            BaseApplication application = (BaseApplication) getApplication();
            application.getTracker(BaseApplication.TrackerName.APP_TRACKER);

            handler.postDelayed(finishSplashRunnable, shortDelayMs);

        } else {
            //wait longer so the location lookup can finish the splash first
            handler.postDelayed(finishSplashRunnable, longDelayMs);
        }

        //sync categories if the app version changed or the country code is still unknown
        boolean needsDbCreate = versionDiffers || needsCountryLookup;
        // Example: a first launch without a country code gives needsDbCreate true even when the
        // versions match.
        checkCategoriesAndSync(needsDbCreate);
    }

    @Override
    protected void onStart() {
        super.onStart();

        trackScreen("Splash Screen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(handler != null){
            // Removes a still-pending run so it cannot fire after the activity is destroyed.
            handler.removeCallbacks(finishSplashRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //button press stops launch of the mothership
        synchronized (lock) {
            // Clearing the flag makes any run that is still posted return without navigating.
            navigationPending = false;
        }
        if(handler != null){
            // Cancels the run already posted; a later post from fetchLocation returns on the flag.
            handler.removeCallbacks(finishSplashRunnable);
        }
    }

    /*if we have no categories, or a sync is forced, fetch them*/
    private void checkCategoriesAndSync(final boolean forceSync) {
        new AsyncTask<Void, Void, Integer>(){

            @Override
            protected Integer doInBackground(Void... params) {
                // The count is read on a pool thread, and onPostExecute then decides on the main
                // thread.
                return SWXmppDB.getCategoriesCount();
            }

            @Override
            protected void onPostExecute(Integer categoriesCount) {
                super.onPostExecute(categoriesCount);
                // Fetches when the table is empty or a sync is forced; onResponse handles only
                // request id 0.
                if(categoriesCount < 1 || forceSync) {
                    /*trigger a sync of categories*/
                    ApiHelper.fetchCategories(SplashScreenActivity.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void fetchLocation(String countryCode){
        new LocationFetcher(countryCode){

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // A duplicate run after the five-second post has already fired just returns on the
                // flag; the keyword check is queued either way.
                new Handler().post(finishSplashRunnable);
                KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(getApplicationContext());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResponse(JSONObject response, int requestId, String requestTag) {
        switch (requestId){
            case 0:
                try {
                    // Returns at once while saving goes on in the background, so the location
                    // lookup may start before categories are stored.
                    addCategoriesToDatabase(response);

                    /*no stored country code yet, look up the location*/
                    if(needsCountryLookup){
                        // If "country_code" is missing, the JSONException is caught below, no
                        // lookup starts, and the five-second post alone ends the splash.
                        fetchLocation(response.getString("country_code"));
                    } else {
                        KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(getApplicationContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Static so it needs no instance; it reads the "categories" array on a background thread, and
     * a parse failure is only printed, with nothing saved.
     */
    public static void addCategoriesToDatabase(JSONObject response){

        final TimeLogger timeLogger = new TimeLogger("SplashScreenActivity::addCategoriesToDatabaseInBg");
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                timeLogger.logElapsed("Background Start Time");
                try {
                    ApiResponseParser.saveCategories(response.getJSONArray("categories"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                timeLogger.logElapsed("Background End Time");
                return null;
            }
        }.execute();
    }

    @Override
    public void onError(VolleyError error, int requestId) {
        // Errors are only logged, and the already-posted runnable still navigates away.
        Log.i("SC", "got response in listener " +error.getMessage());
    }
}
