/*
 * Keeps a local table of phone contacts in step with the device address book and with the server,
 * running each request as queued background work. Static start methods put an action, and for most
 * a Source name, on an Intent and enqueue it under one job id; onHandleWork then dispatches on the
 * action. Reading local contacts first prunes rows whose numbers are no longer on the device,
 * asking the server to delete them, and then adds or updates rows from phone entries changed since
 * the saved timestamp. Unsynced rows are sent to the server in chunks and then marked synced,
 * except on alarm-sourced runs, which fetch the talkers list instead. Each pass that changes data
 * ends with a local ACTION_CONTACTS_SYNCED broadcast.
 */
package com.velsatia.app.address_book;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.activeandroid.query.Delete;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.chat.archive.ChatArchiveDataProvider;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.OutDialerManager;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookSyncIntentService extends JobIntentService {

    private final static Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * Columns read for each phone row in readLocalContacts; removeDeletedContacts reads only the
     * number column through numberProjection.
     */
    private static final String[] contactProjection = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.STARRED
    };
    private static final String[] numberProjection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

    /**
     * Tells uploadUsers where a run came from; only SYNC_SOURCE_ALARM changes behaviour, switching
     * the upload to a talkers fetch.
     */
    public enum Source {
        SYNC_SOURCE_WATCHER,
        SYNC_SOURCE_ALARM,
        SYNC_SOURCE_DEFAULT
    }

    private static final String ACTION_CLEAR_AND_SYNC_ALL = "com.velsatia.app.address_book.action.ACTION_CLEAR_AND_SYNC_ALL";
    private static final String ACTION_SYNC_ALL = "com.velsatia.app.address_book.action.SYNC_ALL";
    private static final String ACTION_SYNC_SPECIFIC = "com.velsatia.app.address_book.action.SYNC_SPECIFIC";
    private static final String ACTION_SYNC_NEW = "com.velsatia.app.address_book.action.SYNC_NEW";
    private static final String ACTION_SYNC_LOCAL = "com.velsatia.app.address_book.action.SYNC_LOCAL";
    private static final String ACTION_SYNC_REMOTE = "com.velsatia.app.address_book.action.SYNC_REMOTE";

    /**
     * Holds Source.name(), which onHandleWork turns back into the enum with Source.valueOf, so the
     * value must match a constant exactly.
     */
    private static final String EXTRA_SOURCE = "con.velsatia.app.address_book.extra.SOURCE";
    private static final String EXTRA_NUMBER = "com.velsatia.app.address_book.extra.NUMBER";

    /**
     * Action of the in-app local broadcast sent by notifyContactsSynced, for listeners that need
     * to reload contact-based data.
     */
    public static final String ACTION_CONTACTS_SYNCED = "com.velsatia.app.address_book.ACTION.CONTACTS_SYNCED";

    /**
     * Static, so the missing-permission analytics event is logged at most once while this class
     * stays loaded in the process.
     */
    private static boolean permissionWarningSent = false;

    // max number of numbers per server request
    private static final int REQUEST_CHUNK_SIZE = 200;

    /**
     * JobIntentService needs the same job id for all work on one service class, so every start
     * method goes through this call with id 1000.
     */
    static void enqueueIntent(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, AddressBookSyncIntentService.class, 1000, intent);
    }

    /**
     * First trigger is now, then about every twelve hours, with inexact timing. Because the
     * PendingIntent has the same request code and target, calling this again replaces the earlier
     * alarm instead of adding a second one.
     */
    public static void scheduleAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_DAY, pIntent);
    }

    public static void startClearAndSyncAll(Context context, Source source) {
        Intent intent = new Intent(context, AddressBookSyncIntentService.class);
        intent.setAction(ACTION_CLEAR_AND_SYNC_ALL);
        intent.putExtra(EXTRA_SOURCE, source.name());
        enqueueIntent(context, intent);
    }

    public static void startSyncAll(Context context, Source source) {
        Intent intent = new Intent(context, AddressBookSyncIntentService.class);
        intent.setAction(ACTION_SYNC_ALL);
        intent.putExtra(EXTRA_SOURCE, source.name());
        enqueueIntent(context, intent);
    }

    public static void startSyncSpecific(Context context, String phoneNumber) {
        Intent intent = new Intent(context, AddressBookSyncIntentService.class);
        intent.setAction(ACTION_SYNC_SPECIFIC);
        intent.putExtra(EXTRA_NUMBER, phoneNumber);
        enqueueIntent(context, intent);
    }

    public static void startSyncNew(Context context, Source source) {
        Intent intent = new Intent(context, AddressBookSyncIntentService.class);
        intent.setAction(ACTION_SYNC_NEW);
        intent.putExtra(EXTRA_SOURCE, source.name());
        enqueueIntent(context, intent);
    }

    public static void startSyncLocal(Context context, Source source) {
        Intent intent = new Intent(context, AddressBookSyncIntentService.class);
        intent.setAction(ACTION_SYNC_LOCAL);
        intent.putExtra(EXTRA_SOURCE, source.name());
        enqueueIntent(context, intent);
    }

    public static void startSyncRemote(Context context, Source source) {
        Intent intent = new Intent(context, AddressBookSyncIntentService.class);
        intent.setAction(ACTION_SYNC_REMOTE);
        intent.putExtra(EXTRA_SOURCE, source.name());
        enqueueIntent(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Source stays null when no EXTRA_SOURCE is present, as with startSyncSpecific;
        // uploadUsers treats null like the default source. An action that matches no case does
        // nothing.
        String action = intent.getAction();
        String sourceStr = intent.getStringExtra(EXTRA_SOURCE);
        Source source = sourceStr == null ? null : Source.valueOf(sourceStr);
        switch (action) {
            case ACTION_CLEAR_AND_SYNC_ALL:
                clearAndSyncAll(source);
                break;
            case ACTION_SYNC_ALL:
                syncAllUsers(source);
                break;
            case ACTION_SYNC_SPECIFIC:
                syncSpecificNumber(intent.getStringExtra(EXTRA_NUMBER));
                break;
            case ACTION_SYNC_NEW:
                syncNewContacts(source);
                break;
            case ACTION_SYNC_LOCAL:
                syncLocalContacts();
                break;
            case ACTION_SYNC_REMOTE:
                syncRemoteContacts(source);
                break;
        }
    }

    /**
     * Marking every row unsynced first makes syncAllUsers upload the whole table again, not just
     * the new rows.
     */
    private void clearAndSyncAll(Source source) {
        AddressBookDB.markAllUnsynced();
        syncAllUsers(source);
    }

    private void syncAllUsers(Source source) {
        // Without the permission the phone is not read at all, but rows already unsynced in the
        // database are still uploaded.
        if (hasContactsPermission()) {
            removeDeletedContacts();
            readLocalContacts();
        }
        List<AddressBookModel> contacts = AddressBookDB.getNonSyncedUsers();
        uploadUsers(contacts, source);
    }

    private boolean hasContactsPermission() {
        try {
            // The double negation means true when READ_CONTACTS is granted. If the check throws,
            // the method returns true, and a later query that fails with SecurityException is
            // caught where it runs.
            return !(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            return true;
        }
    }

    private void syncSpecificNumber(String phoneNumber) {
        AddressBookDB.getContactByMobile(phoneNumber);
    }

    private void syncNewContacts(Source source) {
        if (hasContactsPermission()) {
            List<AddressBookModel> newContacts = readLocalContacts();
            uploadUsers(newContacts, source);
        }
    }

    private void syncLocalContacts() {
        if (hasContactsPermission()) {
            // Wiping the table and zeroing the local timestamp makes the next readLocalContacts
            // rebuild every row from the full phone list.
            clearLocalData();
            readLocalContacts();
        }
    }

    private void clearLocalData() {
        new Delete().from(AddressBookModel.class).execute();
        // Resets the first-remote-sync flag that uploadUsers sets to true after a successful
        // chunk.
        SharedPrefrenceHelper.putBoolean(this, "mStrPrefKeyBoolFirstRemoteSyncDone", false);
        SharedPrefrenceHelper.putLong(this, "mStrPrefKeyLongLastLocalSyncTimeStamp", 0L);
    }

    private void syncRemoteContacts(Source source) {
        List<AddressBookModel> remoteContacts = AddressBookDB.getNonSyncedUsers();
        uploadUsers(remoteContacts, source);
    }

    private void fetchSweetTalkers() {
        try {
            Future<JSONArray> future = ApiHelper.fetchTalkers();
            if (future != null) {
                JSONArray response = future.get();
                if (response != null) {
                    HomerLogger.log("Api Helper", response.toString());
                    // Each element becomes one row. The unique, REPLACE-on-conflict mobile column
                    // makes a re-fetched talker overwrite its old row instead of adding a
                    // duplicate.
                    for (int i = 0; i < response.length(); i++) {
                        SweetTalkersModel talker = new SweetTalkersModel();
                        JSONObject object = response.getJSONObject(i);
                        talker.setContactName(object.getString("name"));
                        talker.setMobile(object.getString("mobile"));
                        talker.setImageUrl(object.getString("url"));
                        // Only the text "1", with surrounding spaces trimmed, counts as active;
                        // any other value stores false.
                        talker.setActive(object.getString("isactive").trim().equals("1"));
                        talker.save();
                        long thisSyncTimeStamp = System.currentTimeMillis();
                        // Written once per element, so an empty response leaves the old value.
                        // AlarmReceiver compares this value against the half-day interval.
                        SharedPrefrenceHelper.putLong(getApplicationContext(), "mStrPrefKeyLongLastRemoteSyncTimeStamp", thisSyncTimeStamp);
                    }
                }
            }
        } catch (InterruptedException | JSONException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void uploadUsers(List<AddressBookModel> users, Source source) {
        // On alarm runs the users list is ignored and the talkers list is fetched instead.
        if (source == Source.SYNC_SOURCE_ALARM)
            fetchSweetTalkers();
        else if (users != null && !users.isEmpty()) {
            // Splits the upload into chunks of REQUEST_CHUNK_SIZE. For example, 450 users give
            // offsets 0, 200 and 400, which send 200, 200 and 50 numbers. Each number is followed
            // by a comma, so the data string ends with one.
            for (int offset = 0; offset < users.size(); offset += REQUEST_CHUNK_SIZE) {
                StringBuilder numbers = new StringBuilder();
                for (int i = offset; i < offset + REQUEST_CHUNK_SIZE && i < users.size(); ++i) {
                    numbers.append(users.get(i).getMobile()).append(",");
                }
                try {
                    Future<JSONObject> future = ApiHelper.syncAddressBook(new JSONObject().put("data", numbers.toString()), ApiHelper.AddressBookRemoteSyncCallType.ADD);
                    if (future == null) {
                        // A null future ends the whole upload, so later chunks are not sent and
                        // stay unsynced.
                        return;
                    }
                    JSONObject response = future.get();
                    if (response.has("numbers")) {
                        String[] approvedNumbers = response.getString("numbers").split(",");
                        for (String number : approvedNumbers) {
                            AddressBookDB.getContactByMobile(number.trim());
                        }
                    }
                    // Every user in this chunk is marked synced once a response arrives, whether
                    // or not its number appears in the approved list.
                    for (int i = offset; i < offset + REQUEST_CHUNK_SIZE && i < users.size(); ++i) {
                        AddressBookDB.setSynced(users.get(i).getMobile());
                    }
                    SharedPrefrenceHelper.putBoolean(this, "mStrPrefKeyBoolFirstRemoteSyncDone", true);
                } catch (JSONException | InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
                // Runs after each chunk, including one that failed with a caught exception; users
                // in a failed chunk keep their unsynced state for a later run.
                notifyContactsSynced();
            }
        }
    }

    /**
     * Returns only the rows created on this pass, or null if the query is unavailable or fails.
     * Rows that already exist are updated in place but not returned.
     */
    private List<AddressBookModel> readLocalContacts() {
        OutDialerManager.loadOutDialers(this);
        removeDeletedContacts();

        boolean updated = false;
        // data1 is the column that holds the phone number for Phone rows, so rows without a number
        // are skipped.
        String filter = "data1 IS NOT NULL";

        long newTimestamp = 0;
        // On newer SDKs only rows updated after the saved timestamp are read; a saved value of 0,
        // as set by clearLocalData, reads every row. On SDK 17 and below newTimestamp stays 0, so
        // every later read scans the whole list.
        if (Build.VERSION.SDK_INT > 17) {
            newTimestamp = System.currentTimeMillis();
            filter += " AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " > " + (SharedPrefrenceHelper.getDefaultPrefs(getApplicationContext()).getLong("mStrPrefKeyLongLastLocalSyncTimeStamp", 0));
        }

        Cursor c;
        try {
            c = getApplicationContext().getContentResolver().query(phoneContentUri, contactProjection, filter,
                    null, ContactsContract.CommonDataKinds.Phone.STARRED + " DESC");
            if (c == null)
                return null;
        }
        catch (SecurityException ex){
            reportMissingPermission();
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }
        // Indexes existing rows by their stored normalized number so each phone row can be matched
        // in constant time.
        List<AddressBookModel> localContacts = AddressBookDB.getAllUsers();
        HashMap<String, AddressBookModel> localMap = new HashMap<>();
        for (AddressBookModel model : localContacts) {
            localMap.put(model.getMobile(), model);
        }

        List<AddressBookModel> newContacts = new ArrayList<>();
        String countrycode = CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "");
        while (c.moveToNext()) {
            // Numbers are normalized with the saved country code, which defaults to empty, so they
            // match the keys stored by earlier passes.
            String number = Utils.normalizeNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), countrycode);
            AddressBookModel contact = localMap.get(number);
            boolean localChanged = false;
            if (contact == null) {
                contact = new AddressBookModel();
                contact.setVelsaTiaUser(false);
                newContacts.add(contact);
                updated = localChanged = true;
                contact.setMobile(number);
                contact.setSynced(false);
            }
            String resolvedName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            if (contact.getContactName() == null || !contact.getContactName().equals(resolvedName)) {
                contact.setContactName(resolvedName);
                localChanged = updated = true;
            }
            String lookup = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
            if (contact.getLookup() == null || !contact.getLookup().equals(lookup)) {
                contact.setLookup(lookup);
                localChanged = updated = true;
            }
            boolean starred = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) > 0;
            if (contact.isStarred() != starred) {
                contact.setStarred(starred);
                localChanged = updated = true;
            }
            // A row is saved only when at least one field differs from what is stored. updated
            // records whether any row changed on this pass, which decides the broadcast below.
            if (localChanged)
                contact.save();
        }
        c.close();
        // Saved only after the cursor has been fully read, so a query that fails keeps the old
        // timestamp and the same rows are tried again.
        SharedPrefrenceHelper.putLong(getApplicationContext(), "mStrPrefKeyLongLastLocalSyncTimeStamp", newTimestamp);
        OutDialerManager.clear();
        if (updated)
            notifyContactsSynced();
        return newContacts;
    }

    private void removeDeletedContacts()
    {
        Cursor c;
        try {
            c = getApplicationContext().getContentResolver().query(phoneContentUri, numberProjection, "data1 IS NOT NULL",
                    null, null);
            if (c == null)
                return;
        }
        catch (SecurityException ex){
            reportMissingPermission();
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
            return;
        }
        // Collects every number now on the phone; any stored row whose mobile is not in this set
        // is a deletion candidate.
        HashSet<String> normalizedNumbers = new HashSet<>();
        String countrycode = CustomSaltEncryptedPreferenceHelper.getPref().getString("countrycode", "");
        while (c.moveToNext()) {
            String number = Utils.normalizeNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), countrycode);
            normalizedNumbers.add(number);
        }
        c.close();
        List<AddressBookModel> localContacts = AddressBookDB.getAllUsers();
        StringBuilder toDelete = new StringBuilder();
        List<AddressBookModel> deleteMap = new ArrayList<>();
        for (AddressBookModel contact : localContacts) {
            if (!normalizedNumbers.contains(contact.getMobile())) {
                deleteMap.add(contact);
                // Rows with blank numbers are still deleted locally but are left out of the server
                // request.
                if (!contact.getMobile().trim().isEmpty()) {
                    toDelete.append(contact.getMobile()).append(",");
                }
            }
        }
        if (!deleteMap.isEmpty()) {
            try {
                JSONObject response = null;
                // The server is called only when at least one non-blank number is being deleted.
                if (!toDelete.toString().trim().isEmpty()) {
                    Future<JSONObject> future = ApiHelper.syncAddressBook(new JSONObject().put("data", toDelete.toString()), ApiHelper.AddressBookRemoteSyncCallType.DELETE);
                    if (future == null) return;
                    response = future.get();
                }
                if (toDelete.toString().trim().isEmpty() || response != null && response.has("success")) { // with only blank numbers the contacts are removed locally without a server call
                    for (AddressBookModel contact : deleteMap) {
                        contact.delete();
                    }
                }
                // Sent even when the server reply lacks success and nothing was deleted locally.
                notifyContactsSynced();
            } catch (JSONException | InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when a contacts query throws SecurityException; logs the analytics event only the
     * first time.
     */
    public static void reportMissingPermission()
    {
        if (!permissionWarningSent)
        {
            permissionWarningSent = true;

            GACustomVariables answers = new GACustomVariables();
            Utils.fillAnalyticsVariables(answers, "");
            GATracker.logCustomAnswersEvent("DEV",
                    "NO_CONTACT_PERMISSION",
                    answers);
        }
    }

    private void notifyContactsSynced()
    {
        // Clears the chat archive caches before broadcasting, so listeners do not read data cached
        // before the sync.
        ChatArchiveDataProvider.clearCaches();

        Intent intent = new Intent();
        intent.setAction(ACTION_CONTACTS_SYNCED);
        LocalBroadcastManager.getInstance(BaseApplication.getInstance()).sendBroadcast(intent);
    }
}
