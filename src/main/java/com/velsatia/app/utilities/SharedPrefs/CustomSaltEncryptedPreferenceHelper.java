/*
 * Keeps app preferences in an encrypted SharedPreferences store and moves known keys into it from
 * older stores. init opens the store with a key derived from fixed strings, and falls back to the
 * "encryptedPrefs" store if key derivation fails. upgradeStorage needs init first. It may step
 * down further, to the plain default preferences, when reading the version fails, and then runs
 * versioned migrations that move keys out of an older store into the active one. The active store
 * and its mode are static and shared. Each put and remove method writes to it synchronously and
 * logs exceptions to Crashlytics instead of throwing.
 */
package com.velsatia.app.utilities.SharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Utils;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

public class CustomSaltEncryptedPreferenceHelper {

    /**
     * Records which store prefs points at. The mode only moves downward, from
     * CUSTOM_SALT_ENCRYPTED to ENCRYPTED to NON_ENCRYPTED, as opening or reading a store fails.
     */
    enum EncryptionMode { NON_ENCRYPTED, ENCRYPTED, CUSTOM_SALT_ENCRYPTED };
    private static EncryptionMode mode;
    /**
     * Null until init runs. Before then, getPref returns null and the put methods catch the
     * resulting exception and return false.
     */
    private static SharedPreferences prefs;
    /**
     * Passed to SecurePreferences at each place the "encryptedPrefs" store is opened, so every
     * opening uses identical arguments.
     */
    private static final String salt = null;

    public static void init(Context context) {
        try {
            // Key derivation from the same fixed inputs yields the same key on every launch, so
            // the "customSaltEncryptedPrefs" file stays readable across restarts.
            prefs = new com.securepreferences.SecurePreferences(context, com.tozny.crypto.android.AesCbcWithIntegrity.generateKeyFromPassword("com.velsatia.app", "PREFS_PASSWORD_PLACEHOLDER"), "customSaltEncryptedPrefs");
            mode = EncryptionMode.CUSTOM_SALT_ENCRYPTED;
        } catch (GeneralSecurityException e) {
            prefs = new com.securepreferences.SecurePreferences(context, salt, "encryptedPrefs");
            mode = EncryptionMode.ENCRYPTED;
            GACustomVariables customVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(customVariables, "");
            GATracker.logCustomAnswersEvent("DEV", "CANT_USE_ENCRYPTED_PREFS_WITH_CUSTOM_SALT", customVariables);
        }
    }

