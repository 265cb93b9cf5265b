package com.velsatia.app.widgets.sticky_scroll;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Always a vertical, non-reversed layout.
 */
public class LinearLayoutManagerSmoothScroll extends LinearLayoutManager {

    public LinearLayoutManagerSmoothScroll(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void a(final RecyclerView recyclerView, final RecyclerView.u state, final int position) {
        int first = m();
        int last = o();

        // When position lies between m() and o(), one scroll by the Y distance from b(first) to
        // b(position) is enough.
        if (position >= first && last >= position) {
            float currPos = b(first).getY();
            View child = b(position);
            float toPos = child.getY();
            recyclerView.a(0, (int) (toPos - currPos));

        } else {
            float currPos = b(first).getY();
            float lastPos = b(last).getY();
            // This replaces any listener set through setOnScrollListener. The first-to-last span
            // is scrolled, and the method re-runs after each settle until the target is in range.
            recyclerView.setOnScrollListener(new RecyclerView.n() {
                int lastState = 0;

                @Override
                public void a(RecyclerView rv, int newState) {
                    // A retry happens only on a change from SETTLING to 0, so each scroll step
                    // triggers at most one retry.
                    if (lastState == RecyclerView.SCROLL_STATE_SETTLING && newState == 0) {
                        LinearLayoutManagerSmoothScroll.this.a(rv, state, position);
                    }

                    lastState = newState;
                }

                @Override
                public void a(RecyclerView rv, int dx, int dy) {
                    int first = LinearLayoutManagerSmoothScroll.this.m();
                    int last = LinearLayoutManagerSmoothScroll.this.o();
                    // Remove the listener once the item became visible
                    if (dy < 0 && first == position || dy > 0 && last == position) {
                        rv.setOnScrollListener(null);
                    }
                }
            });

            // The sign of the delta follows the target's side. Example: currPos 0, lastPos 900
            // scrolls by -900 for an earlier item and by 900 for a later one.
            if (position < first) // Item lesser than current firstItem
                recyclerView.a(0, (int) (currPos - lastPos));
            else
                recyclerView.a(0, (int) (lastPos - currPos));// Item greater than current lastItem
        }
    }
}
