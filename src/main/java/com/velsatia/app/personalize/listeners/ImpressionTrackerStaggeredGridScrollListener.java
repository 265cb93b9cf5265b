/*
 * Base scroll listener that takes a snapshot of which products are on screen whenever a staggered
 * grid stops scrolling. On the idle state it asks the subclass's collectItems for the visible
 * rows. It wraps them with the parent view's bounds, filter and hero PID and with the page and
 * source values given at construction. The result is queued in RawImpressionDB's in-memory list,
 * and writing to the table happens elsewhere. Recording also needs PersonalizationDB's logging
 * flag and the parent's getImpressionability to be true.
 */
package com.velsatia.app.personalize.listeners;

import android.support.v7.widget.RecyclerView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.personalize.RawImpressionDB;
import com.velsatia.app.personalize.RawImpressionModel;
import com.velsatia.app.utilities.HomerLogger;

import java.util.ArrayList;

public abstract class ImpressionTrackerStaggeredGridScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Starts true so that trackImpressions can record a snapshot before any scrolling has
     * happened.
     */
    private boolean scrollIdle = true;

    public interface ImpressionViewParent {
        int getTop();
        int getBottom();
        String getFilter();
        String getHeroPid();
        boolean getImpressionability();
    }

    private ImpressionViewParent parent;
    /**
     * Holds the logFlag constructor argument and is stored as the snapshot's pageName.
     */
    public final int pageName;
    public final String searchTerm;
    public final int src;

    public ImpressionViewParent getParent() {
        return parent;
    }

    public void setParent(ImpressionViewParent parent) {
        this.parent = parent;
    }

    public ImpressionTrackerStaggeredGridScrollListener(ImpressionViewParent parent, int logFlag, String searchTerm, int src) {
        super();
        this.parent = parent;
        this.pageName = logFlag;
        this.searchTerm = searchTerm;
        this.src = src;

        HomerLogger.a("ImpressionTrackerStaggeredGridScrollListener", "LogSrc = "+ src);
    }

    public static class RawImpressionItem {
        @Expose
        @SerializedName("top")
        public int top;
        @Expose
        @SerializedName("bottom")
        public int bottom;
        @Expose
        @SerializedName("imgTop")
        public int imgTop;
        @Expose
        @SerializedName("imgBottom")
        public int imgBottom;
        @Expose
        @SerializedName("imageLoaded")
        public boolean imageLoaded;
        @Expose
        @SerializedName("model")
        public ProductDetailModel model;
    }

    public static class RawImpressionState {
        @Expose
        @SerializedName("timeStamp")
        public long timeStamp;
        @Expose
        @SerializedName("top")
        public int top;
        @Expose
        @SerializedName("bottom")
        public int bottom;
        @Expose
        @SerializedName("pageName")
        public int pageName;
        @Expose
        @SerializedName("filter")
        public String filter;
        @Expose
        @SerializedName("heroPid")
        public String heroPid;
        @Expose
        @SerializedName("searchTerm")
        public String searchTerm;
        @Expose
        @SerializedName("items")
        public ArrayList<RawImpressionItem> items;
        @Expose
        @SerializedName("src")
        public int src;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The idle state records a snapshot. Any other state only marks scrolling, so a
        // trackImpressions call during a fling records nothing.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            scrollIdle = true;
            logImpressionsIfIdle(recyclerView);
        } else {
            scrollIdle = false;
        }
    }

    private void logImpressionsIfIdle(RecyclerView recyclerView) {

        try {
            // A null parent or a failing collectItems throws inside this try and is only printed,
            // so the error does not spread into the scroll callback.
            if (PersonalizationDB.getmBoolShouldLogPersonalisationData() && scrollIdle && parent.getImpressionability()) {
                // The time is taken before collecting and becomes both the snapshot timestamp and
                // the row timestamp. Because timestamp is unique in the table, two snapshots from
                // the same millisecond end up as one row when saved.
                long timeStamp = System.currentTimeMillis();
                ArrayList<RawImpressionItem> items = collectItems(recyclerView);
                if (items != null) {
                    recordImpressions(timeStamp, items);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void recordImpressions(long timeStamp, ArrayList<RawImpressionItem> items) {

        RawImpressionState state = new RawImpressionState();
        state.items = items;
        state.timeStamp = timeStamp;
        state.top = parent.getTop();
        state.bottom = parent.getBottom();
        state.pageName = pageName;
        state.searchTerm = searchTerm;
        state.src = src;
        state.filter = parent.getFilter();
        state.heroPid = parent.getHeroPid();
        RawImpressionDB.queue(new RawImpressionModel(state));
    }

    public void trackImpressions(RecyclerView recyclerView) {
        logImpressionsIfIdle(recyclerView);
    }

    public void flushImpressions() {
        // Queues a snapshot with no items, skipping the idle and logging checks, before asking
        // PersonalizationDB to flush.
        recordImpressions(System.currentTimeMillis(), (ArrayList<RawImpressionItem>)null);
        PersonalizationDB.flushImpressions(true);
    }

    abstract protected ArrayList<RawImpressionItem> collectItems(RecyclerView recyclerView);
}