    /**
     * Reads the stored schema version from the active store, stepping the mode down on a
     * ClassCastException, then runs each migration from that version onward. Only
     * ClassCastException is caught, so calling this before init throws a NullPointerException.
     */
    public static void upgradeStorage() {
        GACustomVariables variables = null;
        // Stays 0 when the version key is absent, so a store with no recorded version runs both
        // migrations.
        int storedPrefVersion = 0;
        try {
             if (prefs.contains("mStrPrefKeyStrEncryptedPrefVersion")) {
                 storedPrefVersion = prefs.getInt("mStrPrefKeyStrEncryptedPrefVersion", 0);
             }
        } catch (ClassCastException e) {
            variables = new GACustomVariables();
            Utils.fillAnalyticsVariables(variables, "");
                // From ENCRYPTED the only step left is the plain default file. Returning here
                // skips all migrations.
                if (mode == EncryptionMode.ENCRYPTED) { // We have used some encrypted prefs without custom salt
                    prefs = SharedPrefrenceHelper.getPref();
                    mode = EncryptionMode.NON_ENCRYPTED;
                    GATracker.logCustomAnswersEvent("DEV", "CANT_USE_ENCRYPTED_PREFS", variables);
                    return;
                } else if (mode == EncryptionMode.CUSTOM_SALT_ENCRYPTED) {
                    prefs = new com.securepreferences.SecurePreferences(BaseApplication.getInstance(), salt, "encryptedPrefs");
                    mode = EncryptionMode.ENCRYPTED;
                    try {
                        if (prefs.contains("mStrPrefKeyStrEncryptedPrefVersion")) {
                            storedPrefVersion = prefs.getInt("mStrPrefKeyStrEncryptedPrefVersion", 0);
                        }
                        GATracker.logCustomAnswersEvent("DEV", "CANT_USE_ENCRYPTED_PREFS_WITH_CUSTOM_SALT", variables);
                    }
                    catch (ClassCastException e1) {
                        prefs = SharedPrefrenceHelper.getPref();
                        mode = EncryptionMode.NON_ENCRYPTED;
                        GATracker.logCustomAnswersEvent("DEV", "CANT_USE_ENCRYPTED_PREFS", variables);
                        return; // no more attempts made to encrypt the shared prefs
                    }
                } else { // our prefs are already in regular form
                    // When the mode is already NON_ENCRYPTED, the version is reset so migrations
                    // run from 0.
                    storedPrefVersion = 0;
                }
        }

        // Case 0 has no break, so it falls into case 1. Version 0 runs migrateToVersion1 and then
        // migrateToVersion2, version 1 runs only migrateToVersion2, and 2 or any other value does
        // nothing.
        switch (storedPrefVersion) {
            case 0:
                SharedPreferences sPrefs = selectPrefsForVersion(0);
                // migrateToVersion1 commits only at its end. A ClassCastException thrown while
                // reading a key therefore leaves both stores untouched, and the whole migration is
                // retried from the plain default file.
                try {
                    migrateToVersion1(sPrefs);
                } catch (ClassCastException e1) {
                    e1.printStackTrace();
                    migrateToVersion1(SharedPrefrenceHelper.getPref());
                }
            case 1:
                sPrefs = selectPrefsForVersion(1);
                try {
                    migrateToVersion2(sPrefs);
                } catch (ClassCastException e1) {
                    e1.printStackTrace();
                    migrateToVersion2(SharedPrefrenceHelper.getPref());
                }
                break;
            default:
                return;
        }
    }

    /**
     * Picks the store that a migration to version + 1 reads from. It uses the "encryptedPrefs"
     * store only when that store's own recorded version is at least version + 1; otherwise it uses
     * the plain default file. Example: for version 0, an "encryptedPrefs" store recording 1 is
     * used, while one recording 0, or nothing, yields the default file.
     */
    private static SharedPreferences selectPrefsForVersion(int version) {
        int storedPrefVersion = 0;

        SharedPreferences sPrefs = new com.securepreferences.SecurePreferences(BaseApplication.getInstance(), salt, "encryptedPrefs");
        try {
            storedPrefVersion = sPrefs.contains("mStrPrefKeyStrEncryptedPrefVersion") ? sPrefs.getInt("mStrPrefKeyStrEncryptedPrefVersion", 0) : 0;
            if (storedPrefVersion < version + 1) {
                sPrefs = SharedPrefrenceHelper.getPref();
            }
        } catch (ClassCastException e1) {
            sPrefs = SharedPrefrenceHelper.getPref();
        }

        return sPrefs;
    }

    /**
     * Returns the store chosen by init, which upgradeStorage may later replace. A reference
     * fetched earlier may point at a store that is no longer the active one.
     */
    public static SharedPreferences getPref() {
        return prefs;
    }

