/*
 * Keeps the keyword suggestion table filled and current through background work that onHandleWork
 * routes by intent action. LOAD fills an empty table from a zipped JSON asset and then syncs.
 * CLEAR wipes the table when the app version or country code recorded at load time no longer
 * matches, then reloads. SYNC applies server changes since the stored data version. A stored data
 * version of 0 means nothing is loaded; loadFromAssets proceeds only then, and syncFromServer
 * never does. Every change set, bundled or fetched, passes through applyServerChanges, and the
 * running flag reports whether an action is in progress.
 */
package com.velsatia.app.auto_complete.keyword;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.app.JobIntentService;

import com.android.volley.toolbox.RequestFuture;
import com.velsatia.app.fragments.FragmentSearchBar;
import com.velsatia.app.utilities.AutoEventsHelper;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.notification.GCMHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeywordAutoCompleteDataSyncIntentService extends JobIntentService {
    /**
     * Volatile, so isRunning called from other threads sees the value written by the worker
     * thread.
     */
    private static volatile boolean running = false;

    static void enqueueIntent(Context context, Intent intent) {
        // All work for this service uses job id 1001, because JobIntentService expects one id per
        // service class. Queued intents are handled one at a time.
        enqueueWork(context, KeywordAutoCompleteDataSyncIntentService.class, 1001, intent);
    }

    public static boolean isRunning() {
        return running;
    }

    public static void enqueueSync(Context context) {
        final Intent intent = new Intent(context, KeywordAutoCompleteDataSyncIntentService.class);
        intent.setAction("com.velsatia.app.auto_complete.action.SYNC");
        enqueueIntent(context, intent);
    }

    public static void enqueueLoad(Context context) {
        Intent intent = new Intent(context, KeywordAutoCompleteDataSyncIntentService.class);
        intent.setAction("com.velsatia.app.auto_complete.keyword.action.LOAD");
        enqueueIntent(context, intent);
    }

    /**
     * Decides which work, if any, is due. A table at data version 0 gets LOAD. Otherwise CLEAR is
     * queued only when the app version or the current country code differs from what was recorded
     * at the last load. For example, a recorded app version of 40 with the app now at 41 queues
     * CLEAR, while equal versions and equal codes queue nothing.
     */
    public static void enqueueDataCheck(Context context) {
        final Intent intent = new Intent(context, KeywordAutoCompleteDataSyncIntentService.class);
        int notUpdatedAppVersion = GCMHelper.getAppVersion(context);

        if (CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteDBVersion", 0) == 0) {
            intent.setAction("com.velsatia.app.auto_complete.keyword.action.LOAD");
            // Recorded now so a later check compares against the app version this load belongs to;
            // loadFromAssets records it again when it runs.
            CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", notUpdatedAppVersion);
        } else {

            boolean isFirstTimeLaunch = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);

            String countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "+91");

            // On first launch the IP-based code is used instead of the stored one. clearKeywords
            // and loadFromAssets make the same choice, so all three agree.
            if (isFirstTimeLaunch)
                countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", "+91");


            String autoCompleteCc = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrAutoCompleteCc", "+91");

            int lastUpdatedAppVersion = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", 0);
            if (lastUpdatedAppVersion != notUpdatedAppVersion || !autoCompleteCc.equals(countryCode))
                intent.setAction("com.velsatia.app.auto_complete.keyword.action.CLEAR");
            else
                return;
        }

        enqueueIntent(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        running = true;
        final String action = intent.getAction();
        if ("com.velsatia.app.auto_complete.action.SYNC".equals(action)) {
            syncFromServer();
        } else if ("com.velsatia.app.auto_complete.keyword.action.LOAD".equals(action)) {
            loadFromAssets();
        } else if ("com.velsatia.app.auto_complete.keyword.action.CLEAR".equals(action)) {
            clearKeywords();
        } else {
            // Unknown actions do nothing and only clear the flag.
            running = false;
        }
    }

    private void clearKeywords() {

        boolean isFirstTimeLaunch = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);

        String countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "+91");

        if (isFirstTimeLaunch)
            countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", "+91");


        String autoCompleteCc = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrAutoCompleteCc", "+91");

        int notUpdatedAppVersion = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", 0);
        int updatedAppVersion = GCMHelper.getAppVersion(this);

        // Rechecks the same condition enqueueDataCheck used, because preferences may have changed
        // between enqueueing and handling. If nothing changed, nothing is cleared.
        if (notUpdatedAppVersion == updatedAppVersion && autoCompleteCc.equals(countryCode)) {
            running = false;
            return;
        }

        // If the delete fails, the preferences stay as they were, so the next data check queues
        // CLEAR again.
        if (!KeywordAutoCompleteDB.clearAll()) {
            running = false;
            return;
        }

        CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", updatedAppVersion);
        CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteSyncCount", 0);
        // Resetting the data version to 0 is what lets loadFromAssets proceed, since it returns at
        // once for any other value.
        CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteDBVersion", 0);

        loadFromAssets();
    }

    private void syncFromServer() {
        int currentVersion = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteDBVersion", 0);

        // Version 0 means no data set is loaded yet, so there is nothing to ask changes against;
        // the asset load must come first.
        if (currentVersion == 0) {
            running = false;
            return;
        }

        RequestFuture<JSONObject> getSuggestionFuture;

        getSuggestionFuture = ApiHelper.fetchAutoCompleteChanges(currentVersion);

        JSONObject result;
        // A null future skips the fetch but still removes the keyword update event below.
        if (getSuggestionFuture != null) {
            try {
                // Blocks this worker thread until the request completes. A failed request, or a
                // database failure that applyServerChanges rethrows as ExecutionException, returns
                // before the event is removed and leaves the stored version unchanged, so a later
                // sync asks for the same changes.
                result = getSuggestionFuture.get();
                applyServerChanges(result);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                running = false;
                return;
            }
        }
        AutoEventsHelper.removeEventByType(AutoEventsHelper.EVENT_UPDATE_KEYWORDS);
        running = false;
    }

    /**
     * Applies one change set in order: deletions, additions, weight updates, then the new version.
     * All required keys are read before any write, so a set missing deletion, addition or version
     * changes nothing. A malformed entry inside a list stops the work after earlier chunks are
     * committed, and the new version is not stored.
     */
    private void applyServerChanges(JSONObject jsonObject) throws ExecutionException {
        try {
            String jsonDeletion = jsonObject.getString("deletion");
            JSONArray jsonAddition = jsonObject.getJSONArray("addition");
            JSONArray jsonUpdates;
            if (jsonObject.has("updates")) {
                jsonUpdates = jsonObject.getJSONArray("updates");
            } else {
                jsonUpdates = new JSONArray();
            }
            int newVersion = jsonObject.getInt("version");

            int count;

            // An empty or "[]" deletion value is skipped. Anything else goes to deleteByIds, and
            // the stored tally drops by the number of ids sent, not the number of rows removed.
            if (!jsonDeletion.trim().isEmpty() && !jsonDeletion.trim().equals("[]")) {
                count = KeywordAutoCompleteDB.deleteByIds(jsonDeletion);
                if (count < 0) {
                    throw new ExecutionException(new Exception("transaction failed"));
                } else {
                    int totalSyncCount = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0);
                    CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteSyncCount", totalSyncCount - count);
                }
            }

            // additions are inserted in chunks of 100 until the stored count passes 30000
            for(int i = 0, j = 0; i < jsonAddition.length() &&
                    CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0) <=
                                30000; i += j){

                // j ends at the chunk size, so i advances by that amount; 250 additions give
                // chunks of 100, 100 and 50. The cap is read only before each chunk, so a tally of
                // 29950 still admits a full chunk and can reach 30050.
                List<KeywordAutoCompleteModel> models = new ArrayList<>();

                for(j = 0; i + j < jsonAddition.length() && j < 100; j++){
                    JSONObject obj = jsonAddition.getJSONObject(i + j);
                    KeywordAutoCompleteModel model = new KeywordAutoCompleteModel();

                    model.setkId(obj.getString("kid"));
                    model.setKeyword(obj.getString("kname"));
                    model.setCategoryID(Integer.parseInt(obj.getString("cid")));
                    model.setCategory(obj.getString("cname"));
                    model.setWeight(Integer.parseInt(obj.getString("weight")));

                    models.add(model);
                }

                // Each chunk commits on its own, so a failure in a later chunk keeps the earlier
                // ones.
                count = KeywordAutoCompleteDB.insertAll(models);
                if (count < 0) {
                    throw new ExecutionException(new Exception("transaction failed"));
                } else {
                    int totalSyncCount = CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0);
                    CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteSyncCount", totalSyncCount + count);
                }
            }

            // Weight updates use the same 100-item chunks but have no cap. They leave the tally
            // alone because they add no rows.
            for(int i = 0, j = 0; i < jsonUpdates.length(); i += j){

                List<KeywordAutoCompleteModel> models = new ArrayList<>();

                for(j = 0; i + j < jsonUpdates.length() && j < 100; j++){
                    JSONObject obj = jsonUpdates.getJSONObject(i + j);
                    KeywordAutoCompleteModel model = new KeywordAutoCompleteModel();

                    model.setkId(obj.getString("kid"));
                    model.setWeight(Integer.parseInt(obj.getString("weight")));

                    models.add(model);
                }

                count = KeywordAutoCompleteDB.updateWeights(models);
                if (count < 0) {
                    throw new ExecutionException(new Exception("transaction failed"));
                }
            }

            // Stored only after all three steps succeed. It is the version the next syncFromServer
            // passes to the fetch.
            CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteDBVersion", newVersion);

            // Replaces the running tally with the real row count, correcting drift from ignored
            // duplicate inserts and from deletes of absent ids. If the count query fails, -1 is
            // stored.
            int totalSyncCount = KeywordAutoCompleteDB.getRowCount();
            CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteSyncCount", totalSyncCount);

            // Asks the search bar to reload its suggestions now that the table has changed.
            FragmentSearchBar.requestSuggestionRefresh();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadFromAssets() {

        // Loads only into an empty data set; a nonzero version means data is already present.
        if (CustomSaltEncryptedPreferenceHelper.getPref().getInt("mStrPrefKeyIntAutoCompleteDBVersion", 0) != 0) {
            running = false;
            return;
        }

        CustomSaltEncryptedPreferenceHelper.putInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", GCMHelper.getAppVersion(this));

        boolean isFirstTimeLaunch = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);

        String countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "+91");

        if (isFirstTimeLaunch)
            countryCode = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", "+91");


        // Records the country code this data set is built for; enqueueDataCheck and clearKeywords
        // compare against it.
        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrAutoCompleteCc", countryCode);

        String fileName = "keywords_list_91.json.zip";

        // The code is normalized by trimming and removing plus signs and spaces, so "+91" and "+
        // 91" both pick the 91 file. Every other code picks the other bundled file.
        if (!countryCode.trim().replace("+", "").replace(" ", "").equals("91")) {
            fileName = "keywords_list_1.json.zip";
        }

        AssetManager assetManager = getApplicationContext().getAssets();
        try {
            InputStream inputStream = assetManager.open(fileName);

            ZipInputStream zin = new ZipInputStream(inputStream);
            StringBuilder jsonStrBuff = new StringBuilder();
            ByteArrayOutputStream byteBuff = new ByteArrayOutputStream();

            int size = 1024;
            byte[] buffer = new byte[size];
            // Only the first zip entry is read. If there is no entry, the text stays empty and the
            // JSON parse below throws; that exception is caught.
            if (zin.getNextEntry() != null) {
                int len;
                // read returns -1 at the end of the entry, which ends the loop. Bytes are gathered
                // before decoding, so multi-byte UTF-8 characters split across reads stay intact.
                while ((len = zin.read(buffer, 0, buffer.length)) >= 0) {
                    byteBuff.write(buffer, 0, len);
                }
                jsonStrBuff.append(byteBuff.toString("UTF-8"));
            }
            zin.close();

            JSONObject jsonObject = new JSONObject(jsonStrBuff.toString());

            // The asset has the same layout as a server change set, so it is applied the same way
            // and leaves the table at the asset's version.
            applyServerChanges(jsonObject);

        } catch (JSONException | IOException | ExecutionException e) {
            e.printStackTrace();
        }

        // Brings the freshly loaded data up to date at once. If the asset failed, the version is
        // still 0, so this returns without fetching.
        syncFromServer();

        running = false;
    }
}
