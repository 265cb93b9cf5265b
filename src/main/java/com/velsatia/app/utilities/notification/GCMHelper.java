/*
 * Keeps one device registration with Google Cloud Messaging and reports it to the app's server.
 * registerGcm takes a static busy flag, checks Play Services, and then either registers on a
 * background AsyncTask or goes straight to sendRegIdToServer. The flag stays set across that
 * asynchronous work and is cleared only on a terminal path: no Play Services, nothing to send, or
 * a server callback. The registration ID, the app version it was stored under and a "sent to
 * server" flag live in the encrypted preferences, and they decide whether a new registration or
 * upload is needed.
 */
package com.velsatia.app.utilities.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.api.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lazily created singleton holds the current GoogleCloudMessaging client and registration ID,
 * while the locking and server calls are static and read the ID through getInstance.
 */
public class GCMHelper {


    /**
     * Set from storage by registerGcm or from a fresh register call; sendRegIdToServer reads it,
     * so it must be set before that runs.
     */
    private String regId;
    private GoogleCloudMessaging gcm;

    public void setGcm(GoogleCloudMessaging gcm) {
        this.gcm = gcm;
    }

    public GoogleCloudMessaging getGcm() {
        return gcm;
    }

    public void setRegID(String regId) {
        this.regId = regId;
    }

    public String getRegID() {
        return this.regId;
    }


    private GCMHelper(){}

    private static GCMHelper instance;

    public static GCMHelper getInstance(){
        if(instance == null){
            instance = new GCMHelper();
        }
        return instance;
    }


    //not synchro-ed mutex is ok, because modified only inside synchro block
    public static volatile boolean busy = false;
    public static final Object lock = new Object();


    /**
     * forceReload makes it register with GCM again even when a stored ID for the current app
     * version exists. Otherwise an existing ID is only re-sent when the server has not confirmed
     * it.
     */
    public static void registerGcm(Context context, Boolean forceReload) {

        // A cycle already in progress, started here or from another thread, makes this call return
        // at once without registering.
        if (!acquireLock()) {
            HomerLogger.e("SKIPPING GCM UPDATE CAUSE COULD'NT ACCQUIRE LOCK ...!!! SHOULD BE HANDLED IN THE NEXT CYCLE ..!!");
            return;
        }

        //Check Play Service
        if(checkPlayServices(context)){
            getInstance().setGcm(GoogleCloudMessaging.getInstance(context));
            // getStoredRegId returns empty when the app version changed, so an upgrade forces the
            // registration branch below.
            getInstance().setRegID(getStoredRegId(context));

            if (forceReload  || getInstance().getRegID().isEmpty() ) {
                registerInBackground(context, true);
            }else {
                if(!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("HasGcmIdBeenSentToServerSuccessfully",false))
                {
                    sendRegIdToServer();
                }else {
                    // ID is current and already confirmed by the server, so the cycle ends here
                    // and must free the flag itself.
                    releaseLock();
                }
            }
        }else{
            // Released before logging so a device without Play Services doesn't block later
            // attempts.
            releaseLock();
            HomerLogger.e("No valid Google Play Services APK found.");
            Crashlytics.log("No valid Google Play Services APK found.");
        }
    }




    /**
     * register() blocks on the network, so it runs in doInBackground. The upload then starts from
     * onPostExecute on the main thread, which keeps the lock held until sendRegIdToServer
     * finishes.
     */
    private static void registerInBackground(final Context context, final Boolean updateGCMServer) {
        final TimeLogger timeLogger = new TimeLogger("GCMHelper::registerInBackground");



        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return doRegistration(params);
            }

            @Override
            protected void onPostExecute(String success) {
                onRegistrationFinished(success);
            }

            protected String doRegistration(Void... params) {
                timeLogger.logElapsed("Background Start Time");
                String msg = fetchRegistrationId(context, updateGCMServer);
                timeLogger.logElapsed( "Background End Time");
                return msg;
            }

