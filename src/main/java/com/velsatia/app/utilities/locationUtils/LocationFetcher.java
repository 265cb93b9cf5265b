/*
 * Looks up a country code in the bundled countries.json asset on a background thread and saves the
 * matching dial code and country name into the encrypted preferences. It is skipped after the
 * first launch or once a dial code is stored, and the Boolean result tells whether anything was
 * written.
 */
package com.velsatia.app.utilities.locationUtils;

import android.os.AsyncTask;
import android.util.Log;

import com.velsatia.app.activities.CountryPickerActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.TimeLogger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationFetcher extends AsyncTask<Void, Integer, Boolean> {
    /**
     * Compared after trimming both sides, so stray spaces in the caller's value or the asset entry
     * don't block a match; it must be non-null whenever the list has entries.
     */
    private final String countryCode;
    private final TimeLogger timeLogger;

    public LocationFetcher(String countryCode) {
        this.countryCode = countryCode;
        this.timeLogger = new TimeLogger("LocationFetcher");
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        timeLogger.logElapsed("start getting country code");

        // Runs only on the first launch and only until a dial code is stored; once line 53
        // writes the key, every later run returns here.
        if (!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true) ||
                CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyStrIpBasedCc")) {
            timeLogger.logElapsed("end getting country code");
            return false;
        }

        // look up dial code and country name of the given country code in the bundled country list
        try {
            String country = CountryPickerActivity.readAssetFile("countries.json");
            Log.d("CountryPickerFragment", "country: " + country);

            // Each element must carry code, dial_code and name; a missing key throws
            // JSONException, which ends the whole search with false instead of skipping that
            // entry.
            JSONArray array = new JSONArray(country);
            for (int i = 0; i < array.length(); i++) {
                // The first matching entry wins and later duplicates are never read; for example "
                // FR " matches an entry whose code is "FR".
                if (array.getJSONObject(i).getString("code").trim().equals(
                        countryCode.trim())) {

                    CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrIpBasedCc", array.getJSONObject(i).getString("dial_code").trim());
                    CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrIpBasedCName", array.getJSONObject(i).getString("name").trim());

                    timeLogger.logElapsed("end getting country code");

                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on no match, an empty list or a parse failure; nothing is stored, so another run
        // during first launch tries again.
        timeLogger.logElapsed("end getting country code");

        return false;
    }
}
