/*
 * Turns single taps on a header area into OnHeaderClickListener calls. A GestureDetector fed from
 * onInterceptTouchEvent confirms the tap, and the listener then hit-tests the visible children
 * against header heights from HeaderStore. Events are intercepted only while a listener is set and
 * the detector reports the event handled.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class StickyHeadersTouchListener implements RecyclerView.OnItemTouchListener {

    private final HeaderStore headerStore;
    private final GestureDetector gestureDetector;
    private OnHeaderClickListener clickListener;

    public StickyHeadersTouchListener(final RecyclerView recyclerView, HeaderStore headerStore) {
        this.headerStore = headerStore;
        gestureDetector = new GestureDetector(recyclerView.getContext(), new TapListener(recyclerView));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        // With no listener set, every event passes through to the items untouched.
        return clickListener != null && gestureDetector.onTouchEvent(e);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public void setListener(OnHeaderClickListener listener) {
        clickListener = listener;
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        private final RecyclerView recyclerView;

        public TapListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = false;
            RecyclerView.ViewHolder recyclerHolder = findHeaderAt(e.getX(), e.getY());
            if (recyclerHolder != null) {
                View header = headerStore.getHeaderView(recyclerHolder);
                long headerId = headerStore.getHeaderId(recyclerHolder.getPosition());
                // clickListener is non-null here, because the detector is only fed when a listener
                // is set.
                clickListener.onHeaderClick(header, headerId);
                result = true;
            }
            return result;
        }

        private RecyclerView.ViewHolder findHeaderAt(float x, float y) {
            //iterate over the visible items
            final int childCount = recyclerView.getChildCount();
            // Stops before index 0, which is handled after the loop under the sticky rule.
            for (int i = childCount - 1; i > 0; i--) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder recyclerHolder = recyclerView.getChildViewHolder(child);
                if (recyclerHolder == null) continue;
                if (headerStore.isFirstInSection(recyclerHolder)) {
                    //if the touch is not "above" the top of the item, try next one
                    if (y >= child.getTop()) {
                        continue;
                    }
                    //it is in the header if it is above the top
                    if (child.getTop() - headerStore.getHeaderHeight(recyclerHolder) < y) {
                        return recyclerHolder;
                    }
                }
            }

            //try the first item
            View child = recyclerView.getChildAt(0);
            // An empty list has no first child and so no header.
            if (child == null) {
                return null;
            }
            RecyclerView.ViewHolder firstHolder = recyclerView.getChildViewHolder(child);
            // The first child counts when the tap lies within one header height of the list's top
            // and that child is either position 0 or headers are sticky.
            if (y < headerStore.getHeaderHeight(firstHolder)
                    && (firstHolder.getPosition() == 0 || headerStore.isSticky())) {
                return firstHolder;
            }

            return null;
        }
    }
}
