package com.velsatia.app.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.c.a_2;
import android.support.c.b_2;
import android.support.c.c_2;
import android.support.c.d_2;
import android.support.c.e_2;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;

/**
 * Base for screens that open product urls in Chrome Custom Tabs. It binds the service in onCreate
 * and falls back to a plain browser intent when binding fails.
 */
public class ActivityBrowsable extends BaseActivity {
    private b_2 customTabsClient;
    e_2 customTabsSession = null;
    String pendingUrl = null ;
    /**
     * On connect, stores the client, calls a(0L) on it, and sends any url queued in pendingUrl
     * before the connection existed.
     */
    d_2 customTabsConnection = new d_2() {
        @Override
        public void a(ComponentName componentName, b_2 client) {
            ActivityBrowsable.this.customTabsClient = client;
            ActivityBrowsable.this.customTabsClient.a(0L);
            if (pendingUrl != null  && getChromeCustomTabSession()!=null){
                HomerLogger.debug("custom Tabs service warmup and prefetch sent with status " + customTabsSession.a(Uri.parse(pendingUrl), null, null));
            }
            HomerLogger.debug("custom Tabs service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With a null client, prefetchProduct does nothing and getChromeCustomTabSession
            // cannot create a session.
            ActivityBrowsable.this.customTabsClient = null;
            HomerLogger.debug("custom Tabs service Disconnected");
        }
    };
    private boolean customTabsAvailable =true;

    /**
     * Ignores null products and blank urls. pendingUrl only changes when a session exists.
     */
    public void prefetchProduct(ProductDetailModel product){
        if (product == null || product.getProductUrl() == null || product.getProductUrl().isEmpty()){
            return;
        }
        if (customTabsClient!=null ) {
            if (getChromeCustomTabSession()!=null) {
                    pendingUrl = product.getProductUrl();
                    HomerLogger.debug("custom Tabs service warmup and prefetch sent with status " + customTabsSession.a(Uri.parse(pendingUrl), null, null));
            }
        }
        else {
            HomerLogger.debug("custom Tabs service warmup failed mclient is null");
        }
    }
    /**
     * The session is created once, only after the client connects, and stays null until then.
     */
    public e_2 getChromeCustomTabSession(){
        if (customTabsSession == null && customTabsClient !=null){
            customTabsSession = customTabsClient.a(new a_2() {
                @Override
                public void a(int navigationEvent, Bundle extras) {
                    super.a(navigationEvent, extras);
                    HomerLogger.debug("warmup event:"+navigationEvent);
                    // Event 6 runs onTabNavigationFinished on the main thread after 100 ms. Event
                    // 5 runs onTabNavigationStarted directly on the callback's thread.
                    if (6 == navigationEvent) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTabNavigationFinished();
                                    }
                                }, 100L);
                            }
                        });
                    }
                    else if (5 == navigationEvent) {
                        onTabNavigationStarted();
                    }
                }
            });
        }
        return customTabsSession;
    }
    /**
     * Finished clears the open-tab flag and reports background. Started sets the flag and reports
     * foreground.
     */
    public void onTabNavigationFinished(){
        AppConstants.isCustomTabOpen =false;
        BaseApplication.getInstance().getLifecycleHandler().onAppBackground();
    }

    public void onTabNavigationStarted(){
        AppConstants.isCustomTabOpen =true;
        BaseApplication.getInstance().getLifecycleHandler().onAppForeground();
    }

    public void openUrl(String productUrl) {
        if (productUrl==null || productUrl.isEmpty())
            return;
        if (customTabsAvailable) {
            AppConstants.isCustomTabOpen = true;
            c_2.a_2 b = new c_2.a_2(getChromeCustomTabSession());
            c_2 customTabsIntent = b.a();
            customTabsIntent.a(this, Uri.parse(productUrl));
        } else {
            // Logs the missing service and tries Chrome by package name. On
            // ActivityNotFoundException it clears the package so any browser can take the url.
            GACustomVariables gaCustomVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(gaCustomVariables, "");
            GATracker.logCustomAnswersEvent("DEV", "CHROME_CUSTOM_TABS_NOT_AVAILABLE", gaCustomVariables);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(productUrl));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.setPackage("com.android.chrome");
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException ex) {
                browserIntent.setPackage(null);
                startActivity(browserIntent);
            }
        }
    }
    public boolean getCustomTabsAvailable(){
        return customTabsAvailable;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result of this bind decides which branch openUrl takes for this activity's lifetime.
        customTabsAvailable = b_2.a(this, "com.android.chrome", customTabsConnection);
        HomerLogger.debug("custom tabs oncreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate.
        unbindService(customTabsConnection);
        HomerLogger.debug("custom tabs onDestroy");
    }
}