    /**
     * Copies each listed key present in sPrefs into the active store with the same type, removes
     * it from sPrefs, and stamps the active store with version 1. Keys absent from sPrefs are
     * skipped, so a missing key is never written with a default.
     */
    public static void migrateToVersion1(SharedPreferences sPrefs) {
        SharedPreferences.Editor customSaltEncryptedprefs_editor = prefs.edit();
        SharedPreferences.Editor encryptedPrefs_editor = sPrefs.edit();

        if (sPrefs.contains("SC_INSTALL_REFERRER")) {
            customSaltEncryptedprefs_editor.putString("SC_INSTALL_REFERRER", sPrefs.getString("SC_INSTALL_REFERRER", ""));
            encryptedPrefs_editor.remove("SC_INSTALL_REFERRER");
        }
        if (sPrefs.contains("SC_VERIFY_CODES")) {
            customSaltEncryptedprefs_editor.putString("SC_VERIFY_CODES", sPrefs.getString("SC_VERIFY_CODES", ""));
            encryptedPrefs_editor.remove("SC_VERIFY_CODES");
        }
        if (sPrefs.contains("Uuid")) {
            customSaltEncryptedprefs_editor.putString("Uuid", sPrefs.getString("Uuid", ""));
            encryptedPrefs_editor.remove("Uuid");
        }
        if (sPrefs.contains("HasGcmIdBeenSentToServerSuccessfully")) {
            customSaltEncryptedprefs_editor.putBoolean("HasGcmIdBeenSentToServerSuccessfully", sPrefs.getBoolean("HasGcmIdBeenSentToServerSuccessfully", false));
            encryptedPrefs_editor.remove("HasGcmIdBeenSentToServerSuccessfully");
        }
        if (sPrefs.contains("number")) {
            customSaltEncryptedprefs_editor.putString("number", sPrefs.getString("number", ""));
            encryptedPrefs_editor.remove("number");
        }
        if (sPrefs.contains("countrycode")) {
            customSaltEncryptedprefs_editor.putString("countrycode", sPrefs.getString("countrycode", ""));
            encryptedPrefs_editor.remove("countrycode");
        }
        if (sPrefs.contains("verification_code")) {
            customSaltEncryptedprefs_editor.putString("verification_code", sPrefs.getString("verification_code", ""));
            encryptedPrefs_editor.remove("verification_code");
        }
        if (sPrefs.contains("registration_id")) {
            customSaltEncryptedprefs_editor.putString("registration_id", sPrefs.getString("registration_id", ""));
            encryptedPrefs_editor.remove("registration_id");
        }
        if (sPrefs.contains("appVersion")) {
            customSaltEncryptedprefs_editor.putInt("appVersion", sPrefs.getInt("appVersion", Integer.MIN_VALUE));
            encryptedPrefs_editor.remove("appVersion");
        }
        if (sPrefs.contains("mStrPrefKeyIntAutoCompleteDBVersion")) {
            customSaltEncryptedprefs_editor.putInt("mStrPrefKeyIntAutoCompleteDBVersion", sPrefs.getInt("mStrPrefKeyIntAutoCompleteDBVersion", 0));
            encryptedPrefs_editor.remove("mStrPrefKeyIntAutoCompleteDBVersion");
        }
        if (sPrefs.contains("mStrPrefKeyIntAutoCompleteSyncCount")) {
            customSaltEncryptedprefs_editor.putInt("mStrPrefKeyIntAutoCompleteSyncCount", sPrefs.getInt("mStrPrefKeyIntAutoCompleteSyncCount", 0));
            encryptedPrefs_editor.remove("mStrPrefKeyIntAutoCompleteSyncCount");
        }
        if (sPrefs.contains("mStrPrefKeyIntAutoCompleteDBClearAppVersion")) {
            customSaltEncryptedprefs_editor.putInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", sPrefs.getInt("mStrPrefKeyIntAutoCompleteDBClearAppVersion", 0));
            encryptedPrefs_editor.remove("mStrPrefKeyIntAutoCompleteDBClearAppVersion");
        }
        if (sPrefs.contains("mStrPrefKeyStrAutoCompleteCc")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyStrAutoCompleteCc", sPrefs.getString("mStrPrefKeyStrAutoCompleteCc", "+91"));
            encryptedPrefs_editor.remove("mStrPrefKeyStrAutoCompleteCc");
        }
        if (sPrefs.contains("mStrPrefKeyStrIpBasedCc")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyStrIpBasedCc", sPrefs.getString("mStrPrefKeyStrIpBasedCc", "+91"));
            encryptedPrefs_editor.remove("mStrPrefKeyStrIpBasedCc");
        }
        if (sPrefs.contains("mStrPrefKeyStrIpBasedCName")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyStrIpBasedCName", sPrefs.getString("mStrPrefKeyStrIpBasedCName", "India"));
            encryptedPrefs_editor.remove("mStrPrefKeyStrIpBasedCName");
        }
        if (sPrefs.contains("mStrPrefKeyIntCategoryDBClearAppVersion")) {
            customSaltEncryptedprefs_editor.putInt("mStrPrefKeyIntCategoryDBClearAppVersion", sPrefs.getInt("mStrPrefKeyIntCategoryDBClearAppVersion", 0));
            encryptedPrefs_editor.remove("mStrPrefKeyIntCategoryDBClearAppVersion");
        }
        if (sPrefs.contains("mStrPrefKeyLongDeletePicsSyncTimeStamp")) {
            customSaltEncryptedprefs_editor.putLong("mStrPrefKeyLongDeletePicsSyncTimeStamp", sPrefs.getLong("mStrPrefKeyLongDeletePicsSyncTimeStamp", 0));
            encryptedPrefs_editor.remove("mStrPrefKeyLongDeletePicsSyncTimeStamp");
        }
        if (sPrefs.contains("mStrPrefKeyLongAutoInitTimeStamp")) {
            customSaltEncryptedprefs_editor.putLong("mStrPrefKeyLongAutoInitTimeStamp", sPrefs.getLong("mStrPrefKeyLongAutoInitTimeStamp", 0));
            encryptedPrefs_editor.remove("mStrPrefKeyLongAutoInitTimeStamp");
        }
        if (sPrefs.contains("mStrPrefKeyStrSetAutoEventsToBeHandled")) {
            customSaltEncryptedprefs_editor.putStringSet("mStrPrefKeyStrSetAutoEventsToBeHandled", sPrefs.getStringSet("mStrPrefKeyStrSetAutoEventsToBeHandled", new HashSet<String>()));
            encryptedPrefs_editor.remove("mStrPrefKeyStrSetAutoEventsToBeHandled");
        }
        if (sPrefs.contains("mStrPrefKeyLongTimeStampAppUpdateDialogShown")) {
            customSaltEncryptedprefs_editor.putLong("mStrPrefKeyLongTimeStampAppUpdateDialogShown", sPrefs.getLong("mStrPrefKeyLongTimeStampAppUpdateDialogShown", -1));
            encryptedPrefs_editor.remove("mStrPrefKeyLongTimeStampAppUpdateDialogShown");
        }
        if (sPrefs.contains("mStrPrefKeyStrUserName")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyStrUserName", sPrefs.getString("mStrPrefKeyStrUserName", ""));
            encryptedPrefs_editor.remove("mStrPrefKeyStrUserName");
        }
        if (sPrefs.contains("mStrPrefKeyBoolShouldLogPersonalisationData")) {
            customSaltEncryptedprefs_editor.putBoolean("mStrPrefKeyBoolShouldLogPersonalisationData", sPrefs.getBoolean("mStrPrefKeyBoolShouldLogPersonalisationData", false));
            encryptedPrefs_editor.remove("mStrPrefKeyBoolShouldLogPersonalisationData");
        }
        if (sPrefs.contains("mStrPrefKeyTempRegName")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyTempRegName", sPrefs.getString("mStrPrefKeyTempRegName", ""));
            encryptedPrefs_editor.remove("mStrPrefKeyTempRegName");
        }
        if (sPrefs.contains("mStrPrefKeyTempRegPhoneNo")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyTempRegPhoneNo", sPrefs.getString("mStrPrefKeyTempRegPhoneNo", ""));
            encryptedPrefs_editor.remove("mStrPrefKeyTempRegPhoneNo");
        }
        if (sPrefs.contains("mStrPrefKeyTempRegCc")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyTempRegCc", sPrefs.getString("mStrPrefKeyTempRegCc", "+91"));
            encryptedPrefs_editor.remove("mStrPrefKeyTempRegCc");
        }
        if (sPrefs.contains("mStrPrefKeyTempRefCn")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyTempRefCn", sPrefs.getString("mStrPrefKeyTempRefCn", "India"));
            encryptedPrefs_editor.remove("mStrPrefKeyTempRefCn");
        }
        if (sPrefs.contains("mStrPrefKeyTempUuid")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyTempUuid", sPrefs.getString("mStrPrefKeyTempUuid", ""));
            encryptedPrefs_editor.remove("mStrPrefKeyTempUuid");
        }
        if (sPrefs.contains("mStrPrefKeyTempRegBoolShouldFetchPrefillValuesFromPrefs")) {
            customSaltEncryptedprefs_editor.putBoolean("mStrPrefKeyTempRegBoolShouldFetchPrefillValuesFromPrefs", sPrefs.getBoolean("mStrPrefKeyTempRegBoolShouldFetchPrefillValuesFromPrefs", true));
            encryptedPrefs_editor.remove("mStrPrefKeyTempRegBoolShouldFetchPrefillValuesFromPrefs");
        }
        if (sPrefs.contains("mStrPrefKeyStrInstallRefValue")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyStrInstallRefValue", sPrefs.getString("mStrPrefKeyStrInstallRefValue", ""));
            encryptedPrefs_editor.remove("mStrPrefKeyStrInstallRefValue");
        }
        if (sPrefs.contains("isFirstTimeLaunch")) {
            customSaltEncryptedprefs_editor.putBoolean("isFirstTimeLaunch", sPrefs.getBoolean("isFirstTimeLaunch", true));
            encryptedPrefs_editor.remove("isFirstTimeLaunch");
        }
        if (sPrefs.contains("intro_done")) {
            customSaltEncryptedprefs_editor.putBoolean("intro_done", sPrefs.getBoolean("intro_done", false));
            encryptedPrefs_editor.remove("intro_done");
        }

        // The version goes only to the active store, which is where upgradeStorage reads it on the
        // next call.
        customSaltEncryptedprefs_editor.putInt("mStrPrefKeyStrEncryptedPrefVersion", 1);
        // The destination is committed before the source removals. If the process stops in
        // between, the keys exist in both stores rather than in neither.
        customSaltEncryptedprefs_editor.commit();
        encryptedPrefs_editor.commit();
    }

