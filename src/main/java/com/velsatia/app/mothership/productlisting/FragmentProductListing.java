/*
 * Shows products in a two-column staggered grid for several listing kinds, chosen by dataType and
 * src, and handles fetching, pull-to-refresh, loading more pages, server-driven filters,
 * suggestion tiles and impression logging. Setup runs in this order: onCreate calls
 * restoreArguments, then onCreateView runs, then onViewCreated calls bindView, which calls
 * setUpFrag; setUpFrag builds the adapter, fills 30 placeholder rows and calls requestData.
 * requestData takes the loading flag under requestLock, then either replays a cached first
 * response or asks ApiHelper. The ApiHelper callback onResponse starts a LoadDataAsyncTask, which
 * parses off the main thread; its presentResults applies the results and clears the flag. onResume
 * and onPause attach and detach the impression tracker, the filter listener and the image listener
 * on the hosting ActivityMotherShip.
 */
package com.velsatia.app.mothership.productlisting;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.SuggestionTileAdapter;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.models.ModelMeta;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.FragmentMotherShipPod;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.personalize.listeners.ImpressionTrackerProductListingAdapter;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.api.ApiResponseParser;
import com.velsatia.app.widgets.FilterHeaderView;
import com.velsatia.app.widgets.RelativeLayoutSubHeader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProductListing extends FragmentMotherShipPod
        implements SwipeRefreshLayout.OnRefreshListener,
        ProductListingRecyclerAdapter.ImageLoadListener,
        ImpressionTrackerStaggeredGridScrollListener.ImpressionViewParent,
        ApiHelper.ResponseListener<JSONObject>,
        FilterHeaderView.FilterChangeListener{


    /**
     * Title shown in the activity header. configureActivityPage and onResultsLoaded fill it, and
     * getSearchText returns it, so the impression tracker of a search listing logs this title
     * rather than the typed text.
     */
    protected String listingTitle = "";

    public String getmStrDataText() {
        return dataText;
    }

    protected String dataText;
    public boolean isError() {
        return error;
    }

    protected Uri sourceUri = null;
    protected Uri appUri = null;
    protected String pageLabel;
    protected String searchText;
    protected String queryMetadata;
    private String loopBackUrl = null;
    /**
     * Raw JSON text of the first response seen for each filter, keyed by the filter's enum name.
     * loadCachedOrRequest replays it instead of calling the API. Only a non-filter reload replaces
     * the map, so switching back to a filter shown earlier redraws it without a network round
     * trip.
     */
    private HashMap<String, String> firstResponses = new HashMap<>();
    protected GoogleApiClient apiClient;
    public int getmIntDataType() {
        return dataType;
    }

    public int getIntSrc() {
        return src;
    }

    public String getmStrSearchTextEntered() {
        return searchText;
    }

    protected String srcUrl = null;
    protected ArrayList<ProductDetailModel> products = new ArrayList<>();

    /**
     * When true, requestData sends searchText and searchDistance with the query; when false it
     * sends null and -1.
     */
    protected boolean error = false;
    /**
     * The value -1 here, and from the short putArguments overload, goes with the no-error case,
     * where loadCachedOrRequest sends -1 anyway.
     */
    protected float searchDistance = -1.0F;
    /**
     * Selects the listing kind. The value 6 uses the pull-to-zoom layout without swipe refresh,
     * and 2 marks the search page; see configureActivityPage and getSourceLabel for how the other
     * values map.
     */
    protected int dataType = 1;
    protected String dataId = "-1";
    /**
     * A src of 5 makes getPageName return 8 and getSourceLabel return the notification label. A
     * src of 4 or 5 keeps listingTitle as received in configureActivityPage.
     */
    protected int src = 8;
    protected int logSrc = 1;
    /**
     * Collects product ids as pinfo. reloadData replaces it, and restoreArguments fills it from
     * restored products. loadCachedOrRequest uses the cache only while this list is empty, and
     * otherwise sends it as the pinfo string.
     */
    private GACustomVariables customVariables = new GACustomVariables();

    protected ProductListingRecyclerAdapter adapter;
    protected RecyclerView recyclerView;
    protected StaggeredGridLayoutManager layoutManager=null;
    private SuggestionTileAdapter suggestionAdapter = null;
    /**
     * True for a normal first or next-page load; onRefresh sets it false. While it is false, the
     * request is tagged "pull" and presentResults inserts the results at the top and then sets it
     * back to true.
     */
    private boolean initialLoad = true;
    private SwipeRefreshLayout swipeRefresh;
    private ImpressionTrackerStaggeredGridScrollListener impressionTracker;
    private ArrayList<SuggestionTileParser> suggestionTiles = null;
    /**
     * Greater than zero when the server's meta asks for the filter header. parseResponse updates
     * it from each response; it decides header visibility, extra top padding and whether a
     * response for another filter is dropped.
     */
    private int showFilter = 0;
    protected FilterHeaderView.Filter currentFilter = FilterHeaderView.Filter.FILTER_NONE;

    @Override
    public String getHeroPid(){
        return null;
    }

    @Override
    public String getFilter(){
        return currentFilter.name();
    }


    /**
     * Click Behaviours
     * @param position
     * @param product
     * @param clickType
     */

    @Override
    public void onProductClicked(int position, ProductDetailModel product, ProductListingRecyclerAdapter.ClickType clickType,
                                 RecyclerView.ViewHolder viewHolder) {

        // return if product is not available
        if((product == null) || (product.getProductId() == null) || product.getProductId().isEmpty())
            return;

        // While a pull-to-refresh response is being applied (initialLoad false), products are
        // about to be inserted at position 0, so a click would use a position that is about to
        // shift; such clicks are dropped until presentResults finishes.
        boolean responsePending = responseInProgress;

        // return if a response is in progress
        if(responsePending && !initialLoad)
            return;

        // Only a click on the product itself is logged to PersonalizationDB; other click types go
        // straight to the base handler.
        if(clickType == ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_PRODUCT)
            PersonalizationDB.logEventWithHero(
                    PersonalizationDB.LogEventType.CLICK,
                    product,
                    searchText,
                    getPageName(),
                    getLogSrc(),
                    0,
                    getHeroPid(),
                    currentFilter.name());


        super.onProductClicked(position, product, clickType, viewHolder );
    }

    public static FragmentProductListing newInstance(Bundle bundle) {
        FragmentProductListing fragment = new FragmentProductListing();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Short form for callers without an error search: it passes error false and search distance -1
     * to the full overload.
     */
    public static void putArguments(Bundle bundle, String dataText, String textToSearch, String dataId, String metaData,
                                    int dataType, int src, int logSrc, String loopBackUrl, String srcUrl) {
        putArguments(bundle, dataText, textToSearch, dataId, metaData,
                dataType, src, logSrc, false, loopBackUrl, -1.0F, srcUrl);
    }

    /**
     * Writes only the values that carry information. Null strings, an empty metaData and a
     * dataType, src or logSrc of -1 leave their keys out, so restoreArguments falls back to its
     * defaults. The error flag and search distance are always written.
     */
    public static void putArguments(Bundle bundle, String dataText, String textToSearch, String dataId, String metaData,
                                    int dataType, int src, int logSrc, boolean error, String loopBackUrl,
                                    float searchDistance, String srcUrl) {
        if(dataText != null)
            bundle.putString("KEY_ARG_STR_DATA_TEXT",dataText);
        if(dataId != null)
            bundle.putString("KEY_ARG_STR_DATA_ID", dataId);
        if(textToSearch != null)
            bundle.putString("KEY_ARG_STR_SEARCH_PRODUCTS_TEXT_ENTERED",textToSearch); // optional product name text
        if(dataType != -1)
            bundle.putInt("KEY_ARG_INT_DATA_TYPE",dataType);
        if(src != -1)
            bundle.putInt("KEY_ARG_INT_SRC", src);
        if(metaData != null && !metaData.isEmpty())
            bundle.putString("KEY_ARG_STR_QUERY_METADATA", metaData);
        if(logSrc != -1)
            bundle.putInt("KEY_ARG_INT_LOG_SRC", logSrc);
        if(srcUrl != null)
            bundle.putString("KEY_ARG_STR_SRC_URL", srcUrl);
        bundle.putBoolean("KEY_ARG_BOOL_ERROR", error);
        bundle.putFloat("KEY_ARG_FLOAT_SEARCH_DISTANCE", searchDistance);
        if(loopBackUrl != null)
            bundle.putString("KEY_ARG_STR_LOOP_BACK", loopBackUrl);
    }

    /**
     * Fragment LifeCycle Stuff
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A dataType of 6 inflates the pull-to-zoom layout; every other value gets the
        // pull-to-refresh layout. findViews relies on this to skip the refresh view.
        super.onCreateView(inflater, container,
                savedInstanceState);

        HomerLogger.debug(
                "current page  " + (dataType == 6 ? "is" : "is not") + "product detail");

        if(dataType == 6){
            return inflater.inflate(R.layout.layout_pulltozoom_recyclerview, container, false);
        }
        return inflater.inflate(R.layout.layout_pulltorefresh_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
    }

    @Override
    public void findViews(View v) {
        super.findViews(v);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // The layout for dataType 6 has no refresh view, so swipeRefresh stays null there, and
        // every use of it checks for null.
        if(dataType != 6)
            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.viewPullToRefresh);

    }

    @Override
    public void bindView(View view) {
        // findViews must run first, because setUpFrag and setListeners use recyclerView and
        // swipeRefresh.
        findViews(view);
        setUpFrag(rootView);
        setListeners(view);
        this.rootView = view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the load-more listener that setListeners adds on each bindView, so a recreated
        // view does not end up with two of them.
        recyclerView.clearOnScrollListeners();
    }


    /**
     * Setup and Refresh Behaviours
     * @param view
     */
    @Override
    public void setUpFrag(View view) {
        // The recycler is set up before refresh and the base setup, so the adapter and layout
        // manager exist when requestData's result arrives.
        setupRecyclerView();
        setupRefresh();
        super.setUpFrag(view);
        initialLoad = true;
        // Data is fetched again only if the grid still shows placeholders or holds nothing. For
        // example, products restored from a saved state (and not cleared by onSaveInstanceState)
        // show at once without a request.
        if(isShowingPlaceholders()||products==null||products.size()<=0) {
            requestData();
        }
    }

    public void setupRefresh(){
        // The pull-to-zoom layout of dataType 6 has no pull-to-refresh.
        if(swipeRefresh == null) return;
        // The search listing (dataType 2) turns pull-to-refresh off entirely instead of wiring
        // onRefresh.
        if(dataType == 2){
            swipeRefresh.setEnabled(false); // no need to pull to refresh at all
        }else{
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(R.color.color_dark_grey_text,R.color.color_light_orange);

        }
    }

    /**
     * The layout manager has two spans, so the first visible position is the smaller of the two
     * span results. For example, spans at 7 and 6 give 6. Any failure, such as no layout manager
     * yet, yields 0.
     */
    private int getFirstVisiblePosition(){
        try {
            int[] firstVisible = layoutManager.findFirstVisibleItemPositions((int[]) null);
            return Math.min(firstVisible[0], firstVisible[1]);
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    public void reload(){
        reloadData(false);
    }

    /**
     * Clears the grid, shows placeholders and fetches again. A filter change (isFilterRequest
     * true) keeps the per-filter cache in firstResponses so earlier filters can be replayed. A
     * plain reload drops the cache and forces a network request.
     */
    public void reloadData(boolean isFilterRequest){
        // clear adapter and show placeholders again
        suggestionTiles = null;
        if(adapter != null)
            adapter.clearAdapter(isFilterRequest);
        suggestionAdapter = null;
        if(!isFilterRequest)
            firstResponses = new HashMap<>();
        customVariables = new GACustomVariables();
        fillPlaceholders();
        // When the filter header is shown, the list is scrolled back so the new results start
        // under the header. For dataType 6, item 1 is aligned 40 dp (getSimilarHeaderHeight) below
        // the top, and position 0 is left alone. Other types scroll to the very top.
        int firstPos = getFirstVisiblePosition();
        if(showFilter > 0){
            if (dataType == 6){
                switch (firstPos){
                    case 0: break;
                    case 1:
                        View child = layoutManager.findViewByPosition(1);
                        recyclerView.smoothScrollBy(0, child.getTop() - getSimilarHeaderHeight()); break;
                    default:
                        layoutManager.scrollToPositionWithOffset(1, getSimilarHeaderHeight());
                }
            }else {
                switch (firstPos){
                    case 0:
                        View child = layoutManager.findViewByPosition(0);
                        recyclerView.smoothScrollBy(0, child.getTop()); break;
                    default:
                        recyclerView.smoothScrollToPosition(0);
                }
            }
        }
        requestData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the page type and header title each time the fragment returns, because other pages
        // share the same activity header.
        configureActivityPage();
        // onPause discards the tracker, so a new one is made here with the current page name. The
        // search text is passed only for dataType 2, and getSearchText supplies listingTitle.
        if(impressionTracker == null)
            impressionTracker = new ImpressionTrackerProductListingAdapter(
                    this,
                    getPageName(),
                    dataType == 2?getSearchText():"",
                    getLogSrc());
        recyclerView.addOnScrollListener(impressionTracker);

        if(adapter != null)
            adapter.setImageLoadListener(this);

        // Logs the rows already on screen, since they were not reached by scrolling.
        impressionTracker.trackImpressions(recyclerView);
        updateFilterHeaderVisibility();
        updateSuggestions();
        bindSuggestionAdapter();
        updateSwipeRefreshOffsets();
    }

    /**
     * Moves the refresh spinner below whatever overlays the top of the list: 35 dp for the filter
     * header, 108 dp for suggestion tiles and 35 dp for any dataType other than 1. For example, a
     * search with filter and tiles gives a start at 178 dp and an end at 223 dp, converted to
     * pixels.
     */
    private void updateSwipeRefreshOffsets(){
        if(swipeRefresh != null){
            int headerHeight = 0;
            if(showFilter != 0)
                headerHeight = 35;
            if(adapter != null && adapter.suggestionTileCount > 0)
                headerHeight +=  108;
            if(dataType != 1){
                headerHeight += 35;
            }

            swipeRefresh.setProgressViewOffset(false,
                    Utils.dpToPx(headerHeight),
                    Utils.dpToPx(headerHeight + 45));
        }
    }

    /**
     * Mirrors showFilter onto the activity's filter header and points its listener at this
     * fragment. Other listing types show the header at once and pad the adapter for it. For
     * dataType 6, the header appears only once the list has scrolled past item 0, or item 0's
     * bottom has reached the 40 dp line. Any failure while measuring hides the header.
     */
    public void updateFilterHeaderVisibility(){
        if(getActivityMotherShip() != null){
            if(showFilter > 0){
                getActivityMotherShip().setCurrentFilter(currentFilter);
                getActivityMotherShip().setFilterChangeListener(this);
                if(dataType != 6) {
                    getActivityMotherShip().setFilterHeaderVisibility(View.VISIBLE);
                    adapter.setAddHeaderPaddingForFilter(true);
                }else{
                    if(layoutManager == null){
                        getActivityMotherShip().setFilterHeaderVisibility(View.GONE);
                    }else {
                        try {
                            int[] positions = layoutManager.findFirstVisibleItemPositions(new int[layoutManager.getSpanCount()]);
                            View child = layoutManager.findViewByPosition(positions[0]);
                            if ((positions[0] > 0) || (child.getBottom() <= getSimilarHeaderHeight())) {
                                getActivityMotherShip().setFilterHeaderVisibility(View.VISIBLE);
                            } else
                                getActivityMotherShip().setFilterHeaderVisibility(View.GONE);
                        } catch (Exception e) {
                            getActivityMotherShip().setFilterHeaderVisibility(View.GONE);
                        }
                    }
                }
            }else{
                getActivityMotherShip().setFilterHeaderVisibility(View.GONE);
                getActivityMotherShip().setFilterChangeListener(null);
            }
        }
    }

    /**
     * The 40 dp height is converted to pixels once and kept in this static field for every
     * instance.
     */
    public static Integer cachedSimilarHeaderHeight = null;
    public static int getSimilarHeaderHeight(){
        if(cachedSimilarHeaderHeight == null)
            cachedSimilarHeaderHeight = Utils.dpToPx(40);
        return cachedSimilarHeaderHeight;
    }

    /**
     * returns the current page name for logging
     * @return
     */
    public int getPageName(){
        // Maps the source to a page code for logging. src 5 gives 8, a dataType from 0 to 12
        // passes through unchanged, and anything else gives 0. For example, dataType 15 from src 8
        // gives 0.
        return src == 5
                ?8:(
                (dataType <= 12)
                        && (dataType >= 0)
                        ? dataType : 0);
    }

    public void configureActivityPage(){
        try {
            // On the search page, tapping the sub-header searches again for searchText. If the
            // listing is in error or has no search text, it searches for dataText instead, and
            // does nothing when both are empty.
            if (dataType == 2) {
                getActivityMotherShip().setPageType(ActivityMotherShip.PAGE.SEARCH_LISTING);
                getActivityMotherShip().getCvRlSubHeader().setmOnSubHeaderClickListener(
                        new RelativeLayoutSubHeader.OnSubHeaderClickListener<View>() {
                            @Override
                            public void onSubHeaderClick(String title, View view) {
                                if (error || searchText == null || searchText.isEmpty()) {
                                    if (dataText != null && !dataText.isEmpty())
                                        getActivityMotherShip().performSearch(dataText);
                                } else {
                                    getActivityMotherShip().performSearch(searchText);
                                }
                            }
                        }
                );
            } else if (dataType == 6) {
                getActivityMotherShip().setPageType(ActivityMotherShip.PAGE.PROD_DETAIL);
            } else {
                getActivityMotherShip().setPageType(ActivityMotherShip.PAGE.PROD_LISTING);
            }

            // For the listed types the title defaults to dataText until the server's meta replaces
            // it in onResultsLoaded. Other types clear the title. Sources 4 and 5 keep whatever
            // title is already set.
            if (src != 4 && src != 5) {
                switch (dataType) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 15:
                    case 16:
                    case 17:
                        if(listingTitle == null || listingTitle.trim().isEmpty())
                            listingTitle = dataText;
                        break;
                    default:
                        listingTitle = null;
                }
            }
            ((ActivityMotherShip) getActivity()).setHeaderTitle(listingTitle, dataType);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks for the next page once the first visible product is within 25 of the last loaded
     * product. For example, with 1 header, 1 suggestion tile, no suggestion row and 60 products,
     * this fires when the first visible position exceeds 36. requestData's loading flag drops
     * repeat calls made while a page is in flight.
     */
    @SuppressWarnings("ConstantConditions")
    protected void maybeLoadMore(int firstVisibleItemPosition){
        // Check if we need to load here
        if (firstVisibleItemPosition - adapter.headerCount - adapter.suggestionTileCount - adapter.suggestionCount
            > adapter.getProductCount() - 1  - 25) {
                requestData();
        }
        updateSuggestionVisibility();
    }

    @Override
    public void onVisible(){
        super.onVisible();
        // A fragment made visible while still showing placeholders fetches again, for example
        // after an earlier request was dropped.
        if(adapter != null && adapter.isFirstItemPlaceholder())
            requestData();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void setListeners(View view) {
        super.setListeners(view);
        // Each scroll re-checks the load-more threshold and whether the suggestion bar in the
        // activity should show.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstPos = getFirstVisiblePosition();
                maybeLoadMore(firstPos);
            }
        });
    }

    /**
     * Shows the activity's suggestion bar while the in-list suggestion tiles are scrolled out of
     * sight. When the first visible row is a tile, the bar is hidden only while that row's bottom
     * is still below a 45 dp line (80 dp when the filter header is shown), or 0 dp when the
     * adapter has no header.
     */
    public void updateSuggestionVisibility(){
        if (getActivity() != null) {
            if (adapter != null && adapter.suggestionTileCount > 0) {
                int firstPos = getFirstVisiblePosition();
                if (firstPos < adapter.getSuggestionPosMaxExclusive() && firstPos > adapter.headerCount - 1) {
                    int offset = adapter.headerCount > 0 ? (showFilter == 0 ? 45 : 45 + 35) : 0;
                    View child = layoutManager.findViewByPosition(firstPos);
                    if (child.getBottom() < Utils.dpToPx(offset))
                        getActivityMotherShip().setSuggestionVisibility(false);
                    else
                        getActivityMotherShip().setSuggestionVisibility(true);
                } else if (firstPos < adapter.getSuggestionPosMaxExclusive() && firstPos == 0) {
                    getActivityMotherShip().setSuggestionVisibility(true);
                } else
                    getActivityMotherShip().setSuggestionVisibility(false);
            } else
                getActivityMotherShip().setSuggestionVisibility(false);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Impressions are not counted while the right drawer is open (see getImpressionability).
        // Closing the drawer re-logs what is now visible, and opening it flushes the pending
        // impressions.
        if(impressionTracker != null)
            impressionTracker.trackImpressions(recyclerView);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if(impressionTracker != null)
            impressionTracker.flushImpressions();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A first creation reads the arguments from putArguments. A recreation reads the saved
        // state instead, which also holds products, suggestion tiles, the filter and the response
        // cache. Fields are filled before super.onCreate runs.
        if(savedInstanceState==null){
            restoreArguments(getArguments());
        }else {
            restoreArguments(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    public void restoreArguments(Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            try {
                dataText = savedInstanceState.getString("KEY_ARG_STR_DATA_TEXT");
                dataId = savedInstanceState.getString("KEY_ARG_STR_DATA_ID");
                // Missing keys fall back to defaults: dataType 0, logSrc 1, src 0, and null
                // strings. The field initialisers are therefore overwritten even when the bundle
                // lacks a key.
                dataType = savedInstanceState.getInt("KEY_ARG_INT_DATA_TYPE",0);
                HomerLogger.debug("inside oncreate Fragment FromRetriveArguments mIntDataType" + dataType);
                src = savedInstanceState.getInt("KEY_ARG_INT_SRC");
                searchText = savedInstanceState.getString("KEY_ARG_STR_SEARCH_PRODUCTS_TEXT_ENTERED"); // optional product name text
                logSrc = savedInstanceState.getInt("KEY_ARG_INT_LOG_SRC",1);

                // optional metadata for querying
                if(savedInstanceState.containsKey("KEY_ARG_STR_QUERY_METADATA"))
                    queryMetadata = savedInstanceState.getString("KEY_ARG_STR_QUERY_METADATA");
                else
                    queryMetadata = null;

                if(savedInstanceState.containsKey("KEY_ARG_ARR_OF_SUGGESTION_TILES"))
                    suggestionTiles = savedInstanceState.getParcelableArrayList("KEY_ARG_ARR_OF_SUGGESTION_TILES");

                // Each restored product id goes into customVariables. A non-empty pinfo list then
                // keeps loadCachedOrRequest from replaying a cached first response over the
                // restored items.
                if (savedInstanceState.containsKey("KEY_ARG_ARR_OF_PRODUCTS")) {
                    products = savedInstanceState.getParcelableArrayList("KEY_ARG_ARR_OF_PRODUCTS");
                    if(products != null){
                        for (ProductDetailModel productDetailModel : products) {
                            customVariables.addPinfo(productDetailModel.getProductId());
                        }
                    }
                }

                if(savedInstanceState.containsKey("KEY_ARG_BOOL_ERROR"))
                    error = savedInstanceState.getBoolean("KEY_ARG_BOOL_ERROR");
                if(savedInstanceState.containsKey("KEY_ARG_FLOAT_SEARCH_DISTANCE"))
                    searchDistance = savedInstanceState.getFloat("KEY_ARG_FLOAT_SEARCH_DISTANCE");
                if(savedInstanceState.containsKey("KEY_ARG_INT_SHOW_FILTER"))
                    showFilter = savedInstanceState.getInt("KEY_ARG_INT_SHOW_FILTER");
                if(savedInstanceState.containsKey("KEY_ARG_CURRENT_FILTER"))
                    currentFilter = FilterHeaderView.Filter
                            .valueOf(savedInstanceState.getString("KEY_ARG_CURRENT_FILTER"));
                if(savedInstanceState.containsKey("KEY_ARG_STR_LOOP_BACK"))
                    loopBackUrl = savedInstanceState.getString("KEY_ARG_STR_LOOP_BACK");
                if(savedInstanceState.containsKey("KEY_ARG_HASH_MAP_FIRST_RESPONSES"))
                    firstResponses = (HashMap<String, String>) savedInstanceState.getSerializable("KEY_ARG_HASH_MAP_FIRST_RESPONSES");
                if(savedInstanceState.containsKey("KEY_ARG_STR_SRC_URL"))
                    srcUrl = savedInstanceState.getString("KEY_ARG_STR_SRC_URL");

            }catch (Exception e){
                // A failure here leaves the remaining fields at their earlier values and is also
                // reported to Crashlytics.
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
    }

    @Override
    public int getLogSrc(){
        return logSrc;
    }


    @Override
    public void onPause() {
        // Stops the spinner so it is not left running when the fragment comes back.
        if(swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
        // Detaches everything this fragment hooked into the shared activity, so the next page does
        // not call back into a paused fragment.
        getActivityMotherShip().getCvRlSubHeader().setmOnSubHeaderClickListener(null);
        getActivityMotherShip().setFilterHeaderVisibility(View.GONE);
        getActivityMotherShip().setFilterChangeListener(null);
        super.onPause();
        // Flushes pending impressions and drops the tracker; onResume builds a fresh one.
        if(impressionTracker != null){
            recyclerView.removeOnScrollListener(impressionTracker);
            impressionTracker.flushImpressions();
            impressionTracker.setParent(null);
            impressionTracker = null;
        }
        if(adapter != null)
            adapter.setImageLoadListener(null);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Ends the App Indexing view action started in onResultsLoaded, using the same label and
        // URIs, and then disconnects the client.
        if (apiClient != null && (apiClient.isConnected())) {
            if (pageLabel != null && sourceUri != null && appUri != null
                    ) {
                final com.google.android.gms.appindexing.Action viewAction =
                        com.google.android.gms.appindexing.Action.newAction("http://schema.org/ViewAction",
                                pageLabel,
                                sourceUri,
                                appUri);
                AppIndex.AppIndexApi.end(apiClient, viewAction);
            }
            apiClient.disconnect();
        }
    }

    @Override
    protected String getSearchText() {
        return listingTitle;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only category, shop, tag and hero listings (types 3, 4, 5 and 6, going by
        // getSourceLabel) get an App Indexing client. onResultsLoaded assumes it exists for
        // exactly these types.
        if (dataType == 3 || dataType == 5 || dataType == 4 || dataType == 6) {
            apiClient = new GoogleApiClient.Builder(BaseApplication.getInstance().getBaseContext()).addApi(AppIndex.API).build();
        }
        ((ActivityMotherShip) getActivity()).trackScreen(getSourceLabel());

    }

    /**
     * src 5 always gets the notification label. Otherwise the label follows dataType, and unknown
     * types fall back to the home label.
     */
    private String getSourceLabel() {
        String sourceLabel;

        switch (src){
            case 5:
                sourceLabel = "NotificationListing Page";
                break;
            default:
                switch (dataType) {
                    case 1:
                        sourceLabel = "HomeListing Page";
                        break;
                    case 2:
                        sourceLabel = "SearchListing Page";
                        break;
                    case 3:
                        sourceLabel = "CategoryListing Page";
                        break;
                    case 4:
                        sourceLabel = "ShopListing Page";
                        break;
                    case 5:
                        sourceLabel = "TagListing Page";
                        break;
                    case 6:
                        sourceLabel = "HeroListing Page";
                        break;
                    default:
                        sourceLabel = "HomeListing Page";
                        break;
                }
                break;

        }
        return sourceLabel;
    }


/** ===== REFRESH BEHAVIOUR ===== **/
    @Override
    public void onRefresh() {
        try {
            GACustomVariables gaCustomVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(gaCustomVariables, "");
            GATracker.sendBrowseFunnel(
                    "PULL_TO_REFRESH",
                    "",
                    1L,
                    gaCustomVariables);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Marks the load as a pull, so the request carries "pull" and presentResults inserts the
        // new products at the top instead of replacing the list.
        initialLoad = false;
        requestData();
    }

    /**
     * Recycler View Adapter Initialization
     */
    public void setupRecyclerView() {
        // Placeholders are added before the adapter is attached, so the first frame shows empty
        // cards rather than a blank list.
        createAdapter();
        fillPlaceholders();
        if(recyclerView.getAdapter() != adapter)
            recyclerView.setAdapter(adapter);
        // A new two-span vertical layout manager is installed whenever the recycler's current one
        // is not this fragment's own, for example on a fresh view.
        if(recyclerView.getLayoutManager() == null
                || recyclerView.getLayoutManager() != layoutManager){
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
        }
        updateSuggestions();
        updateSwipeRefreshOffsets();
    }

    /**
     * Tiles parsed earlier, for example restored or kept across a view rebuild, are bound once the
     * adapter has none. A fragment without tiles clears the activity's suggestion list and the
     * adapter's tile slot.
     */
    public void updateSuggestions(){
        if(getActivity() != null && adapter != null && adapter.suggestionTileCount < 1 && (suggestionTiles != null && suggestionTiles.size()>0)  ){
            bindSuggestionAdapter();
            adapter.setSuggestionTiles(true);
        }
        else if(getActivity() != null && (suggestionTiles== null || suggestionTiles.size()<1) ) {
            getActivityMotherShip().setSuggestionsAdapter(null);
            adapter.setSuggestionTiles(false);
        }
        updateSuggestionVisibility();
    }

    public void bindSuggestionAdapter(){
        if(getActivityMotherShip()!=null)
        if(suggestionTiles == null || suggestionTiles.size()<1){
          getActivityMotherShip().setSuggestionsAdapter(null);
        }else{
        // The tile adapter is reused until reloadData clears it, so fresh tiles from a new
        // response get a new adapter.
        if(suggestionAdapter == null)
            suggestionAdapter = new SuggestionTileAdapter(getActivity(), suggestionTiles, this);
        getActivityMotherShip().setSuggestionsAdapter(suggestionAdapter);
        }
    }

    public void createAdapter(){
        // Built once per fragment; only the error fallback in presentResults clears it to force a
        // rebuild. The boolean argument is true except for dataType 1, dataType 6 or src 8.
        if(getActivity() != null && adapter == null) {
            adapter = new ProductListingRecyclerAdapter(
                    this,
                    getActivity(),
                    products,
                    ProductListingRecyclerAdapter.Mode.DEFAULT,
                    this,
                    (dataType != 1 && dataType != 6) && src != 8,
                    null, false, showFilter > 0);
        }
    }


    // Fill in placeholders if resources are not available
    public void fillPlaceholders(){
        // Adds 30 empty product models so the grid shows placeholder cards. isShowingPlaceholders
        // later detects them through adapter.isFirstItemPlaceholder. A NullPointerException here
        // is ignored.
        try {
            if (adapter != null && adapter.getProductCount() == 0) {
                ArrayList<ProductDetailModel> nulls = new ArrayList<ProductDetailModel>();
                for (int i = 0; i < 30; i++) {
                    nulls.add(new ProductDetailModel());
                }
                adapter.setProducts(nulls);
            }
        } catch (NullPointerException npe) {
        }
    }

    @Override
    public int getTop(){
        // Top edge of the area where impressions count: the bottom of the first visible overlay,
        // checked in order filter header, suggestion bar, sub-header; else the recycler's own top.
        if(getActivityMotherShip() != null) {
            if (getActivityMotherShip().getFilterHeader() != null &&
                    getActivityMotherShip().getFilterHeader().getVisibility() == View.VISIBLE)
                return getActivityMotherShip().getFilterHeader().getBottom();
            if (getActivityMotherShip().getCurrentSuggestionVisibility() != null &&
                    getActivityMotherShip().getCurrentSuggestionVisibility() &&
                    getActivityMotherShip().getRvSuggestionTiles() != null)
                return getActivityMotherShip().getRvSuggestionTiles().getBottom();
            if (getActivityMotherShip().getCvRlSubHeader() != null &&
                    getActivityMotherShip().getCvRlSubHeader().getVisibility() == View.VISIBLE)
                return getActivityMotherShip().getCvRlSubHeader().getBottom();
        }
        return recyclerView.getTop();
    }

    @Override
    public int getBottom() {
        // A visible bottom bar covers the list's bottom, so impressions end at its top edge.
        if(getActivityMotherShip() != null && getActivityMotherShip().isBottomBarVisible()){
            return getActivityMotherShip().getBottomBarTop();
        }
        return recyclerView.getBottom();
    }

    @Override
    public boolean getImpressionability() {
        return !getActivityMotherShip().isRightDrawerOpen();
    }

    @Override
    public void onImageLoaded() {
        if(impressionTracker!=null)
        impressionTracker.trackImpressions(recyclerView);
    }

    @Override
    public synchronized void onFilterChanged(FilterHeaderView.Filter filter){
        // Choosing the current filter again does nothing, so no reload or analytics event is sent.
        if(currentFilter == filter){
            return;
        }else{
            FilterHeaderView.Filter previousFilter = currentFilter;
            // Pending impressions are flushed while currentFilter still holds the old value,
            // before the grid is cleared.
            if(impressionTracker != null)
                impressionTracker.flushImpressions();
            currentFilter = filter;
            // Keeps the per-filter cache, so a filter seen before redraws from firstResponses.
            reloadData(true);

            GACustomVariables gaCustomVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(gaCustomVariables, "");
            if (getHeroPid() != null) {
                gaCustomVariables.setmStrPId(getHeroPid());
            }
            // The analytics event carries the dataType and the filter being left, plus the hero id
            // when one exists.
            gaCustomVariables.addPinfo("" + dataType);
            gaCustomVariables.addPinfo(previousFilter.name());
            switch (filter) {
                case FILTER_NEW:
                    GATracker.sendBrowseFunnel(
                            "FILTER_NEW_CLICKED",
                            "",
                            1L,
                            gaCustomVariables);
                    break;
                case FILTER_POPULAR:
                    GATracker.sendBrowseFunnel(
                            "FILTER_POPULAR_CLICKED",
                            "",
                            1L,
                            gaCustomVariables);
                    break;
                case FILTER_ON_SALE:
                    GATracker.sendBrowseFunnel(
                            "FILTER_ON_SALE_CLICKED",
                            "",
                            1L,
                            gaCustomVariables);
                    break;
                case FILTER_PRICE_ASC:
                    GATracker.sendBrowseFunnel(
                            "FILTER_HIGH_PRICE_CLICKED",
                            "",
                            1L,
                            gaCustomVariables);
                    break;
                case FILTER_PRICE_DESC:
                    GATracker.sendBrowseFunnel(
                            "FILTER_LOW_PRICE_CLICKED",
                            "",
                            1L,
                            gaCustomVariables);
                    break;
                case FILTER_NONE:
                    GATracker.sendBrowseFunnel(
                            "FILTER_NEW_CLICKED",
                            "",
                            1L,
                            gaCustomVariables);
                    break;
                default: break;
            }
        }
    }

    protected void onResultsLoaded(ArrayList<ProductDetailModel> results,
                                   ProductDetailModel hero,
                                   ModelMeta meta,
                                   ArrayList<SuggestionTileParser> suggestions) {
        // For these listing types, a meta object in the response supplies the header title,
        // replacing the dataText default from configureActivityPage.
        if(
                (dataType == 3
                        ||dataType == 4
                        ||dataType == 5
                        ||dataType == 2
                        ||dataType == 15
                        ||dataType == 16
                        ||dataType == 17
                ) && meta != null) {
                    listingTitle = meta.getTitle();
                    ((ActivityMotherShip) getActivity()).setHeaderTitle(listingTitle, dataType);
        }
        if(meta != null)
        if((dataType == 3
                ||dataType == 5
                ||dataType == 4
                ||dataType == 6)) {
            // A non-empty meta URL becomes the web URI for App Indexing. The view action starts
            // only when parseResponse has also set pageLabel and appUri, which happens only while
            // placeholders are shown.
            if(meta.getUrl()!=null&&!meta.getUrl().isEmpty())
            sourceUri = Uri.parse(meta.getUrl());
            if (sourceUri != null && appUri != null && pageLabel != null
                    ) {
                apiClient.connect();
                final com.google.android.gms.appindexing.Action viewAction =
                        com.google.android.gms.appindexing.Action.newAction("http://schema.org/ViewAction",
                                pageLabel,
                                sourceUri,
                                appUri);
                AppIndex.AppIndexApi.start(apiClient, viewAction);
            }

        }
    }

    /**
     * True while the grid holds the 30 empty models from fillPlaceholders, meaning no real page
     * has been shown yet.
     */
    public boolean isShowingPlaceholders() {
        return adapter != null && adapter.isFirstItemPlaceholder();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        try {
            outState.putInt("KEY_ARG_INT_SRC", src);
            outState.putInt("KEY_ARG_INT_DATA_TYPE", dataType);
            outState.putString("KEY_ARG_STR_DATA_ID", dataId);
            outState.putString("KEY_ARG_STR_DATA_TEXT", dataText);
            outState.putInt("KEY_ARG_INT_LOG_SRC", logSrc);
            if (queryMetadata != null && !queryMetadata.isEmpty())
                outState.putString("KEY_ARG_STR_QUERY_METADATA", queryMetadata);
            outState.putBoolean("KEY_ARG_BOOL_ERROR", error);
            outState.putFloat("KEY_ARG_FLOAT_SEARCH_DISTANCE", searchDistance);
            outState.putString("KEY_ARG_STR_SEARCH_PRODUCTS_TEXT_ENTERED", searchText);
            // Saves at most the first 200 real products. While placeholders are shown, products is
            // set to null, so setUpFrag after restore sees nothing and fetches again.
            if (adapter != null && !adapter.isFirstItemPlaceholder() && adapter.getProductCount() > 0) {
                products = new ArrayList<>();
                for (int i = 0; i < adapter.getProductCount() && i < 200; i++)
                    products.add(adapter.getProduct(i));
                outState.putParcelableArrayList("KEY_ARG_ARR_OF_PRODUCTS", products);
            } else
                products = null;
            if (suggestionTiles != null && !suggestionTiles.isEmpty())
                outState.putParcelableArrayList("KEY_ARG_ARR_OF_SUGGESTION_TILES", suggestionTiles);
            outState.putInt("KEY_ARG_INT_SHOW_FILTER", showFilter);
            outState.putString("KEY_ARG_CURRENT_FILTER", currentFilter.name());
            if(loopBackUrl != null)
            outState.putString("KEY_ARG_STR_LOOP_BACK", loopBackUrl);
            if(firstResponses != null && !firstResponses.isEmpty())
            outState.putSerializable("KEY_ARG_HASH_MAP_FIRST_RESPONSES", firstResponses);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A single static lock shared by every instance guards each instance's own loading flag. Only
     * one fetch per fragment can be in flight from requestData until releaseLoadLock runs.
     */
    public static final Object requestLock = new Object();
    public void requestData() {
        synchronized (requestLock){
            if(loading)
                return;
            else
                loading = true;
        }
        // Runs on the thread pool so the cached JSON can be parsed off the main thread. On a cache
        // miss the task only starts the API call and returns null, leaving the work to onResponse.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadCachedOrRequest((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                presentResult((LoadDataAsyncTask) obj);
            }

            protected LoadDataAsyncTask loadCachedOrRequest(Void... params){
                LoadDataAsyncTask task = null;
                // The cache is used only for a first page: the pinfo list is empty after
                // reloadData, and non-empty after a restore with products. A cached entry that
                // fails to parse is removed and the code falls through to the network.
                if( // if no product has been selected, and there is a cached result
                        customVariables.getmArrPinfo().size() < 1 && firstResponses.containsKey(currentFilter.name())
                                && !firstResponses.get(currentFilter.name()).isEmpty()){
                    try {
                        LoadDataAsyncTask cachedTask = new LoadDataAsyncTask(
                                new JSONObject(
                                        firstResponses.get(currentFilter.name())));
                        cachedTask.parseResponse();
                        return cachedTask;
                    } catch (JSONException e) {
                        firstResponses.remove(currentFilter.name());
                        e.printStackTrace();
                    }
                }
                // searchText and the distance are sent only in error mode, and the "pull" tag only
                // for a pull-to-refresh. The current filter and loop-back URL go with every
                // request.
                ApiHelper.fetchProductsSimple(
                        dataId, src, dataText, dataType, "",
                        FragmentProductListing.this,
                        error ? searchText : null,
                        error ? searchDistance : -1.0F,
                        customVariables.buildPinfoString(false),
                        queryMetadata,
                        initialLoad ? null : "pull",
                        currentFilter,
                        loopBackUrl);
                return task;
            }

            // On the cache path, presentResults runs on the main thread and clears the loading
            // flag. On the network path task is null and nothing happens here.
            protected void presentResult(LoadDataAsyncTask task){
                super.onPostExecute(task);
                if(task != null) {
                    task.presentResults(null);
                }
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    @Override
    public void onResponse(JSONObject response, int src, String url) {
        try {
            Uri uri = Uri.parse(url);
            FilterHeaderView.Filter filter = FilterHeaderView.Filter.FILTER_NONE;
            // Types 15 to 17 carry their own filter parameter first, so the chosen filter is the
            // one after it; without a chosen filter the response counts as FILTER_NONE.
            if (uri.getQueryParameters("filter").size() > (dataType >= 15 && dataType <= 17 ? 1 : 0)) {
                int filterEnum;
                // For example, with dataType 16 and the query filter=x&filter=popular, the second
                // value is read and gives FILTER_POPULAR. An unknown word gives FILTER_NONE.
                switch (uri.getQueryParameters("filter").get(dataType >= 15 && dataType <= 17 ? 1 : 0)) {
                    case "new":
                        filterEnum = 0;
                        break;
                    case "discount":
                        filterEnum = 1;
                        break;
                    case "popular":
                        filterEnum = 2;
                        break;
                    case "lowprice":
                        filterEnum = 3;
                        break;
                    case "highprice":
                        filterEnum = 4;
                        break;
                    default:
                        filterEnum = -1;
                        break;
                }
                switch (filterEnum) {
                    case 0:
                        filter = FilterHeaderView.Filter.FILTER_NEW;
                        break;
                    case 1:
                        filter = FilterHeaderView.Filter.FILTER_ON_SALE;
                        break;
                    case 2:
                        filter = FilterHeaderView.Filter.FILTER_POPULAR;
                        break;
                    case 3:
                        filter = FilterHeaderView.Filter.FILTER_PRICE_ASC;
                        break;
                    case 4:
                        filter = FilterHeaderView.Filter.FILTER_PRICE_DESC;
                        break;
                    default:
                        filter = FilterHeaderView.Filter.FILTER_NONE;
                        break;
                }
            }
            // Only the first response for each filter is kept, so a later page never replaces the
            // cached first page.
            if (!firstResponses.containsKey(filter.name()) && response != null) {
                firstResponses.put(filter.name(), response.toString());
            }
            // A response is applied only if the fragment is attached, no other response is being
            // applied, and it matches the chosen filter or filtering is off. A stale filter
            // response frees the lock and fetches again for the current filter.
            if (getActivity() != null && !responseInProgress && (filter == currentFilter || showFilter == 0)) {
                responseInProgress = true;
                new LoadDataAsyncTask(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                        , new Void[0]);
            } else {
                releaseLoadLock();
                if (filter != currentFilter)
                    requestData();
            }
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
            releaseLoadLock();
        }
    }

    @Override
    public void onError(VolleyError volleyError, int volleyErrorType) {
        // Frees the lock so the next scroll or refresh can retry, and stops the spinner.
        releaseLoadLock();
        if(swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        responseInProgress = false;
    }


    /**
     * True from the start of a LoadDataAsyncTask until its presentResults ends. It blocks
     * overlapping responses and the clicks handled in onProductClicked.
     */
    private Boolean responseInProgress = false;
    private void releaseLoadLock(){
        synchronized (requestLock) {
            loading = false;
        }
    }

    int scrollThreshold = -1;
    /**
     * Computed once as 20% of the stored screen height; for example, a height of 1920 gives 384.
     */
    protected int getScrollThreshold(){
        if(scrollThreshold == -1){
            scrollThreshold = (int) (((Integer)BaseApplication.getInstance().getDimensions().get("height")) *
                    (20.0F / 100.0F));
        }
        return scrollThreshold;
    }

    /**
     * Parses one API response in doInBackground and applies it in onPostExecute. presentResults
     * can also be called directly after parseResponse, as the cache path in requestData does.
     * Parsing writes fragment fields such as showFilter, suggestionTiles, pageLabel and appUri
     * from the background thread.
     */
    class LoadDataAsyncTask extends AsyncTask {

        /**
         * Starts empty, so presentResults can call isEmpty even when the response had no results
         * or failed to parse.
         */
        private ArrayList<ProductDetailModel> results = new ArrayList<>();
        private ProductDetailModel hero;
        private ModelMeta meta = new ModelMeta();
        private boolean hasSuggestions;
        final TimeLogger timer = new TimeLogger("FragmentProductListing::LoadDataAsyncTask");
        private JSONObject response;

        @Override
        protected Object doInBackground(Object[] params){
            return parseResponse((Void[])params);
        }

        @Override
        protected void onPostExecute(Object obj){
            presentResults((Void)obj);
        }

        LoadDataAsyncTask(JSONObject response) {
            this.response = response;
        }

        String errorCode;
        String errorMessage;

        protected Void parseResponse(Void... params) {
            timer.logElapsed("Background Start Time");
            try{
                if (!ApiResponseParser.hasError(response)) {
                    if (response.has("results")) {
                        //handling products
                        results = ApiResponseParser.parseProducts(response, customVariables);

                    }
                    if (response.has("hero")) {
                        //handling hero
                        hero = ApiResponseParser.parseHeroProduct(response);
                        // A hero whose id is null, empty or the text "null" is dropped, so it
                        // counts as no hero.
                        if ((hero != null) && ((hero.getProductId() == null) || (hero.getProductId().isEmpty()) || hero.getProductId().equals("null")))
                            hero = null;
                    }
                    if (response.has("meta")) {
                        //handling meta
                        meta = ApiResponseParser.parseMeta(response);
                        if (meta != null && (meta.getShowFilter() != null))
                            showFilter = meta.getShowFilter();
                    }
                    // Suggestions are parsed only while none are held, so later pages do not
                    // replace the tiles from the first page.
                    if ((suggestionTiles == null || suggestionTiles.isEmpty()) && response.has("suggestions")) {
                        //handling suggestions
                        hasSuggestions = true;
                        suggestionTiles = ApiResponseParser.parseSuggestions(response);
                    }
                }else{
                    // The error codes are kept for presentResults, which then skips the result
                    // handling and only shows the no-result view where needed.
                    hasSuggestions = true;
                    errorCode = ApiResponseParser.getErrorCode(response);
                    errorMessage = ApiResponseParser.getErrorText(response);
                    HomerLogger.error("Error While Fetching Api Response Error == " + errorCode + "-" + errorMessage);
                }


                // Only the first real page sets the App Indexing label and app URI, taken from the
                // first result's category or store, the tag meta or the hero. Loading that first
                // page also forces the suggestion bar to be rebound.
                if(isShowingPlaceholders()) {
                    hasSuggestions = true;
                    switch (dataType) {
                        case 3:
                            if(results == null || results.isEmpty()){

                            }else {
                                CategoryModel category = AppConstants.getCategoryById(results.get(0).getCategoryId());
                                if(category != null) {
                                    pageLabel = category.getCategoryName();
                                    appUri = Uri.parse("android-app://shop.example/shop/category?cid="+category.getCid()+"&name=" + URLEncoder.encode(category.getCategoryName(), "UTF-8"));
                                }
                            }
                            break;
                        case 4:
                            if(results == null || results.isEmpty()){

                            }else {
                                ProductDetailModel store = results.get(0);
                                if(store != null) {
                                    pageLabel = store.getStoreName();
                                    appUri = Uri.parse("android-app://shop.example/shop/shop?sid="+store.getStoreId()+"&name=" + URLEncoder.encode(store.getStoreName(), "UTF-8"));
                                }
                            }
                            break;
                        case 5:
                            if(results == null || results.isEmpty() || meta == null){

                            }else {
                                pageLabel = meta.getTitle();
                                appUri = Uri.parse("android-app://shop.example/shop/tag?tid="+meta.getId()+"&name=" + URLEncoder.encode(meta.getTitle(), "UTF-8"));
                            }
                            break;
                        case 6:
                            if(results == null || results.isEmpty() || hero == null){

                            }else {
                                pageLabel = hero.getProductName();
                                appUri = Uri.parse("android-app://shop.example/shop/product?pid="+URLEncoder.encode(hero.getProductId(), "UTF-8"));
                            }
                            break;
                        default:
                            break;
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
            }
            timer.logElapsed("Background End Time");
            return null;
        }
        protected void presentResults(Void voids) {
            timer.logElapsed("PostExecute Start Time");
            super.onPostExecute(voids);
            if(errorCode != null){
                // Only error codes starting with "v" (case and surrounding spaces ignored) show
                // the activity's no-result view. Other errors just stop the spinner and free the
                // lock below.
                if (errorCode.trim().toLowerCase().startsWith("v")) {
                    try {
                        ((BaseActivity)getActivity()).showNoResultView(errorMessage,false);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // Rebinds the activity bar and the adapter's tile slot to match the tiles now
                // held, then rechecks the bar's visibility against the scroll position.
                if (hasSuggestions) {
                    bindSuggestionAdapter();
                    if(getActivity() != null && adapter != null) {
                        if (suggestionTiles != null && !suggestionTiles.isEmpty())
                            adapter.setSuggestionTiles(true);
                        else
                            adapter.setSuggestionTiles(false);
                    }
                    updateSuggestionVisibility();
                }
                if (meta != null) {
                    // Shows the server's did-you-mean text. It is clickable only when meta allows
                    // it, and a tap logs the search and opens a search listing on meta's path.
                    if (adapter != null && meta.getDymTxt() != null)
                        adapter.setSuggestion(
                                meta.getDymTxt(),
                                meta.getDymClick(),
                                !meta.getDymClick() ? null : new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        GACustomVariables gaCustomVariables = new GACustomVariables();
                                        Utils.fillAnalyticsVariables(gaCustomVariables, "");
                                        gaCustomVariables.addPinfo(searchText);
                                        gaCustomVariables.addPinfo(dataText);
                                        GATracker.sendSearchFunnel(
                                                "SEARCHED_USING_ERROR",
                                                "",
                                                1L,
                                                gaCustomVariables);
                                        getActivityMotherShip().openListing("",
                                                dataText,
                                                "",
                                                meta.getDymPath(),
                                                2,
                                                0,
                                                2,
                                                false,
                                                -1.0F,
                                                null,
                                                false);
                                    }
                                }
                        );
                    if (meta.getPriceMode() != null) adapter.setPriceMode(meta.getPriceMode());
                }
                try {
                    updateFilterHeaderVisibility();
                    boolean isPlaceholder = isShowingPlaceholders();
                    // An empty page changes nothing, except when a src 4 listing is still on
                    // placeholders.
                    if (!results.isEmpty() || (isPlaceholder && src == 4)) {
                        // On a pull-to-refresh, the new products go in front of the current ones
                        // and the view jumps to the first product after the header, hero and tile
                        // rows.
                        if (!isPlaceholder && !initialLoad) {
                            adapter.insertProducts(0, results);
                            recyclerView.scrollToPosition(adapter.headerCount + adapter.heroCount + adapter.suggestionTileCount);

                            initialLoad = true;

                        } else {
                            // A listing opened from a link whose first page is empty returns home.
                            if (isPlaceholder && src == 4 && results.isEmpty() && getActivityMotherShip() != null) {
                                getActivityMotherShip().returnToHome(true);
                                return;
                            } else {
                                adapter.setProducts(results);
                            }
                        }
                    }
                    // The first fill or a change in suggestions can change what sits above the
                    // list, so the spinner offsets are recomputed.
                    if (isPlaceholder || hasSuggestions)
                        updateSwipeRefreshOffsets();
                    if (isPlaceholder) {
                        int firstPos = getFirstVisiblePosition();
                        if (showFilter > 0) {
                            // Right after the first fill with the filter header on, the list is
                            // lined up under the header as in reloadData. The adjustment is made
                            // only while the list is idle, so it does not fight a scroll the user
                            // has started.
                            if (dataType == 6) {
                                switch (firstPos) {
                                    case 0:
                                        break;
                                    case 1:
                                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                            View child = layoutManager.findViewByPosition(1);
                                            recyclerView.scrollBy(0, child.getTop() - getSimilarHeaderHeight());
                                        }
                                        break;
                                    default:
                                        layoutManager.scrollToPositionWithOffset(1, getSimilarHeaderHeight());
                                }
                            } else {
                                switch (firstPos) {
                                    case 0:
                                        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                            View child = layoutManager.findViewByPosition(0);
                                            recyclerView.scrollBy(0, child.getTop() - getSimilarHeaderHeight());
                                        }
                                        break;
                                    default:
                                        recyclerView.scrollToPosition(0);
                                }
                            }
                        } else if (adapter.getProductCount() > 0 && firstPos > adapter.getHeroPosMaxExclusive())
                            recyclerView.scrollToPosition(adapter.headerCount + adapter.heroCount + adapter.suggestionTileCount);
                        // Runs only on the first fill, which is when pageLabel and appUri have
                        // just been set.
                        onResultsLoaded(results, hero, meta, suggestionTiles);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while applying the results rebuilds the adapter from products:
                    // the new results are merged in (at the front for a pull-to-refresh) and
                    // setupRecyclerView creates a fresh adapter.
                    adapter = null;
                    if (products == null)
                        products = new ArrayList<>();
                    if (initialLoad)
                        products.addAll(results);
                    else
                        products.addAll(0, results);
                    setupRecyclerView();
                }
            }

            // Reached on both the error and the success path unless returnToHome returned early.
            // It stops the spinner, lets the next response be applied and frees requestData's
            // lock.
            if(swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
            responseInProgress = false;
            releaseLoadLock();
            timer.logElapsed("PostExecute End Time");
        }
    }

    /**
     * Guarded by requestLock; set by requestData and cleared by releaseLoadLock.
     */
    private boolean loading = false;
}
