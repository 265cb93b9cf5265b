/*
 * A vertical LinearLayoutManager whose smooth scroll to a position works in pixel distances taken
 * from the laid-out children. A visible target is reached with one smoothScrollBy. An off-screen
 * target is approached a page at a time, with a scroll listener that starts the next page when the
 * previous one settles.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearLayoutManagerSmoothScroll extends LinearLayoutManager {

    public LinearLayoutManagerSmoothScroll(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position) {
        int first = findFirstVisibleItemPosition();
        int last = findLastVisibleItemPosition();

        // When position lies between the first and last visible items, one scroll by the Y distance
        // from findViewByPosition(first) to findViewByPosition(position) is enough.
        if (position >= first && last >= position) {
            float currPos = findViewByPosition(first).getY();
            View child = findViewByPosition(position);
            float toPos = child.getY();
            recyclerView.smoothScrollBy(0, (int) (toPos - currPos));

        } else {
            // The gap between the Y of the first and last visible children serves as one page. If
            // they sit at 0 and 1500, the list moves 1500 px down, or -1500 px when the target
            // lies above.
            float currPos = findViewByPosition(first).getY();
            float lastPos = findViewByPosition(last).getY();
            // setOnScrollListener replaces any earlier listener on this RecyclerView, so only one
            // page chain runs at a time.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                int lastState = 0;

                @Override
                public void onScrollStateChanged(RecyclerView rv, int newState) {
                    // A change from settling to idle means the last page has finished. The method
                    // then runs again with the new visible range and either finishes or pages
                    // further.
                    if (lastState == RecyclerView.SCROLL_STATE_SETTLING && newState == 0) {
                        LinearLayoutManagerSmoothScroll.this.smoothScrollToPosition(rv, state, position);
                    }

                    lastState = newState;
                }

                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    int first = LinearLayoutManagerSmoothScroll.this.findFirstVisibleItemPosition();
                    int last = LinearLayoutManagerSmoothScroll.this.findLastVisibleItemPosition();
                    // Remove the listener once the item became visible
                    if (dy < 0 && first == position || dy > 0 && last == position) {
                        rv.setOnScrollListener(null);
                    }
                }
            });

            if (position < first) // Item lesser than current firstItem
                recyclerView.smoothScrollBy(0, (int) (currPos - lastPos));
            else
                recyclerView.smoothScrollBy(0, (int) (lastPos - currPos));// Item greater than current lastItem
        }
    }
}
