/*
 * Shows the products the user has picked, read from the local content provider, in a two-column
 * staggered grid with the newest update first. A header switches to the buys archive, and a
 * floating date label follows the scroll position. A CursorLoader started from setUpFrag feeds
 * ArchivePicsRecyclerAdapter, and each load switches between the grid and an empty message, then
 * refreshes the pick and buy counts. The Edit/Done button scales the visible tiles and toggles
 * their delete buttons, and it switches the adapter's state only when the last tile animation
 * ends. Impression and date-header scroll listeners are attached in onResume and cleared in
 * onPause, and onStop sends the ids of unsynced deleted picks to the server in batches of at most
 * 50.
 */
package com.velsatia.app.mothership.picks;

import android.animation.Animator;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.activeandroid.content.ContentProvider;
import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.FragmentMotherShipPod;
import com.velsatia.app.personalize.listeners.ImpressionTrackerPicsAdapter;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.TimeLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the adapter's image-load and delete listener and as the impression tracker's parent,
 * which supplies the vertical band (getTop to getBottom) in which tiles are counted as seen.
 */
public class ArchivePicksFragment extends FragmentMotherShipPod implements ProductListingRecyclerAdapter.ImageLoadListener, ArchivePicsRecyclerAdapter.OnItemDeletedListener, ImpressionTrackerStaggeredGridScrollListener.ImpressionViewParent {

    /**
     * Its bottom edge is the upper limit of the impression band returned by getTop.
     */
    View picsHeader;
    private RecyclerView picsGrid;
    private ArchivePicsRecyclerAdapter adapter;
    private TextView rightButton;
    private TextView picsHeaderText;
    private TextView buysHeaderText;
    private TextView subHeader;
    /**
     * Created once and kept across view re-creation; updateDateHeader and animateItems read
     * per-column positions from it.
     */
    StaggeredGridLayoutManager layoutManager;
    private LinearLayout defaultMsgContainer;
    /**
     * Built lazily in onResume and set to null in onPause, so each resume gets a new tracker.
     */
    private ImpressionTrackerStaggeredGridScrollListener impressionTracker;
    private RecyclerView.OnScrollListener scrollListener;


