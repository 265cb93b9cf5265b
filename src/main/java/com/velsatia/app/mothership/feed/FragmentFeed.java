/*
 * News feed screen backed by a RecyclerView. Its rows come from FeedTable through a CursorLoader,
 * filtered to visible items and sorted newest first. Server fetches are triggered on resume, on
 * becoming visible with a near-empty list, and on pull-to-refresh. All of them pass through
 * fetchFeeds, where a static lock and flag allow only one request at a time; the flag is cleared
 * after the response has been stored or on an error. An optional data id argument scrolls to the
 * matching feed once the cursor loads. Feed ids reported as reviewed are collected and hidden
 * through SWXmppDB on stop.
 */
package com.velsatia.app.mothership.feed;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.activeandroid.content.ContentProvider;
import com.velsatia.app.R;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.FragmentMotherShipPod;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFeed extends FragmentMotherShipPod implements SwipeRefreshLayout.OnRefreshListener, FeedAdapter.FeedClickListener, ApiHelper.ResponseListener<JSONObject> {

    /**
     * Static, so the lock and refreshing are shared by every instance of this fragment.
     */
    public static final Object lock3 = new Object();
    /**
     * True from fetchFeeds until the response has been stored, the response JSON fails to parse,
     * or onError runs; while it is true, further fetches return immediately.
     */
    public static boolean refreshing = false;
    private RecyclerView recyclerView;
    private FeedAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager = null;
    /**
     * Feed id to scroll to; it is cleared on the first match so later cursor reloads do not scroll
     * again.
     */
    private String dataId = null;
    /**
     * Set only while null, so the first source value read is kept.
     */
    private Integer source = null;
    /**
     * Null until the first onFeedReviewed; as a set it drops duplicate ids.
     */
    HashSet<String> pendingFeedIds;

    @Override
    public void findViews(View layoutRoot) {
        super.findViews(layoutRoot);
        recyclerView = (RecyclerView) layoutRoot.findViewById(R.id.recyclerView);
        refreshLayout = (SwipeRefreshLayout) layoutRoot.findViewById(R.id.viewPullToRefresh);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_frag_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After recreation the saved state carries source 0, so the notification-click event is
        // not sent a second time.
        if (savedInstanceState == null)
            handleArguments(getArguments());
        else
            handleArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void handleArguments(Bundle args){
        if (args != null) {
            if (args.containsKey("KEY_ARG_STR_DATA_ID"))
                dataId = args.getString("KEY_ARG_STR_DATA_ID");
            if (source == null && args.containsKey("KEY_ARG_INT_SRC"))
                source = args.getInt("KEY_ARG_INT_SRC");

            // A source of 5 sends the notification-click event with the data id attached.
            if (source != null && source.intValue() == 5) {
                GACustomVariables gaCustomVariables = new GACustomVariables();
                Utils.fillAnalyticsVariables(gaCustomVariables, "");

                gaCustomVariables.addPinfo(dataId);

                GATracker.sendBrowseFunnel("FEED_NOTIFICATION_CLICKED", "", 1, gaCustomVariables);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_ARG_STR_DATA_ID", dataId);
        outState.putInt("KEY_ARG_INT_SRC", 0);
    }

    public static FragmentFeed newInstance(Bundle args) {
        FragmentFeed fragment = new FragmentFeed();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivityMotherShip().trackScreen("NewsFeed Page");
    }

    @Override
    public int getLogSrc() {
        return 14;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivityMotherShip().updateUnreadFeedCount();
        fetchFeeds(false);
        getActivityMotherShip().setPageType(ActivityMotherShip.PAGE.FEED);
        getActivityMotherShip().setHeaderTitle("News", 0);
    }

    @Override
    public void setUpFrag(View layoutRoot) {
        setupList();
        super.setUpFrag(layoutRoot);
    }

    @Override
    public void setListeners(View layoutRoot) {
        super.setListeners(layoutRoot);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.color_dark_grey_text, R.color.color_light_orange);
    }

    /**
     * The flag is checked and set under the lock, so two callers cannot both start a request.
     * refresh=true sends "pull", otherwise null, and the request starts from the latest stored
     * feed id. The flag is cleared by the response listener, not here.
     */
    private void fetchFeeds(final boolean refresh){
        synchronized (lock3){
            if (refreshing)
                return;
            refreshing = true;
        }
        new AsyncTask<Void, Void, Void>(){

            protected Void doInBackground(Void... values) {
                ApiHelper.fetchFeed(FeedDB.getLatestFeedID(), refresh?"pull":null, FragmentFeed.this);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onVisible() {
        super.onVisible();

        // Fetches when the cursor holds fewer than two rows, for example on a first visit before
        // any feeds are stored.
        if (adapter !=null && adapter.getCountCursor() < 2){
            fetchFeeds(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layoutManager field is reused by setupList when the view is recreated, and a
        // LayoutManager cannot be attached to two RecyclerViews, so it is detached here.
        if (recyclerView != null && recyclerView.getLayoutManager() != null){
            recyclerView.setLayoutManager(null);
        }
    }

    private void scrollToHighlighted(){
        // Needs at least three positions. The loop scans positions 1 to count-2 and skips the
        // first and last, comparing ids after trimming.
        if (dataId == null || dataId.isEmpty() || adapter==null || adapter.getItemCount() < 3)
            return;

        for (int index = 1; index < (adapter.getItemCount() - 1); index++) {
            FeedModel fm = FeedModel.fromCursor((Cursor) adapter.getItem(index));
            if (fm != null) {
                if (fm.getFeedId().trim().equals(dataId.trim())) {
                    recyclerView.smoothScrollToPosition(index);
                    dataId = null;

                    if (fm.getType() != null && fm.getType().trim().equals("review")){
                        GACustomVariables gaCustomVariables = new GACustomVariables();
                        Utils.fillAnalyticsVariables(gaCustomVariables, "");
                        GATracker.logCustomAnswersEvent("DEV", "BUY_REVIEW_NOTIFICATION_CLICKED", gaCustomVariables);
                    }

                    break;
                }
            }
        }
    }

    private void setupList() {
        // The adapter and layout manager survive view recreation and are only created when
        // missing.
        if (adapter==null)
            adapter = new FeedAdapter(this, getActivity(), null, this);

        if (layoutManager == null)
            layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);

        // Loader id 1 on the activity's loader manager; each finished load swaps in the new cursor
        // and retries the scroll to the highlighted feed.
        getActivity().getSupportLoaderManager().initLoader(1, null, new LoaderManager.LoaderCallbacks() {

            public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
                adapter.swapCursor(cursor);
                scrollToHighlighted();
            }

            @Override
            public void onLoaderReset(Loader cursorLoader) {
                adapter.swapCursor(null);
            }

            @Override
            public void onLoadFinished(Loader cursorLoader, Object cursor) {
                onCursorLoaded((Loader<Cursor>) cursorLoader, (Cursor) cursor);
            }

            @Override
            public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                // "is not '0'" also keeps rows whose show is NULL. Ties on time sort by ufid
                // numerically, so "10" comes before "9", unlike text order.
                return new CursorLoader(getActivity(), ContentProvider.createUri(FeedModel.class, null), null, "show is not '0'", null, "time DESC, ufid*1 DESC");
            }
        });
    }

    public void scrollToTop() {
        if (recyclerView!=null && recyclerView.getAdapter()!=null && recyclerView.getAdapter().getItemCount()>0)
            recyclerView.smoothScrollToPosition(0);
    }


    @Override
    public void onResponse(JSONObject response, int statusCode, String prefs) {
        try {
            new FeedLoadAsyncTask(response.getJSONArray("results")){

                @Override
                protected void onPostExecute(Void result) {
                    onSyncFinished(result);
                }

                protected void onSyncFinished(Void result) {
                    // Calls the base onPostExecute that the override above replaced, before
                    // clearing the spinner and the flag.
                    super.onPostExecute(result);
                    if (refreshLayout!=null)
                        refreshLayout.setRefreshing(false);
                    synchronized (lock3){
                        refreshing = false;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (JSONException e) {
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            synchronized (lock3){
                refreshing = false;
            }
        }
    }

    @Override
    public void onError(VolleyError error, int statusCode) {
        // Clearing the flag allows the next resume, visibility change or pull to fetch again.
        refreshLayout.setRefreshing(false);
        synchronized (lock3){
            refreshing = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshLayout.setRefreshing(false);
        refreshLayout.destroyDrawingCache();
        refreshLayout.clearAnimation();
    }


    @Override
    public void onRefresh() {

        // Attaches the id of the item at adapter position 1 when the cursor has rows. If a fetch
        // is already running, fetchFeeds returns and that fetch clears the spinner.
        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, "");

        if (adapter != null && adapter.getCountCursor() > 0) {
            FeedModel fm = FeedModel.fromCursor((Cursor) adapter.getItem(1));
            if (fm != null)
                gaCustomVariables.addPinfo(fm.getFeedId());
        }

        GATracker.sendBrowseFunnel("FEED_PULL_TO_REFRESH", "", 1, gaCustomVariables);
        fetchFeeds(true);
    }

    @Override
    public void onFeedClicked(FeedModel fm) {
        // pricedrop and review feeds open product detail from data "pinfo". Collection feeds map
        // data "type" to a listing source: cat 3, tag 5, shop 4, anything else 2; "hero" only logs
        // and returns. Example: "tag" opens the listing with source 5 and the feed's name and qs.
        if (fm != null) {
            GACustomVariables gaCustomVariables = new GACustomVariables();
            Utils.fillAnalyticsVariables(gaCustomVariables, "");

            gaCustomVariables.addPinfo(fm.getType());
            gaCustomVariables.addPinfo(fm.getFeedId());

            GATracker.sendBrowseFunnel("FEED_ITEM_CLICKED", "", 1, gaCustomVariables);

            try {
                if (fm.getType().trim().equals("pricedrop")||fm.getType().trim().equals("review")){
                    ProductDetailModel productDetailModel = new ProductDetailModel(fm.getData().getJSONObject("pinfo"));
                    getActivityMotherShip().showProductDetail(productDetailModel.getProductName(), "", productDetailModel.getProductId(), 6, 0, productDetailModel, 14, null);
                }else if (fm.getType().trim().equals("collection")){

                    String clickTarget = fm.getData().getString("type");

                    int translatedSource;

                    switch (clickTarget){
                        case "cat":
                            translatedSource = 3;
                            break;
                        case "tag":
                            translatedSource = 5;
                            break;
                        case "hero":
                            HomerLogger.log("show product tile");
                            return;
                        case "shop":
                            translatedSource = 4;
                            break;
                        default:
                            translatedSource = 2;
                            break;
                    }

                    getActivityMotherShip().openListing(fm.getData().getString("name"), null, null, fm.getData().getString("qs"), translatedSource, 7, 14, false, -1.0F, null, false);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sends the collected ids to hideReviewFeeds once, then drops the set so the next stop
        // does not repeat them.
        if (pendingFeedIds != null){
            SWXmppDB.hideReviewFeeds(new ArrayList<String>(pendingFeedIds));
            pendingFeedIds = null;
        }
    }

    @Override
    public void onFeedReviewed(String id) {

        // The set is created lazily and flushed in onStop.
        if (pendingFeedIds == null){
            pendingFeedIds = new HashSet<>();
        }

        pendingFeedIds.add(id);
    }
}
