/*
 * Hosts a screen built around one body container that swaps between product listing, search
 * listing, product detail, chat archive, picks, buys and feed fragments, with a right-hand search
 * drawer, a bottom bar with a sliding selector, a suggestions strip and a filter header. onCreate
 * reads launch extras or saved state into savedPage and intSource through restoreState3; setupData
 * then starts the intro if required and, on a fresh start, restoreCurrentPage chooses the first
 * body fragment. Clicks, search callbacks and back presses go through openListing and the show*
 * methods, which share bodyFragmentShown and currentPage to choose the replaceFragment flag and
 * the bottom-bar slot. Static refresh flags set elsewhere are consumed in onResume and
 * onDrawerOpened, and local broadcasts keep the unread feed badge current.
 */
package com.velsatia.app.mothership;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.ActivityBrowsable;
import com.velsatia.app.activities.IntroPagerActivity;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.chat.archive.FragmentChatArchive;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.fragments.FragmentProductPreview;
import com.velsatia.app.fragments.FragmentSearchBar;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.buys.ArchiveBuysFragment;
import com.velsatia.app.mothership.feed.FeedLoadAsyncTask;
import com.velsatia.app.mothership.feed.FragmentFeed;
import com.velsatia.app.mothership.picks.ArchivePicksFragment;
import com.velsatia.app.mothership.productdetail.FragmentProductDetails;
import com.velsatia.app.mothership.productlisting.FragmentProductListing;
import com.velsatia.app.utilities.CartHelper;
import com.velsatia.app.utilities.EarningsHelper;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.notification.GcmIntentService;
import com.velsatia.app.widgets.FilterHeaderView;
import com.velsatia.app.widgets.RelativeLayoutSubHeader;
import com.velsatia.app.xmpp.SWNotificationService;

/**
 * Owns the body container R.id.ahs_fl_EmptyFrameLayoutBodyFrag and the search drawer; it listens
 * to its own DrawerLayout and relays each drawer event to one optional outside listener.
 */
public class ActivityMotherShip extends ActivityBrowsable implements DrawerLayout.DrawerListener, FragmentSearchBar.DrawerHolder {

    /**
     * One-shot flags that other code sets; onResume and onDrawerOpened check them and reset them
     * to false after acting, so each set causes a single refresh.
     */
    public static boolean shouldRefreshSearch = false;
    public static boolean shouldReloadListing = false;
    public static boolean shouldRefreshPerformance = false;
    /**
     * Created by whichever receiver registration runs first; onDestroy uses its non-null state to
     * decide whether to unregister both receivers and detach the drawer listener.
     */
    private LocalBroadcastManager localBroadcastManager;
    private FilterHeaderView filterHeaderView;

    public FilterHeaderView getFilterHeader() {
        return filterHeaderView;
    }

    private BroadcastReceiver notificationReceiver;
    private BroadcastReceiver feedUnreadReceiver;
    private RelativeLayoutSubHeader subHeader;

    public RelativeLayoutSubHeader getCvRlSubHeader() {
        return subHeader;
    }

    private LinearLayout bottomBarRoot;
    /**
     * Single outside listener that gets every drawer callback after this activity's own handling;
     * setDrawerListener replaces it, and null means events stop here.
     */
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Kept from onCreate so initSearchFragment can tell a fresh launch (null) from a recreation.
     */
    private Bundle savedInstanceState;

    /**
     * Builds the launch intent: the page is stored by enum name under STR_EXTRA_KEY_PAGE, which
     * restoreState3 turns back into savedPage, and FragmentProductListing.putArguments writes the
     * listing arguments into the same bundle so restoreCurrentPage can hand the extras straight to
     * the chosen fragment. int_previous_tag_source fills two argument positions of putArguments.
     */
    public static android.content.Intent createIntent(final Context ctx,
                                                      final PAGE p_Page,
                                                      final String str_intTag,
                                                      final String str_mStrDataValue2,
                                                      final String str_mStrSort,
                                                      final int int_previous_tag_source,
                                                      final int int_ContentType,
                                                      final String str_deepLink) {

        android.content.Intent i = new android.content.Intent(ctx, ActivityMotherShip.class);
        Bundle bundle = new Bundle();
        bundle.putString("STR_EXTRA_KEY_PAGE", p_Page.name());
        FragmentProductListing
                .putArguments(bundle, str_intTag, str_mStrDataValue2, str_mStrSort, null,
                        int_previous_tag_source, int_ContentType, int_previous_tag_source, null,
                        str_deepLink);
        i.putExtras(bundle);
        return i;
    }


    /**
     * Only delegates; the new intent is not stored with setIntent, so later getIntent() calls,
     * such as those in restoreCurrentPage, still see the intent that created the activity.
     */
    @Override
    protected void onNewIntent(final android.content.Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Receivers are registered before any state is read. The saved bundle takes precedence over
     * launch extras: on recreation restoreState3 reads what onSaveInstanceState wrote, otherwise
     * what createIntent put in the extras. The bundle is kept so initSearchFragment can skip
     * restoring the page after recreation.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mother_ship);
        registerNotificationReceiver();
        registerFeedUnreadReceiver();
        this.savedInstanceState = savedInstanceState;
        restoreState3(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        setupAll();
    }