    /**
     * Uses the same copy, remove and stamp pattern as migrateToVersion1 for two more keys, leaving
     * version 2 in the active store.
     */
    public static void migrateToVersion2(SharedPreferences sPrefs) {
        SharedPreferences.Editor customSaltEncryptedprefs_editor = prefs.edit();
        SharedPreferences.Editor encryptedPrefs_editor = sPrefs.edit();

        if (sPrefs.contains("DeviceId")) {
            customSaltEncryptedprefs_editor.putString("DeviceId", sPrefs.getString("DeviceId", ""));
            encryptedPrefs_editor.remove("DeviceId");
        }
        if (sPrefs.contains("mStrPrefKeyStrApiKey")) {
            customSaltEncryptedprefs_editor.putString("mStrPrefKeyStrApiKey", sPrefs.getString("mStrPrefKeyStrApiKey", ""));
            encryptedPrefs_editor.remove("mStrPrefKeyStrApiKey");
        }

        customSaltEncryptedprefs_editor.putInt("mStrPrefKeyStrEncryptedPrefVersion", 2);
        customSaltEncryptedprefs_editor.commit();
        encryptedPrefs_editor.commit();
    }

    /**
     * Commits the removal only when the key exists. Any exception, including one from calling
     * before init, is logged and swallowed.
     */
    public static void remove(String key) {
        try {
            if (prefs.contains(key)) {
                prefs.edit().remove(key).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded. The method also returns
     * false when it catches an exception.
     */
    public static boolean putString(String key, String value) {
        boolean success = false;
        try {
            success = prefs.edit().putString(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return success;
    }

    /**
     * Unboxing a null value throws a NullPointerException, which is caught here, so the method
     * returns false.
     */
    public static boolean putBoolean(String key, Boolean value) {
        boolean success = false;
        try {
            success = prefs.edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return success;
    }

    public static boolean putInt(String key, int value) {
        boolean success = false;
        try {
            success = prefs.edit().putInt(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return success;
    }

    public static boolean putLong(String key, long value) {
        boolean success = false;
        try {
            success = prefs.edit().putLong(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return success;
    }

    public static boolean putStringSet(String key, Set<String> value) {
        boolean success = false;
        try {
            success = prefs.edit().putStringSet(key, value).commit();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return success;
    }
}
