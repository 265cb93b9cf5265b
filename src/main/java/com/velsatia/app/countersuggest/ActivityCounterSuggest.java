/*
 * Hosts a product listing that suggests products inside a chat thread. The activity is launched
 * through newIntent and returns a picked product as its result. The activity state comes from the
 * launch extras or from the saved bundle before the layout is inflated. setupData then uses that
 * state to choose and load the first listing. loadFragment is the single switch that records the
 * current listing type, id and filter and swaps in a matching FragmentCounterSuggest. It is
 * reached from the search bar callbacks, store clicks, picks, buys and the no-result reset.
 * Product clicks either expand the shared preview fragment or finish with the product. The getTop,
 * getBottom and getImpressionability overrides report the visible listing area to the impression
 * tracker.
 */
package com.velsatia.app.countersuggest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.fragments.FragmentProductPreview;
import com.velsatia.app.fragments.FragmentSearchBar;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.RelativeLayoutSubHeader;

/**
 * Acts as the product click listener for the listing adapter and as the parent that the impression
 * tracker queries for on-screen bounds.
 */
public class ActivityCounterSuggest extends BaseActivity implements ProductListingRecyclerAdapter.OnProductClickedListener, ImpressionTrackerStaggeredGridScrollListener.ImpressionViewParent {
    private RecyclerView suggestionList;
    private RelativeLayoutSubHeader subHeader;
    private RelativeLayout topHeader;
    private ImageView backButton;
    private FragmentSearchBar fragSearch;

    /**
     * Type of the listing currently shown. loadFragment overwrites it, so after setup it no longer
     * holds the launch type.
     */
    private FragmentCounterSuggest.CSFragType fragType;
    /**
     * Product ids the activity was launched with. The SIMILAR listing is built from these, both at
     * start and when hideNoResultView resets the screen.
     */
    private String cspIds;
    private String toJid;
    private String threadId;
    private String fromJid;
    private String toName;
    /**
     * Id and filter last passed to loadFragment. They are saved so that a recreated activity
     * reloads the same listing. A filter of -1 means no filter.
     */
    private String fragId;
    private int fragFilter = -1;
    /**
     * Becomes true once a search launch has installed the search bar. It is saved because fragType
     * reads SIMILAR after that, and only this flag makes a recreated activity install the search
     * bar again.
     */
    private boolean searchLaunch;

    private FragmentProductPreview fragProdPreview;

    public FragmentSearchBar getmFragSearch() {
        return fragSearch;
    }

    public FragmentProductPreview getmFragProdPreview() {
        return fragProdPreview;
    }

    @Override
    protected int[] getRefreshableFragmentIds() {
        // Marks the listing container as the fragment slot that the base activity refreshes.
        return new int[]{R.id.lcs_l_fl_emptyFlToBeReplacedCounterSuggest};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        BaseApplication application = (BaseApplication) getApplication();
        application.getTracker(BaseApplication.TrackerName.APP_TRACKER);
        // A fresh launch reads the intent extras, and a recreation reads the saved bundle, which
        // also carries fragId, fragFilter and searchLaunch. This step must come before setupAll,
        // because initFragments switches on fragType.
        if (savedInstanceState == null) {
            restoreState2(getIntent().getExtras());
        } else {
            restoreState2(savedInstanceState);
        }
        setContentView(R.layout.layout_counter_suggest);

        setupAll();


    }

