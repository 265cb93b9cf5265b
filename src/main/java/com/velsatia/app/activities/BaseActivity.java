/*
 * Base screen for the app's activities: keeps its own fragment back stack, overlays "no network"
 * and "no result" views on the content frame, watches connectivity, and sends bottom-bar and
 * screen analytics. replaceFragment pushes the outgoing fragment and its saved state onto
 * backStack, and popFragment and onBackPressed replay that stack before falling back to the
 * default back action. While resumed, a connectivity receiver starts a background reachability
 * check whose result shows or hides the network overlay and can refresh fragments named by
 * subclasses. Two flags, errorViewShowing and counterSuggestShowing, steer back handling and
 * survive recreation through the saved-state bundle.
 */
package com.velsatia.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.fragments.FragmentSearchBar;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.register_and_verify.RegistrationActivity;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.AutoEventsHelper;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.RelativeLayoutSubHeader;
import com.velsatia.app.xmpp.SWNotificationService;
import com.velsatia.app.xmpp.SWXmppDB;
import com.velsatia.app.xmpp.SWXmppService;
import com.velsatia.app.xmpp.XMPPManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class BaseActivity extends FragmentActivity implements
        View.OnClickListener,
        FragmentBase.OnFragmentUiLoadedListener,
        FragmentSearchBar.OnSearchClickedListener, RelativeLayoutSubHeader.OnSubHeaderClickListener<View> {

    /**
     * Cap on backStack entries: 15 when the device runs an API level above 18, otherwise 10.
     * replaceFragment trims the stack back to this size after each push.
     */
    public static final int maxBackStackSize = Build.VERSION.SDK_INT > 18 ? 15 : 10;

    /**
     * Static, so it is shared by every BaseActivity instance. It lets the network overlay appear
     * once per outage: it is cleared when the overlay is shown and set again when a check finds
     * the network reachable.
     */
    private static boolean showNetworkErrorDialog = true;

    /**
     * Subclasses set this to true to skip AppEventsLogger.activateApp in onResume; deactivateApp
     * in onPause is still called either way.
     */
    protected boolean appEventsDisabled = false;

    /**
     * Lets other code re-arm or suppress the one-time network overlay, e.g. passing true so the
     * next failed check shows it again.
     */
    public static void setShowNwError(boolean showNwError) {
        showNetworkErrorDialog = showNwError;
    }

    /**
     * Sends the search-click funnel event with analytics variables filled using an empty string
     * argument.
     */
    public void trackSearchClick() {
        GACustomVariables gaVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaVariables, "");
        GATracker.sendBrowseFunnel("BOTTOMBAR_SERACH_CLICKED", "", 1L, gaVariables);
    }

    @Override
    public void onSearch(String query, int subCode, CategoryModel category, String sortOrder, boolean refresh, float radius) {
    }

    @Override
    public void onSubHeaderClick(String tag, View view) {
        //do nothing
    }

    View noResultView;
    private BroadcastReceiver networkReceiver = null;

    /**
     * Opens or closes the drawer anchored at the END edge depending on its current state; a null
     * layout is ignored.
     */
    public void toggleDrawer(DrawerLayout drawerLayout) {
        if (drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
        }
    }

    /**
     * True while the no-result overlay is meant to be up; onBackPressed uses it to hide that
     * overlay instead of popping a fragment.
     */
    boolean errorViewShowing = false;
    /**
     * When true, hiding the no-result overlay does not also pop a fragment, so the screen under a
     * counter-suggestion stays in place.
     */
    boolean counterSuggestShowing = false;

    /**
     * Runs blocking network calls, so it is called from AsyncTaskCheckNetwork's background thread
     * rather than the main thread. The result starts true and becomes false only if resolving the
     * host or probing it throws. The reachability answer itself is only logged, so a resolvable
     * but unreachable host still counts as online.
     */
    public static boolean isOnline() {
        boolean online = true;
        try {

            // The host comes from the system property velsatia.reachability.host with a fallback
            // default; isReachable is given a 1 ms timeout.
            HomerLogger.log("inOnline" + InetAddress.getByName(System.getProperty("velsatia.reachability.host", "cdn.example")).isReachable(1));
        } catch (UnknownHostException e) {
            online = false;
        } catch (IOException e) {
            online = false;
        } catch (Exception e) {
            online = false;
        }
        return online;
    }

    /**
     * Inflates the no_network layout and adds it on top of the activity's content frame; its OK
     * button removes it again through hideNoNetworkView. The keyboard is also hidden.
     */
    public void showNoNetworkView() {
        FrameLayout view = (FrameLayout) findViewById(android.R.id.content);
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View noNwView = inflater.inflate(R.layout.no_network, null);
        TextView okBtn = (TextView) noNwView.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNoNetworkView();
                Log.i("btn", "ok btn clicked");
            }
        });
        view.addView(noNwView);
        Utils.hideKeyboard(this);
    }

    /**
     * Looks up the overlay by the no_network id and detaches it from its parent; does nothing when
     * none is attached.
     */
    public void hideNoNetworkView() {
        View noNetworkView = findViewById(R.id.no_network);
        if (noNetworkView != null) {
            FrameLayout mainLayout = (FrameLayout) noNetworkView.getParent();
            mainLayout.removeView(noNetworkView);
        }
    }

    /**
     * Adds the no_result overlay with the given text and records whether it is a
     * counter-suggestion, which decides if dismissing it also pops a fragment. The inflated view
     * is kept in noResultView so hideNoResultView can remove that exact view.
     */
    public void showNoResultView(String text, Boolean isCounterSuggestion) {
        counterSuggestShowing = isCounterSuggestion;
        FrameLayout view = (FrameLayout) findViewById(android.R.id.content);
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        noResultView = inflater.inflate(R.layout.no_result, null);

        TextView errorTxt = (TextView) noResultView.findViewById(R.id.nr_tv_errorTxt);
        errorTxt.setText(text);

        ImageView imageViewBack = (ImageView) noResultView.findViewById(R.id.imageViewBack);
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNoResultView();
            }
        });
        view.addView(noResultView);
        errorViewShowing = true;

    }

    /**
     * Removes the overlay and clears errorViewShowing. Without a held view, as after recreation
     * where only the flags are restored, it pops a fragment instead of removing anything; then,
     * unless a counter-suggestion is showing, it pops one more. Any exception still clears the
     * flag and performs the same conditional pop.
     */
    public void hideNoResultView() {
        try {
            if (noResultView != null) {
                FrameLayout mainLayout = (FrameLayout) noResultView.getParent();
                mainLayout.removeView(noResultView);
            } else {
                popFragment();

            }
            errorViewShowing = false;
            if (!counterSuggestShowing)
                popFragment();
        } catch (Exception e) {
            e.printStackTrace();
            errorViewShowing = false;
            if (!counterSuggestShowing)
                popFragment();
        }
    }

    /**
     * Back first dismisses a showing no-result overlay; otherwise it walks the custom backStack
     * through popFragment, which only reaches the default back behaviour once that stack is empty.
     */
    @Override
    public void onBackPressed() {
        if (errorViewShowing) {
            hideNoResultView();
        } else {
            popFragment();
        }
    }

    /**
     * Only the two overlay flags are saved, not the overlay view itself, so after recreation
     * hideNoResultView finds noResultView null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_BOOL_IS_COUNTERSUGGGEST", counterSuggestShowing);
        outState.putBoolean("KEY_BOOL_IS_ERROR_VIEW_SHOWING", errorViewShowing);

    }

    /**
     * Copies the flags back when their keys are present and leaves the current values otherwise; a
     * null bundle, as on a first launch, changes nothing.
     */
    public void restoreState( Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("KEY_BOOL_IS_ERROR_VIEW_SHOWING")) {
                errorViewShowing = savedInstanceState.getBoolean("KEY_BOOL_IS_ERROR_VIEW_SHOWING");
            }
            if (savedInstanceState.containsKey("KEY_BOOL_IS_COUNTERSUGGGEST")) {
                counterSuggestShowing = savedInstanceState.getBoolean("KEY_BOOL_IS_COUNTERSUGGGEST");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * Pops the newest entry, reapplies its saved state to its fragment, and shows it with
     * addToBackStack false so the pop does not push the current fragment back. An entry whose
     * fragment was null, from a push onto an empty container, makes replaceFragment remove the
     * current fragment instead. When the stack is empty the call falls through to the framework's
     * onBackPressed, outside the lock.
     */
    public void popFragment() {
        synchronized (stackLock) {
            if (backStack != null && backStack.size() > 0) {
                BackStackEntry entry = backStack.remove(backStack.size() - 1);
                try {
                    //noinspection ConstantConditions
                    if (entry.savedState != null)
                        entry.fragment.setInitialSavedState(entry.savedState);
                } catch (Exception ex) {
                    HomerLogger.log("couldn't keep state");
                }
                replaceFragment(entry.containerId, entry.fragment, false, null);
                return;
            }
        }
        super.onBackPressed();
    }

    protected int getBackStackSize() {
        return backStack.size();
    }

    /**
     * Swaps fragmentTo into the container, or removes the current fragment when fragmentTo is
     * null. With addToBackStack true, the fragment being replaced is recorded first together with
     * its saved instance state, which is null if the container was empty. Transaction failures,
     * such as a commit after state has been saved, are printed and ignored.
     */
    public void replaceFragment(int containerId, Fragment fragmentTo, Boolean addToBackStack, String tag) {

        Fragment.SavedState ss = null;

        Fragment csfragment = getSupportFragmentManager().findFragmentById(containerId);

        if (addToBackStack) {
            synchronized (stackLock) {
                backStack.add(new BackStackEntry(csfragment, containerId, csfragment != null ? getSupportFragmentManager().saveFragmentInstanceState(csfragment) : ss));

                // Over the cap, the entry at index 1 is dropped rather than index 0, so the first
                // screen pushed is always kept. E.g. with a cap of 15, the 16th push leaves 16
                // entries; index 1 is removed and 15 remain with the oldest intact.
                int maxcount = maxBackStackSize;
                if (backStack.size() > maxcount) {
                    backStack.remove(1);
                }
            }
        }

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (fragmentTo == null)
                fragmentTransaction.remove(csfragment);
            else {
                fragmentTransaction.replace(containerId, fragmentTo, tag);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Subclasses return the container ids whose fragments should refresh after connectivity
     * returns; null, the default, disables refreshing.
     */
    protected int[] getRefreshableFragmentIds() {
        return null;
    }

    /**
     * Calls onVisible on each fragment found in the listed containers and skips empty ones. Every
     * fragment found there must be a FragmentBase, or the cast throws.
     */
    protected void refreshFragments() {
        int[] refreshableFragmentIds = getRefreshableFragmentIds();
        if (refreshableFragmentIds != null) {
            for (int id : refreshableFragmentIds) {
                FragmentBase fragment = (FragmentBase) getSupportFragmentManager().findFragmentById(id);
                if (fragment != null) {
                    fragment.onVisible();
                }
            }
        }
    }

    /**
     * Checks reachability off the main thread, then updates the overlay on the main thread in
     * onPostExecute. refreshOnConnect decides whether a successful check also refreshes the
     * subclass's fragments.
     */
    public class AsyncTaskCheckNetwork extends AsyncTask<Void, Void, Boolean> {

        final boolean refreshOnConnect;
        final TimeLogger timeLogger;

        public AsyncTaskCheckNetwork(boolean refreshOnConnect){
            this.refreshOnConnect = refreshOnConnect;
            timeLogger = new TimeLogger("BaseActivity::AsycTaskCheckNetwork");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            timeLogger.logElapsed("Background Start Time");
            boolean isOnline = isOnline();
            timeLogger.logElapsed("Background End Time");
            return isOnline;
        }

        @Override
        protected void onPostExecute(Boolean isOnLine) {
            timeLogger.logElapsed("PostExecute Start Time");
            // Offline: show the overlay only if no earlier failed check already showed it, then
            // block further shows until a check succeeds.
            if (!isOnLine) {

                if (showNetworkErrorDialog) {
                    showNoNetworkView();
                    showNetworkErrorDialog = false;
                }
            } else {
                // Online: re-arm the overlay, reconnect the XMPP service if it is running, and
                // remove any overlay still showing.
                showNetworkErrorDialog = true;
                SWXmppService.reconnectIfRunning();
                hideNoNetworkView();
                if (refreshOnConnect) {
                    refreshFragments();
                }
            }
            timeLogger.logElapsed("PostExecute End Time");
        }
    }

    @Override
    protected void onResume() {
        try {
            // Cleared on each resume of any subclass, so whatever reads this flag treats
            // categories as not loaded yet.
            AppConstants.categoriesLoaded = false;

            // The null check prevents registering twice; onPause unregisters and nulls the field
            // so the next resume registers a fresh receiver. SplashScreenActivity never gets one.
            if (networkReceiver == null && !(this instanceof SplashScreenActivity)) {
                networkReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        // Each connectivity broadcast starts its own check on the thread pool
                        // executor, so several checks can run in parallel and finish in any order.
                        new AsyncTaskCheckNetwork(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                registerReceiver(networkReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();


        try {
            // Puts the XMPP connection online if the manager reports it offline.
            if (!XMPPManager.getmBoolIsOnline()) {
                SWXmppService.getmXmppManager().goOnline();
                HomerLogger.log("sending available from resume of activity ");
            }
            if(!appEventsDisabled)
            AppEventsLogger.activateApp(this);
            // the UI pass of the auto events (the update dialog) needs a resumed activity
            AutoEventsHelper.processPendingEvents(this, AutoEventsHelper.HANDLE_TYPE.UI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the total unread count on a background thread and hands it to SWNotificationService,
     * then updates the badge held through a weak reference. setUnreadCount reads the count from
     * SWXmppDB again rather than using unreadCount.
     */
    public class UnreadCountUpdateTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<TextView> badgeRef;
        private int unreadCount;
        TimeLogger timeLogger = new TimeLogger("BaseActivity::UnreadCountUpdateTask");

        @Override
        protected Void doInBackground(Void... params) {
            timeLogger.logElapsed("Background Start Time");
            unreadCount = SWXmppDB.getTotalUnreadCount();
            timeLogger.logElapsed("Background End Time");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            timeLogger.logElapsed("PostExecute Start Time");
            SWNotificationService.setUnreadCount(unreadCount);
            BaseActivity.setUnreadCount(badgeRef.get());
            timeLogger.logElapsed("PostExecute End Time");
        }
    }

    /**
     * Processes pending auto events in two passes: the AUTO pass on the calling thread, then the
     * BG pass on an AsyncTask's background thread. The UI pass runs from onResume instead.
     */
    public static void handleAutoEvents(Context ctx) {
        //handle auto events locally
        AutoEventsHelper.processPendingEvents(ctx, AutoEventsHelper.HANDLE_TYPE.AUTO);

        TimeLogger  timeLogger = new TimeLogger("BaseActivity::handleAutoEventsIfRequired");

        //handle auto events on background thread
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The raw AsyncTask delegates to a typed helper; its String result is empty and
                // unused.
                return computeInBackground((Void[]) params);
            }

            protected String computeInBackground(Void... arg0) {
                timeLogger.logElapsed("Background Start Time");
                AutoEventsHelper.processPendingEvents(ctx, AutoEventsHelper.HANDLE_TYPE.BG);
                timeLogger.logElapsed("Background End Time");
                return "";
            }
        }.execute(new Void[0]);


    }

    /**
     * Unregisters the connectivity receiver while paused, so no checks start while the activity is
     * not in front, and nulls it so onResume re-registers.
     */
    @Override
    protected void onPause() {
        try {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        try {

            AppEventsLogger.deactivateApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * One state to return to: the fragment that was in containerId and its saved state, either of
     * which may be null.
     */
    private class BackStackEntry {
        Fragment fragment;
        int containerId;
        Fragment.SavedState savedState;

        private BackStackEntry(Fragment fragment, int containerId, Fragment.SavedState savedState) {
            this.fragment = fragment;
            this.containerId = containerId;
            this.savedState = savedState;
        }
    }

    /**
     * The newest entry is last; push and pop read and change it only under stackLock.
     */
    private ArrayList<BackStackEntry> backStack = new ArrayList<BackStackEntry>();
    /**
     * Static, so one lock is shared by all activity instances even though each has its own
     * backStack.
     */
    private static final Object stackLock = new Object();

    /**
     * Sends a screen view carrying the user id stored under Uuid in the encrypted preferences, or
     * an empty string if unset; only Resources.NotFoundException is caught.
     */
    public void trackScreen(String screenName) {
        try {
            GACustomVariables gaCustomVariables = new GACustomVariables();
            gaCustomVariables.setmStrUid(CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", ""));
            GATracker.sendScreenView(gaCustomVariables, screenName);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the subclass hooks in a fixed order: views, then listeners, then data.
     */
    public void setupAll() {
        setupViews();
        setupListeners();
        setupData();
    }

    public void setupData() {
    }

    public void setupListeners() {
    }

    public void setupViews() {
    }

    /**
     * Logs the clicked view's resource name. A view without an id makes getResourceName throw,
     * which is caught.
     */
    @Override
    public void onClick(View v) {
        try {
            HomerLogger.log("clicked view ==" + getResources().getResourceName(v.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GACustomVariables getGaCustomVariablePrefilled() {
        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, null);
        return gaCustomVariables;
    }

    @Override
    public void onUiLoaded(FragmentBase fragment) {
    }

    /**
     * On a first launch, meaning isFirstTimeLaunch is absent or true, the user goes through
     * RegistrationActivity under request code 5, and onActivityResult opens chat after a
     * successful result; otherwise chat opens directly. The click is tracked in both cases.
     */
    public void onMessageClicked() {
        if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
            Intent intent = new Intent(BaseActivity.this, RegistrationActivity.class);
            startActivityForResult(intent, 5);
        } else
            openChat();

        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, "");
        GATracker.sendBrowseFunnel("BOTTOMBAR_MSG_CLICKED", "", 1L, gaCustomVariables);
    }

    public void onPicksClicked() {

        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, "");
        GATracker.sendBrowseFunnel("BOTTOMBAR_PICKS_CLICKED", "", 1L, gaCustomVariables);
    }

    public void onCouchClicked() {
        startActivity(ActivityMotherShip.createIntent(this, ActivityMotherShip.PAGE.PROD_LISTING, "", "", "-1", 1, 8, null));
        trackCouchClick();
    }

    public void trackCouchClick() {
        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, "");
        GATracker.sendBrowseFunnel("BOTTOMBAR_COUCH_CLICKED", "", 1L, gaCustomVariables);
    }

    public void onFeedClicked() {

        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, "");
        // Adds the stored unread feed count, 0 if unset, as a string pinfo value on the event.
        gaCustomVariables.addPinfo("" + SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getInt("mStrPrefKeyUnreadFeedCount", 0));
        GATracker.sendBrowseFunnel("FEED_BOTTOMBAR_CLICKED", "", 1L, gaCustomVariables);

    }

    public void onBottomBarReady() {
    }

    /**
     * Example: an unread total of 3 shows "3" and makes the badge visible, while 0 or less hides
     * it with GONE. Errors, including a null badge, are printed and ignored.
     */
    public static void setUnreadCount(TextView unreadBadge) {
        try {
            int unreadCount = SWXmppDB.getTotalUnreadCount();
            if (unreadCount > 0) {
                unreadBadge.setText(String.valueOf(unreadCount));
                unreadBadge.setVisibility(View.VISIBLE);
            } else {
                unreadBadge.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5 with RESULT_OK opens chat, matching the registration started in
        // onMessageClicked; a cancelled registration leaves the user here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                try {
                    openChat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void openChat() {
        startActivity(ActivityMotherShip.createIntent(this, ActivityMotherShip.PAGE.ARCH_CHAT, "", "", "", 13, 0, null));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
