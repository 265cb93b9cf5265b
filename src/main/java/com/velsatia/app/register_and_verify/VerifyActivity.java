/*
 * Runs the phone-number verification screen: on a fresh launch it registers the device with the
 * server and gets back a four-character code, which the user types into four boxes or which an
 * incoming SMS fills in. Every code received is kept in a list, in saved state and in preferences,
 * so a matching code is accepted at once, while any other code is checked by a server call. Server
 * replies arrive through onResponse and onError, which route them by tag to handlers. These
 * handlers update shared flags such as requestPending, registrationSucceeded and verifyInProgress.
 * A countdown tells the user a code is on its way and, once stopped, offers a resend or a call
 * request. A successful verification stores the number, starts background work and opens the main
 * screen.
 */
package com.velsatia.app.register_and_verify;

import android.Manifest;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.activities.SplashScreenActivity;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDataSyncIntentService;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.feed.FeedLoadAsyncTask;
import com.velsatia.app.utilities.AlertBoxUtils;
import com.velsatia.app.utilities.AutoEventsHelper;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.notification.GCMHelper;
import com.velsatia.app.utilities.prefetch.IntentServicePrefetch;
import com.velsatia.app.widgets.CountdownChronometer;
import com.velsatia.app.widgets.CustomEditText;
import com.velsatia.app.xmpp.SWXmppService;
import com.velsatia.app.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, focus, countdown, SMS and API listener, so every callback lands on this
 * one instance and works on the same fields. API replies are told apart only by the integer tag
 * passed to onResponse and onError.
 */
