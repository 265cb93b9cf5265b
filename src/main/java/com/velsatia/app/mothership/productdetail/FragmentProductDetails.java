/*
 * Shows one product as a hero header above a listing of related products, extending the product
 * listing fragment and answering the hero's button events. The hero product comes from the saved
 * arguments, or later from the loaded results. The related-product request only starts once the
 * hero image has loaded, and that flag is saved so a restored fragment can request at once. Buy,
 * share and order actions first check the "isFirstTimeLaunch" preference; if it still reads true,
 * they open registration with a request code. A successful result then replays the action in
 * onActivityResult. A local broadcast receiver, registered in onResume and unregistered in
 * onPause, shows contacts in the hero once an address-book sync reports some.
 */
package com.velsatia.app.mothership.productdetail;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.activities.ActivityChatPreview;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanHeroViewHolder;
import com.velsatia.app.address_book.AddressBookActivity;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.models.ModelMeta;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.productlisting.FragmentProductListing;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.register_and_verify.RegistrationActivity;
import com.velsatia.app.utilities.AsyncTaskUpdateProduct;
import com.velsatia.app.utilities.CartHelper;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.InvitationHelper;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.widgets.behaviors.PullToZoomBehavior;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.ArrayList;

public class FragmentProductDetails extends FragmentProductListing implements StaggeredGridFullSpanHeroViewHolder.HeroEventsListener
{
    public static String KEY_ARG_PRODUCT_DETAIL_MODEL_KEY = "KEY_ARG_PRODUCT_DETAIL_MODEL";
    public static String KEY_ARG_HAS_IMAGE_UPLOADED_KEY = "KEY_ARG_BOOL_HAS_IMAGE_BEEN_UPLOADED";
    /**
     * Shared by every instance because startRegistrationOrAddressBook is static; it is set and
     * cleared around a single launch.
     */
    private static boolean isLaunchingNavigation = false;
    private ProductDetailModel product;
    boolean showContactsInHero;
    /**
     * Created once and reused, so onPause can unregister the same instance that onResume
     * registered.
     */
    BroadcastReceiver contactsSyncedReceiver;
    @Override
    public String getHeroPid() {
        // Returns null until a hero product has come from the arguments or from onResultsLoaded.
        return product!=null?product.getProductId():null;
    }

    public void onImageLoadFailed() {
    }

    private boolean hasImageBeenUploaded = false;
    LocalBroadcastManager broadcastManager = null;
    Dialog dialog = null;

    public FragmentProductDetails() {
    }

    @Override
    protected void maybeLoadMore(int pos) {
        super.maybeLoadMore(pos);

        // At the top item, the bottom bar is hidden unless Utils reports the list as at the top
        // within the negated scroll threshold; every other position brings the bar back.
        if (pos == 0 && !Utils.isScrolledToTop(layoutManager, -getScrollThreshold()))
            getActivityMotherShip().hideBottomBar();
        else
            getActivityMotherShip().showBottomBar();
        updateFilterHeaderVisibility();

    }

    //PullToZoom things---------------------------------------------------------------------------------------------

    private PullToZoomBehavior pullToZoomBehavior = new PullToZoomBehavior();

    @Override
    public void onResume() {
        super.onResume();
        // Order matters here: the permission prompt runs first, then the contact flag is read, and
        // only then does the receiver start listening for later syncs.
        requestContactsPermissionOnFirstVisit();
        updateContactsVisibility();
        registerContactsSyncReceiver();
    }

