/*
 * Opens the earnings URL given by ApiHelper. When the activity reports Custom Tabs as available,
 * the URL opens in a Custom Tab tied to the activity's session. Otherwise a VIEW intent is aimed
 * at Chrome, and if Chrome is missing, the intent is retried for any app that can handle it.
 */
package com.velsatia.app.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.velsatia.app.activities.ActivityBrowsable;
import com.velsatia.app.utilities.api.ApiHelper;

public class EarningsHelper {

    public static void openEarnings(ActivityBrowsable activity) {


        if (activity.getCustomTabsAvailable()) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(activity.getChromeCustomTabSession());
            builder.build()
                    .launchUrl(activity, Uri.parse(ApiHelper.getEarningsURL()));

        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiHelper.getEarningsURL()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Clearing the package lets the system pick any browser. If none exists, this
                // second call throws to the caller.
                intent.setPackage(null);
                activity.startActivity(intent);
            }
        }


    }
}
