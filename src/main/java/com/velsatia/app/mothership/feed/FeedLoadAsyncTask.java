package com.velsatia.app.mothership.feed;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves one page of server feed items into FeedDB, stores the unread count and broadcasts
 * "feed_unread_changed".
 */
public class FeedLoadAsyncTask extends AsyncTask<Void, Void, Void> {

    public static final Object lock = new Object();
    final JSONArray feedArray;
    private static LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
    private final boolean clearExisting;

    public static void refreshFeed()
    {
        refreshFeedIfNeeded(false);
    }

    /**
     * Refreshes feeds if needed. If flag is set to True, then feeds are deleted. If flag is set to false
     * then feeds are refreshed only if the last sync with the server is older than 15 minutes
     * @param deleteOldFeeds Whether to delete feeds before populating the data or not.
     */
    public static void refreshFeedIfNeeded(final  boolean deleteOldFeeds){
        new AsyncTask<Void, Void, Long>(){

            @Override
            protected Long doInBackground(Void... params) {
                // Only the stored time is read off the main thread. onPostExecute then starts the
                // request on the main thread.
                long lastRefreshTime = CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongLastFeedRefreshTime", 0);

                long timeDiff = System.currentTimeMillis() - lastRefreshTime;
                return timeDiff;
            }

            @Override
            protected void onPostExecute(Long timeDiff) {
                super.onPostExecute(timeDiff);

                // 15 * 60 * 1000 = 900000 ms. With no stored time the default 0 makes the
                // difference huge, so the first call always fetches.
                if (timeDiff > 15 * 60 * 1000 || deleteOldFeeds){

                    // When clearing, an empty id is sent instead of the latest stored id, because
                    // the stored rows are about to be deleted.
                    ApiHelper.fetchFeed(deleteOldFeeds ? "" : FeedDB.getLatestFeedID(), null, new ApiHelper.ResponseListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response, int statusCode, String prefs) {
                            try {
                                new FeedLoadAsyncTask(response.getJSONArray("results"), deleteOldFeeds).executeOnExecutor(THREAD_POOL_EXECUTOR);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(VolleyError error, int statusCode) {
                            // Runs even on error with a null array, so the refresh time is still
                            // recorded. With deleteOldFeeds, stored feeds are still deleted and
                            // the count reset.
                            new FeedLoadAsyncTask(null, deleteOldFeeds).executeOnExecutor(THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public FeedLoadAsyncTask(JSONArray feedArray) {
        this(feedArray, false);
    }

    public FeedLoadAsyncTask(JSONArray feedArray, boolean clearExisting) {
        super();
        this.feedArray = feedArray;
        this.clearExisting = clearExisting;
    }

    @Override
    protected Void doInBackground(Void... v) {
        // Recorded before parsing, even when feedArray is null or parsing fails. The next check
        // therefore waits another 15 minutes.
        CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongLastFeedRefreshTime", System.currentTimeMillis());

        int unreadFeedCount = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getInt("mStrPrefKeyUnreadFeedCount", 0);

        if (clearExisting){
            unreadFeedCount = 0;
            FeedDB.deleteAll();
        }

        if (feedArray != null) {
            try {

                for (int index = 0; index < feedArray.length(); index++) {
                    FeedModel fm = new FeedModel(feedArray.getJSONObject(index));
                    // Skips items with no id or an id already stored, so repeated items never
                    // raise the unread count.
                    if (fm.getFeedId() != null && !fm.getFeedId().isEmpty() && !FeedDB.hasFeed(fm.getFeedId())) {
                        if (fm.getType().trim().equals("joined")){
                            AddressBookDB.getContactByMobile(fm.getData().getString("mobile_no"));
                        }
                        fm.save();
                        // A null show counts as unread. Only "0" is excluded, the same rows the
                        // list query hides.
                        if (!"0".equals(fm.getShow())) {
                            unreadFeedCount++;
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the loop. Items saved before it stay, and the count so far is
                // still written.
                e.printStackTrace();
            }
        }

        synchronized (lock) {
            SharedPrefrenceHelper.putInt(BaseApplication.getInstance(),"mStrPrefKeyUnreadFeedCount", unreadFeedCount );
        }

        Intent i = new Intent("feed_unread_changed");
        localBroadcastManager.sendBroadcast(i);

        return null;
    }

}
