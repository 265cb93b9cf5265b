/*
 * Base activity that opens product links in Chrome Custom Tabs, binding to Chrome's custom tabs
 * service in onCreate and unbinding in onDestroy. Once the service connects, the client is warmed
 * up and a session is created lazily. prefetchProduct and the connection callback use that session
 * to hint a likely URL. Session navigation events toggle AppConstants.categoriesLoaded and report
 * foreground or background to the application's lifecycle handler. When binding fails, openUrl
 * falls back to a plain view intent aimed first at Chrome and then at any app.
 */
package com.velsatia.app.activities;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;

public class ActivityBrowsable extends BaseActivity {
    /**
     * Non-null only while the service is connected; the connection callbacks set and clear it.
     */
    private CustomTabsClient customTabsClient;
    /**
     * Created on first need by getChromeCustomTabSession and reused afterwards.
     */
    CustomTabsSession customTabsSession = null;
    /**
     * URL last hinted by prefetchProduct. The connection callback hints it again when the service
     * connects.
     */
    String pendingUrl = null ;
    /**
     * On connect, stores the client, calls warmup(0L) on it, and sends any url queued in pendingUrl
     * before the connection existed.
     */
    CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
            ActivityBrowsable.this.customTabsClient = client;
            ActivityBrowsable.this.customTabsClient.warmup(0L);
            if (pendingUrl != null  && getChromeCustomTabSession()!=null){
                HomerLogger.debug("custom Tabs service warmup and prefetch sent with status " + customTabsSession.mayLaunchUrl(Uri.parse(pendingUrl), null, null));
            }
            HomerLogger.debug("custom Tabs service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ActivityBrowsable.this.customTabsClient = null;
            HomerLogger.debug("custom Tabs service Disconnected");
        }
    };
    /**
     * Result of binding in onCreate. A false value sends openUrl down the plain browser-intent
     * path.
     */
    private boolean customTabsAvailable =true;

    /**
     * Does nothing for a missing product or empty URL. While the client is null it only writes a
     * log line. Otherwise it records the URL and asks the session to preload it.
     */
    public void prefetchProduct(ProductDetailModel product){
        if (product == null || product.getProductUrl() == null || product.getProductUrl().isEmpty()){
            return;
        }
        if (customTabsClient!=null ) {
            if (getChromeCustomTabSession()!=null) {
                    pendingUrl = product.getProductUrl();
                    HomerLogger.debug("custom Tabs service warmup and prefetch sent with status " + customTabsSession.mayLaunchUrl(Uri.parse(pendingUrl), null, null));
            }
        }
        else {
            HomerLogger.debug("custom Tabs service warmup failed mclient is null");
        }
    }
    /**
     * Returns null until the client is connected. After that, the first call creates the session
     * and later calls return the same one.
     */
    public CustomTabsSession getChromeCustomTabSession(){
        if (customTabsSession == null && customTabsClient !=null){
            customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                    HomerLogger.debug("warmup event:"+navigationEvent);
                    // Event 6 calls onTabNavigationFinished 100 ms later. The Handler is created
                    // inside runOnUiThread so it posts to the main looper whichever thread
                    // delivers the callback. Event 5 calls onTabNavigationStarted directly.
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
     * Clears the flag and reports the app as backgrounded. onTabNavigationStarted sets the flag
     * and reports foreground.
     */
    public void onTabNavigationFinished(){
        AppConstants.categoriesLoaded =false;
        BaseApplication.getInstance().getLifecycleHandler().onAppBackground();
    }

    public void onTabNavigationStarted(){
        AppConstants.categoriesLoaded =true;
        BaseApplication.getInstance().getLifecycleHandler().onAppForeground();
    }

    /**
     * Null or empty URLs are ignored. On the custom tabs path the flag is set before launch, and
     * the tab uses the shared session, which is null if the service has not yet connected.
     */
    public void openUrl(String productUrl) {
        if (productUrl==null || productUrl.isEmpty())
            return;
        if (customTabsAvailable) {
            AppConstants.categoriesLoaded = true;
            CustomTabsIntent.Builder b = new CustomTabsIntent.Builder(getChromeCustomTabSession());
            CustomTabsIntent customTabsIntent = b.build();
            customTabsIntent.launchUrl(this, Uri.parse(productUrl));
        } else {
            GACustomVariables gaCustomVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(gaCustomVariables, "");
            GATracker.logCustomAnswersEvent("DEV", "CHROME_CUSTOM_TABS_NOT_AVAILABLE", gaCustomVariables);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(productUrl));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Chrome is tried first. If it is missing, the package is cleared so the system picks
            // any app that handles the URL.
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
        // bindCustomTabsService returns whether binding started. The connection callback runs
        // later, so customTabsClient is still null right after this call.
        customTabsAvailable = CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", customTabsConnection);
        HomerLogger.debug("custom tabs oncreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(customTabsConnection);
        HomerLogger.debug("custom tabs onDestroy");
    }
}