    private void updateContactsVisibility() {
        if (adapter!=null) {
            // Only a false-to-true change is computed, so contacts never disappear once shown. For
            // example, with 0 contacts the flag stays false; a later sync that leaves 25 contacts
            // on a registered user turns it true.
            if (!showContactsInHero) {
                showContactsInHero = AddressBookDB.getContactCount()>0
                        && !CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);
                adapter.setShowContactsInHero(showContactsInHero);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerContactsSyncReceiver in onResume, so the receiver is only live while
        // the page is resumed.
        getBroadcastManager().unregisterReceiver(contactsSyncedReceiver);
        // Leaving the page (back or another page) gives the bar hidden in setUpFrag back.
        if (isRemoving())
            getActivityMotherShip().showBottomBar();
    }

    private LocalBroadcastManager getBroadcastManager() {
        if (broadcastManager==null) {
            // Uses the application context, so the cached manager does not hold on to the
            // activity.
            broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());
        }
        return broadcastManager;
    }

    private void registerContactsSyncReceiver() {
        if (contactsSyncedReceiver==null) {
            contactsSyncedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateContactsVisibility();
                }
            };
        }
        // Registered again on every resume with the same receiver object, matching the unregister
        // in each onPause.
        IntentFilter filter = new IntentFilter("com.velsatia.app.address_book.ACTION.CONTACTS_SYNCED");
        getBroadcastManager().registerReceiver(contactsSyncedReceiver, filter);
    }

    public void getFirstVisiblePosition() {
        // Hands the current hero product, which may still be null, to the activity's prefetch.
        if (getActivity() != null)
            getActivityMotherShip().prefetchProduct(product);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateSwipeRefreshOffsets();
    }


    public void updateSwipeRefreshOffsets() {
        if (getActivity() != null)
            getActivityMotherShip().showProductPreview(product, 0, 1);
    }
    @Override
    public void restoreArguments(Bundle savedInstanceState) {
        super.restoreArguments(savedInstanceState);
        // A null bundle, or a parcel that fails to unpack, ends in the catch and leaves the fields
        // at their defaults.
        try {
            if (savedInstanceState.containsKey(KEY_ARG_PRODUCT_DETAIL_MODEL_KEY))
                product = savedInstanceState.getParcelable(KEY_ARG_PRODUCT_DETAIL_MODEL_KEY);
             if (savedInstanceState.containsKey(KEY_ARG_HAS_IMAGE_UPLOADED_KEY))
                hasImageBeenUploaded = savedInstanceState.getBoolean(KEY_ARG_HAS_IMAGE_UPLOADED_KEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUpFrag(View view) {
        super.setUpFrag(view);
        // The hero is bound before the bottom bar is hidden; onPause shows the bar again only when
        // the fragment is being removed.
        initHero();

        if (getActivityMotherShip() != null)
            getActivityMotherShip().hideBottomBar();
    }

    private void initHero() {
        getSourceLabel();
        // After a restore where the image had already loaded, this calls requestData straight away
        // instead of waiting for the image callback again.
        if (hasImageBeenUploaded)
            onHeroImageLoaded();
    }

    public void getSourceLabel() {
        // Binds the hero only once the adapter exists; onResultsLoaded binds again when a fresh
        // hero arrives.
        if(adapter!=null)
        adapter.setHero(product, this);
    }

    @Override
    public void onHeroImageLoaded() {
        // The flag is set before requestData so that openProductPreview and onSaveInstanceState
        // see the image as ready.
        hasImageBeenUploaded = true;
        requestData();
    }

    @Override
    public void findViews(View view) {
        super.findViews(view);
        //Attach behaviour
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
        // The cast assumes the recycler view sits directly in a CoordinatorLayout; the same
        // behavior object also receives the list's scroll events.
        params.setBehavior(pullToZoomBehavior);
        recyclerView.setLayoutParams(params);
        recyclerView.addOnScrollListener(pullToZoomBehavior.getScrollListener());//Hook up scroll listener
    }

    @Override
    public void onEvent(View clickedView, StaggeredGridFullSpanHeroViewHolder.ProductDetailHeaderEvents event) {
        switch (event) {
            case BUY_NOW_CLICKED:
                if (product != null) {
                    // Unregistered users go to registration with code 3, and onActivityResult then
                    // completes the purchase.
                    if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true))
                        startActivityForResult(new Intent(getActivity(), RegistrationActivity.class), 3);
                    else
                        buyNow(product, "BUY_CLICKED");
                } else {
                    HomerLogger.logError("Buy is clicked but Hero product data is null something wrong");
                    Crashlytics.log("Buy is clicked but Hero product data is null something wrong");
                }
                break;
            case CHIT_CHAT_CLICKED:
                if (product != null) {
                    openChitChat();
                    try {
                        // A failure in analytics is caught so it cannot undo the chat that has
                        // already opened.
                        GATracker.sendBrowseFunnel("CHIT_CHAT_CLICKED", "",1, getGaCustomVariables());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    HomerLogger.logError("Message is clicked but Hero product data is null something wrong");
                    Crashlytics.log("Message is clicked but Hero product data is null something wrong");
                }
                break;
            case PRODUCT_CLCIKED:
                openProductPreview();
                break;
            case SHOP_CLICKED:
                // Position 0 with the hero product routes a store click through the listing's
                // shared click handler.
                onProductClicked(0, product, ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_STORE, null);
                break;
            case SIMILAR_THINGS_CLICKED:
                // Scrolls down by one threshold so the related items come into view below the
                // hero.
                recyclerView.smoothScrollBy(0, getScrollThreshold());
                break;
            case SHARE_ON_FB:
                // The registration check runs before the null check, so registration can open even
                // without a hero; the share itself waits for a non-null product.
                if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
                    startActivityForResult(new Intent(getActivity(), RegistrationActivity.class), 6);
                } else if (product != null) {
                    shareOnFacebook();
                }
                break;
            case SHARE_ON_WA:
                if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
                    startActivityForResult(new Intent(getActivity(), RegistrationActivity.class), 5);
                } else {
                    // Unlike the other actions, no null check is made here; the try in
                    // shareOnWhatsApp catches any failure.
                    shareOnWhatsApp();
                }
                break;
            case PLACE_ORDER:
                if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
                    startActivityForResult(new Intent(getActivity(), RegistrationActivity.class), 4);
                } else {
                    // Opens the hero product in the browser through CartHelper, using srcUrl, and
                    // records the order event.
                    releaseLoadLock();
                }
                break;
            default:break;
        }
    }

    private void shareOnFacebook() {
        // Requires a non-null product. Both onActivityResult and the direct path from onEvent
        // check this before calling.
        InvitationHelper.shareToMessenger(getActivity(), product, ApiHelper.getDiscoveredByUrl(product.getProductId()));
        // The analytics event is only sent if the share call above returned without throwing.
        GATracker.sendBrowseFunnel("EARNINGS_SHARE_WITH_FB", "", 1, getGaCustomVariables());
    }

    public synchronized void shareOnWhatsApp() {
        // Share text is the product name, a space, and the discovered-by link for the product id.
        try {
            InvitationHelper.shareToWhatsApp(getActivity(), product, product.getProductName() + " "
                    + ApiHelper.getDiscoveredByUrl(product.getProductId()));
            GATracker.sendBrowseFunnel("EARNINGS_SHARE_WITH_WHATSAPP", "", 1, getGaCustomVariables());
        } catch (Exception e) {
            Utils.logError("Error while sending invite sms", e);
        }
    }

    public void releaseLoadLock() {
        CartHelper.openProductInBrowser(getActivityMotherShip(), product, srcUrl);
        GATracker.sendBuyFunnel("EARNINGS_PLACE_ORDER", "", 1, getGaCustomVariables());
    }

    public void openChitChat() {
        // Unregistered users go to registration; registered users need the contacts permission
        // before chat opens.
        if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
            startRegistrationOrAddressBook(getActivity());
        } else {
            try {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // When permission is missing, the chat is not opened; the user has to tap
                    // again after granting it.
                    requestContactsPermission();
                } else {
                    startChatPreview(getActivity(), product);

                }
            } catch (Exception e) {
                // If the permission check itself throws, chat still opens so the tap is not lost.
                startChatPreview(getActivity(), product);
                e.printStackTrace();
            }
        }
    }

    private void requestContactsPermissionOnFirstVisit() {
        SharedPreferences pref = SharedPrefrenceHelper.getDefaultPrefs(getActivity());
    
        // Runs once per install for registered users: the default-prefs key is switched to false
        // before the check, so later visits skip the prompt.
        if (!CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true)) {
            if (pref.getBoolean("mStrPrefKeyFirstRegisteredDetailPage", true)) {
                SharedPrefrenceHelper.putBoolean(getActivity(), "mStrPrefKeyFirstRegisteredDetailPage", false);
                try {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestContactsPermission();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void requestContactsPermission() {
        // The system dialog only shows when no rationale is due; otherwise the call is skipped
        // silently. Permission results arrive through the permission callback, not
        // onActivityResult, so code 3 here does not trigger the buy case.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    3);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent1) {
        super.onActivityResult(requestCode, resultCode, intent1);
        // Cancelled or failed results are ignored; each code replays the action that opened
        // registration, and each one requires a hero.
        if (resultCode==Activity.RESULT_OK) {
            switch (requestCode) {
                case 3:
                    try {
                        if (product != null)
                            buyNow(product, "BUY_CLICKED");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Code 2 matches the registration launch in startRegistrationOrAddressBook, which
                // is started on the activity rather than on this fragment.
                case 2:
                    try {
                        if (product != null)
                            startChatPreview(getActivity(), product);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        if (product != null)
                            releaseLoadLock();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        if (product != null)
                            shareOnWhatsApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        if (product != null)
                            shareOnFacebook();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:break;
            }
        }
    }

    public void openProductPreview() {
        // The preview only opens after the hero image has loaded and the hero view holder exists;
        // otherwise only a debug line is logged.
        boolean isImageDownloaded = hasImageBeenUploaded;
        if (product != null && getActivity() != null && adapter.getHeroViewHolder() != null && isImageDownloaded) {
            ActivityMotherShip activityMotherShip = getActivityMotherShip();
            final int[] fromLocation  = new int[2];
            adapter.getHeroViewHolder().headerImage.getLocationOnScreen(fromLocation);
            activityMotherShip.getmFragProdPreview().setmProductDetailModel(product);
            activityMotherShip.getmFragProdPreview().setmIntImageOgHeight(adapter.getHeroViewHolder().headerImage.getHeight());
            // The start rect is the image's bounds on screen. For example, an image at (0,120) of
            // size 1080x600 gives Rect(0,120,1080,720), from which the preview expands.
            activityMotherShip.getmFragProdPreview().showExpandedImage(
                    new Rect(fromLocation[0], fromLocation[1], fromLocation[0] + adapter.getHeroViewHolder().headerImage.getWidth(),
                            fromLocation[1] + adapter.getHeroViewHolder().headerImage.getHeight()), true);
            GATracker.sendBrowseFunnel("EXPANDABLE_IMAGE_PAGE_OPENED", "", 1, getGaCustomVariables());
        } else {
            HomerLogger.logDebug("preview not ready : " + isImageDownloaded);
        }
    }

    public static void startChatPreview(Activity activity, ProductDetailModel product) {
        Intent intentChitChat = new Intent(activity, ActivityChatPreview.class);
        // The product travels as an extra under "mStrKeyProductData" for the chat screen to read.
        intentChitChat.putExtra("mStrKeyProductData", product);
        activity.startActivity(intentChitChat);
    }

    public static void startRegistrationOrAddressBook(Activity activity) {
        try {
            // The flag is cleared right after the launch call returns, or in the catch, so it only
            // blocks a call that re-enters during the launch itself.
            if (!isLaunchingNavigation) { //Basic reentrency check
                isLaunchingNavigation = true;
                if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true))
                    activity.startActivityForResult(new Intent(activity, RegistrationActivity.class), 2);
                else
                    activity.startActivityForResult(new Intent(activity, AddressBookActivity.class), 1);
                isLaunchingNavigation = false;
            }
        } catch (Exception e) {
            isLaunchingNavigation = false;
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void buyNow(ProductDetailModel product, String label) {
        // Logs a buy-now event with the hero id and the name of the current filter; the value 6
        // and the second 0 are passed as they stand.
        PersonalizationDB.logEventWithHero(PersonalizationDB.LogEventType.BUY_NOW,
                product, null, 6, getLogSrc(),
                0, this.product.getProductId(), currentFilter.name());
        try {
            GATracker.sendBuyFunnel(label, "", 1, getGaCustomVariables());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.product != null) {
            ((ActivityMotherShip) getActivity()).openUrl(this.product.getProductUrl());
            SWXmppDB.recordBuy(this.product);
        }
    }

    public GACustomVariables getGaCustomVariables() {
        // Always returns an object: the base variables come from Utils, and product id and info
        // are added only when a hero exists. Any exception is logged and the partly filled object
        // is still returned.
        GACustomVariables obj = new GACustomVariables();
        try {
            Utils.fillAnalyticsVariables(obj, "");
            if (product!=null) {
                obj.setmStrPId(product.getProductId());
                obj.addPinfoTriple(product.getProductId(), product.getCategoryName(), product.getStoreName());
            }else {
                HomerLogger.logDebug("skippping putting custom variables since hero product data is null.. some thing wrong ..!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return obj;
    }



    public static FragmentProductDetails newInstance(Bundle params) {
        FragmentProductDetails frag = new FragmentProductDetails();
        // The bundle becomes the arguments that restoreArguments later reads the hero product and
        // image flag from.
        frag.setArguments(params);
        return  frag;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys that restoreArguments reads, so the hero and image state
        // survive a rebuild.
        outState.putParcelable(KEY_ARG_PRODUCT_DETAIL_MODEL_KEY, product);
        outState.putBoolean(KEY_ARG_HAS_IMAGE_UPLOADED_KEY, hasImageBeenUploaded);
    }

    @Override
    public void onDestroy() {
        // The adapter is released before the parent's teardown runs.
        if (adapter != null)
            adapter.release();
        super.onDestroy();
    }

    @Override
    protected void onResultsLoaded(ArrayList<ProductDetailModel> products, ProductDetailModel heroProduct, ModelMeta meta,
            ArrayList<SuggestionTileParser> suggestionTiles) {
        // A non-null hero from the results replaces the current one and refreshes the hero
        // binding, the async product update, the prefetch and the preview. When srcUrl is set, it
        // also opens the product in the browser.
        if (heroProduct != null) {
            try {
                product = heroProduct;
                if (adapter != null)
                    adapter.setHero(product, this);
                new AsyncTaskUpdateProduct(product).execute(true);
                getFirstVisiblePosition();
                updateSwipeRefreshOffsets();
                if (srcUrl != null)
                    releaseLoadLock();
            } catch (Exception e) {
                // An exception in the hero steps is caught, so the listing results still reach the
                // parent below.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        // The parent receives the results after the hero fields are updated, even when heroProduct
        // is null.
        super.onResultsLoaded(products, heroProduct, meta, suggestionTiles);
    }

    @Override
    public void createAdapter() {
        // Creates the adapter only once and only while attached. The contact flag is computed here
        // with the same rule as updateContactsVisibility, and the boolean from dataType and src is
        // passed as it stands.
        if (getActivity() != null && adapter == null) {
            showContactsInHero = AddressBookDB.getContactCount() > 0
                    && !CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);
            adapter = new ProductListingRecyclerAdapter(this, getActivity(), products,
                    ProductListingRecyclerAdapter.Mode.PRODUCT_DETAIL, this, dataType != 6 && src != 8, this,
                    showContactsInHero, false);
        }
    }

    /**
     * Overrides the listing reset with no body, so a reset leaves this page's listing as it is.
     */
    public void resetListing() {
    }
}