            // The message is only for logging; sendRegIdToServer runs even after a failed register
            // and then skips the upload if the ID is still empty.
            protected void onRegistrationFinished(String msg) {
                super.onPostExecute(msg);
                sendRegIdToServer();
            }

        }.execute();
    }



    /**
     * Returns a status text and, on success, replaces the held ID. Any exception leaves the
     * previous ID in place and yields an "Error :" message.
     */
    private static String fetchRegistrationId(Context context, Boolean updateGCMServer) {
        String msg;
        try {
            if(getInstance().getGcm() == null){
                getInstance().setGcm(GoogleCloudMessaging.getInstance(context));
            }
            getInstance().setRegID(getInstance().getGcm().register("GCM_SENDER_ID_PLACEHOLDER"));
            msg = "Device registered, registration ID=" + getInstance().getRegID();

            // a changed registration ID has to be sent to the server again
            if(updateGCMServer!= null && updateGCMServer)
            {
                // A new non-empty ID that differs from the stored one clears the server flag, so
                // sendRegIdToServer uploads it instead of skipping.
                if(!getInstance().getRegID().trim().isEmpty() &&  !getRegistrationIdFromPrefs().trim().equals(getInstance().getRegID().trim()))
                    CustomSaltEncryptedPreferenceHelper.putBoolean("HasGcmIdBeenSentToServerSuccessfully",false);
            }
            // Persist the regID - no need to register again.
            if(!getInstance().getRegID().trim().isEmpty()&& !getRegistrationIdFromPrefs().trim().equals(getInstance().getRegID().trim()))
                storeRegId(context, getInstance().getRegID());


        } catch (Exception ex) {
            msg = "Error :" + ex.getMessage();
            ex.printStackTrace();
        }
        return msg;
    }




    /**
     * The package's versionCode tags a stored ID so getStoredRegId can spot an app upgrade;
     * looking up the app's own package is not expected to fail, and a failure is rethrown
     * unchecked.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }



    /***
     * Verify Play Service.
     */
    public static boolean checkPlayServices(Context context) {
        // Dialogs and finishing need an Activity; with any other Context both are skipped and only
        // the false result remains.
        Activity activity = null;


        try {
            if (context instanceof Activity)
                activity = (Activity) context;
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean check = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A recoverable problem shows Play Services' own error dialog; an unrecoverable one
            // closes the calling activity. Both cases return false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if(activity!=null) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
                }

                check = false;
            } else {
                HomerLogger.debug("This device is not supported. since No valid Google play services found.");
                if (activity != null)
                    activity.finish();
                check = false;

            }
        }
        return check;
    }

    /**
     * ID and version code are saved in one editor, so they are written together; apply updates the
     * in-memory preferences at once and writes to disk later.
     */
    private static void storeRegId(Context context, String regId) {
        final int appVersion = getAppVersion(context);
        HomerLogger.debug("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = CustomSaltEncryptedPreferenceHelper.getPref().edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    public static String getStoredRegId(Context context) {
        String registrationId = CustomSaltEncryptedPreferenceHelper.getPref().getString("registration_id", "");
        if (registrationId.isEmpty()) {
            HomerLogger.debug("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = CustomSaltEncryptedPreferenceHelper.getPref().getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            HomerLogger.debug("App version changed.");
            return "";
        }
        return registrationId;
    }




    /**
     * Gets the stored registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if none is stored.
     */
    public static String getRegistrationIdFromPrefs() {
        String registrationId = CustomSaltEncryptedPreferenceHelper.getPref().getString("registration_id", "");
        if (registrationId.isEmpty()) {
            HomerLogger.debug("Registration not found.");

            return "";
        }

        return registrationId;
    }



    public static void releaseLock() {
        synchronized (GCMHelper.lock) {
            busy = false;
        }
    }

    /**
     * Test and set happen inside one synchronized block, so of two concurrent callers only one
     * gets true.
     */
    public static boolean acquireLock() {
        synchronized (GCMHelper.lock) {
            if (busy) {
                return false;
            }
            else {
                busy = true;
                return busy;
            }
        }
    }




    /**
     * Last step of every cycle that reaches it: each branch must end in releaseLock, either
     * directly or from an API callback.
     */
    private static void sendRegIdToServer() {

        String deviceId = CustomSaltEncryptedPreferenceHelper.getPref().getString("DeviceId","");
        String uuid = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid","");
        String regId = GCMHelper.getInstance().getRegID();
        String tempUuid = ApiHelper.getTempUuid();

        // Already confirmed by the server, so nothing is sent; fetchRegistrationId clears this
        // flag whenever the ID changes.
        if((CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("HasGcmIdBeenSentToServerSuccessfully", false)))
        {
            HomerLogger.debug("Skipping updating the new gcm id to server because We Have already updated this gcm Id To Server ");
            HomerLogger.debug("Skipping updating the new gcm id to server mStrDeviceId == " + deviceId);
            HomerLogger.debug("Skipping updating the new gcm id to server mStrUuid == " + uuid);
            HomerLogger.debug("Skipping updating the new gcm id to server mStrRegId == " + regId);

            releaseLock();
            return;
        }
        if( regId.isEmpty())
        {
            HomerLogger.debug("Skipping updating the new gcm id to server because either device id , or uuid or reg id = empty");
            HomerLogger.debug("Skipping updating the new gcm id to server mStrDeviceId == " + deviceId);
            HomerLogger.debug("Skipping updating the new gcm id to server mStrUuid == " + uuid);
            HomerLogger.debug("Skipping updating the new gcm id to server mStrRegId == " + regId);
            releaseLock();
            return;
        }

        // Registered means a stored Uuid and first launch already finished.
        boolean isRegisteredUser = !uuid.trim().isEmpty() && !CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);

        // With a device ID and either a registered user or a temporary uuid, the ID is attached to
        // that existing identity. Otherwise, for example on a fresh install with no device ID yet,
        // a temporary user is created from the registration ID.
        if(!deviceId.trim().isEmpty() && (isRegisteredUser || !tempUuid.trim().isEmpty()))
        {
            // /set-user-gcm api
            ApiHelper.updateGcmRegId(regId, deviceId.replaceAll(" ", ""), new ApiHelper.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response, int requestId, String messageToUser) {

                    // Only a "success" key marks the ID as sent; any other response keeps the flag
                    // false, so the next cycle retries.
                    if(response!= null && response.has("success"))
                    {
                        CustomSaltEncryptedPreferenceHelper.putBoolean("HasGcmIdBeenSentToServerSuccessfully", true);
                    }
                    HomerLogger.debug("response ::" + (response == null ? null : response.toString()));
                    releaseLock();
                }

                @Override
                public void onError(VolleyError error, int requestId) {
                    HomerLogger.debug("Could not updateGcmId ");
                    releaseLock();

                }
            });
        }
        // /create-user api
        else
        {
            ApiHelper.createTempUser(regId, new ApiHelper.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response, int requestId, String messageToUser) {
                    try {
                        // A returned tuid is stored as the temporary uuid and also counts as a
                        // successful upload. After that, GcmIntentService can match messages
                        // addressed to this tuid, and later cycles can take the update branch.
                        if (response != null && response.has("tuid")) {
                            String tempuid = response.getString("tuid");
                            CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempUuid", tempuid);
                            CustomSaltEncryptedPreferenceHelper.putBoolean("HasGcmIdBeenSentToServerSuccessfully", true);
                        }else if(response != null && response.has("error")){
                            String error = response.getString("error");
                            Crashlytics.logException(new Exception("Error while updating gcm " + error));
                            HomerLogger.debug("Error while updating gcm " + error);
                        }
                        HomerLogger.debug("response ::" + (response == null ? null : response.toString()));
                    } catch (JSONException exception) {
                        // The response is wrapped in a new exception that keeps the parse error's
                        // stack trace, so the crash log shows the payload that failed.
                        exception.printStackTrace();
                        Exception e = new Exception("response ==" + response);
                        e.setStackTrace(exception.getStackTrace());
                        Crashlytics.logException(e);
                    } finally {
                        // In finally so a malformed response still frees the lock.
                        releaseLock();
                    }
                }

                @Override
                public void onError(VolleyError error, int requestId) {
                    HomerLogger.debug("Could create temp user");
                    releaseLock();

                }
            });
        }

    }


}
