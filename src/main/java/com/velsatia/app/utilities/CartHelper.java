package com.velsatia.app.utilities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.velsatia.app.activities.ActivityBrowsable;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.api.ApiHelper;

public class CartHelper {

    /**
     * Opens the cart page of the product in a Chrome custom tab when available,
     * otherwise in Chrome or any other browser.
     *
     * @param product : The Product to be Bought within the Cart
     */
    public static void openProductInBrowser(final ActivityBrowsable context,
                                            final ProductDetailModel product,
                                            final String shopKeeperId) {
        // Uses the activity's own custom tab session when custom tabs are available.
        if (context.getCustomTabsAvailable()) {
            new CustomTabsIntent.Builder(context.getChromeCustomTabSession())
                    .build()
                    .launchUrl(context, Uri.parse(ApiHelper.getCartPageUrl(product, shopKeeperId)));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(ApiHelper.getCartPageUrl(product, shopKeeperId)));
            // The intent is pinned to Chrome first. If Chrome is missing, the package is cleared
            // so any browser or chooser can take it. A failure of that second start is not caught
            // here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // Chrome browser presumably not installed so allow user to choose instead
                intent.setPackage(null);
                context.startActivity(intent);
            }
        }
    }
}