public class VerifyActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, Chronometer.OnChronometerTickListener,
        SMSReceiver.SMSReceivedListener, ApiHelper.ResponseListener<JSONObject> {

    /**
     * Shows the countdown text, and once that text mentions resending it also works as the resend
     * button (see isResendText).
     */
    private CountdownChronometer resendCountdown;
    /**
     * Created and registered only when RECEIVE_SMS is granted and stays null otherwise, which is
     * what onDestroy checks before unregistering.
     */
    SMSReceiver smsReceiver;

    /**
     * Four single-character boxes that together hold the code; every verification path joins their
     * trimmed text in the order 0 to 3.
     */
    private CustomEditText codeEditText0;
    private CustomEditText codeEditText1;
    private CustomEditText codeEditText2;
    private CustomEditText codeEditText3;

    /**
     * Each watcher is created once and kept, so the same instance can be removed in
     * detachTextWatchers and added again later; a new instance each time would leave the old one
     * attached.
     */
    private TextWatcher watcher0;
    private TextWatcher watcher1;
    private TextWatcher watcher2;
    private TextWatcher watcher3;

    private TextView verifyStatusView;
    private TextView callMeView;
    private ImageView backButton;
    /**
     * Taken from the registration reply; the value "callme" turns the resend action into a call
     * request, and any other value keeps text-message resends.
     */
    private String retryType = "message";

    /**
     * True only after a registration reply with a code has been handled without error; decides
     * whether a resend asks for a new code or reruns registration.
     */
    private Boolean registrationSucceeded = false;

    private String countryCode = "";
    private String phoneNumber = "";
    /**
     * Holds every code the device has been sent, from the intent, saved state, preferences and
     * server replies; a typed code found here is accepted without asking the server. Duplicates
     * can occur and do no harm, since the list is only searched with contains.
     */
    private ArrayList<String> verificationCodes = new ArrayList<>();
    private String uuid = "";
    /**
     * Read from the "username" key and from the registration reply, then handed to
     * ApiHelper.setGeneratedUserName; it is separate from userName below.
     */
    private String username = "";
    private String deviceId = "";
    private String appVersion = "";
    /**
     * Read from the "name" extra and sent with the registration request.
     */
    private String userName = "";

    /**
     * Set while a registration or resend request is outstanding; callInitApp and requestCodeResend
     * do nothing while it is true, and the response handlers clear it.
     */
    private Boolean requestPending = false;
    /**
     * Stops two verifications from running at once, for example a typed code and an SMS autofill;
     * cleared on each failure path and in finishVerification.
     */
    private Boolean verifyInProgress = false;
    /**
     * Length of the resend countdown; 30 seconds puts the countdown base 30000 ms ahead of the
     * current time.
     */
    private int resendIntervalSeconds = 30;
    /**
     * Records that registration was sent without a stored push registration id, so the reply
     * handler stores false for "HasGcmIdBeenSentToServerSuccessfully" instead of true.
     */
    private Boolean gcmIdMissing = false;

    /**
     * Number of registration retries since the last non-retry call; callInitApp(false) resets it
     * to 0.
     */
    private int retryCount = 0;
    /**
     * Set in onPause so that the next onStart stops the countdown and shows the resend prompt at
     * once.
     */
    private Boolean needsRefresh = false;
    private String referrerData = "";
    private String pid = "";
    /**
     * True between onResume and onPause, so an SMS code is written into the boxes only while the
     * screen is in front.
     */
    private boolean isResumed = false;
    /**
     * A four-character SMS code waiting to be filled in; set back to null once autofillCode has
     * used it.
     */
    private String autoFilledCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh launch reads the caller's extras and starts registration; a recreation only
        // restores the saved fields, so no second registration request is sent.
        if (savedInstanceState == null) {
            restoreState4(getIntent().getExtras());
            // initApp only starts an AsyncTask, and its result comes back on the main thread after
            // onCreate returns, by which time the content view has been set.
            initApp();
        } else {
            restoreState4(savedInstanceState);
        }
        setContentView(R.layout.activity_verification);
        try {
            // Listen for incoming SMS so the code can be filled in automatically
            int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECEIVE_SMS);

            // Without the permission no receiver is registered and the user must type the code;
            // any failure here is only printed, so the screen still opens.
            if (permission == PackageManager.PERMISSION_GRANTED) {

                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                if (smsReceiver == null) {
                    smsReceiver = new SMSReceiver();
                }

                smsReceiver.setSmsReceivedListener(this);
                registerReceiver(smsReceiver, filter);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupAll();
        ((BaseApplication) getApplication()).getTracker(BaseApplication.TrackerName.APP_TRACKER);
        // Adds codes kept from earlier sessions to the list, after any code restored from the
        // bundle, so a code sent before the app was killed is still accepted locally.
        loadStoredCodes();
        GCMHelper.registerGcm(this, false);
    }


    @Override
    protected void onDestroy() {
        // Unregisters only when onCreate actually created and registered the receiver.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver.setSmsReceivedListener(null);
        }
        super.onDestroy();
    }

    /**
     * Checks, ignoring case, whether the countdown text contains "resend". While the countdown
     * runs, or while the call prompt is shown, the text lacks that word, so clicks on it are
     * ignored.
     */
    public Boolean isResendText() {
        return resendCountdown.getText().toString().toLowerCase().contains("resend") ? true : false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackScreen("Mobile Verification Page");
        // After a pause the countdown is stopped, which also swaps its text for the resend or call
        // prompt through onChronometerTick.
        if (needsRefresh) {
            stopResendCountdown();
            needsRefresh = false;
        }
        // Clears all four boxes before the watchers are added back, so the clearing does not move
        // focus; each start therefore begins with empty boxes.
        attachTextWatchers(true);
    }

    private void attachTextWatchers(boolean clearAll) {
        // Does nothing until setupViews has found all four boxes.
        if (codeEditText0 != null && codeEditText1 != null && codeEditText2 != null && codeEditText3 != null) {
            if (watcher0 == null) {
                watcher0 = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Any character in box 0 moves focus to box 1, and onFocusChange then
                        // empties box 1 for the next digit.
                        if (editable.length() > 0) {

                            codeEditText1.requestFocus();
                        }
                    }
                };
            }
            if (watcher1 == null) {
                watcher1 = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        if (editable.length() > 0) {

                            codeEditText2.requestFocus();
                        }
                    }
                };
            }
            if (watcher2 == null) {
                watcher2 = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Same forward step from box 2 to box 3; deleting text leaves the length
                        // at 0, so focus stays where it is.
                        if (editable.length() > 0) {

                            codeEditText3.requestFocus();
                        }
                    }
                };
            }
            if (watcher3 == null) {
                watcher3 = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // The last box starts verification only when the first three boxes are
                        // filled; otherwise focus goes to the first empty box. For example, boxes
                        // "1", "", "3", "4" send focus to box 1.
                        if (editable.length() > 0) {
                            if (codeEditText0.getText().toString().trim().isEmpty()) {
                                codeEditText0.requestFocus();
                            } else if (codeEditText1.getText().toString().trim().isEmpty()) {
                                codeEditText1.requestFocus();
                            } else if (codeEditText2.getText().toString().trim().isEmpty()) {
                                codeEditText2.requestFocus();
                            } else {
                                verifyEnteredCode();
                            }
                        }
                    }
                };
            }
            // When false, the boxes keep their text, as autofillCode needs after writing an SMS
            // code.
            if (clearAll) {
                clearCodeFields();
            }
            codeEditText0.addTextChangedListener(watcher0);
            codeEditText1.addTextChangedListener(watcher1);
            codeEditText2.addTextChangedListener(watcher2);
            codeEditText3.addTextChangedListener(watcher3);
        }
    }

    private void clearCodeFields() {
        codeEditText0.setText("");
        codeEditText1.setText("");
        codeEditText2.setText("");
        codeEditText3.setText("");
        codeEditText0.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // A code that arrived by SMS while the screen was paused is filled in now; otherwise focus
        // goes to the first empty box, or to box 3 when all four are filled.
        if (autoFilledCode != null && !autoFilledCode.isEmpty()) {
            autofillCode();
        } else {
            if (codeEditText0.getText().toString().trim().isEmpty()) {
                codeEditText0.requestFocus();
            } else if (codeEditText1.getText().toString().trim().isEmpty()) {
                codeEditText1.requestFocus();
            } else if (codeEditText2.getText().toString().trim().isEmpty()) {
                codeEditText2.requestFocus();
            } else {
                codeEditText3.requestFocus();
            }
        }

        // Already verified: skip straight to the main screen
        if (!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
            // completeRegistration writes isFirstTimeLaunch as false, so coming back to this
            // screen after a finished verification closes it at once.
            finishVerification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        needsRefresh = true;
    }

    @Override
    public void setupAll() {
        super.setupAll();
    }

    /*********************
     * BaseActivity Methods
     ***********************/
    @Override
    public void setupData() {
        super.setupData();
        // The countdown starts as soon as data is set up, telling the user that a text message is
        // on its way.
        startResendCountdown(false);
    }

    @Override
    public void setupViews() {
        super.setupViews();
        codeEditText0 = (CustomEditText) findViewById(R.id.verificationCodeEditText0);
        codeEditText1 = (CustomEditText) findViewById(R.id.verificationCodeEditText1);
        codeEditText2 = (CustomEditText) findViewById(R.id.verificationCodeEditText2);
        codeEditText3 = (CustomEditText) findViewById(R.id.verificationCodeEditText3);
        verifyStatusView = (TextView) findViewById(R.id.verifyStatus);
        callMeView = (TextView) findViewById(R.id.callMeButton);
        backButton = (ImageView) findViewById(R.id.imageViewBack);
        resendCountdown = (CountdownChronometer) findViewById(R.id.resendVerificationText);
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        // The countdown view gets click events too, but onClick only acts on it when it shows the
        // resend text.
        callMeView.setOnClickListener(this);
        resendCountdown.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // With these listeners, a box empties itself whenever it gains focus (see onFocusChange).
        codeEditText0.setOnFocusChangeListener(this);
        codeEditText1.setOnFocusChangeListener(this);
        codeEditText2.setOnFocusChangeListener(this);
        codeEditText3.setOnFocusChangeListener(this);
    }

    /**********************
     * Bundle methods
     **********************/
    public void restoreState4(Bundle passedBundle) {
        // Only keys present in the bundle overwrite the current fields; a null bundle or a failed
        // read leaves every field as it was. A non-empty code is added to verificationCodes
        // instead of replacing what is there.
        try {
            if (passedBundle != null) {
                if (passedBundle.containsKey("cc"))
                    countryCode = passedBundle.getString("cc");
                if (passedBundle.containsKey("phone"))
                    phoneNumber = passedBundle.getString("phone");
                if (passedBundle.containsKey("verification_code")) {
                    String vc = passedBundle.getString("verification_code");
                    if (vc != null && !vc.isEmpty())
                        verificationCodes.add(vc);
                }
                if (passedBundle.containsKey("uuid"))
                    uuid = passedBundle.getString("uuid");
                if (passedBundle.containsKey("username"))
                    username = passedBundle.getString("username");
                if (passedBundle.containsKey("deviceId"))
                    deviceId = passedBundle.getString("deviceId");
                if (passedBundle.containsKey("app_version"))
                    appVersion = passedBundle.getString("app_version");
                if (passedBundle.containsKey("name"))
                    userName = passedBundle.getString("name");
                if (passedBundle.containsKey("mStrIntentExtraKeyReffererData")) {
                    referrerData = passedBundle.getString("mStrIntentExtraKeyReffererData");
                }
                if (passedBundle.containsKey("mStrIntentExtraKeyPid")) {
                    pid = passedBundle.getString("mStrIntentExtraKeyPid");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same keys that restoreState4 reads. Only the newest code is saved: the list
     * ["1111", "2222"] saves "2222", and the others come back from preferences through
     * loadStoredCodes.
     */
    public Bundle saveState(Bundle passedBundle) {
        try {
            passedBundle.putString("cc", countryCode);
            passedBundle.putString("phone", phoneNumber);
            if (verificationCodes.size() > 0)
                passedBundle.putString("verification_code", verificationCodes.get(verificationCodes.size() - 1));
            passedBundle.putString("uuid", uuid);
            passedBundle.putString("username", username);
            passedBundle.putString("deviceId", deviceId);
            passedBundle.putString("app_version", appVersion);
            passedBundle.putString("name", userName);
            passedBundle.putString("mStrIntentExtraKeyReffererData", referrerData);
            passedBundle.putString("mStrIntentExtraKeyPid", pid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return passedBundle;
    }


    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller the user left without verifying.
        setResult(RESULT_CANCELED);
        super.onBackPressed();

    }

    public void finishWithResultCode() {
        // Result code 2 is used when registration cannot start because the device is offline; it
        // differs from RESULT_OK (-1) and RESULT_CANCELED (0).
        setResult(2);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The watchers come off while the screen is stopped and go back on, with the boxes
        // cleared, in onStart.
        detachTextWatchers();
    }

    private void detachTextWatchers() {
        if (codeEditText0 != null && codeEditText1 != null
                && codeEditText2 != null && codeEditText3 != null) {
            codeEditText0.removeTextChangedListener(watcher0);
            codeEditText1.removeTextChangedListener(watcher1);
            codeEditText2.removeTextChangedListener(watcher2);
            codeEditText3.removeTextChangedListener(watcher3);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    public void initApp() {
        callInitApp(false);
    }

    /**
     * Reachability is checked off the main thread, and the registration request itself is sent
     * from onPostExecute. When a request is already pending, the background step returns null and
     * onPostExecute does nothing.
     */
    public void callInitApp(Boolean isRetry) {
        if (!isRetry)
            retryCount = 0;
        final TimeLogger timeLogger = new TimeLogger("VerifyActivity::callInitApp");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                timeLogger.logElapsed("Background Start Time");
                Boolean isOnline = null;
                if (!requestPending)
                    isOnline = BaseActivity.isOnline();
                timeLogger.logElapsed("Background End Time");
                return isOnline;
            }

            @Override
            protected void onPostExecute(Boolean isOnline) {
                timeLogger.logElapsed("PostExecute Start Time");
                super.onPostExecute(isOnline);
                // Offline: clear the pending flag, show the resend prompt and close with result
                // code 2. Online: send the registration request. A null value, meaning a request
                // was pending, falls through both branches.
                if (isOnline != null && !isOnline) {
                    requestPending = false;
                    stopResendCountdown();
                    finishWithResultCode();
                } else if (isOnline != null)
                    sendRegistrationRequest();
                timeLogger.logElapsed("PostExecute End Time");
            }
        }.execute();
    }

    /*************************************
     * Network requests and response handling
     **************************************/

    private void sendRegistrationRequest() {
        // Stays true until handleRegistrationResponse runs, either from onResponse or from onError
        // with a null reply.
        requestPending = true;
        String gcmId = GCMHelper.getStoredRegId(this);
        if (gcmId == null || gcmId.isEmpty()) {
            gcmIdMissing = true;
        }
        ApiHelper.registerAppInit(deviceId, gcmId, countryCode, phoneNumber, userName, this);
    }


    /**
     * Accepts only a reply that contains "verification_code". A missing or unreadable "uuid"
     * throws JSONException and leads to a retry, while any other exception only marks registration
     * as failed. On success it stores the uuid, the device id without spaces and every known code.
     */
    public void handleRegistrationResponse(JSONObject response) {
        requestPending = false;
        if (response != null && response.has("verification_code")) {
            try {
                if (response.has("retry_type")) {
                    retryType = response.getString("retry_type");
                }
                if (gcmIdMissing) {
                    CustomSaltEncryptedPreferenceHelper.putBoolean("HasGcmIdBeenSentToServerSuccessfully", false);
                    HomerLogger.e("resetting The flag needed to send new gcm id ");
                } else {
                    CustomSaltEncryptedPreferenceHelper.putBoolean("HasGcmIdBeenSentToServerSuccessfully", true);
                }
                String vc = response.getString("verification_code");
                uuid = response.getString("uuid");
                if (response.has("username")) {
                    username = response.getString("username");
                }
                if (vc != null && !vc.isEmpty()) {
                    verificationCodes.add(vc);
                }
                // hasUuid reads this "Uuid" preference, so typed codes can only be verified once
                // this line has run.
                CustomSaltEncryptedPreferenceHelper.putString("Uuid", uuid);

                ApiHelper.setGeneratedUserName(username);
                CustomSaltEncryptedPreferenceHelper.putString("DeviceId", deviceId.replaceAll(" ", ""));
                storeVerificationCodes();
                registrationSucceeded = true;
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.log("on registration response =" + response.toString());
                Crashlytics.logException(e);
                registrationSucceeded = false;
                retryRegistration();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log("on registration response =" + response.toString());
                Crashlytics.logException(e);
                registrationSucceeded = false;
            }
        } else {
            // A null reply, as onError passes, or a reply without a code counts as a failure and
            // goes through the retry limit.
            registrationSucceeded = false;
            Crashlytics.log("on registration response ="
                    + (response == null ? "null" : response.toString()));
            retryRegistration();
        }
    }

    /**
     * Allows two retries after the first attempt. Failures with retryCount 0 and then 1 retry and
     * raise it to 1 and 2; the third failure shows the error alert. callInitApp(true) keeps the
     * count.
     */
    public void retryRegistration() {
        if (retryCount < 2) {
            retryCount++;
            callInitApp(true);
        } else
            showRegistrationError();
    }

    public void showRegistrationError() {
        try {
            // Stopping the countdown swaps its text for the resend prompt, so the user can start
            // over through requestCodeResend.
            AlertBoxUtils.createAlert(this, "There is some problem with registration, Please try after some time", "").show();
            stopResendCountdown();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    /**
     * Hides the call button and restarts the countdown. In the format string, "%4$02d" prints the
     * fourth format argument as two zero-padded digits, so 7 shows as "07". The text names a call
     * or a text message to match the request just made.
     */
    public void startResendCountdown(boolean isCallMe) {
        String timerText = isCallMe ? "call" : "text message";
        callMeView.setVisibility(View.GONE);
        // resendIntervalSeconds is in seconds and the base is in milliseconds, so 30 becomes
        // 30000.
        int interval = (resendIntervalSeconds * 1000) + 0 + 0;
        resendCountdown.setBase(System.currentTimeMillis() + interval);
        resendCountdown.setCustomChronoFormat("You should receive a " + timerText + " with a verification code in %4$02d seconds on " + phoneNumber);
        resendCountdown.setOnCompleteListener(this);
        resendCountdown.start();
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        if (resendCountdown.getVisibility() == View.VISIBLE) {
            if (registrationSucceeded) {
                if (retryType.equals("callme")) {
                    resendCountdown.setText("Sweet Couch can call you with a verification code on " + phoneNumber);
                    callMeView.setVisibility(View.VISIBLE);
                } else {
                    resendCountdown.setText("Resend the verification code");
                    callMeView.setVisibility(View.GONE);
                }
            } else {

                resendCountdown.setText("Resend the verification code");
                callMeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Calls onChronometerTick directly so the prompt appears at once; exceptions, such as a call
     * before setupViews has run, are only printed.
     */
    public void stopResendCountdown() {
        try {
            resendCountdown.stop();
            onChronometerTick(resendCountdown);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows "verifying...", which disables the boxes, then accepts the code locally, sends it to
     * the server, or rejects it. Without a stored uuid, or while another verification runs, it
     * resets the status and clears the boxes. For example, boxes "4", "8", "2", "1" make "4821",
     * which is verified at once if verificationCodes holds "4821".
     */
    private void verifyEnteredCode() {
        setVerificationStatus("verifying...");
        if (hasUuid() && !verifyInProgress) {
            verifyInProgress = true;
            GACustomVariables gaCustomVariables = new GACustomVariables();
            if (codeEditText0 != null && codeEditText1 != null && codeEditText2 != null && codeEditText3 != null)
                gaCustomVariables.addPinfo(codeEditText0.getText().toString() + codeEditText1.getText().toString() + codeEditText2.getText().toString() + codeEditText3.getText().toString());
            GATracker.sendJoinFunnel("VERIFICATION_CODE_ENTERED", "", 1L, gaCustomVariables);
            try {
                String code = codeEditText0.getText().toString().trim() + codeEditText1.getText().toString().trim()
                        + codeEditText2.getText().toString().trim() + codeEditText3.getText().toString().trim();
                // An empty code is rejected outright, a code already in the list skips the
                // network, and any other code is checked online.
                if (code.equals(""))
                    showInvalidCodeError();
                else if (verificationCodes.contains(code))
                    onCodeVerified(code);
                else
                    verifyCodeInBackground();
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                setVerificationStatus(null);
                clearCodeFields();
            }
        } else {
            setVerificationStatus(null);
            clearCodeFields();
        }
    }


    /**
     * Runs on the thread pool, so the reachability check does not wait behind AsyncTasks started
     * with execute().
     */
    public void verifyCodeInBackground() {
        final TimeLogger timeLogger = new TimeLogger("VerifyActivity::makeVerifyAPICallInBG");
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                timeLogger.logElapsed("PreExecute Start Time");
                super.onPreExecute();
                timeLogger.logElapsed("PreExecute End Time");
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                timeLogger.logElapsed("Background Start Time");
                boolean isOnline = BaseActivity.isOnline();
                timeLogger.logElapsed("Background End Time");
                return isOnline;
            }

            @Override
            protected void onPostExecute(Boolean isNetworkReachable) {
                timeLogger.logElapsed("PostExecute Start Time");
                super.onPostExecute(isNetworkReachable);
                // Offline: show the network view, re-enable the boxes and clear the guard so the
                // user can try again.
                if (!isNetworkReachable) {
                    showNoNetworkView();
                    setVerificationStatus(null);
                    verifyInProgress = false;
                } else
                    verifyCodeOnServer();
                timeLogger.logElapsed("PostExecute End Time");
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The boxes are still disabled from setVerificationStatus, so their text still matches the
     * code that verifyEnteredCode checked.
     */
    private void verifyCodeOnServer() {
        String code = codeEditText0.getText().toString().trim() + codeEditText1.getText().toString()
                .trim() + codeEditText2.getText().toString().trim() + codeEditText3.getText().toString().trim();
        Crashlytics.log("could not  verify code: from local checking if the code entered is right from server");
        ApiHelper.verifyUser(deviceId, code, this);
    }

    /**
     * Accepts only when "success" is present and its string value is "true". Any other value, a
     * null reply or a parse error shows the invalid-code alert and clears verifyInProgress; a
     * parse error is also logged.
     */
    private void handleVerifyResponse(JSONObject response) {
        if (response != null) {
            try {
                if (response.has("success") && response.getString("success").equals("true")) {
                    // The code is read again from the still-disabled boxes and passed on so
                    // completeRegistration can store it.
                    String code = codeEditText0.getText().toString().trim()
                            + codeEditText1.getText().toString().trim()
                            + codeEditText2.getText().toString().trim()
                            + codeEditText3.getText().toString().trim();
                    onCodeVerified(code);
                } else {
                    GACustomVariables ca = new GACustomVariables();

                    Utils.fillAnalyticsVariables(ca, "");
                    GATracker.logCustomAnswersEvent(
                            "DEV",
                            "WRONG_OTP_ENTERED", ca);
                    showInvalidCodeError();
                    verifyInProgress = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                String responseText = response.toString();
                Crashlytics.logException(new Exception("RESPONSE DOES NOT HAVE SUCCESS KEY :: RESPONSE ==" + responseText, e));
                showInvalidCodeError();
                verifyInProgress = false;
            }
        } else {
            showInvalidCodeError();
            verifyInProgress = false;
        }
    }

    /**
     * Acts only on failure: a null reply, or one without "success", shows the invalid-code alert
     * and clears the guard. A reply that has "success", whatever its value, changes nothing here.
     */
    private void validateVerifyResponse(JSONObject response) {
        if (response != null) {
            try {
                if (!response.has("success")) {
                    String responseText = response.toString();
                    Crashlytics.logException(new Exception("RESPONSE DOES NOT HAVE SUCCESS KEY :: RESPONSE ==" + responseText));
                    showInvalidCodeError();
                    verifyInProgress = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                showInvalidCodeError();
                verifyInProgress = false;
            }
        } else {
            showInvalidCodeError();
            verifyInProgress = false;
        }
    }

    /**
     * Clears the boxes, shows a retry alert and re-enables input through
     * setVerificationStatus(null). Alert failures are only printed, so the re-enable step still
     * runs.
     */
    public void showInvalidCodeError() {
        try {
            clearCodeFields();
            AlertBoxUtils.createAlertWithButton(this, "Invalid verification code", "", "Retry").show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GATracker.sendJoinFunnel("VERIFICATION_FAILED", "", 1L, new GACustomVariables());
        setVerificationStatus(null);
    }

    // region api calls
    private void requestCodeResend() {
        // Ignored while a request is pending. After a successful registration it checks the
        // network with error display on, marks a request as pending, and asks for a call or a new
        // text according to retryType. Before that point it reruns registration from scratch,
        // resetting the retry count, and restarts the text-message countdown.
        try {
            if (!requestPending) {
                if (registrationSucceeded) {
                    setShowNwError(true);
                    new AsyncTaskCheckNetwork(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    requestPending = true;
                    if (retryType.equals("callme")) {
                        ApiHelper.requestCallVerification(deviceId, this);
                        startResendCountdown(true);
                    } else {
                        ApiHelper.resendVerificationCode(deviceId, this);
                        startResendCountdown(false);
                    }

                } else {
                    initApp();
                    startResendCountdown(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies to resend and call requests. A returned code is added to the list and
     * stored, so typing it is verified locally; a null reply or one without a code shows the
     * registration error alert.
     */
    public void handleCodeSentResponse(JSONObject response) {
        requestPending = false;
        try {
            if (response != null && response.has("verification_code")) {
                verificationCodes.add(response.getString("verification_code"));
                HomerLogger.log("Verification code received");
                storeVerificationCodes();
            } else {
                showRegistrationError();
            }
        } catch (Exception e) {
            showRegistrationError();
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    // endregion
    // region Status display related
    public void setVerificationStatus(String message) {
        // A null or blank message restores input mode: status hidden, countdown shown, boxes
        // enabled. Any other message replaces the countdown and call button and disables the
        // boxes, so the code cannot change while it is being checked.
        if (message == null || message.trim().isEmpty()) {
            verifyStatusView.setVisibility(View.GONE);
            resendCountdown.setVisibility(View.VISIBLE);
            // A running countdown keeps its own text; only a stopped one needs its prompt drawn
            // again.
            if (!resendCountdown.isRunning()) {
                onChronometerTick(resendCountdown);
            }
            codeEditText0.setEnabled(true);
            codeEditText1.setEnabled(true);
            codeEditText2.setEnabled(true);
            codeEditText3.setEnabled(true);
        } else {
            verifyStatusView.setText(message);
            callMeView.setVisibility(View.GONE);
            resendCountdown.setVisibility(View.GONE);
            verifyStatusView.setVisibility(View.VISIBLE);
            codeEditText0.setEnabled(false);
            codeEditText1.setEnabled(false);
            codeEditText2.setEnabled(false);
            codeEditText3.setEnabled(false);
        }

    }

    // endregion
    // region Complete Registration
    public void onCodeVerified(final String code) {
        // Shows "Verified" for one second before completing, with the boxes still disabled; the
        // Handler posts to the looper of the thread that called this method.
        setVerificationStatus("Verified");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                completeRegistration(code);
            }
        }, 1000);
    }

    /**
     * Tells the server the number is verified, then stores the number, country code and code, and
     * sets isFirstTimeLaunch to false, the flag that onResume checks. It then starts feed,
     * messaging, sync and prefetch work, sets RESULT_OK and ends through finishVerification.
     */
    public void completeRegistration(String verificaionCode) {
        ApiHelper.notifyNumberVerified(deviceId, this);
        // SavePreferences
        SharedPreferences.Editor editor = CustomSaltEncryptedPreferenceHelper.getPref().edit();
        editor.putString("number", phoneNumber);
        editor.putString("countrycode", countryCode);
        editor.putString("verification_code", verificaionCode);
        editor.putBoolean("isFirstTimeLaunch", false);
        editor.putBoolean("intro_done", true);
        editor.remove("mStrPrefKeyLongAutoInitTimeStamp");
        editor.apply();

        FeedLoadAsyncTask.refreshFeedIfNeeded(true);

        XMPPManager.getInstance().connect();
        SWXmppService.restart();
        KeywordAutoCompleteDataSyncIntentService.enqueueSync(getApplicationContext());

        // Errors from the category fetch are ignored; verification completes either way.
        ApiHelper.fetchCategories(new ApiHelper.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response, int tag, String requestJson) {
                SplashScreenActivity.addCategoriesToDatabase(response);
            }

            @Override
            public void onError(VolleyError error, int tag) {

            }
        });

        IntentServicePrefetch.enqueueRegularPrefetch(getApplicationContext());

        // Country differs from the IP based one: flag the main screen
        if (!countryCode.equals(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", ""))) {
            // Also set when no IP-based code is stored, because the default "" is then compared
            // with the verified country code.
            ActivityMotherShip.shouldReloadListing = true;
        }

        // pid comes from the launching extras or from saved state and is passed on unchanged.
        RegistrationActivity.showProductPageOnce(this, pid);
        setResult(RESULT_OK);

        AutoEventsHelper.requestAutoEvents();

        // Analytics failures are only printed, so they cannot stop finishVerification below.
        try {
            GACustomVariables gacv = new GACustomVariables();
            gacv.setmStrUid(uuid);
            gacv.setmStrFromId(CustomSaltEncryptedPreferenceHelper.getPref().getString("number", ""));
            GATracker.sendJoinFunnel("VERIFIED_AND_REGISTERED", "", 1L, gacv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finishVerification();
    }

    /**
     * Also reached from onResume for a user who is already verified; verifyInProgress is cleared
     * here because the success path does not clear it earlier.
     */
    private void finishVerification() {
        AddressBookSyncIntentService.startSyncAll(getApplicationContext(), AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
        openMotherShipAndFinish();
        verifyInProgress = false;
    }

    public void openMotherShipAndFinish() {
        // Only open the listing screen when nothing else is below this activity
        if (isTaskRoot()) {
            startActivity(ActivityMotherShip.createIntent(this, ActivityMotherShip.PAGE.PROD_LISTING, "", "", "-1", 1, 8, null));
        }
        // finish runs in both cases; when another activity lies below this one, it receives the
        // result set earlier.
        finish();
    }
    // endregion
    // region Store verfication code
    private String joinStoredCodes() {
        // Joins the codes with commas, so ["1234", "5678"] gives "1234,5678". An empty list gives
        // "", and a literal "null" result is turned into "" as well.
        String codes = "";
        try {
            codes = TextUtils.join(",", verificationCodes);
            if (codes.equals("null"))
                codes = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codes;
    }

    /**
     * Reverses joinStoredCodes: "1234,5678" adds "1234" and "5678" to the list, while an absent,
     * empty or "null" value adds nothing. Entries already in the list are kept.
     */
    private void loadStoredCodes() {
        try {
            String storedCodes = CustomSaltEncryptedPreferenceHelper.getPref().getString("SC_VERIFY_CODES", null);
            if (storedCodes != null && !storedCodes.equals("null") && !storedCodes.isEmpty()) {
                String[] codes = TextUtils.split(storedCodes, ",");
                if (codes != null && codes.length > 0) {
                    Collections.addAll(verificationCodes, codes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the write when there are no codes, so an empty list never wipes codes stored earlier;
     * a failed write is only logged.
     */
    private void storeVerificationCodes() {
        try {
            String storedCodes = joinStoredCodes();
            if (!storedCodes.isEmpty())
                if (CustomSaltEncryptedPreferenceHelper.putString("SC_VERIFY_CODES", storedCodes)) {
                    HomerLogger.e("verification codes stored in prefs");
                } else {
                    Crashlytics.log("error storing verification code in prefs");
                }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /******************************************************
     * navigation methods
     **************************************************/


    @Override
    public void onClick(View v) {
        int id = v.getId();
        GACustomVariables gaCustomVariables = new GACustomVariables();
        switch (id) {
            case R.id.imageViewBack:
                onBackPressed();
                break;
            case R.id.resendVerificationText:
                GATracker.sendJoinFunnel(
                        "RESEND_SMS_CLICKED", "", 1L, gaCustomVariables);
                // Clicks while the countdown runs, or while it shows the call prompt, are ignored;
                // only the resend text starts a request.
                if (isResendText())
                    requestCodeResend();
                break;
            case R.id.callMeButton:
                GATracker.sendJoinFunnel(
                        "CALL_TO_VERIFY_CLICKED", "", 1L, gaCustomVariables);
                // The call button uses the same path; requestCodeResend asks for a call because
                // the button is shown only when retryType is "callme".
                requestCodeResend();
                break;
        }

    }

    /**
     * True when the "Uuid" preference holds anything other than "0"; an absent preference defaults
     * to "0" and so counts as missing.
     */
    public Boolean hasUuid() {
        return (!CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", "0").equals("0")) ? true : false;
    }

    @Override
    public void onResponse(JSONObject response, int requestType, String requestJson) {

        try {
            // Routes replies by tag: 10 to handleRegistrationResponse, 8 to handleVerifyResponse,
            // 9 to validateVerifyResponse, and 2 and 6 to handleCodeSentResponse. Other tags are
            // ignored.
            switch (requestType) {
                case 10:
                    handleRegistrationResponse(response);
                    break;
                case 8:
                    handleVerifyResponse(response);
                    break;
                case 9:
                    validateVerifyResponse(response);
                    break;
                case 2:
                case 6:
                    handleCodeSentResponse(response);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(VolleyError error, int requestType) {

        try {
            // Each error becomes a null reply, so the matching handler takes its failure path; for
            // example, tag 10 counts toward the registration retry limit.
            switch (requestType) {
                case 10:
                    handleRegistrationResponse(null);
                    break;
                case 8:
                    handleVerifyResponse(null);
                    break;
                case 9:
                    validateVerifyResponse(null);
                    break;
                case 2:
                case 6:
                    handleCodeSentResponse(null);
                    break;
            }
            // The stack trace of the Volley error is copied onto a new exception so it can be
            // logged with the request tag.
            String msg = "Error in api call in verification activity :: apicalltype ==" + requestType;
            Exception e = new Exception();
            e.setStackTrace(error.getStackTrace());
            e.printStackTrace();
            Utils.logError(msg, e);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    // region edittext methods

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // A box empties itself when it gains focus, so moving forward, or tapping back into an
        // earlier box, always starts that box afresh; tapping box 1 while it holds "8" clears it.
        int itemId = v.getId();
        switch (itemId) {
            case R.id.verificationCodeEditText0:
            case R.id.verificationCodeEditText1:
            case R.id.verificationCodeEditText2:
            case R.id.verificationCodeEditText3:
                if (hasFocus) {
                    CustomEditText currentEditText = (CustomEditText) v;
                    currentEditText.setText("");
                }
                break;
        }
    }

    // endregion


    @Override
    public void onSmsCodeReceived(String code) {
        // Keeps only a code that is exactly four characters long after trimming: " 4821 " becomes
        // "4821", and "48210" is ignored. While the screen is paused the code waits for onResume.
        if (code != null && code.trim().length() == 4) {
            autoFilledCode = code.trim();
            if (isResumed) {
                autofillCode();
            }
        }
    }


    /**
     * The watchers are removed first, so writing the four characters neither moves focus nor
     * starts a second verification through the last box's watcher. charAt(0) to charAt(3) rely on
     * the four-character check in onSmsCodeReceived. The code is cleared after use so the next
     * onResume does not submit it again, and the watchers come back without clearing so the digits
     * stay visible.
     */
    private void autofillCode() {
        if (autoFilledCode != null && !autoFilledCode.isEmpty()) {
            detachTextWatchers();
            codeEditText0.setText("" + autoFilledCode.charAt(0));
            codeEditText1.setText("" + autoFilledCode.charAt(1));
            codeEditText2.setText("" + autoFilledCode.charAt(2));
            codeEditText3.setText("" + autoFilledCode.charAt(3));
            verifyEnteredCode();
            autoFilledCode = null;
            attachTextWatchers(false);
        }
    }
}
