/*
 * Caches what the sticky header decoration and the touch listener need, keyed by header id or by
 * adapter position: one laid-out header view per id, each header's height, and whether a position
 * begins a section. Header views are built lazily from the StickyHeadersAdapter and measured
 * against the RecyclerView's width, so they can be drawn straight onto a canvas. Positions taken
 * from view holders are first mapped from pre-layout to post-layout numbering. insertItems,
 * updateRange and clearCache are the invalidation hooks; all three drop every header view, while
 * the heights stay cached by id.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerViewHelper;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.adapters.ChatImageListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class HeaderStore {

    private final RecyclerView recyclerView;
    private final HashMap<Long, View> headerViews;
    /**
     * Indexed by adapter position. A null entry means not computed yet, and isFirstInSection fills
     * it on demand.
     */
    private final ArrayList<Boolean> firstInSectionFlags;
    private final ArrayList<Boolean> lastInSectionFlags;
    private final HashMap<Long, Boolean> stickyFlags;
    private final HashMap<Long, Integer> headerHeights;
    private final StickyHeadersAdapter<ChatImageListAdapter.ViewHolder> adapter;
    private boolean sticky;

    public HeaderStore(RecyclerView recyclerView, StickyHeadersAdapter<ChatImageListAdapter.ViewHolder> adapter, boolean sticky) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        this.sticky = sticky;
        headerViews = new HashMap<Long, View>();
        stickyFlags = new HashMap<Long, Boolean>();
        firstInSectionFlags = new ArrayList<Boolean>();
        headerHeights = new HashMap<Long, Integer>();
        lastInSectionFlags = new ArrayList<Boolean>();
    }

    public View getHeaderView(RecyclerView.ViewHolder recyclerHolder) {
        View header = null;
        // A NO_POSITION result gives a null header.
        int position = RecyclerViewHelper.convertPreLayoutPositionToPostLayout(recyclerView, recyclerHolder.getPosition());

        if (position != RecyclerView.NO_POSITION) {
            long headerId = adapter.getHeaderId(position);

            if (headerId != RecyclerView.NO_ID) {
                if (!headerViews.containsKey(headerId)) {
                    ChatImageListAdapter.ViewHolder headerHolder = adapter.onCreateHeaderViewHolder(recyclerView);
                    // The header id, cast to int, is what the adapter receives as the bind
                    // position.
                    adapter.bindHeaderViewHolder(headerHolder, (int) headerId);
                    layoutHeader(headerHolder.itemView);
                    // The tag carries the id, so getHeaderHeight can key its cache from the view
                    // alone.
                    headerHolder.itemView.setTag(headerId);


                    headerViews.put(headerId, headerHolder.itemView);
                }
                header = headerViews.get(headerId);
            }
        }

        return header;
    }

    public long getHeaderId(int adapterPosition) {
        return adapter.getHeaderId(adapterPosition);
    }


    /**
     * Finds the header through getHeaderView and caches its measured height by id the first time.
     * A header that is GONE at that moment stays cached as 0 even if it is shown later.
     */
    public int getHeaderHeight(RecyclerView.ViewHolder recyclerHolder) {
        View header = getHeaderView(recyclerHolder);
        Long headerId = (Long) header.getTag();
        if (!headerHeights.containsKey(headerId)) {
            headerHeights.put(headerId, header.getVisibility() == View.GONE ? 0 : header.getMeasuredHeight());
        }
        return headerHeights.get(headerId);
    }

    public boolean isFirstInSection(RecyclerView.ViewHolder recyclerHolder) {
        int position = RecyclerViewHelper.convertPreLayoutPositionToPostLayout(recyclerView, recyclerHolder.getPosition());

        // Pads with null slots so that index position exists. The flag is then computed only when
        // that slot is missing or null: position 0 always starts a section, and for any other
        // position the adapter decides. The result stays cached until an invalidation hook nulls
        // it.
        if (firstInSectionFlags.size() < position) {
            for (int i = 0; i < position; i++) {
                firstInSectionFlags.add(null);
            }
        }
        if (firstInSectionFlags.size() <= position) {
            firstInSectionFlags.add(position, position == 0 || adapter.isHeaderPosition(position));
        } else {
            if (firstInSectionFlags.get(position) == null) {
                firstInSectionFlags.set(position, position == 0 || adapter.isHeaderPosition(position));
            }

        }

        return firstInSectionFlags.get(position);
    }

    /**
     * Reads the answer from the SectionsProvider instance built on the adapter's data list: a
     * position is last when it equals its section's end position. A holder at position -1 is never
     * last. When no section covers the position, or the lookup throws, the cached
     * lastInSectionFlags entry is used instead, and a null there reads as false.
     */
    public boolean isLastInSection(RecyclerView.ViewHolder recyclerHolder) {
        int position = 0;
        try {
            if (recyclerHolder.getPosition() == -1)
                return false;
            position = RecyclerViewHelper.convertPreLayoutPositionToPostLayout(recyclerView, recyclerHolder.getPosition());
            // Appends position + 1 nulls whenever the list is too short, so index position exists
            // afterwards.
            if (lastInSectionFlags.size() <= position) {
                for (int i = 0; i <= position; i++) {
                    lastInSectionFlags.add(null);
                }
            }
            Section lastSection = SectionsProvider.getInstance(adapter.getDataList()).getSectionAt(position);
            if (lastSection != null) {
                boolean res = (position == lastSection.getEndPosition());
                return res;
            }


        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        Boolean res = lastInSectionFlags.get(position);
        if (res == null)
            return false;
        else {
            return res;
        }


    }

    public boolean isSticky() {
        return sticky;
    }

    public void insertItems(int positionStart, int itemCount) {
        headerViews.clear();
        // Acts only when the insertion lands inside the cached range. It puts itemCount null slots
        // in at positionStart, shifting later flags up. Inserting 2 at 3 into 10 flags fills 3 and
        // 4 with null and moves the old flag 3 to index 5.
        if (firstInSectionFlags.size() > positionStart) {
            for (int i = 0; i < itemCount; i++) {
                firstInSectionFlags.add(positionStart, null);
            }
        }
        // The item right after the inserted block may no longer start a section, so its flag is
        // dropped for recomputation.
        if (firstInSectionFlags.size() > positionStart + itemCount) {
            firstInSectionFlags.set(positionStart + itemCount, null);
        }


    }

    /**
     * Pads the flags to cover the range and nulls every flag in it. The item just before the range
     * then gets a flag from whether its header id differs from its predecessor's, and the item just
     * after from whether its header id differs from the id at positionStart.
     */
    public void updateRange(int positionStart, int itemCount) {
        headerViews.clear();
        if (positionStart + itemCount >= firstInSectionFlags.size()) {
            for (int i = 0; i < positionStart + itemCount; i++) {
                if (i >= firstInSectionFlags.size())
                    firstInSectionFlags.add(null);
            }
        }
        for (int i = 0; i < itemCount; i++) {
            firstInSectionFlags.set(i + positionStart, null);
        }

        long adjacentHeaderId = adapter.getHeaderId(positionStart);

        if (positionStart > 0) {
            long previousHeaderId = adapter.getHeaderId(positionStart - 1);
            // positionStart == 1 is tested first so that getHeaderId is never asked for position
            // -1; the item at 0 counts as first.
            firstInSectionFlags.set(positionStart - 1, positionStart == 1 || previousHeaderId != adapter.getHeaderId(positionStart - 2));
        }

        if (positionStart + itemCount < firstInSectionFlags.size()) {
            long nextHeaderId = adapter.getHeaderId(positionStart + itemCount);
            firstInSectionFlags.set(positionStart + itemCount, adjacentHeaderId != nextHeaderId);
        }
    }

    /**
     * headerHeights is left alone, so heights measured before the clear are reused.
     */
    public void clearCache() {
        headerViews.clear();
        firstInSectionFlags.clear();
        stickyFlags.clear();
        lastInSectionFlags.clear();
    }

    public StickyHeadersAdapter getStickyAdapter() {
        return adapter;
    }
    public void layoutHeader(View header) {
        // The exact RecyclerView width and unbounded height let the header take its natural
        // height. Laying it out at the origin lets callers place it by translating the canvas.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        header.measure(widthSpec, heightSpec);

        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
    }

}