    /**
     * Each field is overwritten only when its key is present, so a missing key keeps the current
     * value, for example fragFilter stays -1. Any exception is printed and swallowed, and fields
     * read before the failing key keep their new values.
     */
    private void restoreState2(Bundle aBundle) {
        if (aBundle == null) {
            return;
        }
        try {
            if (aBundle.containsKey(mStrIntentKeyCategoryCsp)) {
                cspIds = aBundle.getString(mStrIntentKeyCategoryCsp);
            }
            if (aBundle.containsKey(mStrIntentKeyCategoryToJID)) {
                toJid = aBundle.getString(mStrIntentKeyCategoryToJID);
            }
            if (aBundle.containsKey(mStrIntentKeyCategoryThreadID)) {
                threadId = aBundle.getString(mStrIntentKeyCategoryThreadID);
            }
            if (aBundle.containsKey(mStrIntentKeyCategoryFromJID)) {
                fromJid = aBundle.getString(mStrIntentKeyCategoryFromJID);
            }
            if (aBundle.containsKey(mStrIntentKeyCategoryToName)) {
                toName = aBundle.getString(mStrIntentKeyCategoryToName);
            }
            if (aBundle.containsKey(mStrIntentKeyFragId)) {
                fragId = aBundle.getString(mStrIntentKeyFragId);
            }
            if (aBundle.containsKey(mStrIntentKeyFragFilter)) {
                fragFilter = aBundle.getInt(mStrIntentKeyFragFilter);
            }
            if (aBundle.containsKey(mStrIntentKeySearchLaunch)) {
                searchLaunch = aBundle.getBoolean(mStrIntentKeySearchLaunch);
            }
            if (aBundle.containsKey(mStrIntentKeyCSFragType)) {
                fragType = FragmentCounterSuggest.CSFragType.valueOf(aBundle.getString(mStrIntentKeyCSFragType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static final String mStrIntentKeyCategoryCsp = "cspids";
    private static final String mStrIntentKeyCategoryToJID = "toJID";
    private static final String mStrIntentKeyCategoryThreadID = "threadID";
    private static final String mStrIntentKeyCategoryFromJID = "fromJID";
    private static final String mStrIntentKeyCategoryToName = "toName";
    private static final String mStrIntentKeyCSFragType = "mStrIntentKeyCSFragType";
    private static final String mStrIntentKeyFragId = "fragId";
    private static final String mStrIntentKeyFragFilter = "fragFilter";
    private static final String mStrIntentKeySearchLaunch = "searchLaunch";

    /**
     * mFragType must be non-null because its name is stored. The id, filter and search-launch keys
     * are not set here, so a fresh launch starts with their defaults.
     */
    public static Intent newIntent(Context ctx, String cspids, String toJID, String threadID, String fromJID, String toName, FragmentCounterSuggest.CSFragType mFragType) {
        Intent aReturnIntent = new Intent(ctx, ActivityCounterSuggest.class);
        aReturnIntent.putExtra(mStrIntentKeyCategoryCsp, cspids);
        aReturnIntent.putExtra(mStrIntentKeyCategoryToJID, toJID);
        aReturnIntent.putExtra(mStrIntentKeyCategoryThreadID, threadID);
        aReturnIntent.putExtra(mStrIntentKeyCategoryFromJID, fromJID);
        aReturnIntent.putExtra(mStrIntentKeyCategoryToName, toName);
        aReturnIntent.putExtra(mStrIntentKeyCSFragType, mFragType.name());
        return aReturnIntent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(mStrIntentKeyCategoryCsp, cspIds);
        outState.putString(mStrIntentKeyCategoryToJID, toJid);
        outState.putString(mStrIntentKeyCategoryThreadID, threadId);
        outState.putString(mStrIntentKeyCategoryFromJID, fromJid);
        outState.putString(mStrIntentKeyCategoryToName, toName);
        outState.putString(mStrIntentKeyFragId, fragId);
        outState.putInt(mStrIntentKeyFragFilter, fragFilter);
        outState.putBoolean(mStrIntentKeySearchLaunch, searchLaunch);
        // Stores the enum by name so that restoreState2 can rebuild it with valueOf.
        outState.putString(mStrIntentKeyCSFragType, fragType.name());
    }


    /**
     * A null adapter hides the list and detaches the old adapter. A non-null adapter is attached
     * only when it differs by identity, so passing the current adapter again only makes the list
     * visible.
     */
    public void setSuggestionsAdapter(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            this.suggestionList.setVisibility(View.GONE);
        }
        if (adapter != this.suggestionList.getAdapter()) {
            this.suggestionList.setAdapter(adapter);
        }
        if (adapter != null) {
            this.suggestionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stays null until the first call, so that the first call always animates whichever state it
     * is given.
     */
    Boolean suggestionVisible = null;

    public void setSuggestionVisibility(boolean isSuggestionVisible) {
        // Repeated calls with the same value are ignored. For example, calling true twice animates
        // only once, and a later false starts the slide-out.
        if (suggestionVisible == null || suggestionVisible != isSuggestionVisible) {
            suggestionVisible = isSuggestionVisible;
            if (suggestionVisible) {
                suggestionList.animate().translationY(0).setDuration(100).start();
            } else {
                // slide the suggestion list up out of view
                int translation_y = -Utils.dpToPx(88);
                suggestionList.animate().translationY(translation_y).setDuration(200).start();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the screen name for interaction events
        trackScreen("CounterSuggestListing Page");
        // The horizontal layout manager is attached here and removed in onStop, so the list has
        // one only while the activity is started.
        suggestionList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void onStop() {
        super.onStop();
        suggestionList.setLayoutManager(null);
    }

    @Override
    public void trackScreen(String screenName) {
        // SEARCH, SIMILAR and PICKS replace the given name. Other types keep it. After a search
        // launch fragType is already SIMILAR, so onStart reports the Similar page.
        switch (fragType) {
            case SEARCH:
                screenName="CounterSuggest Search Page";
                break;
            case SIMILAR:
                screenName="CounterSuggest Similar Page";
                break;
            case PICKS:
                screenName="CounterSuggest Picks Page";
                break;

        }

        // Analytics failures are printed and never interrupt the screen.
        try {
            GATracker.sendScreenView(buildTrackingVariables(),screenName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initFragments() {
        // Only a SEARCH launch reveals the search container and installs the search bar. For every
        // other launch fragSearch stays null unless ensureSearchBar is called later.
        if (FragmentCounterSuggest.CSFragType.SEARCH == fragType || searchLaunch) {
            searchLaunch = true;
            final int cspSearchFLId = R.id.lcs_l_fl_emptyFlToBeReplacedSearch;
            findViewById(cspSearchFLId).setVisibility(View.VISIBLE);
            ensureSearchBar();
            // ensureSearchBar must run first, because getmFragSearch is null until then.
            replaceFragment(cspSearchFLId, getmFragSearch(), false, "mStrSearchFragTag");
            // The activity receives the search bar's onSearch and onUiLoaded callbacks, which is
            // why onSearch can assume the search bar exists.
            getmFragSearch().setmSearchClickListener(this);
            getmFragSearch().setmFragmentUiLoadedListener(ActivityCounterSuggest.this);
        }
        // Search and similar both start with the similar listing of the given products
        String af_id = fragId;
        // loadFragment overwrites fragType. A SEARCH launch therefore leaves fragType as SIMILAR
        // once this method returns, and updateHeaderForType and later screen tracking see SIMILAR.
        // Types other than SEARCH and SIMILAR load with the last saved id and filter, which are
        // unset on a fresh launch.
        FragmentCounterSuggest.CSFragType type = fragType;
        switch (type) {
            case SEARCH:
            case SIMILAR:
                type = FragmentCounterSuggest.CSFragType.SIMILAR;
                af_id = cspIds;
                break;
        }

        // Runs after the search bar is created, so loadFragment can connect the new listing to it
        // as a search visibility listener. After a recreation, a CATEGORY listing reloads with the
        // saved id and filter but without its name.
        loadFragment(type, af_id, null, false, fragFilter);
        initProductPreview();
        // The preview starts empty and is given a product only when openProductPreview runs.
        replaceFragment(R.id.lcs_l_fl_emptyFlToBeReplacedZoomableView, getmFragProdPreview(), false, "zoomableSuggestView");
        getmFragProdPreview().setmMode(FragmentProductPreview.Mode.COUNTER_SUGGEST);
    }

    /**
     * Builds a new preview with no product, column 0 and image height 0. Each call replaces the
     * previous instance.
     */
    private void initProductPreview() {
        ProductDetailModel productDetailModel = null;
        int mDefaultColumnIndex = 0;
        int mImageOgHeight = 0;
        fragProdPreview = FragmentProductPreview.newInstance(productDetailModel, mDefaultColumnIndex, mImageOgHeight);
    }

    /**
     * The type, id and filter are recorded before the fragment is built, so onSaveInstanceState
     * always captures the latest listing. Only CATEGORY, SEARCH and SHOP use catName. Only SEARCH
     * uses refreshCSP, and only FILTER uses filter_q. For example, openPicks records PICKS with a
     * null id and filter -1.
     */
    public void loadFragment(FragmentCounterSuggest.CSFragType fType, String catId, final String catName, boolean refreshCSP, int filter_q) {
        this.fragType = fType;
        this.fragId = catId;
        this.fragFilter = filter_q;
        FragmentCounterSuggest frag = null;
        switch (fType) {
            case CATEGORY:
                frag = FragmentCounterSuggest.createCategory(fromJid, toJid, threadId, toName, catId, catName);
                break;
            case SEARCH:
                frag = FragmentCounterSuggest.createSearch(fromJid, toJid, threadId, toName, catId, catName, refreshCSP);
                break;
            case SHOP:
                frag = FragmentCounterSuggest.createShop(fromJid, toJid, threadId, toName, catId, catName);
                break;
            case SIMILAR:
                frag = FragmentCounterSuggest.createSimilar(fromJid, toJid, threadId, toName, catId);
                break;
            case PICKS:
                frag = FragmentCounterSuggest.createPicks(fromJid, toJid, threadId, toName);
                break;
            case BUYS:
                frag = FragmentCounterSuggest.createBuys(fromJid, toJid, threadId, toName);
                break;
            case FILTER:
                frag = FragmentCounterSuggest.createFilter(fromJid, toJid, threadId, toName, filter_q);
                break;
        }
        // Only a search-bar screen links the new listing to the search bar's visibility changes.
        // Each load replaces the previously linked listing.
        if (null != fragSearch) {
            fragSearch.setSearchVisibilityChangedListener(frag);
        }
        // Every listing goes into the same container with the same tag, so each load replaces the
        // previous one.
        replaceFragment(R.id.lcs_l_fl_emptyFlToBeReplacedCounterSuggest, frag, false, "COUNTER_SUGGEST_FRAG_TAG");
    }

    /**
     * Lazy and idempotent: the first call creates the bar, and later calls keep the same instance.
     */
    public void ensureSearchBar() {
        if (fragSearch == null) {
            fragSearch = FragmentSearchBar.newInstance(true, false);
        }
    }

    /**
     * Requires initFragments to have created the preview. The product and original image height
     * are set before the expand animation starts from the clicked rectangle.
     */
    public void openProductPreview(ProductDetailModel productDetailModel, Rect clickedRect, int imageHeight) {


        getmFragProdPreview().setmProductDetailModel(productDetailModel);
        getmFragProdPreview().setmIntImageOgHeight(imageHeight);
        getmFragProdPreview().showExpandedImage(clickedRect, true);
        GATracker.sendBrowseFunnel("EXPANDABLE_IMAGE_PAGE_OPENED_SUGGEST", "", 1l, buildTrackingVariables());
    }

    /**
     * Fills the analytics variables for the chat partner. The onSearch events pass an empty id
     * instead.
     */
    private GACustomVariables buildTrackingVariables() {
        GACustomVariables cVar = new GACustomVariables();
        Utils.fillAnalyticsVariables(cVar, toJid);
        return cVar;
    }

    /* Block for base methods over ridden */

    @Override
    public void setupViews() {
        super.setupViews();
        // These views must be found here before setupListeners and the header updates use them.
        subHeader = (RelativeLayoutSubHeader) findViewById(R.id.lcs_l_cvrl_SubHeader);
        backButton = (ImageView) findViewById(R.id.lcs_l_iv_BackButton);
        topHeader = (RelativeLayout) findViewById(R.id.lcs_l_rl_topHeader);
        suggestionList = (RecyclerView) findViewById(R.id.suggestion_rv);
    }

    @Override
    public void setupListeners() {
        super.setupListeners();
        backButton.setOnClickListener(this);
    }

    @Override
    public void setupData() {
        super.setupData();
        initFragments();
        updateHeaderForType();
    }
    /* Base block ends*/

    private void updateHeaderForType() {
        // PICKS and BUYS have no break, so they also hide the sub header like SEARCH does. A
        // search launch never reaches SEARCH here because fragType is already SIMILAR. It shows
        // the similar title until onUiLoaded hides the headers.
        switch (fragType) {
            case PICKS:
            case BUYS:
                topHeader.setVisibility(View.GONE);

            case SEARCH:
                subHeader.hideView();
                subHeader.hideBottomDivider();
                break;
            case SIMILAR:
                subHeader.showCenteredText();
                subHeader.setCenetredBlackTextViewText("Suggest from similar products");
                break;
            default:
                subHeader.showCenteredText();
                subHeader.setCenetredBlackTextViewText("Suggest from similar products");
        }

        // Runs for every type, so the sub text under the title is always hidden.
        subHeader.hideCenteredSubText();
    }

    @Override
    public void onUiLoaded(FragmentBase frag) {

        // Only the search bar's loaded event changes the screen. All other fragments are ignored.
        if (frag instanceof FragmentSearchBar) {
            getmFragSearch().getmCetSearchBox().setHint("Search");
            try {

                subHeader.hideView();
                subHeader.hideBottomDivider();
                topHeader.setVisibility(View.INVISIBLE);
                // The back button is removed, and setBackIconClose later turns the search bar's
                // own back icon into a close action.
                backButton.setVisibility(View.GONE);
                subHeader.hideBottomDivider();
                subHeader.hideView();
                // Expand the search bar & request focus
                getmFragSearch().expandSearch();
                getmFragSearch().getmCetSearchBox().requestFocus();
                getmFragSearch().setmBoolHideCancelTextOnFocusChanged(false);

                // The search box keeps focus, but the keyboard is closed 500ms later, so the bar
                // opens expanded without covering the listing.
                getmFragSearch().getmCetSearchBox().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Utils.hideKeyboard(ActivityCounterSuggest.this);
                    }
                }, 500);
                getmFragSearch().setBackIconClose();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * The store id travels as the catId of a SHOP listing, with no filter.
     */
    public void loadShopFragment(String storeName) {
        loadFragment(FragmentCounterSuggest.CSFragType.SHOP, storeName, null, false, -1);
    }

    @Override
    public void onSearch(String searchQuery, int index,
                         CategoryModel mCategoryModel,
                         String fromFragment, boolean shouldExpandSearch,
                         float fromTranslateY) {
        // Index picks the listing. Index 2 and unknown indexes search for the text, which stays in
        // the box. For example, index 16 becomes FILTER with filter 16 and the box cleared.
        Utils.hideKeyboard(ActivityCounterSuggest.this);

        FragmentCounterSuggest.CSFragType type = FragmentCounterSuggest.CSFragType.SEARCH;
        String query;
        int filter_query = -1;
        switch (index) {
            case 2:
                query = searchQuery;
                try {

                    GACustomVariables cVar = new GACustomVariables();
                    Utils.fillAnalyticsVariables(cVar, "");

                    GATracker.sendChatEvent("SEARCH_WHILE_SUGGESTING","",1L,cVar);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 3:
                type = FragmentCounterSuggest.CSFragType.CATEGORY;
                // The category's cid becomes the listing id, so mCategoryModel must be non-null
                // for index 3.
                query = mCategoryModel.getCid();
                try {

                    GACustomVariables cVar = new GACustomVariables();
                    Utils.fillAnalyticsVariables(cVar, "");

                    GATracker.sendChatEvent("SEARCHED_CATEGORIES_WHILE_SUGGESTING","",1l, cVar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                searchQuery = "";
                break;
            case 7:
                type = FragmentCounterSuggest.CSFragType.PICKS;
                try {

                    GACustomVariables cVar = new GACustomVariables();
                    Utils.fillAnalyticsVariables(cVar, "");

                    GATracker.sendChatEvent("YOUR_PICKS_WHILE_SUGGESTING","",1L,cVar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                query = searchQuery;
                searchQuery = "";
                break;
            //filter fired
            case 15:
            case 16:
            case 17:
                type = FragmentCounterSuggest.CSFragType.FILTER;
                filter_query = index;
                query = searchQuery;
                searchQuery = "";
                break;
            default:
                try {

                    GACustomVariables cVar = new GACustomVariables();
                    Utils.fillAnalyticsVariables(cVar, "");

                    GATracker.sendChatEvent("SEARCH_WHILE_SUGGESTING","",1L,cVar);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                query = searchQuery;
        }

        // Cases that cleared searchQuery empty the box. The SEARCH path keeps the typed text
        // visible.
        getmFragSearch().getmCetSearchBox().setText(searchQuery);
        // shouldExpandSearch is passed on as the refresh flag, which only the SEARCH listing uses.
        loadFragment(type, query, null, shouldExpandSearch, filter_query);
    }

    @Override
    public void hideNoResultView() {
        super.hideNoResultView();
        loadFragment(FragmentCounterSuggest.CSFragType.SIMILAR, cspIds, null, false, -1);
    }

    public void openPicks() {
        loadFragment(FragmentCounterSuggest.CSFragType.PICKS, null, null, false, -1);
    }

    public void openBuys() {
        loadFragment(FragmentCounterSuggest.CSFragType.BUYS, null, null, false, -1);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded preview, and only a second press leaves the activity.
        if (getmFragProdPreview() != null && getmFragProdPreview().isContentVisible()) {
            getmFragProdPreview().closeExpandedImage();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The header back button takes the same path as the system back key, so an open preview is
        // closed first.
        if (view == backButton) {
            onBackPressed();
        }

    }


    @Override
    public void onProductClicked(int mType_relatedProductIndexInMegaList, ProductDetailModel m, ProductListingRecyclerAdapter.ClickType product, RecyclerView.ViewHolder viewHolder) {
        switch (product) {
            case CLICK_TYPE_PRODUCT:
                if (m != null) {
                    // The product is saved on every click, and the picked flag is set only when it
                    // was not already set.
                    if (!m.isUserPicked()) {
                        m.setUserPicked(true);
                    }
                    m.markUpdatedAndSave();

                    int[] location = new int[2];
                    // The rectangle starts at the item's screen position and takes the product
                    // image's size. For example, an item at (40, 300) with a 200 by 260 image
                    // gives the rectangle (40, 300, 240, 560), which the preview expands from.
                    viewHolder.itemView.getLocationOnScreen(location);
                    final ImageView mProdImage = ((ProductListingRecyclerAdapter.ProductListingViewHolder) viewHolder).productImage;
                    int mColumnWidth = mProdImage.getWidth();
                    int mColumnHeight = mProdImage.getHeight();

                    Rect viewSize = new Rect(
                            location[0],
                            location[1],
                            location[0] + mColumnWidth,
                            location[1] + mColumnHeight);

                    openProductPreview(m, viewSize, m.mediumHeightForColumn(1, 0));
                }
                break;
            case CLICK_TYPE_SUGGEST:

                // Suggesting a product ends the activity with RESULT_OK and the product in the
                // productDetails extra.
                Intent data = new Intent();

                data.putExtra("productDetails", m);
                setResult(RESULT_OK, data);
                finish();
                break;
            case CLICK_TYPE_STORE:
                if (m != null) {
                    // The shop listing replaces the current one before the store click is tracked,
                    // so a tracking failure cannot block navigation.
                    loadShopFragment(m.getStoreId());
                    try {
                        GACustomVariables cVar = new GACustomVariables();
                        Utils.fillAnalyticsVariables(cVar, toJid);

                        cVar.setmStrPId(m.getProductId());
                        cVar.addPinfoTriple(m.getProductId(), m.getCategoryName(), m.getStoreName());
                        GATracker.sendBrowseFunnel("STORE_CLICKED", "", 1l, cVar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the search bar's listener so it no longer points at the last loaded listing.
        if (null != fragSearch) {
            fragSearch.setSearchVisibilityChangedListener(null);

        }
    }

    @Override
    public int getTop() {
        // The top of the listing area is the first match of three. It is the bottom of a visible
        // suggestion list. Otherwise it is the bottom of the top header when there is no search
        // bar. Otherwise it is the bottom of the search bar.
        return suggestionList != null && suggestionList.getVisibility() == View.VISIBLE ? suggestionList.getBottom() : fragSearch == null ? topHeader.getBottom() : fragSearch.getSearchBarBottom();
    }

    @Override
    public int getBottom() {
        // The bottom of the listing container closes the area whose top getTop reports.
        return findViewById(R.id.lcs_l_fl_emptyFlToBeReplacedCounterSuggest).getBottom();
    }

    @Override
    public String getHeroPid() {
        return null;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public boolean getImpressionability() {
        // Impressions count when there is no search bar or when the search bar is not visible.
        return getmFragSearch() == null || getmFragSearch().getSearchVisibility() != View.VISIBLE;
    }
}
