/*
 * Lists the user's buy-now records from the ActiveAndroid content provider, newest update first,
 * in a two-column staggered grid with an Edit/Done toggle and a Buys/Picks header that shows
 * counts. A CursorLoader feeds the adapter, and each result swaps the cursor, switches between the
 * grid and the empty message, and refreshes the counts. Between onResume and onPause an impression
 * tracker listens to grid scrolls and reports visible rows within the bounds given by getTop and
 * getBottom, while getImpressionability is true. The adapter and layout manager are created only
 * when null, so they outlive a destroyed view and are attached again to the next grid.
 */
package com.velsatia.app.mothership.buys;

import android.database.Cursor;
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

import com.activeandroid.content.ContentProvider;
import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.fragments.FragmentBase;
import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.FragmentMotherShipPod;
import com.velsatia.app.personalize.listeners.ImpressionTrackerBuysAdapter;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener;

/**
 * "My Buys": the products the user chose to buy, newest first, in the picks archive layout. The
 * picks tab of the header opens the picks archive.
 */
public class ArchiveBuysFragment extends FragmentMotherShipPod implements ProductListingRecyclerAdapter.ImageLoadListener, ArchiveBuysRecyclerAdapter.OnItemDeletedListener, ImpressionTrackerStaggeredGridScrollListener.ImpressionViewParent {

    View buysHeader;
    private RecyclerView buysGrid;
    /**
     * Created on the first setUpFrag and kept after that; setState, onResume and onPause use it
     * without a null check, so they rely on setUpFrag having run.
     */
    private ArchiveBuysRecyclerAdapter adapter;
    private TextView rightButton;
    private TextView picsHeaderText;
    private TextView buysHeaderText;
    StaggeredGridLayoutManager layoutManager;
    private LinearLayout defaultMsgContainer;
    /**
     * Non-null only between onResume and onPause, which is why the image and drawer callbacks
     * check it before use.
     */
    private ImpressionTrackerStaggeredGridScrollListener impressionTracker;

    public static ArchiveBuysFragment newInstance() {
        return new ArchiveBuysFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the picks archive.
        View v = inflater.inflate(R.layout.layout_arch_picks, container, false);
        bindView(v);
        return v;
    }

    @Override
    public void findViews(View v) {
        super.findViews(v);
        buysGrid = (RecyclerView) v.findViewById(R.id.gridViewPicks);
        rightButton = ((TextView) v.findViewById(R.id.right_button));
        picsHeaderText = (TextView) v.findViewById(R.id.header1);
        buysHeaderText = (TextView) v.findViewById(R.id.header2);
        defaultMsgContainer = (LinearLayout) v.findViewById(R.id.default_msg_cont);
        buysHeader = v.findViewById(R.id.pics_buys_header);

        ((TextView) v.findViewById(R.id.default_msg)).setText("Every product you intend to buy is saved here.");
    }

