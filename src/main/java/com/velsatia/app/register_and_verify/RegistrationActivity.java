/*
 * Runs the registration screen, which collects a name, a country code and a phone number and then
 * hands them to VerifyActivity. It prefills fields from three sources: the account profile loader
 * (only once GET_ACCOUNTS is granted), the install referrer, and draft values that onPause saved
 * to encrypted preferences. The send button passes through a length check, validateInputs and a
 * confirmation dialog, may request RECEIVE_SMS, and then calls submitRegistration. That method
 * stores the number, starts an address book sync and launches verification. A successful
 * verification result finishes this screen with RESULT_OK.
 */
package com.velsatia.app.register_and_verify;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.AboutActivity;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.activities.CountryPickerActivity;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.models.Country;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.AlertBoxUtils;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.ReferrerCatcher;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.StringUtils;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.notification.GCMHelper;
import com.velsatia.app.utilities.user_account_util.AccountUtil;
import com.velsatia.app.utilities.user_account_util.UserProfileLoader;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Also acts as a raw Comparator that orders Country objects by name, and as the single click
 * listener for every button and country view.
 */
public class RegistrationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<AccountUtil.UserProfile>, View.OnClickListener, Comparator {

    /**
     * Kept as a field so the "No" button's listener can dismiss the dialog that showConfirmDialog
     * created.
     */
    AlertDialog confirmDialog;
    /**
     * Request codes that onActivityResult uses to tell a country picker result from a verification
     * result.
     */
    private final int countryPickerRequestCode = 1;
    private final int verifyRequestCode = 2;
    private TextView countryNameView;
    private EditText phoneNumberInput;
    private EditText nameInput;
    private TextView countryCodeView;
    private Button sendVerificationButton;
    private TextView skipButton;
    private TextView tncButton;
    /**
     * Digits-only form of the full number, rebuilt on each submitRegistration.
     */
    private String deviceId;
    /**
     * Starts empty; prefillFromReferrer only reloads while it is still empty, so a non-empty
     * referrer string is read at most once per instance.
     */
    private String referrerData = "";
    /**
     * The "pid" query value from the referrer, or empty; it goes to VerifyActivity and decides
     * whether back navigation opens a product page.
     */
    private String partnerId = "";
    /**
     * Intent extra key that AboutActivity receives the page address under.
     */
    private static final String URL = "url";
    String primaryEmail = "";
    String profileName = "";
    String prefilledValue = "";

    @Override
    public int compare(Object o1, Object o2) {
        // Both arguments must be Country instances, or the cast throws ClassCastException.
        return compareCountries((Country) o1, (Country) o2);
    }