    /**
     * Set to true as soon as bindService is requested, not only when the connection arrives, so
     * onResume does not bind twice and onPause knows it must unbind.
     */
    private boolean serviceBound = false;
    /**
     * Connection to SWNotificationService; its connect and disconnect callbacks only update
     * serviceBound, and the messenger built from the binder is held on the connection object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        Messenger boundMessenger = null;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            boundMessenger = new Messenger(service);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the notification service while resumed, refreshes the feed badge, then consumes the
     * static flags. A pending listing reload is applied only when the back stack is empty; if the
     * body fragment is not a FragmentProductListing the cast throws, the exception is printed, and
     * the flag stays cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!serviceBound) {
            bindService(new Intent(this, SWNotificationService.class), serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
        updateUnreadFeedCount();
        if (shouldRefreshSearch) {
            shouldRefreshSearch = false;
            getmFragSearch().refreshSuggestions();
        }
        if (shouldReloadListing) {
            // Cleared before the reload attempt, so a reload that fails is not retried on the next
            // resume.
            shouldReloadListing = false;
            try {
                if (getBackStackSize() == 0) {
                    FragmentProductListing fragmentProductListing = (FragmentProductListing) getSupportFragmentManager()
                            .findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
                    fragmentProductListing.reload();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards every result to whatever fragment sits in the body container, whatever its type; a
     * fragment must be present there when a result arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragmentProductDetails = getSupportFragmentManager()
                .findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
        fragmentProductDetails.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Persists the page by enum name so restoreState3 can rebuild savedPage; currentPage must be
     * non-null at this point because name() is called on it.
     */
    @Override
    public void onSaveInstanceState(final Bundle _outState) {
        super.onSaveInstanceState(_outState);
        _outState.putString("STR_EXTRA_KEY_PAGE", currentPage.name());
        // restoreState3 reads the source from the saved state too (intro and back for sources 4/5).
        _outState.putInt("KEY_ARG_INT_SRC", intSource);
    }

