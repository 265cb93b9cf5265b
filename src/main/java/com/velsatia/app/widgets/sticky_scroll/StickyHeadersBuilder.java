/*
 * Collects the RecyclerView, the header adapter, the item adapter and the draw order, then wires
 * them together in build. The caller still has to add the returned decoration to the RecyclerView.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

public class StickyHeadersBuilder {

    /**
     * No setter changes this, so every store built here is sticky.
     */
    private boolean sticky = true;
    private boolean stableIds;
    private StickyHeadersAdapter headersAdapter;
    private RecyclerView.Adapter adapter;
    private OnHeaderClickListener clickListener;
    private RecyclerView recyclerView;
    private DrawOrder drawOrder = DrawOrder.OverItems;


    public StickyHeadersBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public StickyHeadersBuilder setHeaderAdapter(StickyHeadersAdapter adapter) {
        return setHeaderAdapter(adapter, false);
    }

    public StickyHeadersBuilder setHeaderAdapter(StickyHeadersAdapter adapter, boolean stableIds) {
        this.headersAdapter = adapter;
        this.stableIds = stableIds;
        return this;
    }

    public StickyHeadersBuilder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }


    public StickyHeadersBuilder setDrawOrder(DrawOrder order){
        this.drawOrder = order;
        return this;
    }

    /**
     * setRecyclerView, setHeaderAdapter and setAdapter must be called first. The decoration and
     * the touch listener share one HeaderStore, and the decoration's observer is registered on the
     * item adapter so that inserts and changes reach the store. A touch listener for header taps
     * is added only when clickListener is non-null.
     */
    public StickyHeadersItemDecoration build(Fragment fragment) {

        HeaderStore headerStore = new HeaderStore(recyclerView, headersAdapter, sticky);
        StickyHeadersItemDecoration decor = new StickyHeadersItemDecoration(fragment, headerStore, stableIds, drawOrder);
        decor.registerDataObserver(adapter);
        if (clickListener != null) {
            StickyHeadersTouchListener listener = new StickyHeadersTouchListener(recyclerView, headerStore);
            listener.setListener(clickListener);
            recyclerView.addOnItemTouchListener(listener);
        }
        return decor;
    }
}