    @Override
    public void onLoadFinished(Loader<AccountUtil.UserProfile> loader, AccountUtil.UserProfile data) {

        applyUserProfile(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setupAll();
        ((BaseApplication) getApplication()).getTracker(BaseApplication.TrackerName.APP_TRACKER);

        try {
            // If GET_ACCOUNTS is missing and a rationale is due, the code only logs and requests
            // nothing, so the profile loader never starts in that case. The request in the other
            // branch asks for GET_ACCOUNTS and RECEIVE_SMS together under code 2, which case 2 of
            // onRequestPermissionsResult handles.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.GET_ACCOUNTS)) {
                    HomerLogger.b("explain why contacts needed");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_SMS}, 2);
                }
            } else {
                // Permission already granted: load the user profile.
                getSupportLoaderManager().initLoader(9, Bundle.EMPTY, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<AccountUtil.UserProfile> onCreateLoader(int id, Bundle args) {

        // The loader id and args are ignored; every id gets a UserProfileLoader, whose result
        // arrives in onLoadFinished.
        return new UserProfileLoader(this);
    }

    public void applyUserProfile(Loader<AccountUtil.UserProfile> loader, AccountUtil.UserProfile data) {
        List<String> emails = data.a();
        List<String> names = data.b();
        String defaultEmail = data.c();

        // A non-null c() value wins; otherwise the first entry of a() is used; with neither,
        // primaryEmail keeps its previous value.
        if (defaultEmail != null)
            primaryEmail = defaultEmail;
        else {
            if (emails != null && emails.size() > 0)
                primaryEmail = emails.get(0);
        }

        if (names != null && names.size() > 0) {
            // Tokens that are exactly "null" are dropped. Each kept token is prefixed with a
            // space, so "Ann null" gives " Ann". Each load rebuilds profileName from the start.
            profileName = "";
            for (String nameToken : names.get(0).split(" ")) {
                if (!nameToken.trim().equals("null"))
                    profileName = profileName + " " + nameToken;
            }
        }

        // Unlike fillSavedFields, this overwrites whatever is already typed. The leading space
        // from the token loop keeps a name such as " Ann" non-empty, so it passes the checks.
        if (nameInput != null) {
            // set auto-name on the view.
            String name = profileName;
            if (name != null && !name.isEmpty() && !name.equals("null") && !name.contains("@")) {
                nameInput.setText(name);
            }
        }
        // Runs after every load so that referrer data and saved drafts are applied on top of the
        // profile name.
        prefillFromReferrer();
    }

    @Override
    public void onLoaderReset(Loader<AccountUtil.UserProfile> loader) {

    }

    @Override
    public void setupViews() {
        super.setupViews();
        countryNameView = (TextView) findViewById(R.id.countryName);
        nameInput = (EditText) findViewById(R.id.name);
        countryCodeView = (TextView) findViewById(R.id.countryCode);
        phoneNumberInput = (EditText) findViewById(R.id.phoneNumber);
        sendVerificationButton = (Button) findViewById(R.id.sendVerificationButton);
        skipButton = (TextView) findViewById(R.id.skipBtn);
        tncButton = (TextView) findViewById(R.id.tncBtn);
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        countryNameView.setOnClickListener(this);
        countryCodeView.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        tncButton.setOnClickListener(this);
        sendVerificationButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefillFromReferrer();
        // Keeps the screen only while "isFirstTimeLaunch" is true or absent; once it is false,
        // every resume finishes the activity.
        if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true))
            ;
        else
            finish();
    }

    public void prefillFromReferrer() {
        // The null test guards the isEmpty call. If the referrer preference is empty, both steps
        // run again on every resume and every profile load.
        if (referrerData != null && referrerData.isEmpty()) {
            loadReferrerData();
            fillSavedFields();
        }
    }

    public void loadReferrerData() {
        referrerData = ReferrerCatcher.getReferrerDataFromPrefs();
        if (!referrerData.isEmpty()) {
            try {
                // The referrer string is appended as a query to the base URL so parseQuery can
                // split it; for example "pid=abc&x=1" sets partnerId to "abc". A parse failure is
                // printed and partnerId stays unchanged.
                String fullUrl = AppConstants.getBaseUrl() + "?" + referrerData;
                URL nourl = new URL(fullUrl);
                Map<String, List<String>> referrerMap = StringUtils.parseQuery(nourl);
                if (referrerMap.containsKey("pid"))
                    partnerId = referrerMap.get("pid").get(0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void fillSavedFields() {
        // Name and phone are restored only into empty fields, so text the user has typed is never
        // replaced.
        if (nameInput.getText().toString().isEmpty()) {
            nameInput.setText(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempRegName", ""));
        }
        if (phoneNumberInput.getText().toString().isEmpty())
            phoneNumberInput.setText(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempRegPhoneNo", ""));

        // The country name key is spelled "mStrPrefKeyTempRefCn" here, in onPause and in
        // onActivityResult, so all three must change together. Once onPause has run, the code key
        // exists, and the IP-based values are no longer used.
        if (CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyTempRegCc")) {
            countryCodeView.setText(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempRegCc", "+91"));
            countryNameView.setText(CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyTempRefCn", "India"));
        } else {
            //if we don't have that code remembered, do IP based
            String ipBasedCC = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCc", "+91");
            String ipBasedCN = CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrIpBasedCName", "India");
            countryCodeView.setText(ipBasedCC);
            countryNameView.setText(ipBasedCN);
            HomerLogger.a("Registration", "IpBased cc");
        }

        // Falls back to the profile name only if neither the user nor the saved draft filled the
        // name field.
        if(nameInput.getText().toString().isEmpty()) {
            // set auto-name on the view.
            String name = profileName;
            if (name != null && !name.isEmpty() && !name.equals("null") && !name.contains("@")) {
                nameInput.setText(name);
            }
        }

        // logic to get focus on number if empty
        EditText requiredFocus = phoneNumberInput.getText().toString().trim().isEmpty() ? phoneNumberInput : nameInput;
        // Focus goes to the phone field when it is blank and to the name field otherwise, and the
        // cursor is placed at the end of the existing text.
        requiredFocus.requestFocus();
        requiredFocus.setSelection(requiredFocus.getText().length());
        Utils.showKeyboard(this, requiredFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A blank name is not saved, so the previous saved name survives. Phone, code and country
        // name are saved even when empty.
        String name = nameInput.getText().toString().trim();
        if (!name.isEmpty())
            CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempRegName", name);
        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempRegPhoneNo", phoneNumberInput.getText().toString());
        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempRegCc", countryCodeView.getText().toString());
        CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempRefCn", countryNameView.getText().toString());
        CustomSaltEncryptedPreferenceHelper.putBoolean("mStrPrefKeyTempRegBoolShouldFetchPrefillValuesFromPrefs", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        trackScreen("Registration Page");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public int compareCountries(Country lhs, Country rhs) {
        // Uses String.compareTo, so the order is case-sensitive; a null name on lhs throws.
        return lhs.getName().compareTo(rhs.getName());
    }

    @Override
    public void onClick(View v) {


        int id = v.getId();
        // A fresh, empty set of custom variables is created for each click event.
        final GACustomVariables customVariables= new GACustomVariables();
        switch (id) {
            case R.id.countryName:
            case R.id.countryCode:
                // The chosen country comes back through onActivityResult under
                // countryPickerRequestCode.
                Intent i = new Intent(RegistrationActivity.this, CountryPickerActivity.class);
                startActivityForResult(i, countryPickerRequestCode);
                break;

            case R.id.skipBtn: {
                GATracker.sendJoinFunnel("SKIP_CLICKED","",1L,customVariables);
                // Goes through onBackPressed, so skipping can also open the partner product page.
                onBackPressed();
                break;
            }
            case R.id.sendVerificationButton: {
                onSendVerificationClicked();
                break;
            }

            case R.id.tncBtn: {
                GATracker.sendJoinFunnel("PRIVACY_CLICKED","",1L,customVariables);
                Intent int2 = new Intent(this, AboutActivity.class);
                int2.putExtra(URL, "http://www.storefront.example/about_mobileapp");
                startActivity(int2);
                break;
            }

        }
    }

    public void onSendVerificationClicked() {
        String cc = countryCodeView.getText().toString().trim().replace(" ", "");
        // The ten-digit rule covers only +1 and +91, after spaces are removed. For example, "98765
        // 43210" passes, but "09876543210" has eleven digits and is rejected here even though
        // stripLeadingZero would later shorten it. Other codes skip this check.
        if (cc.equals("+1") || cc.equals("+91")) {
            String ph = phoneNumberInput.getText().toString().trim().replace(" ", "");
            if (ph.length() != 10) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(cc + " " + ph + " is not a valid phone number")
                        .setCancelable(true)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.dismiss();
                                    }
                                });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        }
        //Analytics
        GACustomVariables customVariables = new GACustomVariables();
        // The raw field texts are attached to the PHONE_ENTERED funnel event before blank checks
        // run.
        if(countryCodeView!=null&&phoneNumberInput!=null&&nameInput!=null) {
            customVariables.addPinfo(countryCodeView.getText().toString());
            customVariables.addPinfo(phoneNumberInput.getText().toString());
            customVariables.addPinfo(nameInput.getText().toString());
        }
        GATracker.sendJoinFunnel("PHONE_ENTERED","",1L,customVariables);
        // The blank-field checks happen inside showConfirmDialog, so the event above is sent even
        // for blank inputs.
        showConfirmDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 means a network problem regardless of which request returned. A
        // verification RESULT_OK is passed on to this screen's caller.
        if (resultCode == RESULT_OK) {
            if (requestCode == countryPickerRequestCode) {
                //Country Picker Activity returned
                if (data != null) {
                    // The picked country is saved at once under the same draft keys that onPause
                    // writes.
                    Bundle extras = data.getExtras();
                    countryNameView.setText(extras.getString("name"));
                    countryCodeView.setText(extras.getString("code"));
                    CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempRegCc", countryCodeView.getText().toString());
                    CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyTempRefCn", countryNameView.getText().toString());
                }
            } else if (requestCode == verifyRequestCode) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (resultCode == 2) {
            showNoNetworkView();
        }

    }

    /**
     * Checks run in the order phone, name, code; only the first failure is shown, and the method
     * returns false.
     */
    public Boolean validateInputs() {
        if (phoneNumberInput.getText().toString().trim().isEmpty()) {
            final AlertDialog dialog = AlertBoxUtils.createAlert(this, "Phone number cannot be blank ", "");
            dialog.show();
            return false;
        } else if (nameInput.getText().toString().trim().isEmpty()) {
            AlertDialog dialog = AlertBoxUtils.createAlert(this, "Name cannot be blank", "");
            dialog.show();
            return false;
        } else if (countryCodeView.getText().toString().trim().isEmpty()) {
            AlertDialog dialog = AlertBoxUtils.createAlert(this, "Country Code Cannot be blank", "");
            dialog.show();
            return false;
        }
        return true;
    }

    private void showConfirmDialog() {
        if (validateInputs()) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            final View confirmView = inflater.inflate(R.layout.custom_alert_dialog, null);
            TextView numberText = (TextView) confirmView.findViewById(R.id.phoneNumberText);
            // Shows the number as it will be submitted; for example, code "+ 91" and phone
            // "09876543210" are displayed as "+91 9876543210".
            numberText.setText(countryCodeView.getText().toString().replaceAll(" ", "").trim() + " " + stripLeadingZero(phoneNumberInput.getText().toString().trim().replace(" ", "")));
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must answer Yes or No.
            dialogBuilder.setView(confirmView)
                    .setCancelable(false)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {

                                        // Requests RECEIVE_SMS only when it is missing and no
                                        // rationale is due; the answer arrives in case 1, which
                                        // submits either way. In every other path, including an
                                        // exception, the code submits directly.
                                        if (ContextCompat.checkSelfPermission(RegistrationActivity.this,
                                                Manifest.permission.RECEIVE_SMS)
                                                != PackageManager.PERMISSION_GRANTED
                                                && !ActivityCompat.shouldShowRequestPermissionRationale(RegistrationActivity.this,
                                                Manifest.permission.RECEIVE_SMS)) {
                                            ActivityCompat.requestPermissions(RegistrationActivity.this, new String[]{Manifest.permission.RECEIVE_SMS},
                                                    1);
                                        } else {
                                            submitRegistration();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        submitRegistration();
                                    }


                                }
                            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            confirmDialog.dismiss();
                        }
                    });
            confirmDialog = dialogBuilder.create();
            confirmDialog.show();
        }

    }

    /**
     * Removes a single leading zero only. "007" becomes "07", and "0" stays "0". A first character
     * that is not a digit, or an empty string, makes Integer.valueOf throw. That error is logged
     * to Crashlytics, firstDigit stays -1, and the input is returned unchanged.
     */
    public String stripLeadingZero(String sString) {
        int firstDigit = -1;
        try {
            firstDigit = Integer.valueOf((sString.length() >= 1) ? sString.substring(0, 1) : "");
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (firstDigit == 0 && sString.length() > 1)
            return sString.substring(1);
        else return sString;

    }


    private void submitRegistration() {
        try {
            // The regex "/+" removes runs of slashes, not plus signs, so "+91" stays "+91" and
            // phNu becomes "+919876543210".
            String cc = countryCodeView.getText().toString().trim().replaceAll(" ", "").replaceAll("/+", "");
            String phNu = cc + stripLeadingZero(phoneNumberInput.getText().toString().trim().replace(" ", ""));
            String name = nameInput.getText().toString();

            //clear saved verify codes if number is changed by user before entering code
            String number = CustomSaltEncryptedPreferenceHelper.getPref().getString("number", "");
            // A number different from the one stored earlier clears SC_VERIFY_CODES, so codes sent
            // to the old number are dropped.
            if (!number.isEmpty() && !number.equals(phNu.trim()))
                CustomSaltEncryptedPreferenceHelper.putString("SC_VERIFY_CODES", "");

            //Save the Name and Phone Number for the activities to fill in
            CustomSaltEncryptedPreferenceHelper.putString("countrycode", cc);
            CustomSaltEncryptedPreferenceHelper.putString("number", phNu);
            CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrUserName", name);

            // The address book sync is started before verification is attempted.
            AddressBookSyncIntentService.startSyncLocal(this, AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
            deviceId = cc + stripLeadingZero(phoneNumberInput.getText().toString().trim().replace(" ", ""));
            // The plus sign is stripped only here, so deviceId is "919876543210", while the
            // "phone" and "cc" extras keep the "+".
            deviceId = deviceId.replace("+", "");
            // A missing GCM id is only reported to analytics; registration continues and puts the
            // null or empty id into the bundle.
            String gcmId2 = GCMHelper.getStoredRegId(this);
            if (gcmId2 == null || gcmId2.isEmpty()) {
               final GACustomVariables customVariables=new GACustomVariables();
                Utils.fillAnalyticsVariables(customVariables, "");
                GATracker.logCustomAnswersEvent("DEV","NO_GCM_ID_ON_REG",customVariables);
            }
            Bundle bundle = new Bundle();
            bundle.putString("deviceId", deviceId);
            bundle.putString("model", Build.MODEL);
            bundle.putString("app_version", "" + GCMHelper.getAppVersion(this));
            bundle.putString("gcmid", gcmId2);
            bundle.putString("phone", cc + stripLeadingZero(phoneNumberInput.getText().toString().trim().replace(" ", "")));
            bundle.putString("cc", cc);
            bundle.putString("name", nameInput.getText().toString().trim());
            // The referrer string and partner id are forwarded so that verification can attribute
            // the install.
            bundle.putString("mStrIntentExtraKeyReffererData", referrerData);
            bundle.putString("mStrIntentExtraKeyPid", partnerId);
            launchVerifyActivity(bundle);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void launchVerifyActivity(Bundle bundle) {
        Intent intent = new Intent(this, VerifyActivity.class);
        intent.putExtras(bundle);
        // A RESULT_OK from this request finishes the registration screen in onActivityResult.
        startActivityForResult(intent, verifyRequestCode);
    }

    public static void showProductPageOnce(Activity activity, String pid) {
        // The flag lives in default shared preferences, not the encrypted ones, and is set before
        // the intent starts. The page therefore opens at most once while that preference persists,
        // and only for a non-empty pid.
        Boolean didshow = SharedPrefrenceHelper.getDefaultPrefs(activity).getBoolean("mStrPrefKeyBoolAutoRegisterProductPageShown", false);
        if (pid != null && !pid.isEmpty() && !didshow) {
            Intent intent = ActivityMotherShip.createIntent(activity, ActivityMotherShip.PAGE.PROD_DETAIL, "", "", pid, 6, 6, null);
            SharedPrefrenceHelper.putBoolean(activity, "mStrPrefKeyBoolAutoRegisterProductPageShown", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The product page check runs after the default back handling, on every back press,
        // including the one that skipBtn triggers.
        super.onBackPressed();
        showProductPageOnce(this, partnerId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only grantResults[0], the GET_ACCOUNTS answer, is checked; the RECEIVE_SMS
                // result from the same request is ignored. If the permission is denied, the
                // keyboard is shown on the phone field after 100 ms.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    HomerLogger.b("can read accounts");
                    getSupportLoaderManager().initLoader(9, Bundle.EMPTY, this);
                } else {
                    HomerLogger.b("can't read account");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Utils.showKeyboard(RegistrationActivity.this,phoneNumberInput);
                        }
                    }, 100);
                }
                break;
            }
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    HomerLogger.b("can read SMS");
                } else {
                    HomerLogger.b("cant read SMS");
                }
                // Submits whether or not the SMS permission was granted; the return keeps this
                // case from reaching the log below.
                submitRegistration();
                return;
            }
        }
        // Reached for unknown request codes and also after case 2, because that case breaks
        // instead of returning.
        HomerLogger.b("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
                + "Random "
                + "Permission Response with request code :"
                + requestCode
                + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
                + "");
    }

}
