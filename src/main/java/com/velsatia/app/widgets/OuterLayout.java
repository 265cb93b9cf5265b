/*
 * Lets the user drag any child vertically between the top padding and 66% of the layout's height,
 * using a ViewDragHelper. The helper's callback records the child's top and the drag state, clamps
 * the movement, and on release settles the child open or closed. Settling runs frame by frame
 * through computeScroll. The helper is created in onFinishInflate, so touch handling depends on
 * the layout having been inflated.
 */
package com.velsatia.app.widgets;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class OuterLayout extends RelativeLayout {

    private ViewDragHelper dragHelper;
    /**
     * Mirrors ViewDragHelper's state: 0 idle, 1 dragging, 2 settling. isDragging reads it to
     * decide whether touch events go to the helper.
     */
    private int dragState;
    private int currentTop;
    /**
     * The lowest top position a child can reach, set from the height in onSizeChanged. It is also
     * the open position used when settling.
     */
    private int maxTop;
    private boolean isExpanded;

    @Override
    protected void onFinishInflate() {
        // A sensitivity of 1f keeps ViewDragHelper's default touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, new DragHelperCallback());

        isExpanded = false;
        super.onFinishInflate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For a height of 1000 px, maxTop is 660. The int cast drops any fraction.
        maxTop = (int) (h * 0.66);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public class DragHelperCallback extends ViewDragHelper.Callback {
        // drag state changed (0 = idle, 1 = dragging, 2 = settling)
        @Override
        public void onViewDragStateChanged(int state) {
            // Repeated reports of the same state are ignored, so the idle-transition checks below
            // run once per change.
            if (state == dragState) {
                return;
            }

            // When motion ends (dragging or settling returns to idle), the final top decides the
            // outcome: 0 calls onClosed, and maxTop marks the layout expanded.
            if (((dragState == 1) ||
                    (dragState == 2)) && (state == 0)) {

                if (currentTop == 0) {
                    onClosed();
                } else if (currentTop == maxTop) {
                    isExpanded = true;
                }
            }
            if (state == 1) {
                onDragStart();
            }
            dragState = state;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Only the top edge is tracked. The release and idle logic compare it with 0 and
            // maxTop.
            currentTop = top;
        }

        // drag range
        @Override
        public int getViewVerticalDragRange(View child) {
            return maxTop;
        }

        @Override
        public boolean tryCaptureView(final View child, int pointerId) {
            return true;    // Capture every child now
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // The top is kept between the top padding and maxTop, so a child cannot be dragged
            // above the padding or below 66% of the height.
            final int topBound = getPaddingTop();
            final int bottomBound = maxTop;

            return Math.min(Math.max(top, topBound), bottomBound);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean settleToOpen = false;
            final int top = maxTop;
            final float collapseOffset = top;
            if (currentTop == 0) {
                isExpanded = false;
            } else if (currentTop == collapseOffset) {
                isExpanded = true;
            } else {
                // A fling faster than 800 px/s decides the direction regardless of position.
                // Downward velocity opens and upward velocity closes.
                if (yvel > 800) {    // Moving down - expand
                    settleToOpen = true;
                } else if (yvel < -800) {   // Moving up - collapse
                    settleToOpen = false;
                } else if (currentTop > (collapseOffset / 2)) {
                    settleToOpen = true;
                } else if (currentTop < (collapseOffset / 2)) {
                    settleToOpen = false;
                }
                // Without a fling, position decides. With maxTop 660, a release at top 400 is past
                // the 330 midpoint and settles at 660. A release at 200 settles at 0. A release
                // exactly at 330 leaves settleToOpen false and settles at 0.
                final int settleDestY = settleToOpen ? maxTop : 0;

                // Settling only starts the animation. The invalidation triggers computeScroll,
                // which advances the animation on each frame.
                if (dragHelper.settleCapturedViewAt(0, settleDestY)) {
                    ViewCompat.postInvalidateOnAnimation(OuterLayout.this);
                }
            }
        }
    }

    private void onDragStart() {
    }

    private void onClosed() {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ViewDragHelper decides whether a gesture becomes a drag and steals it from the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events reach the helper only while it is dragging or settling. Other touches fall back
        // to RelativeLayout's default handling.
        if (isDragging()) {
            dragHelper.processTouchEvent(ev);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Keeps posting frames until continueSettling reports that the child has reached its
        // target.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(OuterLayout.this);
        }
    }

    public boolean isDragging() {
        return (dragState == 1)
                || (dragState == 2);
    }

    protected OuterLayout() {
        super(null);
    }

    public OuterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