    public static ArchivePicksFragment newInstance() {
        ArchivePicksFragment frag = new ArchivePicksFragment();
        return frag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.layout_arch_picks, container, false);
        bindView(v);
        return v;
    }

    @Override
    public void findViews(View v) {
        super.findViews(v);
        picsGrid = (RecyclerView) v.findViewById(R.id.gridViewPicks);
        rightButton = ((TextView) v.findViewById(R.id.right_button));
        picsHeaderText = (TextView) v.findViewById(R.id.header1);
        buysHeaderText = (TextView) v.findViewById(R.id.header2);
        subHeader = (TextView) v.findViewById(R.id.sub_header);
        defaultMsgContainer = (LinearLayout) v.findViewById(R.id.default_msg_cont);
        picsHeader = v.findViewById(R.id.pics_buys_header);

        ((TextView) v.findViewById(R.id.default_msg)).setText(R.string.picks_default_message);
    }

    @Override
    public void setListeners(View v) {
        super.setListeners(v);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label is the mode flag: "Edit" means the grid is in default
                // mode, so a click starts editing, and any other label returns to default.
                if (rightButton.getText().toString().trim().equals("Edit")) {
                    animateItems(ActivityMotherShip.State.EDITING, rightButton);
                } else {
                    animateItems(ActivityMotherShip.State.DEFAULT, rightButton);
                }
            }
        });

        buysHeaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityMotherShip().showBuysArchive();
            }
        });

        picsHeaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
    }

    public void scrollToTop() {
        // Does nothing when there is no grid, no adapter set, or no rows to scroll to.
        if(picsGrid == null || picsGrid.getAdapter() == null || adapter.getItemCount() <= 0) return;
        picsGrid.smoothScrollToPosition(0);
    }

    /**
     * Finds the topmost visible product and shows a relative date for its updated_on time in
     * subHeader.
     */
    private void updateDateHeader() {
        if(layoutManager == null) return;
        int[] start = new int[2];
        int[] end = new int[2];

        // With two spans each array holds one position per column. A column whose top tile is only
        // partly visible reports a negative completely-visible position, so the first partly
        // visible position from the second array is used instead.
        start = layoutManager.findFirstCompletelyVisibleItemPositions(start);
        end = layoutManager.findFirstVisibleItemPositions(end);

        if(start[0] < 0) start[0] = end[0];
        if(start[1] < 0) start[1] = end[1];

        // The smaller column position is the tile nearest the top; for example, columns reporting
        // 5 and 4 give s = 4.
        int s = start[0]<start[1]?start[0]:start[1];

        // Header and footer rows carry no product, so the label is hidden. With headerCount 1,
        // itemCount 12 and footerCount 1, only s from 1 to 10 passes.
        if(s < adapter.headerCount
                || s > adapter.getItemCount() - adapter.footerCount
                - 1) {
            subHeader.setVisibility(View.GONE);
            return;
        }
        // Adapter positions include the header rows, so the product index is shifted down by
        // headerCount.
        int index = s - adapter.headerCount;
        ProductDetailModel m = adapter.getProductAt(index);

        if(m == null) return;

        long timeStamp = m.getUpdated_on();

        final long ONE_DAY = 24 * 60 * 60 * 1000;
        // skip implausibly old timestamps
        if(timeStamp < 1420050600000L)  {
            // Returning here leaves subHeader showing whatever it showed before.
            return;
        }

        // The product time and the current time are both cut to local midnight, so their
        // difference is a count of whole days. A product updated at 10:00 two days ago gives
        // within24 = 2 * ONE_DAY, which goes past "Yesterday" to the weekday branch.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeStamp);
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        GregorianCalendar todayCal = new GregorianCalendar();
        todayCal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        todayCal.set(GregorianCalendar.MINUTE, 0);
        todayCal.set(GregorianCalendar.SECOND, 0);
        todayCal.set(GregorianCalendar.MILLISECOND, 0);
        long timeToday = todayCal.getTimeInMillis();

        long within24 = timeToday - calendar.getTimeInMillis();
        String headerText = "";

        // A product updated any time since today's midnight gives 0 and is labelled "Today". A
        // later day gives a negative difference and also lands here.
        if(within24 < ONE_DAY) {
            headerText = "Today";
        } else if (within24 < ONE_DAY*2L) {
            headerText = "Yesterday";
        } else if (within24 < ONE_DAY*7L){ // within 1 week
            headerText = calendar.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.LONG, Locale.getDefault());
        } else {
            // From seven days back the label is the day with its ordinal suffix and the localized
            // month name, such as "3rd March". The year is added only from 365 days back.
            headerText = calendar.get(GregorianCalendar.DAY_OF_MONTH)
                    + Utils.ordinalSuffix(calendar.get(GregorianCalendar.DAY_OF_MONTH))
                    + " " + calendar.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.LONG, Locale.getDefault());
            if(within24 >= ONE_DAY*365) { //365 days
                headerText = headerText + " " + calendar.get(GregorianCalendar.YEAR);
            }
        }

        subHeader.setVisibility(View.VISIBLE);
        subHeader.setText(headerText);
    }


    /**
     * Ignores the given state and clicks the button, which toggles according to its current label.
     */
    @Override
    public void setState(ActivityMotherShip.State state) {
        rightButton.callOnClick();
    }

    /**
     * Each setup resets the header selection to Picks and the button label to "Edit".
     */
    @Override
    public void setUpFrag(View v) {
        super.setUpFrag(v);
        setUpGridAndLoader();
        buysHeaderText.setSelected(false);
        picsHeaderText.setSelected(true);
        rightButton.setText("Edit");
    }

    public void setUpGridAndLoader() {
        try {
            // The adapter is built once with no cursor and reused; rows arrive later through
            // changeCursor in handleCursor.
            if(adapter == null) {
                adapter = new ArchivePicsRecyclerAdapter(this, getActivity(), null, this,
                        this,this,  true, true, false);

            }

            picsGrid.setAdapter(adapter);
            if(layoutManager == null) {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            }
            picsGrid.setLayoutManager(layoutManager);

            // Loader id 0. initLoader reuses an existing loader with that id and redelivers its
            // last result, so the query does not rerun each time the view is set up.
            this.getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks() {

                @Override
                public void onLoadFinished(Loader loader, Object data) {
                    handleCursor(loader, (Cursor) data);
                }

                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Selects picked products that are not flagged deleted, newest updated_on
                    // first.
                    return new CursorLoader(getActivity(),
                            ContentProvider.createUri(ProductDetailModel.class, null),
                            null, "isDeleted is not 1 and is_user_picked = 1", null, "updated_on DESC");
                }

                public void handleCursor(Loader<Cursor> loader, Cursor data) {

                    adapter.changeCursor(data);
                    // The choice uses the content count, which excludes header and footer rows.
                    // The Edit button is hidden when there are no picks, so animateItems cannot be
                    // started from it then.
                    if(adapter.getContentItemCount() < 1) {
                        picsGrid.setVisibility(View.GONE);
                        defaultMsgContainer.setVisibility(View.VISIBLE);
                        rightButton.setVisibility(View.GONE);
                    } else {
                        picsGrid.setVisibility(View.VISIBLE);
                        defaultMsgContainer.setVisibility(View.GONE);
                        rightButton.setVisibility(View.VISIBLE);
                    }
                    refreshHeaders();
                }

                @Override
                public void onLoaderReset(Loader loader) {
                    // Drops the adapter's cursor when the loader resets, so the adapter stops
                    // using a cursor the loader is releasing.
                    adapter.changeCursor((Cursor) null);
                }
            });


        } catch (Exception e) {
            // A failure during setup is only printed, and the grid stays without data.
            e.printStackTrace();
        }
    }

    @Override
    public int getLogSrc() {
        return 7;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivityMotherShip().setPageType(ActivityMotherShip.PAGE.ARCH_PICKS);
        getActivityMotherShip().setHeaderTitle("", 7);
        refreshHeaders();
        if(impressionTracker == null) {
            impressionTracker = new ImpressionTrackerPicsAdapter(this, 7, "",
                    getLogSrc());
        }
        // Visible tiles are checked for impressions right away, before any scroll happens.
        impressionTracker.trackImpressions(picsGrid);
        // Both listeners are added on every resume. onPause clears all scroll listeners, so they
        // do not pile up.
        picsGrid.addOnScrollListener(impressionTracker);

        if(scrollListener == null) {
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    ArchivePicksFragment.this.updateDateHeader();
                }
            };
        }

        picsGrid.addOnScrollListener(scrollListener);
        if(adapter!=null)
            adapter.setImageLoadListener(this);

        // Jumps to adapter position 1 only when at least two child views are already laid out.
        if(picsGrid != null && picsGrid.getChildAt(1) != null) {
            picsGrid.scrollToPosition(1);
        }
    }

    /**
     * Headers are drawn twice: first with the counts already held, then again when
     * loadBuysAndPicsCount reports new counts.
     */
    private void refreshHeaders() {
        updateBuysHeader();
        updatePicksHeader();
        loadBuysAndPicsCount(new FragmentBase.BuysAndPicsCountListener() {
            @Override
            public void onCountsLoaded() {
                updateBuysHeader();
                updatePicksHeader();
            }
        });
    }

    private void updateBuysHeader() {
        // Counts below 2 show a generic title: 0 or 1 shows "My Buys", and 5 shows "5 buys".
        String t = (getBuysCount() < 2 ? "My Buys" : getBuysCount() + " buys");
        buysHeaderText.setText(t);
    }

    private void updatePicksHeader() {
        String t = (getPicksCount() < 2 ? "My Picks" : getPicksCount() + " picks");
        picsHeaderText.setText(t);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout manager is detached because it outlives this grid and is attached again to
        // the recreated one. A RecyclerView refuses a LayoutManager that is still attached to
        // another RecyclerView.
        if(picsGrid != null) {
            picsGrid.clearOnScrollListeners();
            if(picsGrid.getLayoutManager() != null) {
                picsGrid.setLayoutManager(null);
            }
        }
    }

    @Override
    public void onPause() {
        // Impressions gathered so far are flushed before the tracker is detached and discarded.
        // The date label is hidden so a stale date is not shown on return.
        picsGrid.clearOnScrollListeners();

        if(impressionTracker != null) {
            impressionTracker.flushImpressions();
            impressionTracker.setParent(null);
            impressionTracker = null;
        }
        if(scrollListener != null) {
            scrollListener = null;
        }
        if(adapter!=null)
            adapter.setImageLoadListener(null);
        subHeader.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivityMotherShip().trackScreen("Picks Page");
        // Puts the adapter back in default state whenever the fragment starts.
        adapter.setState(ActivityMotherShip.State.DEFAULT, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Returns the grid to the top on leaving, but only when it has rows.
        if(picsGrid != null && picsGrid.getAdapter() != null && adapter.getItemCount() > 0) {
            picsGrid.scrollToPosition(0);
        }
        final TimeLogger logger = new TimeLogger("ArchivePicsFragment::onStop");
        // The database read runs on the thread pool, and the batched sync requests are issued from
        // onPostExecute on the main thread.
        new AsyncTask<Void, Object, Object>(){
            long startTime;
            @Override
            protected Object doInBackground(Void... params) {
                return loadUnsyncedDeletes(params);
            }

            @Override
            protected void onPostExecute(Object t) {
                syncDeletes((List<ProductDetailModel>) t);
            }

            protected List<ProductDetailModel> loadUnsyncedDeletes(Void... params) {
                logger.logElapsed("Background Start Time");
                // This time is taken just before the unsynced deletes are read. It is the value
                // saved as the delete-sync time after a successful response.
                startTime = System.currentTimeMillis();
                return SWXmppDB.getUnSyncedDeletes();
            }

            protected void syncDeletes(List<ProductDetailModel> t) {
                logger.logElapsed("PostExecute Start Time");
                super.onPostExecute(t);
                if(t==null || t.size()<1) return;
                // The outer loop advances i by the number of ids the inner loop took, at most 50
                // each time. For example, 120 deletes give batches of 50, 50 and 20, so three
                // syncPicks calls. The trailing comma of each batch is cut off by the substring.
                for(int i = 0; i < t.size(); ) {
                    int count=0;
                    StringBuilder sb = new StringBuilder(); //always create new StringBuilder inside for loop
                    for(count = 0; count<50 && (i+count<t.size()); count++) {
                        sb.append(t.get(i+count).getProductId());
                        sb.append(",");
                    }
                    i+=count;
                    ApiHelper.syncPicks(new ApiHelper.ResponseListener<String>() {
                        @Override
                        public void onResponse(String response, int requestCallId, String url) {
                            // A response counts as success unless its body contains "error", and
                            // only then is the sync time saved. Failed requests leave the stored
                            // time unchanged.
                            if(!response.contains("error")) {
                                CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongDeletePicsSyncTimeStamp", startTime);
                            }
                        }

                        @Override
                        public void onError(VolleyError volleyError, int requestCallId) {

                        }
                    }, sb.toString().substring(0, sb.length() - 1), null);
                }
                logger.logElapsed("PostExecute End Time");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    /**
     * Counts tile animations still running. While it is above zero, further toggles are ignored.
     */
    private int animatingCount = 0;
    public void animateItems(final ActivityMotherShip.State state, final TextView textView) {

        //if animation is in progress,ignore subsequent animation calls
        if(animatingCount > 0) return;

        if(adapter.getContentItemCount() >= 1) {
            animatingCount = 0;
            // Editing shrinks tiles to 93% of their size, and default restores them to full size.
            final float scale = state == ActivityMotherShip.State.EDITING ? 0.93f : 1;

            // Passing null lets the layout manager allocate one slot per span. The loop covers
            // both columns: first positions 3 and 4 with last positions 9 and 10 give 3 through
            // 10.
            int[] startLocs = layoutManager.findFirstVisibleItemPositions((int[]) null);
            int[] endLocs = layoutManager.findLastVisibleItemPositions((int[]) null);
            int startIndex = Math.min(startLocs[0], startLocs[1]);
            int endIndex = Math.max(endLocs[0], endLocs[1]);

            for(int i = startIndex; i<= endIndex; i++) {
                if(i < adapter.headerCount ||
                        i > adapter.getItemCount() - adapter.footerCount
                                - 1) { //skip header and footer
                    continue;
                }

                // Positions without a laid-out holder are skipped and not counted. If none are
                // found, nothing animates, and the label and adapter state stay as they were.
                final ArchivePicsRecyclerAdapter.ArchivePicsViewHolder holder = (ArchivePicsRecyclerAdapter.ArchivePicsViewHolder) picsGrid.findViewHolderForAdapterPosition(i);

                if(holder == null) {
                    continue;
                }

                // Incremented before the animation starts, so each listener's decrement matches
                // one increment.
                animatingCount++;

                holder.productImage.animate().scaleX(scale).scaleY(scale).setListener(new Animator.AnimatorListener(){

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }

                    @Override
                    public void onAnimationCancel(Animator arg0) {		}

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        // Each finished tile shows or hides its own delete button. The last one to
                        // finish flips the button label and sets the adapter's state.
                        animatingCount--;
                        holder.deleteButton.setVisibility(state == ActivityMotherShip.State.EDITING ? View.VISIBLE : View.GONE);
                        if(animatingCount < 1) {
                            textView.setText(state == ActivityMotherShip.State.EDITING ? "Done" : "Edit");
                            adapter.setState(state, textView);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                });

            }

        }
    }


    public ActivityMotherShip.State getState() {
        return adapter.getState();
    }

    @Override
    public void onImageLoaded() {
        // Visible tiles are checked again each time a tile image finishes loading.
        if(impressionTracker!=null)
            impressionTracker.trackImpressions(picsGrid);
    }

    @Override
    public int getTop() {
        // The impression band starts just below the picks/buys header.
        return picsHeader.getBottom();
    }

    @Override
    public int getBottom() {
        // The band ends at the top of the bottom bar when it is visible, otherwise at the grid's
        // bottom edge.
        return getActivityMotherShip() != null && getActivityMotherShip().isBottomBarVisible() ?
                getActivityMotherShip().getBottomBarTop() : picsGrid.getBottom();
    }

    @Override
    public boolean getImpressionability() {
        // No impressions are counted while the right drawer is open. Opening it flushes them, and
        // closing it checks the visible tiles again.
        return !getActivityMotherShip().isRightDrawerOpen();
    }

    @Override
    public String getHeroPid() {
        // This page reports no hero product and no filter to the impression tracker.
        return null;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if(impressionTracker!=null)
            impressionTracker.trackImpressions(picsGrid);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if(impressionTracker!=null)
            impressionTracker.flushImpressions();
    }
}
