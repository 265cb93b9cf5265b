/*
 * Handles the Play Store install referrer broadcast. The raw referrer is saved in encrypted
 * preferences and reported as an analytics event. It is then parsed as a query string: src is
 * appended to the install reference, and auto_reg sets the auto-register preference. Finally the
 * intent is passed on to the Google Analytics campaign receiver. The static referrer field holds
 * the URL-decoded form only for logging and is reset to empty on each broadcast.
 */
package com.velsatia.app.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Install Referrer Receiver.
 */
public class ReferrerCatcher extends BroadcastReceiver {
    private static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action throws here; the outer catch absorbs it, and nothing else in this
            // method runs.
            if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                referrer = "";
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String mStrReferrer = extras.getString("referrer");
                    if (mStrReferrer != null) {
                        referrer = URLDecoder.decode(mStrReferrer, "UTF-8");
                        // The undecoded string is stored, and getReferrerDataFromPrefs returns it,
                        // or empty if none was received.
                        CustomSaltEncryptedPreferenceHelper.putString("SC_INSTALL_REFERRER", mStrReferrer);
                        //send auto-reg data received GA event
                        try {
                            GACustomVariables customVariables = new GACustomVariables();
                            ArrayList<String> arrayList = new ArrayList<>();
                            arrayList.add(mStrReferrer);
                            customVariables.setmArrPinfo(arrayList);

                            GATracker.sendJoinFunnel("AUTO_REG_DATA_RECIEVED", "", 1L, customVariables);


                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);

                        }
                    }

                    // This also runs without a referrer extra: the null becomes the query text
                    // "null", which holds neither src nor auto_reg, so nothing changes.
                    processReferrerUrl(mStrReferrer);
                }

                HomerLogger.logWithTag("REFERRER", "Referer is: " + referrer);

                HomerLogger.logWithTag("REFERRER", "SPH" + CustomSaltEncryptedPreferenceHelper.getPref().getString("SC_INSTALL_REFERRER", ""));

                // Forwarding comes last and is skipped if anything earlier threw out of the outer
                // try.
                new CampaignTrackingReceiver().onReceive(context, intent);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            HomerLogger.logError("", e.toString());
        }
    }

    public static String getReferrerDataFromPrefs() {
        return CustomSaltEncryptedPreferenceHelper.getPref().getString("SC_INSTALL_REFERRER", "");
    }

    private static void processReferrerUrl(String mStrReferrer) {
        try {
            // The base URL only carries the referrer so that getQuery returns it. For example,
            // "src=ads&auto_reg=1" yields src [ads] and auto_reg [1].
            URL url = new URL(AppConstants.getBaseUrl() + "?" + mStrReferrer);
            Map<String, List<String>> params = StringUtils.parseQuery(url);
            trackSource(params);
            handleAutoRegister(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void trackSource(Map<String, List<String>> params) {
        try {
            if (params.containsKey("src")) {
                String mStrSrc = params.get("src").get(0);
                if (mStrSrc != null && !mStrSrc.isEmpty() && !mStrSrc.equals("null")) {
                    // Only the first src value is used, and empty or literal "null" is ignored.
                    // Otherwise a stored reference X becomes "X | ads".
                    ApiHelper.setInstallRef(ApiHelper.getInstallRefFromPrefs() + " | " + mStrSrc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleAutoRegister(Map<String, List<String>> params) {
        try {
            if (params.containsKey("auto_reg")) {
                String mStrValueAutoRegs = params.get("auto_reg").get(0);
                if (mStrValueAutoRegs != null && !mStrValueAutoRegs.isEmpty()) {
                    // Exactly "1" turns auto-register on and any other non-empty value turns it
                    // off; a missing or empty value leaves the preference as it was.
                    if (mStrValueAutoRegs.equals("1")) {
                        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(), "mStrPrefKeyBoolUseAutoRegister", Boolean.valueOf(true));
                    } else {
                        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(), "mStrPrefKeyBoolUseAutoRegister", Boolean.valueOf(false));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
