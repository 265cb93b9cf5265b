/*
 * Shows a two-column staggered grid of products for one of seven listing kinds, set by a static
 * factory that also records the chat participants, thread and query inputs. setUpFrag builds the
 * grid with 30 blank models and calls fetchResults. For PICKS and BUYS that runs LoadDataAsyncTask
 * over the local database; for the other kinds it makes an ApiHelper request whose onResponse
 * parses the result on a thread-pool task. onPostExecute swaps the products into the adapter and
 * hands suggestion tiles to the host activity. A loading flag guarded by lock2 lets one fetch run
 * at a time, and impression tracking is attached in onResume and flushed in onPause.
 */
package com.velsatia.app.countersuggest;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.SuggestionTileAdapter;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.fragments.FragmentSearchBar;
import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.personalize.listeners.ImpressionTrackerProductListingAdapter;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.api.ApiResponseParser;
import com.velsatia.app.widgets.FilterHeaderView;
import com.velsatia.app.xmpp.SWXmppDB;
import com.velsatia.app.xmpp.SWXmppService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The host activity is cast to ActivityCounterSuggest in many methods, so this fragment works only
 * inside that activity. The implemented interfaces let the product adapter, the suggestion tiles,
 * the search bar and ApiHelper call back into it.
 */
public class FragmentCounterSuggest extends FragmentBase implements ProductListingRecyclerAdapter.ImageLoadListener,
        ProductListingRecyclerAdapter.OnProductClickedListener, SuggestionTileAdapter.SuggestionTileClickListener,
        FragmentSearchBar.SearchVisibilityChangedListener, ApiHelper.ResponseListener {

    /**
     * Because it is static, every instance of this fragment synchronizes on the same monitor,
     * though each instance guards only its own loading flag with it.
     */
    public static final Object lock2 = new Object();
    /**
     * The type chooses the data source in fetchResults, whether the picks/buys headers appear, the
     * impression source and the query reported when a suggestion tile is clicked.
     */
    public enum CSFragType {CATEGORY, SEARCH, SHOP, SIMILAR, PICKS, FILTER, BUYS}

    private RecyclerView recyclerView;
    private View picsBuysHeader;
    private TextView firstHeader;
    private TextView secondHeader;
    private ProductListingRecyclerAdapter productAdapter;
    private ImpressionTrackerStaggeredGridScrollListener impressionTracker;
    /**
     * Set only by createSimilar or by restoreState, and null otherwise; it is still passed to
     * every network fetch.
     */
    private String cspIds;

    private GACustomVariables customVariables = new GACustomVariables();
    /**
     * SIMILAR is what remains when no factory or saved state sets a type.
     */
    private CSFragType fragType = CSFragType.SIMILAR;
    /**
     * ensureProductPlaceholders fills this with 30 blank models before the first adapter is built.
     * onPostExecute replaces it only when no adapter exists yet.
     */
    private ArrayList<ProductDetailModel> products = new ArrayList<>();

    private String toJid = "";
    private String threadId = "";
    private String fromJid = "";
    private String searchText = "";
    private String itemId = "";
    /**
     * Null means absent. onSaveInstanceState skips it when it is null or empty, and restoreState
     * resets it to null when the key is missing, so an empty value comes back as null.
     */
    private String searchMeta = null;
    private boolean searchError = false;
    /**
     * For FILTER this value is sent as the request type; -1 is also the fallback used by
     * restoreState.
     */
    private int filterId = -1;

    /**
     * Built once in applySuggestionAdapter from the tile list held at that moment, and reused
     * after that.
     */
    private SuggestionTileAdapter suggestionAdapter = null;

    private String toName = "";

    @Override
    public void onSuggestionTileClicked(int suggestionIndex, ArrayList<SuggestionTileParser> suggestions) {
        if(suggestions.size() > suggestionIndex){
            SuggestionTileParser suggestion = suggestions.get(suggestionIndex);

            // Analytics sits inside its own try, so an exception while building the event,
            // including one from reading the first product, is only printed and the navigation
            // below still runs.
            try {
                String searchQuery = "";
                // CATEGORY reports the first product's category name, SHOP its store name and
                // SEARCH the typed text. The other types fall through with an empty query.
                switch(fragType) {
                    case CATEGORY:
                        searchQuery = productAdapter.getProduct(0).getCategoryName(); break;
                    case SEARCH:
                        searchQuery = searchText; break;
                    case SHOP:
                        searchQuery = productAdapter.getProduct(0).getStoreName(); break;
                    case SIMILAR:
                    case PICKS:
                    case FILTER:
                    case BUYS:
                }
                GACustomVariables analyticsVariables = new GACustomVariables();
                Utils.fillAnalyticsVariables(analyticsVariables, "");
                analyticsVariables.addPinfo("clicked_tile=" + suggestion.getTitle());
                analyticsVariables.addPinfo("search_query=" + searchQuery);
                // The index is zero-based, so tapping the third of five tiles records
                // "clicked/total=3/5".
                analyticsVariables.addPinfo("clicked/total=" + (suggestionIndex+1) + "/" + suggestions.size());
                analyticsVariables.addPinfo("cs=" + true);
                GATracker.sendBrowseFunnel("SUGGESTION_TILE_CLICKED", "", 1, analyticsVariables);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // This local shadows the field, so the current fragment keeps its own type; only the
            // fragment being opened gets the mapped one.
            CSFragType fragType;
            // "shop" maps to SHOP and "cat" to CATEGORY; any other string, including an unknown
            // type, opens a SEARCH fragment with the tile's meta.
            switch(suggestion.getType()) {
                case "shop":
                    fragType = CSFragType.SHOP; break;
                case "cat":
                    fragType = CSFragType.CATEGORY; break;
                default:
                    fragType = CSFragType.SEARCH; break;
            }

            ((ActivityCounterSuggest)getActivity()).loadFragment(fragType,null,suggestion.getMeta(),false,-1);

        }


    }

    @Override
    public void onPause() {
        super.onPause();
        if (impressionTracker != null) {
            recyclerView.removeOnScrollListener(impressionTracker);
            impressionTracker.flushImpressions();
            impressionTracker.setParent(null);
            impressionTracker = null;
        }

        if (productAdapter != null) {
            productAdapter.setImageLoadListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tracker is null on the first resume and after every pause, so a new one is created
        // for each resume.
        if(impressionTracker == null) {
            impressionTracker = new ImpressionTrackerProductListingAdapter(
                    (ActivityCounterSuggest)getActivity(), getImpressionSource(),
                    "", 9);
        }

        recyclerView.addOnScrollListener(impressionTracker);

        // Records the items already on screen without waiting for a scroll event.
        impressionTracker.trackImpressions(recyclerView);

        if (productAdapter != null) {
            productAdapter.setImageLoadListener(this);
        }

        updateSuggestionTiles();
        // Pushes the suggestion tiles to the activity again after a resume.
        applySuggestionAdapter();

    }

    /**
     * Returns 10 by default, 11 for SEARCH and FILTER and 12 for PICKS; the value goes only to the
     * tracker constructor in onResume.
     */
    private int getImpressionSource() {

        int impressionSource = 10;

        switch(fragType) {

            case CATEGORY:
                break;
            case SEARCH:
            case FILTER:
                impressionSource = 11;
                break;
            case SHOP:
                break;
            case SIMILAR:
                break;
            case PICKS:
                impressionSource = 12;
                break;
            case BUYS:
                break;
        }

        return impressionSource;
    }

    @Override
    public void onImageLoaded() {
        if (impressionTracker != null) {
            impressionTracker.trackImpressions(recyclerView);
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        if (impressionTracker != null) {
            impressionTracker.trackImpressions(recyclerView);
        }
    }

    /**
     * Writes the chat identifiers straight into fields instead of an arguments Bundle. They
     * survive recreation only through onSaveInstanceState and restoreState.
     */
    private static void populateArgs(String fromJid, String toJid, String threadId, String toName, FragmentCounterSuggest fragment){
        fragment.fromJid = fromJid;
        fragment.toJid = toJid;
        fragment.threadId = threadId;
        fragment.toName = toName;

    }

    /**
     * The filter id given here later becomes the request type in fetchResults.
     */
    public static FragmentCounterSuggest createFilter(String fromJid, String toJid, String threadId, String toName, int filterId) {
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();
        fragment.filterId = filterId;

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.FILTER;

        return fragment;
    }

    /**
     * The given ids are stored in cspIds, which is forwarded with the fetch.
     */
    public static FragmentCounterSuggest createSimilar(String fromJid, String toJid, String threadId, String toName, String cspids) {
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();
        fragment.cspIds = cspids;

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.SIMILAR;

        return fragment;
    }

    /**
     * PICKS carries no query inputs, because its rows come from the local picks table in
     * loadPicks.
     */
    public static FragmentCounterSuggest createPicks(String fromJid, String toJid, String threadId, String toName) {
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.PICKS;

        return fragment;

    }

    /**
     * BUYS also reads only local data, through loadBuys.
     */
    public static FragmentCounterSuggest createBuys(String fromJid, String toJid, String threadId, String toName) {
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.BUYS;

        return fragment;
    }

    /**
     * searchError is kept through save and restore along with the query and meta.
     */
    public static FragmentCounterSuggest createSearch(String fromJid, String toJid, String threadId, String toName, String query, String searchMeta, boolean searchError) {
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();
        fragment.searchText = query;

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.SEARCH;

        fragment.searchMeta = searchMeta;
        fragment.searchError = searchError;
        return fragment;
    }

    /**
     * The id goes into itemId, the first argument of the product fetch.
     */
    public static FragmentCounterSuggest createCategory(String fromJid, String toJid, String threadId, String toName, String id, String searchMeta){
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();
        fragment.itemId = id;

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.CATEGORY;
        fragment.searchMeta = searchMeta;
        return fragment;
    }

    /**
     * Built the same way as createCategory, but with the SHOP type.
     */
    public static FragmentCounterSuggest createShop(String fromJid, String toJid, String threadId, String toName, String id, String searchMeta){
        FragmentCounterSuggest fragment = new FragmentCounterSuggest();
        fragment.itemId = id;

        populateArgs(fromJid, toJid, threadId, toName, fragment);

        fragment.fragType = CSFragType.SHOP;
        fragment.searchMeta = searchMeta;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);

        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        View v = inflater.inflate(R.layout.fragment_counter_suggest, container, false);

        bindView(v);

        return v;
    }

    @Override
    public void setListeners(View v) {
        super.setListeners(v);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The two-element array matches the two spans set in setUpGrid. The smaller of the
                // two first-visible positions is the topmost item on screen.
                int[] firstVisibleItems = new int[2];
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) FragmentCounterSuggest.this.recyclerView.getLayoutManager();
                firstVisibleItems = layoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                int firstVisibleItemPos = Math.min(firstVisibleItems[0], firstVisibleItems[1]);
                // fetch the next page once the grid nears its end
                if (firstVisibleItemPos - productAdapter.getHeroPosMaxExclusive() > productAdapter.getProductCount() - 1 - 25) {
                    fetchResults();
                }

                updateSuggestionVisibility();

            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        recyclerView.clearOnScrollListeners();
        recyclerView.setLayoutManager(null);
    }

    @Override
    public void findViews(View v) {
        super.findViews(v);
        recyclerView = (RecyclerView) v.findViewById(R.id.grid_view_counter_suggest);

        picsBuysHeader = v.findViewById(R.id.pics_buys_header);
        firstHeader = (TextView) v.findViewById(R.id.header1);
        secondHeader = (TextView) v.findViewById(R.id.header2);

        // The header row appears only for PICKS and BUYS. The current tab is marked selected and
        // only the other tab gets a click listener, so tapping it switches through onClick.
        if(fragType == CSFragType.PICKS || fragType == CSFragType.BUYS) {
            picsBuysHeader.setVisibility(View.VISIBLE);
            firstHeader.setText("My Picks");
            secondHeader.setText("My Buys");
            setUpBuysAndPicksHeaders();
        } else {
            picsBuysHeader.setVisibility(View.GONE);
        }
        if(fragType == CSFragType.PICKS) {
            firstHeader.setSelected(true);
            secondHeader.setOnClickListener(this);
        } else {
            firstHeader.setSelected(false);
        }
        if(fragType == CSFragType.BUYS) {
            secondHeader.setSelected(true);
            firstHeader.setOnClickListener(this);
        } else {
            secondHeader.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        try {
            switch (v.getId()) {

                case R.id.header1:
                    ((ActivityCounterSuggest)getActivity()).openPicks();
                    break;
                case R.id.header2:
                    ((ActivityCounterSuggest)getActivity()).openBuys();
                    break;
            }
        }
        catch (NullPointerException | ClassCastException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setUpFrag(View v) {
        super.setUpFrag(v);

        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(),
                "mStrPrefKeyBooleanHasClickedOnCounterSuggestButton",true);

        setUpGrid();
        fetchResults();
    }

    @Override
    public void onProductClicked(int position, ProductDetailModel mModelProduct, ProductListingRecyclerAdapter.ClickType mEnumClickType, RecyclerView.ViewHolder holder) {
        // A product with a null or empty id is ignored.
        if (mModelProduct == null || mModelProduct.getProductId() == null || mModelProduct.getProductId().isEmpty()) {
            return;
        }
        Boolean letClickPerculate = true;
        try {
            // A body click goes through only when the adapter's image-loaded map holds true for
            // this product id. Every other click type passes through unchanged.
            switch (mEnumClickType) {
                case CLICK_TYPE_PRODUCT:
                    // The map returns a Boolean, so the null check must come before it is unboxed
                    // in the last condition, or a missing entry would throw.
                    if(productAdapter !=null && productAdapter.getHmTrackImageLoaded() != null && productAdapter.getHmTrackImageLoaded().get(mModelProduct.getProductId()) != null  && productAdapter.getHmTrackImageLoaded().get(mModelProduct.getProductId())){
                        letClickPerculate = true;
                        break;
                    }else{
                        HomerLogger.e("Stoping click ,,,,,!!!since image not loaded ");
                        letClickPerculate = false;
                        break;
                    }
            }

            if(letClickPerculate){
                HomerLogger.e("Click percolated ");
                if(this.getActivity()!=null){
                    ((ActivityCounterSuggest)this.getActivity()).onProductClicked(position, mModelProduct, mEnumClickType, holder);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Every key is optional. A missing key keeps the factory or default value, except searchMeta,
     * which is reset to null, and filterId, which falls back to -1.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("cspids")) {
                cspIds = savedInstanceState.getString("cspids");
            }
            if(savedInstanceState.containsKey("toJID")) {
                toJid = savedInstanceState.getString("toJID");
            }
            if(savedInstanceState.containsKey("threadID")) {
                threadId = savedInstanceState.getString("threadID");
            }

            if(savedInstanceState.containsKey("fromJID")) {
                fromJid = savedInstanceState.getString("fromJID");
            }
            if(savedInstanceState.containsKey("toName")) {
                toName = savedInstanceState.getString("toName");
            }


            if(savedInstanceState.containsKey("mStrIntentKeyCSFragType")) {
                // valueOf throws for a name that is not an enum constant; onSaveInstanceState
                // writes fragType.name(), which keeps the two in step.
                fragType = CSFragType.valueOf(savedInstanceState.getString("mStrIntentKeyCSFragType"));
            }
            if(savedInstanceState.containsKey("mStrIntentKeySearchText")) {
                searchText = savedInstanceState.getString("mStrIntentKeySearchText");
            }
            if(savedInstanceState.containsKey("mStrIntentKeyId")) {
                itemId = savedInstanceState.getString("mStrIntentKeyId");
            }

            if(savedInstanceState.containsKey("mStrIntentKeySearchMeta")) {
                searchMeta = savedInstanceState.getString("mStrIntentKeySearchMeta");
            } else {
                searchMeta = null;
            }

            if(savedInstanceState.containsKey("mStrIntentKeySuggestionArray")) {
                suggestionTiles = savedInstanceState.getParcelableArrayList("mStrIntentKeySuggestionArray");
            }

            if(savedInstanceState.containsKey("mStrIntentSearchErrorKey")) {
                searchError = savedInstanceState.getBoolean("mStrIntentSearchErrorKey", false);
            }

            filterId = savedInstanceState.getInt("mStrIntentKeyFilterID", -1);

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("cspids", cspIds);
        outState.putString("toJID", toJid);
        outState.putString("threadID", threadId);

        outState.putString("fromJID", fromJid);
        outState.putString("toName", toName);

        outState.putString("mStrIntentKeyCSFragType", fragType.name());
        outState.putString("mStrIntentKeySearchText", searchText);
        outState.putString("mStrIntentKeyId", itemId);

        outState.putInt("mStrIntentKeyFilterID", filterId);
        outState.putBoolean("mStrIntentSearchErrorKey", searchError);


        if (searchMeta != null && !searchMeta.isEmpty()) {
            outState.putString("mStrIntentKeySearchMeta", searchMeta);
        }

        if(suggestionTiles != null && !suggestionTiles.isEmpty()) {
            // The list is stored as parcelables, which requires SuggestionTileParser to be
            // Parcelable for this call to compile.
            outState.putParcelableArrayList("mStrIntentKeySuggestionArray", suggestionTiles);
        }

    }

    /**
     * Shared by loadPicks and loadBuys. It grows by 30 with each load and is never reset in this
     * class.
     */
    private int pageOffset = 0;

    /**
     * Runs on the task's background thread and appends one page of up to 30 picked products
     * starting at pageOffset. The first call reads from 0 and the second from 30.
     */
    public void loadPicks(List<ProductDetailModel> products) {
        products.addAll(SWXmppDB.getUserPickedProducts(pageOffset,30));
        HomerLogger.debug("user picks size == " + products.size());
        pageOffset += 30;
    }
    /**
     * Reads a page of buy-now records in the same way and adds the product model held by each
     * record.
     */
    public void loadBuys(List<ProductDetailModel> products) {

        List<ModelBuyNowDetails> modelBuyNowDetailsList = SWXmppDB.getBuyNowDetails(pageOffset,30);
        for(ModelBuyNowDetails buyNowDetails : modelBuyNowDetailsList) {
            products.add(buyNowDetails.getmMProdcutDetails());
        }
        HomerLogger.debug("user buys size == " + products.size());
        pageOffset += 30;
    }

    /**
     * Set when a fetch starts and cleared once its result or error is handled. It is read and
     * written only inside lock2.
     */
    private boolean loading = false;

    private void fetchResults() {


        // The check and the set happen in one synchronized block, so when scrolling, onVisible and
        // setUpFrag call together, only the first caller proceeds.
        synchronized (lock2){
            if(loading) {
                return;
            } else {
                loading = true;
            }
        }


        int requestApiType = 10;

        // The chosen number is passed to ApiHelper as the request type. CATEGORY sends 3, SEARCH
        // 2, SHOP 4, SIMILAR 10 and FILTER its filterId.
        switch(fragType) {
            case CATEGORY:
                requestApiType = 3;
                break;
            case SEARCH:
                requestApiType = 2;
                break;
            case SHOP:
                requestApiType = 4;
                break;
            case SIMILAR:
                requestApiType = 10;
                break;
            case PICKS:
                requestApiType = 10;
                // doInBackground reads the local database for this type and never consults the
                // response. execute() uses AsyncTask's serial executor, so these page loads run
                // one after another.
                new LoadDataAsyncTask(new JSONObject()).execute();
                return;

            case FILTER:
                requestApiType = filterId;
                break;
            case BUYS:
                requestApiType = 10;
                new LoadDataAsyncTask(new JSONObject()).execute();
                return;
        }

        // Results come back through onResponse or onError on this fragment, and one of them must
        // clear the loading flag.
        ApiHelper.fetchProductsWithSearch(itemId, 0, searchText, requestApiType, cspIds, toJid,fromJid,threadId, this, null, (float)-1,customVariables.buildPinfoString(false),  searchMeta, null, FilterHeaderView.Filter.FILTER_NONE, null);
    }

    @Override
    public void onResponse(Object apiResponse, int apiName, String tag) {
        try {
            new LoadDataAsyncTask(ApiHelper.toJsonObject(apiResponse)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);

            synchronized (lock2){
                loading = false;
            }
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // The first row still being blank means no results have landed yet, so the fetch is tried
        // again when the fragment becomes visible.
        if(productAdapter != null && productAdapter.isFirstItemPlaceholder()) {
            fetchResults();
        }
    }

    @Override
    public void onError(VolleyError publicSearchBar, int visibility) {
        synchronized (lock2) {
            loading = false;
        }
    }


    /**
     * The inner task reads and writes the outer fragment's fields. doInBackground fills
     * fetchedProducts, and onPostExecute applies them on the main thread.
     */
    class LoadDataAsyncTask extends AsyncTask<Void, Void, Void> {
        private JSONObject response;
        /**
         * Starts empty, so a response without "results" still hands an empty list to setProducts.
         */
        private List<ProductDetailModel> fetchedProducts = new ArrayList<ProductDetailModel>();
        private boolean showSuggestions;
        final TimeLogger timer = new TimeLogger("FragmentCounterSuggest::LoadDataAsyncTask");
        LoadDataAsyncTask(JSONObject result) {
            this.response = result;
        }



        /**
         * A non-null errorCode sends onPostExecute down the error branch.
         */
        String errorCode;
        String errorMessage;

        @Override
        protected Void doInBackground(Void... params) {
            timer.logElapsed("Background Start Time");
            if(fragType == CSFragType.PICKS) {
                loadPicks(fetchedProducts);
            } else if(fragType == CSFragType.BUYS) {
                loadBuys(fetchedProducts);
            } else {
                if (!ApiResponseParser.hasError(response)) {
                    if (response.has("results")) {
                        fetchedProducts = ApiResponseParser.parseProducts(response, customVariables);
                    } else{
                        HomerLogger.e("Something is horribly wrong There is no Results key in the response ...!!!");
                    }

                    // True only when the response has "suggestions" and no tiles are held yet.
                    // Once tiles exist, from an earlier page or restored state, they are not
                    // parsed again.
                    showSuggestions = (!response.has("suggestions") || suggestionTiles != null && !suggestionTiles.isEmpty()) ? false : true;
                    if(showSuggestions) {
                        suggestionTiles = ApiResponseParser.parseSuggestions(response);
                    }

                } else {
                    // showSuggestions is set here, but onPostExecute reads it only when errorCode
                    // is null.
                    showSuggestions = true;
                    errorCode = ApiResponseParser.getErrorCode(response);
                    errorMessage = ApiResponseParser.getErrorText(response);
                    HomerLogger.e("Error While Fetching Api Response Error == " + errorCode + "-" + errorMessage);
                }
            }

            timer.logElapsed("Background End Time");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            timer.logElapsed("PostExecute Start Time");
            super.onPostExecute(result);
            // With no activity the fragment is detached, so nothing is drawn.
            if (getActivity() == null) return;


            if(errorCode != null) {
                // The code is trimmed and lower-cased, so " V12 " matches. Only codes starting
                // with "v" show the no-result view; other errors show nothing.
                if(errorCode.trim().toLowerCase().startsWith("v")) {
                    try {
                        ((BaseActivity) getActivity()).showNoResultView(errorMessage, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Tiles are handled only when this response was allowed to supply them and a grid
                // adapter exists.
                if (showSuggestions && productAdapter != null) {

                    {
                        if (getActivity() != null && suggestionTiles != null && !suggestionTiles.isEmpty()) {
                            applySuggestionAdapter();
                            productAdapter.setSuggestionTiles(true);
                            updateSuggestionVisibility();
                        } else if (getActivity() != null) {
                            ((ActivityCounterSuggest)getActivity()).setSuggestionsAdapter(null);
                            productAdapter.setSuggestionTiles(false);
                            updateSuggestionVisibility();
                        }
                    }
                }

                // Without an adapter the grid is built from the fetched list; otherwise the
                // adapter receives the list directly.
                if (productAdapter == null) {
                    products = new ArrayList<ProductDetailModel>();
                    products.addAll(fetchedProducts);
                    setUpGrid();
                } else {
                    productAdapter.setProducts(fetchedProducts);
                }

                if (fragType == CSFragType.SEARCH) {
                    // After each successful SEARCH load, a searching state is sent for toJid on
                    // threadId.
                    SWXmppService.getmXmppManager().sendSearchingState(toJid, threadId);
                }
            }
            // Reached by both the error and the success branches, which reopens fetchResults.
            synchronized (lock2){
                loading = false;
            }
            timer.logElapsed("PostExecute End Time");
        }
    }

    /**
     * Null until parsed in doInBackground or restored from a saved Bundle. It is written on the
     * background thread and read on the main thread.
     */
    private ArrayList<SuggestionTileParser> suggestionTiles = null;

    public void updateSuggestionTiles() {
        // When tiles exist but the adapter shows no tile rows, the tiles are pushed and enabled.
        // When there are no tiles, the activity's adapter is cleared and tiles are turned off.
        // When both are already present, nothing changes.
        if (getActivity() != null && productAdapter != null && productAdapter.suggestionTileCount < 1 &&
                suggestionTiles != null && suggestionTiles.size() > 0) {
            applySuggestionAdapter();
            productAdapter.setSuggestionTiles(true);
        } else {
            if (getActivity() != null && (suggestionTiles == null || suggestionTiles.size() < 1)) {
                ((ActivityCounterSuggest)getActivity()).setSuggestionsAdapter(null);
                productAdapter.setSuggestionTiles(false);
            }
        }
        updateSuggestionVisibility();
    }

    public void updateSuggestionVisibility() {
        // Decides from the scroll position whether the activity shows the tile strip. Without an
        // adapter or tile rows the strip is hidden.
        if (getActivity() != null) {
            if (productAdapter != null && productAdapter.suggestionTileCount > 0) {
                int firstItemPos = getFirstVisibleItemPosition();
                // The first visible row falls inside the tile rows, after any header. With a
                // header the limit is 45dp: at density 2 that is 90px, so a row bottom of 60px
                // hides the strip.
                if (firstItemPos < productAdapter.getSuggestionPosMaxExclusive() && firstItemPos > productAdapter.headerCount - 1) {
                    int dp = productAdapter.headerCount > 0 ? 45 : 0;

                    if (recyclerView.getLayoutManager().findViewByPosition(firstItemPos).getBottom() < Utils.dpToPx(dp)) {
                        ((ActivityCounterSuggest)getActivity()).setSuggestionVisibility(false);
                    } else {
                        ((ActivityCounterSuggest)getActivity()).setSuggestionVisibility(true);
                    }
                } else {
                    // Reached when the first visible row is a header row or lies past the tiles;
                    // the strip stays visible only at position 0.
                    if (firstItemPos < productAdapter.getSuggestionPosMaxExclusive() && firstItemPos == 0) {
                        ((ActivityCounterSuggest)getActivity()).setSuggestionVisibility(true);
                    } else {
                        ((ActivityCounterSuggest)getActivity()).setSuggestionVisibility(false);
                    }
                }

            } else {
                ((ActivityCounterSuggest)getActivity()).setSuggestionVisibility(false);
            }
        }
    }

    private int getFirstVisibleItemPosition() {

        int firstItemPos = 0;

        try {

            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions((int[]) null);

            firstItemPos = Math.min(firstVisibleItems[0], firstVisibleItems[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return firstItemPos;
    }

    public void applySuggestionAdapter() {
        // Does nothing when no tiles are held, so an existing activity adapter is left in place.
        if (suggestionTiles != null && suggestionTiles.size() > 0) {
            if (suggestionAdapter == null) {
                suggestionAdapter = new SuggestionTileAdapter(getActivity(), suggestionTiles, this);
            }
            ((ActivityCounterSuggest)getActivity()).setSuggestionsAdapter(suggestionAdapter);
        }
    }

    public void setUpGrid() {
        // On the first call the list is empty and gets 30 blank models, then a COUNTER_SUGGEST
        // adapter with price mode 1 is built. Later calls clear the existing adapter and load the
        // current list into it.
        ensureProductPlaceholders();

        if (productAdapter == null) {
            productAdapter = new ProductListingRecyclerAdapter(this, getActivity(),
                    products, ProductListingRecyclerAdapter.Mode.COUNTER_SUGGEST,
                    this, true, null, false, false);

            productAdapter.setPriceMode(1);
        } else {
            productAdapter.clearAll();
            productAdapter.setProducts(products);
        }
        updateSuggestionTiles();
        applySuggestionAdapter();


        // Two spans here is what the two-slot position arrays elsewhere depend on. A new layout
        // manager is set on each call.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(productAdapter);
    }

    public void ensureProductPlaceholders() {
        // Fills the list only when it is empty, so existing rows are never padded.
        if(products == null) {
            products = new ArrayList<ProductDetailModel>();
        }
        // add placeholder data if we need it
        if (products.size() > 0) return;

        // Thirty rows, the same count as the database page size.
        for (int i = 0; i < 30; i++) {
            ProductDetailModel temp = new ProductDetailModel();
            products.add(temp);
        }

    }

    private void setUpBuysAndPicksHeaders() {
        // Labels are set from the current counts at once, then again when loadBuysAndPicsCount
        // reports that the counts have loaded.
        updateBuysHeader();
        updatePicksHeader();

        loadBuysAndPicsCount(new BuysAndPicsCountListener() {
            @Override
            public void onCountsLoaded() {
                updateBuysHeader();
                updatePicksHeader();
            }
        });
    }

    private void updateBuysHeader() {
        String buysText;
        // A count of 0 or 1 shows "My Buys", and 5 shows "5 buys". This overwrites the text set in
        // findViews.
        if (getBuysCount() < 2) {
            buysText = "My Buys";
        } else {
            buysText = getBuysCount() + " buys";
        }
        secondHeader.setText(buysText);
    }

    private void updatePicksHeader() {
        String picksText;
        // Same rule for picks: 1 gives "My Picks" and 3 gives "3 picks".
        if (getPicksCount() < 2) {
            picksText = "My Picks";
        } else {
            picksText = getPicksCount() + " picks";
        }
        firstHeader.setText(picksText);
    }
}