    @Override
    public void setListeners(View v) {
        super.setListeners(v);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read back from the button's own label, as in the picks archive.
                setState(rightButton.getText().toString().trim().equals("Edit") ? ActivityMotherShip.State.EDITING : ActivityMotherShip.State.DEFAULT);
            }
        });

        picsHeaderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityMotherShip().showPicksArchive();
            }
        });
    }

    /**
     * Called by the Edit/Done button and by a long press on a row. Rows show the mode when they
     * are bound again.
     */
    @Override
    public void setState(ActivityMotherShip.State state) {
        adapter.setState(state);
        adapter.notifyDataSetChanged();
        // The click handler compares this label with "Edit", so these two strings also decide
        // which way the next click toggles.
        rightButton.setText(state == ActivityMotherShip.State.EDITING ? "Done" : "Edit");
    }

    @Override
    public void setUpFrag(View v) {
        super.setUpFrag(v);
        // A recreated view gets the same adapter back, still holding its last cursor, until the
        // loader delivers again.
        if (adapter == null) {
            adapter = new ArchiveBuysRecyclerAdapter(this, getActivity(), null, this,
                    this, this, true, true, false);
        }
        buysGrid.setAdapter(adapter);
        if (layoutManager == null) {
            layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        buysGrid.setLayoutManager(layoutManager);
        buysHeaderText.setSelected(true);
        picsHeaderText.setSelected(false);
        rightButton.setText("Edit");

        // With id 0 already present, initLoader reuses the existing loader, and a cursor it has
        // already loaded is delivered again to onLoadFinished.
        this.getLoaderManager().initLoader(0, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(getActivity(),
                        ContentProvider.createUri(ModelBuyNowDetails.class, null),
                        null, null, null, "buynow_updated_on DESC");
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                adapter.changeCursor(data);
                // With no rows, the default message replaces the grid and the Edit button.
                boolean empty = adapter.getContentItemCount() < 1;
                buysGrid.setVisibility(empty ? View.GONE : View.VISIBLE);
                defaultMsgContainer.setVisibility(empty ? View.VISIBLE : View.GONE);
                rightButton.setVisibility(empty ? View.GONE : View.VISIBLE);
                // Rows have changed, so the counts in the header are loaded again.
                refreshHeaders();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {
                // The loader's cursor is about to become unusable, so the adapter drops it.
                adapter.changeCursor(null);
            }
        });
    }

    /**
     * The same source as the review logs of ArchiveBuysRecyclerAdapter.
     */
    @Override
    public int getLogSrc() {
        return 7;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start begins in default mode.
        setState(ActivityMotherShip.State.DEFAULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is shared by all pods, so the page type and title are set again on every
        // resume.
        getActivityMotherShip().setPageType(ActivityMotherShip.PAGE.ARCH_BUYS);
        getActivityMotherShip().setHeaderTitle("", 7);
        refreshHeaders();
        // onPause nulls the tracker, so each resume builds a new one.
        if (impressionTracker == null) {
            impressionTracker = new ImpressionTrackerBuysAdapter(this, 18, "", getLogSrc());
        }
        // This first pass counts rows that are already on screen before any scroll happens.
        impressionTracker.trackImpressions(buysGrid);
        buysGrid.addOnScrollListener(impressionTracker);
        // A finished image load calls onImageLoaded, which runs another impression pass.
        adapter.setImageLoadListener(this);
    }

    private void refreshHeaders() {
        // Counts already held are shown at once; the listener shows them again when fresh counts
        // arrive.
        updateHeaders();
        loadBuysAndPicsCount(new FragmentBase.BuysAndPicsCountListener() {
            @Override
            public void onCountsLoaded() {
                updateHeaders();
            }
        });
    }

    private void updateHeaders() {
        // A count of 0 or 1 shows the plain label, for example "My Buys", while 5 shows "5 buys".
        buysHeaderText.setText(getBuysCount() < 2 ? "My Buys" : getBuysCount() + " buys");
        picsHeaderText.setText(getPicksCount() < 2 ? "My Picks" : getPicksCount() + " picks");
    }

    @Override
    public void onPause() {
        // This removes every scroll listener on the grid, not only the tracker.
        buysGrid.clearOnScrollListeners();
        if (impressionTracker != null) {
            // Pending impressions are sent before the tracker is released.
            impressionTracker.flushImpressions();
            // Clears the tracker's reference to this fragment.
            impressionTracker.setParent(null);
            impressionTracker = null;
        }
        adapter.setImageLoadListener(null);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The layout manager is reused by the next grid, and one layout manager cannot serve two
        // RecyclerViews.
        buysGrid.setLayoutManager(null);
    }

    @Override
    public void onImageLoaded() {
        if (impressionTracker != null)
            impressionTracker.trackImpressions(buysGrid);
    }

    @Override
    public int getTop() {
        // Impressions count only below the Picks/Buys header.
        return buysHeader.getBottom();
    }

    @Override
    public int getBottom() {
        // Rows hidden behind a visible bottom bar are excluded by using the bar's top as the lower
        // edge; otherwise the grid's own bottom is used.
        return getActivityMotherShip() != null && getActivityMotherShip().isBottomBarVisible() ?
                getActivityMotherShip().getBottomBarTop() : buysGrid.getBottom();
    }

    @Override
    public boolean getImpressionability() {
        // Impressions pause while the right drawer covers the grid.
        return !getActivityMotherShip().isRightDrawerOpen();
    }

    @Override
    public String getHeroPid() {
        // This list has no hero product and no filter, so both are reported as null.
        return null;
    }

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Closing the drawer makes the grid visible again, so tracking restarts at once.
        if (impressionTracker != null)
            impressionTracker.trackImpressions(buysGrid);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // Pending impressions are sent as the drawer covers the grid.
        if (impressionTracker != null)
            impressionTracker.flushImpressions();
    }
}