    /**
     * Mirror of onResume: besides unbinding, it also stops the notification service when the
     * activity leaves the foreground, and clears serviceBound so the next resume binds again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (serviceBound) {
            unbindService(serviceConnection);
            stopService(new Intent(this, SWNotificationService.class));
            serviceBound = false;
        }
    }

    /**
     * The horizontal layout manager is attached here and removed in onStop, so the suggestions
     * strip has one only between start and stop; setupViews must have found suggestionsRecycler
     * before onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        suggestionsRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    protected void onStop() {
        super.onStop();
        suggestionsRecycler.setLayoutManager(null);
    }

    private RecyclerView suggestionsRecycler;

    /**
     * A null adapter hides the strip and resets suggestionVisibility to null, so the next
     * setSuggestionVisibility call animates whatever the previous state was. setAdapter is called
     * only when the adapter differs by reference, so passing the current adapter again leaves the
     * RecyclerView as it is.
     */
    public void setSuggestionsAdapter(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            suggestionsRecycler.setVisibility(View.GONE);
            suggestionVisibility = null;
        } else {
            suggestionsRecycler.setVisibility(View.VISIBLE);
        }
        if (adapter != suggestionsRecycler.getAdapter()) {
            suggestionsRecycler.setAdapter(adapter);
        }
    }

    public Boolean getCurrentSuggestionVisibility() {
        return suggestionVisibility;
    }

    public RecyclerView getRvSuggestionTiles() {
        return suggestionsRecycler;
    }

    /**
     * Tri-state: null means no position has been applied yet, true means shown at translationY 0,
     * false means slid up.
     */
    Boolean suggestionVisibility = null;

    /**
     * Animates the suggestions strip and the filter header together, and only when the requested
     * state differs from the last one or none was set. Showing returns both to translationY 0 over
     * 100 ms; hiding moves both up by Utils.dpToPx(88) pixels over 200 ms, and the multiplication
     * by 1 leaves that value unchanged.
     */
    public void setSuggestionVisibility(boolean visibility) {
        if (suggestionVisibility == null || suggestionVisibility != visibility) {
            suggestionVisibility = visibility;
            if (visibility) {
                suggestionsRecycler.animate().translationY(0).setDuration(100).start();
                filterHeaderView.animate().translationY(0).setDuration(100).start();
            } else {
                final int translationY = -(Utils.dpToPx(88)) * 1;
                suggestionsRecycler.animate().translationY(translationY).setDuration(200).start();
                filterHeaderView.animate().translationY(translationY).setDuration(200).start();
            }
        }
    }

    /**
     * Unregisters both local receivers and removes the drawer listener only when
     * localBroadcastManager exists, which the receiver registration in onCreate ensures.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(notificationReceiver);
            localBroadcastManager.unregisterReceiver(feedUnreadReceiver);
            drawerLayout.removeDrawerListener(this);
        }
    }

    private ImageView backButton;
    private DrawerLayout drawerLayout;
    private View searchBtnWrapper,
            feedBtnWrapper,
            cartBtnWrapper, earningsBtnWrapper,
            bottomBarSelector,
            navBtnWrapper, chatBtnWrapper, pickBtnWrapper;
    /**
     * Badge on the feed button; updateUnreadFeedCount sets its text and hides it when the count is
     * zero.
     */
    private TextView unreadFeedCountView;

    /**
     * Priority order: a visible contact-permission overlay consumes the press, else an open search
     * drawer is closed, else an expanded preview image is collapsed. Otherwise a search listing
     * not from source 7 reopens the drawer with its search text, or with its data text when the
     * listing had an error or no search text, and the last step still runs. At the task root with
     * an empty back stack, back opens the home listing instead of leaving, unless app events are
     * disabled or a data-type-1 product listing is showing.
     */
    @Override
    public void onBackPressed() {
        if (!dismissContactPermissionPrompt()) {
            FragmentProductListing mFragmentProductListing = null;
            // Only these pages host a FragmentProductListing; a failed cast leaves the reference
            // null, which the later checks treat as no listing.
            if (currentPage == PAGE.SEARCH_LISTING || currentPage == PAGE.PROD_DETAIL ||
                    currentPage == PAGE.PROD_LISTING) {
                try {
                    mFragmentProductListing = (FragmentProductListing) getSupportFragmentManager()
                            .findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else if (getmFragProdPreview() != null &&
                    getmFragProdPreview().isContentVisible()) {
                getmFragProdPreview().closeExpandedImage();
            } else {
                if (currentPage == PAGE.SEARCH_LISTING &&
                        mFragmentProductListing != null &&
                        mFragmentProductListing.getIntSrc() != 7) {
                    String searchText = mFragmentProductListing.getmStrSearchTextEntered();
                    String dataIdText = mFragmentProductListing.getmStrDataText();
                    if (!mFragmentProductListing.isError() && searchText != null && !searchText.isEmpty()) {
                        performSearch(searchText);
                    } else if (dataIdText != null && !dataIdText.isEmpty()) {
                        performSearch(dataIdText);
                    }
                }
                if (!appEventsDisabled &&
                        isTaskRoot() &&
                        getBackStackSize() == 0 &&
                        ((currentPage != PAGE.PROD_LISTING) ||
                                (mFragmentProductListing != null &&
                                        mFragmentProductListing.getmIntDataType() != 1))) {
                    // Reset first so openListing, with addToBackStack false, reaches
                    // showProductListing where false and !false give a replaceFragment flag of
                    // false for the home listing.
                    bodyFragmentShown = false;
                    openListing("", "", "-1", null, 1, 8, 1, false, -1, null, false);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Caches the views used here; feedBtnWrapper must be found before the badge lookup because the
     * badge is searched inside it.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        backButton = (ImageView) findViewById(R.id.imageViewBack);
        drawerLayout = (DrawerLayout) findViewById(R.id.home_drawer);
        searchBtnWrapper = findViewById(R.id.bab_l_inc_searchBtnWrapper);
        feedBtnWrapper = findViewById(R.id.bab_l_inc_feedBtnWrapper);
        cartBtnWrapper = findViewById(R.id.bab_l_inc_cartBtnWrapper);
        earningsBtnWrapper = findViewById(R.id.bab_l_inc_earningsBtnWrapper);
        bottomBarSelector = findViewById(R.id.bottom_bar_selector);
        navBtnWrapper = findViewById(R.id.bab_l_inc_navBtnWrapper);
        unreadFeedCountView = (TextView) feedBtnWrapper.findViewById(R.id.unreadFeedCount);
        subHeader = (RelativeLayoutSubHeader) findViewById(R.id.lsb_cvrl_SubHeader);
        bottomBarRoot = (LinearLayout) findViewById(R.id.bab_l_rl_rootParentView);
        filterHeaderView = (FilterHeaderView) findViewById(R.id.filter_header);
        suggestionsRecycler = (RecyclerView) findViewById(R.id.suggestion_rv);
    }

    /**
     * Set listeners if any
     */
    @Override
    public void setupListeners() {
        // The activity is the click listener for the bottom-bar buttons and the back button, so
        // all of them reach onClick; it also registers itself on the drawer so the DrawerListener
        // callbacks below run.
        super.setupListeners();
        earningsBtnWrapper.setOnClickListener(this);
        cartBtnWrapper.setOnClickListener(this);
        searchBtnWrapper.setOnClickListener(this);
        navBtnWrapper.setOnClickListener(this);
        backButton.setOnClickListener(this);
        feedBtnWrapper.setOnClickListener(this);
        drawerLayout.addDrawerListener(this);
    }

    /**
     * Starts the intro when needed, then chooses the first page and wires the search bar back to
     * this activity.
     */
    @Override
    public void setupData() {
        super.setupData();
        showIntroIfNeeded();
        initSearchFragment();
    }

    /**
     * Codes 3 and 4 are contact-permission requests, 4 being the one sent from the overlay button;
     * code 5 reloads product detail data. On a grant, the full address-book sync starts only once
     * isFirstTimeLaunch is false, and a missing preference counts as true. An empty grantResults
     * array is handled as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
            case 4: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (!CustomSaltEncryptedPreferenceHelper.getPref().
                            getBoolean("isFirstTimeLaunch", true)) {

                        AddressBookSyncIntentService.startSyncAll(
                                getApplicationContext(),
                                AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
                    }
                } else {
                    // After a code-3 denial the overlay is shown only when Android offers no
                    // rationale, which per the platform includes the case where the user chose not
                    // to be asked again.
                    if (requestCode == 3) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_CONTACTS)) {
                            showContactPermissionPrompt();
                        }
                    }
                }
                break;
            }
            // Asks the detail fragment to request its data again whatever the grant result, but
            // only while the detail page is current.
            case 5: {
                if (currentPage == PAGE.PROD_DETAIL) {
                    FragmentProductDetails fragmentProductDetails =
                            (FragmentProductDetails) getSupportFragmentManager
                                    ().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
                    fragmentProductDetails.requestData();
                }
                break;
            }

        }
    }

    /**
     * Each filter-header passthrough does nothing while filterHeaderView is still null, that is
     * before setupViews has run.
     */
    public void setFilterChangeListener(FilterHeaderView.FilterChangeListener filterChangeListener) {
        if (filterHeaderView != null) {
            filterHeaderView.setFilterChangeListener(filterChangeListener);
        }
    }

    public void setCurrentFilter(FilterHeaderView.Filter filter) {
        if (filterHeaderView != null) {
            filterHeaderView.setCurrentFilter(filter);
        }
    }

    public void setFilterHeaderVisibility(final int visibility) {
        if (filterHeaderView != null) {
            filterHeaderView.setVisibility(visibility);
        }
    }

    /**
     * Overlays R.layout.no_contact_permission on the window content and hides the keyboard. Its
     * button first removes the overlay, then: without the permission, requests it again with code
     * 4 if a rationale may be shown, else opens this app's system settings page; with the
     * permission already granted, starts the address-book sync once the first launch is over.
     * Exceptions in the click handler are printed, not rethrown.
     */
    public void showContactPermissionPrompt() {
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = layoutInflater.inflate(R.layout.no_contact_permission, null);
        TextView grantAccessBtn = (TextView) v.findViewById(R.id.grantPermissionBtn);
        grantAccessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissContactPermissionPrompt();
                try {
                    if (ContextCompat.checkSelfPermission(ActivityMotherShip.this,
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityMotherShip.this,
                                Manifest.permission.READ_CONTACTS)) {

                            ActivityCompat.requestPermissions(ActivityMotherShip.this,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    4);
                        } else {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    } else {
                        if (!CustomSaltEncryptedPreferenceHelper.getPref().
                                getBoolean("isFirstTimeLaunch", true)) {

                            AddressBookSyncIntentService.startSyncAll(getApplicationContext(),
                                    AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        content.addView(v);
        Utils.hideKeyboard(this);
    }

    /**
     * Returns true only when a view with id no_contact_permission was found and removed from its
     * FrameLayout parent; onBackPressed relies on this so a press that closes the overlay does
     * nothing else.
     */
    public boolean dismissContactPermissionPrompt() {
        boolean isShowingAddressPrompt = false;
        View addressPermissionBoxView;
        if ((addressPermissionBoxView =
                findViewById(R.id.no_contact_permission)) != null) {
            isShowingAddressPrompt = true;
            ((FrameLayout) addressPermissionBoxView.getParent())
                    .removeView(addressPermissionBoxView);
        }
        return isShowingAddressPrompt;
    }

    /**
     * Runs under FeedLoadAsyncTask.lock so reading or clearing the stored count does not
     * interleave with other code holding that lock. While the feed is the body fragment the count
     * is stored as 0 and the feed notification cancelled, so the badge hides; otherwise the stored
     * count is shown, e.g. 3 gives a visible "3", and 0 or a missing value hides it.
     */
    public void updateUnreadFeedCount() {
        int unread = 0;
        synchronized (FeedLoadAsyncTask.lock) {
            if (getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag)
                    instanceof FragmentFeed) {
                SharedPrefrenceHelper
                        .putInt(BaseApplication.getInstance(), "mStrPrefKeyUnreadFeedCount",
                                0);
                GcmIntentService.cancelNotification();
            } else {
                unread = SharedPrefrenceHelper
                        .getDefaultPrefs(BaseApplication.getInstance())
                        .getInt("mStrPrefKeyUnreadFeedCount", 0);
            }
        }
        unreadFeedCountView.setText(unread + "");
        if (unread > 0) {
            unreadFeedCountView.setVisibility(View.VISIBLE);
        } else {
            unreadFeedCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the bottom bar through onBottomBarReady whenever SWNotificationService's
     * unread-change action is broadcast locally.
     */
    private void registerNotificationReceiver() {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
        final String action = SWNotificationService.unreadChangeAction;
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals(action)) {
                    onBottomBarReady();
                }
            }
        };
        localBroadcastManager.registerReceiver(notificationReceiver, new IntentFilter(action));
    }

    /**
     * Refreshes the feed badge whenever a local feed_unread_changed broadcast arrives.
     */
    private void registerFeedUnreadReceiver() {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }
        feedUnreadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals("feed_unread_changed")) {
                    updateUnreadFeedCount();
                }
            }
        };
        localBroadcastManager.registerReceiver(feedUnreadReceiver, new IntentFilter("feed_unread_changed"));
    }

    /**
     * Resets the sub-header every call by clearing its content, right anchor text and click
     * listener. The back button is hidden on the chat archive, feed, picks, buys and product
     * detail pages or when openListingFrom is 1, and shown otherwise. A null or empty title hides
     * the sub-header; a non-empty one shows it, though on the chat archive the title text is not
     * written.
     */
    public void setHeaderTitle(String text, int openListingFrom) {
        if (subHeader != null) {
            subHeader.clearContent();
            if (currentPage == PAGE.ARCH_CHAT || currentPage == PAGE.FEED
                    || openListingFrom == 1 || currentPage == PAGE.ARCH_PICKS || currentPage == PAGE.ARCH_BUYS || currentPage == PAGE.PROD_DETAIL) {
                backButton.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }
            subHeader.setRightAnchorText("");
            subHeader.setmOnSubHeaderClickListener(null);
            if (text != null && !text.isEmpty()) {
                subHeader.setVisibility(View.VISIBLE);
                if (currentPage != PAGE.ARCH_CHAT) {
                    subHeader.setCenetredBlackTextViewText(text);
                }
            } else {
                subHeader.setCenetredBlackTextViewText("");
                subHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This and showBottomBar are no-ops until setupViews has found the bar, while
     * isBottomBarVisible and getBottomBarTop require it to be set.
     */
    public void hideBottomBar() {
        if (bottomBarRoot != null) {
            bottomBarRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Only the body container id is handed to the base class.
     */
    @Override
    protected int[] getRefreshableFragmentIds() {
        return new int[]{R.id.ahs_fl_EmptyFrameLayoutBodyFrag};
    }

    public boolean isBottomBarVisible() {
        return bottomBarRoot.getVisibility() == View.VISIBLE;
    }

    public int getBottomBarTop() {
        return bottomBarRoot.getTop();
    }

    public void showBottomBar() {
        if (bottomBarRoot != null) {
            bottomBarRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the page and slides the bottom-bar selector: its x offset is screen width times slot
     * index divided by 5, e.g. 1080 px wide with the feed at slot 2 gives 432 px. On a search
     * listing, pod log source 14 picks slot 0 and anything else, including a failed cast, slot 1.
     * Pages that keep viewPosition 0 move the selector to x 0, while buys and picks leave it in
     * place. Detail, chat, picks, buys and feed pages also hide the suggestions strip.
     */
    public void setPageType(PAGE page) {
        currentPage = page;
        View selectedView = null;
        int viewPosition = 0;
        switch (currentPage) {
            case SEARCH_LISTING:
                try {
                    FragmentMotherShipPod fragmentPod = (FragmentMotherShipPod) getSupportFragmentManager()
                            .findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);

                    if (fragmentPod.getLogSrc() == 14) {
                        selectedView = navBtnWrapper;
                        viewPosition = 0;
                    } else {
                        selectedView = searchBtnWrapper;
                        viewPosition = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    selectedView = searchBtnWrapper;
                    viewPosition = 1;
                }
                break;
            case PROD_LISTING:
                selectedView = navBtnWrapper;
                break;
            case PROD_DETAIL:
                selectedView = navBtnWrapper;
                break;
            case ARCH_CHAT:
                selectedView = chatBtnWrapper;
                viewPosition = 4;
                break;
            case FEED:
                selectedView = feedBtnWrapper;
                viewPosition = 2;
                break;
            case EARNINGS:
                selectedView = earningsBtnWrapper;
                break;
            case CART:
                selectedView = cartBtnWrapper;
                break;
            case ARCH_BUYS:
            case ARCH_PICKS:
                selectedView = null;
                break;
        }
        if (selectedView != null) {
            final DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
            final int width = m.widthPixels;
            final int newX = (width * viewPosition) / 5;
            bottomBarSelector.animate().translationX(newX).setDuration(200)
                    .setInterpolator(new DecelerateInterpolator());
        }
        if (currentPage == PAGE.PROD_DETAIL || currentPage == PAGE.ARCH_CHAT
                || currentPage == PAGE.ARCH_PICKS || currentPage == PAGE.ARCH_BUYS || currentPage == PAGE.FEED) {
            setSuggestionsAdapter(null);
        }
    }

    /**
     * On a fresh launch chooses the first body fragment; after recreation this is skipped and the
     * fragment manager's restored body stays in place. Either way the search fragment is obtained,
     * created if needed, and given this activity as its drawer holder.
     */
    private void initSearchFragment() {
        if (savedInstanceState == null) {
            restoreCurrentPage();
        }
        final FragmentSearchBar fragmentSearchBar = getmFragSearch();
        fragmentSearchBar.setDrawerHolder(this);
    }

    /**
     * Uses currentPage, else the restored savedPage, else PROD_LISTING, and passes the launch
     * extras to the chosen fragment. ARCH_BUYS, CART and EARNINGS have no case here, so for them
     * no body fragment is created.
     */
    private void restoreCurrentPage() {
        final PAGE resumePage = getCurrPage() == null ? PAGE.PROD_LISTING : getCurrPage();
        switch (resumePage) {
            case SEARCH_LISTING:
                showSearchListing(
                        getIntent().getExtras()
                );
                break;
            case PROD_LISTING:
                showProductListing(
                        getIntent().getExtras(),
                        false
                );
                break;
            case PROD_DETAIL:
                showProductDetailFragment(
                        getIntent().getExtras()
                );
                break;
            case ARCH_CHAT:
                showChatArchive();
                break;
            case ARCH_PICKS:
                showPicksArchive();
                break;
            case FEED:
                showFeed(getIntent().getExtras());
                break;
        }
    }

    private FragmentProductPreview fragProdPreview;
    private FragmentSearchBar fragSearch;
    /**
     * Tag under which the search fragment is placed in the search-bar container.
     */
    public final String fragSearchTag = "mStrFragHomeSearch";


    /**
     * Each key is read only when present, so a missing key keeps the field default (savedPage
     * null, intSource 0); PAGE.valueOf throws for a name that is not a constant. Source 4 also
     * sets appEventsDisabled, which onBackPressed checks before redirecting to the home listing.
     */
    private void restoreState3(final Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("STR_EXTRA_KEY_PAGE")) {
                savedPage = PAGE.valueOf(bundle.getString("STR_EXTRA_KEY_PAGE"));
            }
            if (bundle.containsKey("KEY_ARG_INT_SRC")) {
                intSource = bundle.getInt("KEY_ARG_INT_SRC");
                if (intSource == 4) {
                    appEventsDisabled = true;
                }
            }
        }
    }

    private PAGE savedPage = null;                     // latest restored page
    private PAGE currentPage = null;

    /**
     * Before any show* or setPageType call sets currentPage, falls back to the page read from the
     * bundle.
     */
    public PAGE getCurrPage() {
        return currentPage == null ? savedPage : currentPage;
    }

    /**
     * Launch source from KEY_ARG_INT_SRC; 4 and 5 suppress the intro, and 4 also stops back from
     * redirecting to the home listing.
     */
    private int intSource = 0;
    /**
     * False until the first body fragment is placed; most show* methods pass it to replaceFragment
     * before setting it true, so the first fragment gets false and later ones true. onBackPressed
     * resets it before opening the home listing.
     */
    public boolean bodyFragmentShown = false;

    /**
     * Starts IntroPagerActivity on top unless the source is 4 or 5 or intro_done is true; a
     * missing preference counts as not done.
     */
    private void showIntroIfNeeded() {
        if (intSource != 4 &&
                intSource != 5 &&
                !CustomSaltEncryptedPreferenceHelper.getPref().
                        getBoolean("intro_done", false)) {
            final Intent intent = new Intent(ActivityMotherShip.this,
                    IntroPagerActivity.class);
            startActivity(intent);
        }
    }

    public FragmentProductPreview getmFragProdPreview() {
        return fragProdPreview;
    }

    /**
     * Creates the search fragment on first use: the drawer's search container is first sized to
     * the full display width, then a new FragmentSearchBar with this activity as its search
     * listener is placed there under fragSearchTag. Later calls return the cached instance.
     */
    public FragmentSearchBar getmFragSearch() {
        if (fragSearch == null) {
            final View searchFragView = findViewById(R.id.ahs_fl_EmptyFrameLayoutSearchBar);
            final int width_one_third_screen =
                    this.getResources().getDisplayMetrics().widthPixels;
            final DrawerLayout.LayoutParams lp =
                    (DrawerLayout.LayoutParams) searchFragView.getLayoutParams();
            lp.width = width_one_third_screen;
            searchFragView.setLayoutParams(lp);
            fragSearch = FragmentSearchBar.newInstance(false, true);
            fragSearch.setBoolAlwaysShowList(true);
            fragSearch.setmSearchClickListener(this);
            replaceFragment(R.id.ahs_fl_EmptyFrameLayoutSearchBar, fragSearch,
                    false, fragSearchTag);
        }

        return fragSearch;
    }

    /**
     * Fills the search text and opens the right drawer; it reads fragSearch directly, so
     * getmFragSearch must have created it first.
     */
    public void performSearch(String searchTerm) {
        fragSearch.setSearchText(searchTerm);
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    /**
     * A null product does nothing; otherwise a new preview fragment replaces the preview container
     * and is kept for the expanded-image check in onBackPressed.
     */
    public void showProductPreview(final ProductDetailModel prod,
                                   final int intGdId,
                                   final int intDataType) {
        if (prod != null) {
            fragProdPreview = FragmentProductPreview.newInstance(prod, intGdId, intDataType);
            replaceFragment(R.id.apd_fl_layoutToBeReplacedProdPreview,
                    fragProdPreview, false, "");
        }
    }

    /**
     * Leaves currentPage unchanged, unlike the listing methods.
     */
    public void showProductDetailFragment(final Bundle bundle) {
        replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                FragmentProductDetails.newInstance(bundle), bodyFragmentShown, "");
        bodyFragmentShown = true;
        getmFragSearch().setSearchText("");
    }

    /**
     * Packs the listing arguments and the optional product model into one bundle for
     * FragmentProductDetails.
     */
    public void showProductDetail(final String adId,
                                  final String value,
                                  final String str_tagValue,
                                  final int intLastTagSrc,
                                  final int intContentType,
                                  final ProductDetailModel prodModel,
                                  final int intSource,
                                  final String deepLink) {
        final Bundle bundle = new Bundle();
        FragmentProductListing.putArguments(bundle, adId, value, str_tagValue, null, intLastTagSrc, intContentType, intSource, deepLink, null);
        bundle.putParcelable(FragmentProductDetails.
                KEY_ARG_PRODUCT_DETAIL_MODEL_KEY, prodModel);

        showProductDetailFragment(bundle);
    }

    /**
     * The flag handed to replaceFragment is true only when a body fragment is already shown and
     * addToBackStack is false: the first call gives false, later calls give true for false and
     * false for true.
     */
    public void showProductListing(final Bundle bundle, final boolean addToBackStack) {
        currentPage = PAGE.PROD_LISTING;
        final boolean bodyAddToBackstack = !addToBackStack && bodyFragmentShown;
        replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                FragmentProductListing.newInstance(bundle), bodyAddToBackstack, "");
        bodyFragmentShown = true;
        getmFragSearch().setSearchText("");
    }

    /**
     * Always marks the page as a search listing before the fragment is built from the bundle.
     */
    public void showSearchListing(final Bundle bundle) {
        currentPage = PAGE.SEARCH_LISTING;
        replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                FragmentProductListing.newInstance(bundle), bodyFragmentShown, "");
        bodyFragmentShown = true;
        getmFragSearch().setSearchText("");
    }

    /**
     * Content type 2 opens a search listing and every other type a product listing, where
     * addToBackStack is passed on. The home listing used by back and the couch button is this call
     * with empty ids, category "-1", content type 1, last tag source 8 and source 1.
     */
    public void openListing(String adId, String str_tagValue, String str_catName, String deepLink,
                            int intContentType, int intLastTagSrc, int intSource,
                            boolean isSearch, float searchPercentage, String strPickId, boolean addToBackStack) {
        final Bundle bundle = new Bundle();
        FragmentProductListing.putArguments(bundle, adId, str_tagValue, str_catName, deepLink, intContentType, intLastTagSrc, intSource,
                isSearch, strPickId, searchPercentage, null);
        if (intContentType == 2) {
            showSearchListing(bundle);
        } else {
            showProductListing(bundle, addToBackStack);
        }
    }

    /**
     * Reselecting the current page scrolls its fragment to the top instead of replacing it; the
     * cast assumes the body still holds that fragment type.
     */
    public void showChatArchive() {
        if (currentPage == PAGE.ARCH_CHAT) {
            final FragmentChatArchive fragChatArchive = (FragmentChatArchive)
                    getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
            fragChatArchive.scrollToTop();
        } else {
            replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                    new FragmentChatArchive(), bodyFragmentShown, "");
            bodyFragmentShown = true;
            getmFragSearch().setSearchText("");
        }
    }

    /**
     * Same reselect rule as showChatArchive; the feed button passes a null bundle to
     * FragmentFeed.newInstance.
     */
    public void showFeed(Bundle bundle) {
        if (currentPage == PAGE.FEED) {
            final FragmentFeed fragmentFeed = (FragmentFeed)
                    getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
            fragmentFeed.scrollToTop();
        } else {
            replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                    FragmentFeed.newInstance(bundle),
                    bodyFragmentShown,
                    "");
            bodyFragmentShown = true;
            getmFragSearch().setSearchText("");
        }
    }

    /**
     * Same reselect rule; unlike chat and feed, this path leaves the search text untouched.
     */
    public void showPicksArchive() {
        if (currentPage == PAGE.ARCH_PICKS) {
            final ArchivePicksFragment picksFragment = (ArchivePicksFragment)
                    getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
            picksFragment.scrollToTop();
        } else {
            replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                    ArchivePicksFragment.newInstance(),
                    bodyFragmentShown,
                    "");
            bodyFragmentShown = true;
        }
    }

    /**
     * Reselecting the buys archive does nothing.
     */
    public void showBuysArchive() {
        if (currentPage != PAGE.ARCH_BUYS) {
            replaceFragment(R.id.ahs_fl_EmptyFrameLayoutBodyFrag,
                    ArchiveBuysFragment.newInstance(),
                    bodyFragmentShown,
                    "");
            bodyFragmentShown = true;
        }
    }

    @Override
    public void openChat() {
        showChatArchive();
    }

    @Override
    public void onCouchClicked() {
        returnToHome(false);
    }

    /**
     * When b is false the couch click is tracked first; b is then passed on as openListing's
     * addToBackStack. A data-type-1 product listing already shown is reloaded and nothing new
     * opens; a body fragment of another type throws ClassCastException, which is caught, and the
     * home listing is opened.
     */
    public void returnToHome(boolean b) {
        if (!b) {
            super.trackCouchClick();
        }
        try {
            if (currentPage == PAGE.PROD_LISTING) {
                final FragmentProductListing list = (FragmentProductListing)
                        getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
                if (list.getmIntDataType() == 1) {
                    list.reload();
                    return;
                }
            }
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
        openListing("", "", "-1", null, 1, 8, 1, false, -1, null, b);
    }

    @Override
    public void onFeedClicked() {
        super.onFeedClicked();
        showFeed(null);
    }

    @Override
    public void onPicksClicked() {
        super.onPicksClicked();
        showPicksArchive();
    }

    /**
     * Besides the base tracking, toggles the search drawer.
     */
    @Override
    public void trackSearchClick() {
        super.trackSearchClick();
        toggleDrawer(drawerLayout);
    }

    /**
     * Handle the Click Events
     */
    @Override
    public void onClick(final View v) {
        // Base handling runs first, then dispatch is by view identity; the earnings and cart
        // buttons open their screens through the helpers and each sends one browse-funnel event.
        super.onClick(v);
        if (v == backButton) {
            onBackPressed();
        } else if (v == searchBtnWrapper) {
            trackSearchClick();
        } else if (v == chatBtnWrapper) {
            onMessageClicked();
        } else if (v == pickBtnWrapper) {
            onPicksClicked();
        } else if (v == navBtnWrapper) {
            onCouchClicked();
        } else if (v == feedBtnWrapper) {
            onFeedClicked();
        } else if (v == earningsBtnWrapper) {
            EarningsHelper.openEarnings(this);
            GATracker.sendBrowseFunnel("EARNINGS_FOOTER_SHOW_EARNINGS", "", 1L, getGaCustomVariablePrefilled());
        } else if (v == cartBtnWrapper) {
            CartHelper.openProductInBrowser(this, null, null);
            GATracker.sendBrowseFunnel("EARNINGS_FOOTER_SHOW_CART", "", 1L, getGaCustomVariablePrefilled());
        }
    }

    /**
     * Maps the source to a destination: 3 opens a listing with content type 3 and cat's id, so cat
     * must be non-null; 2 opens a search listing because content type 2 goes to showSearchListing;
     * 15, 16 and 17 pass their source as content type and so open product listings; 7 shows the
     * picks archive. Any other source only runs the base handling and hides the keyboard.
     */
    @Override
    public void onSearch(final String term,
                         final int source,
                         final CategoryModel cat,
                         final String str_strdeepLink,
                         final boolean isSearch,
                         final float searchPercentage) {

        super.onSearch(term, source, cat, str_strdeepLink, isSearch, searchPercentage);
        Utils.hideKeyboard(this);
        switch (source) {
            case 3:
                openListing(term, str_strdeepLink, cat.getCid(), null, 3, 0, 2, false, searchPercentage, null, false);
                break;
            case 2:
                openListing(term, str_strdeepLink, null, null, source, 0, 2, isSearch, searchPercentage, null, false);
                break;
            case 7:
                showPicksArchive();
                break;
            case 15:
            case 16:
            case 17:
                openListing(term, str_strdeepLink, null, null, source, 0, 2, isSearch, searchPercentage, null, false);
                break;
        }
    }

    @Override
    public void onUiLoaded(FragmentBase fragmentBase) {
        super.onUiLoaded(fragmentBase);
    }

    public void setDrawerListener(DrawerLayout.DrawerListener drawerListener) {
        this.drawerListener = drawerListener;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (drawerListener != null) drawerListener.onDrawerSlide(drawerView, slideOffset);
    }

    /**
     * Consumes the search and performance flags when the drawer opens, reading the performance
     * preference with false as default, then logs the open and relays it.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        if (shouldRefreshSearch) {
            getmFragSearch().refreshSuggestions();
            shouldRefreshSearch = false;
        }
        if (shouldRefreshPerformance) {
            getmFragSearch()
                    .getmLacAdapter()
                    .setShowPerformance(CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShouldShowPerformance", false));
            shouldRefreshPerformance = false;
        }
        GATracker.sendBrowseFunnel("CATEGORY_DRAWER_OPENED", "", 1L, getGaCustomVariablePrefilled());

        if (drawerListener != null) drawerListener.onDrawerOpened(drawerView);
    }

    /**
     * Hiding the keyboard is guarded so a failure is reported to Crashlytics and the event is
     * still relayed.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        try {
            Utils.hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        if (drawerListener != null) drawerListener.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if (drawerListener != null) drawerListener.onDrawerStateChanged(newState);
    }

    /**
     * A true shouldClose opens the given drawer and false closes it.
     */
    @Override
    public void closeDrawer(final int whichDrawer,
                            final boolean shouldClose) {
        if (shouldClose) {
            drawerLayout.openDrawer(whichDrawer);
        } else {
            drawerLayout.closeDrawer(whichDrawer);
        }
    }

    /**
     * Checks the END-side drawer, the one onBackPressed closes first.
     */
    public boolean isRightDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.END);
    }

    @Override
    public void onBottomBarReady() {
        super.onBottomBarReady();
    }

    public enum State {
        DEFAULT, EDITING
    }

    /**
     * Constants are stored by name() in intents and saved state and read back with valueOf, so
     * renaming one breaks bundles carrying the old name.
     */
    public static enum PAGE {
        PROD_LISTING,
        PROD_DETAIL,
        ARCH_CHAT,
        ARCH_PICKS,
        ARCH_BUYS,
        SEARCH_LISTING,
        FEED,
        CART,
        EARNINGS
    }
}
