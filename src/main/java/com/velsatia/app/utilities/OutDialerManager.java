/*
 * Rewrites phone numbers into a leading + international form using per-country rules read from the
 * outdialers.json asset. loadOutDialers fills two static lists in step: dialer objects and their
 * dial codes, at the same index. It must run before normalizeNumber can match a country; until
 * then every number goes through the plain 00/011 prefix conversion. clear empties both lists, so
 * the next load reads the asset again.
 */
package com.velsatia.app.utilities;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.activities.CountryPickerActivity;
import com.velsatia.app.models.OutDialers;

import java.util.ArrayList;

import org.json.JSONArray;

public class OutDialerManager {
    private static ArrayList<OutDialers> outDialers = new ArrayList<>();
    private static ArrayList<String> dialCodes = new ArrayList<>();

    public static void clear() {
        outDialers.clear();
        dialCodes.clear();
    }

    public static void loadOutDialers(Context context) {
        try {
            // The asset is loaded only while the list is empty. If parsing throws partway, the
            // entries already added stay, and no reload happens until clear is called.
            if (outDialers.size() <= 0) {
                Log.d("outdialers", "loading outdialers json");
                String jsonString = CountryPickerActivity.readAssetFile("outdialers.json");
                JSONArray dialersArray = new JSONArray(jsonString);
                for (int i = 0; i < dialersArray.length(); i++) {
                    OutDialers outdialer = new OutDialers();
                    outdialer.setName(dialersArray.getJSONObject(i).getString("name"));
                    outdialer.setCode(dialersArray.getJSONObject(i).getString("code"));
                    outdialer.setDial_code(dialersArray.getJSONObject(i).getString("dial_code"));
                    outdialer.setOutdialer(dialersArray.getJSONObject(i).getString("outdialer"));
                    outdialer.setOutdialer_regex(dialersArray.getJSONObject(i).getString("outdialer_regex"));
                    // Using index i keeps both lists aligned, so a dial code's position also
                    // locates its dialer.
                    outDialers.add(i, outdialer);
                    dialCodes.add(i, dialersArray.getJSONObject(i).getString("dial_code"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Example: with no dialer for the code, "0044123" becomes "+44123"; with a dialer, the first
     * match of its regex is replaced by "+".
     */
    public String normalizeNumber(String number, String countryCode) {
        String formattedNum = number;
        OutDialers dialer = findByDialCode(countryCode);
        if (null != dialer) {
            formattedNum = applyOutdialerRegex(number, dialer);
        } else {
            // If Outdialer was not found on the default locale we assume
            // international format
            formattedNum = convertInternationalPrefix(number);
        }

        return formattedNum;
    }

    private String applyOutdialerRegex(String number, OutDialers dialer) {
        String reformatedNum = number;
        try {
            reformatedNum = number.replaceFirst(dialer.getOutdialer_regex(), "+");
            //If the regex didn't change anything we try to remove the prefix manualy
            if (number.equals(reformatedNum)) {
                reformatedNum = convertInternationalPrefix(number);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return reformatedNum;
    }

    private String convertInternationalPrefix(String number) {
        String reformatedNum = number;
        // The length check keeps both substrings in range; shorter or null input is returned as
        // is. "00" is tested first, so "0011234" becomes "+11234", while "011234" becomes "+234".
        if (null != number && number.length() >= 3) {
            try {
                String prefix1 = number.substring(0, 2);
                String prefix2 = number.substring(0, 3);
                if (prefix1.equals("00")) {
                    reformatedNum = "+" + number.substring(2, number.length());
                } else if (prefix2.equals("011")) {
                    reformatedNum = "+" + number.substring(3, number.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        return reformatedNum;
    }

    /**
     * If dial codes repeat, indexOf finds the first one, so the earliest JSON entry wins; an
     * unknown code gives null.
     */
    private OutDialers findByDialCode(String dialCode) {
        OutDialers dialer = null;
        if (dialCodes.contains(dialCode)) {
            int index = dialCodes.indexOf(dialCode);
            dialer = outDialers.get(index);
        }
        return dialer;
    }
}
