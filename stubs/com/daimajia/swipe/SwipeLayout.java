// Small working replacement of daimajia's SwipeLayout (com.daimajia.swipe): a FrameLayout whose surface view
// (its last child) is dragged with a ViewDragHelper along one edge to reveal the bottom view given to addDrag
// (without addDrag: the first child, on the right), laid down under the surface or pulled out beside it, and
// that tells its listeners when it starts to open or close, moves, is released, opens and closes.
package com.daimajia.swipe;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge {Left, Right, Top, Bottom}

    public enum ShowMode {LayDown, PullOut}

    public enum Status {Middle, Open, Close}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private DragEdge dragEdge = DragEdge.Right;
    private View bottomView;
    private ShowMode showMode = ShowMode.PullOut;
    private int dragDistance;
    // the surface's offset from its closed place, kept across layouts
    private int surfaceOffsetX;
    private int surfaceOffsetY;
    // position changes since the last time the layout was open or closed (the first one starts opening or closing)
    private int eventCounter;
    private boolean openAtCapture;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /**
     * Only one drag edge is kept in this stub: a second addDrag replaces the previous edge and
     * bottom view. The library instead keeps a bottom view for each edge that is added.
     */
    public void addDrag(DragEdge edge, View child) {
        if (child.getParent() == null) {
            addView(child, 0);
        }
        dragEdge = edge;
        bottomView = child;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void open() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (dragEdge == DragEdge.Left) {
            left += dragDistance;
        } else if (dragEdge == DragEdge.Right) {
            left -= dragDistance;
        } else if (dragEdge == DragEdge.Top) {
            top += dragDistance;
        } else {
            top -= dragDistance;
        }
        dragHelper.smoothSlideViewTo(surface, left, top);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        if (smooth) {
            dragHelper.smoothSlideViewTo(surface, getPaddingLeft(), getPaddingTop());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            int dx = getPaddingLeft() - surface.getLeft();
            int dy = getPaddingTop() - surface.getTop();
            surface.offsetLeftAndRight(dx);
            surface.offsetTopAndBottom(dy);
            onSurfaceMoved(dx, dy);
            invalidate();
        }
    }

    public Status getOpenStatus() {
        View surface = getSurfaceView();
        if (surface == null) {
            return Status.Close;
        }
        int left = surface.getLeft();
        int top = surface.getTop();
        if (left == getPaddingLeft() && top == getPaddingTop()) {
            return Status.Close;
        }
        if (left == getPaddingLeft() - dragDistance || left == getPaddingLeft() + dragDistance
                || top == getPaddingTop() - dragDistance || top == getPaddingTop() + dragDistance) {
            return Status.Open;
        }
        return Status.Middle;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && getCurrentBottomView() != null && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getCurrentBottomView() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottomPos) {
        super.onLayout(changed, left, top, right, bottomPos);
        View surface = getSurfaceView();
        View bottom = getCurrentBottomView();
        if (surface == null || bottom == null) {
            return;
        }
        boolean horizontal = dragEdge == DragEdge.Left || dragEdge == DragEdge.Right;
        dragDistance = horizontal ? bottom.getMeasuredWidth() : bottom.getMeasuredHeight();
        surface.offsetLeftAndRight(surfaceOffsetX);
        surface.offsetTopAndBottom(surfaceOffsetY);
        boolean layDown = showMode == ShowMode.LayDown;
        int l = surface.getLeft();
        int t = surface.getTop();
        int r = surface.getRight();
        int b = surface.getBottom();
        if (dragEdge == DragEdge.Left) {
            r = layDown ? getPaddingLeft() + dragDistance : surface.getLeft();
            l = r - dragDistance;
        } else if (dragEdge == DragEdge.Right) {
            l = layDown ? getMeasuredWidth() - getPaddingRight() - dragDistance : surface.getRight();
            r = l + dragDistance;
        } else if (dragEdge == DragEdge.Top) {
            b = layDown ? getPaddingTop() + dragDistance : surface.getTop();
            t = b - dragDistance;
        } else {
            t = layDown ? getMeasuredHeight() - getPaddingBottom() - dragDistance : surface.getBottom();
            b = t + dragDistance;
        }
        bottom.layout(l, t, r, b);
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private View getCurrentBottomView() {
        if (bottomView != null && bottomView.getParent() == this) {
            return bottomView;
        }
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private void onSurfaceMoved(int dx, int dy) {
        View surface = getSurfaceView();
        surfaceOffsetX = surface.getLeft() - getPaddingLeft();
        surfaceOffsetY = surface.getTop() - getPaddingTop();
        View bottom = getCurrentBottomView();
        if (showMode == ShowMode.PullOut && bottom != null) {
            bottom.offsetLeftAndRight(dx);
            bottom.offsetTopAndBottom(dy);
        }
        if (dx == 0 && dy == 0) {
            return;
        }
        boolean opening;
        if (dragEdge == DragEdge.Left) {
            opening = dx > 0;
        } else if (dragEdge == DragEdge.Right) {
            opening = dx < 0;
        } else if (dragEdge == DragEdge.Top) {
            opening = dy > 0;
        } else {
            opening = dy < 0;
        }
        dispatchSwipeEvent(opening);
    }

    private void dispatchSwipeEvent(boolean opening) {
        Status status = getOpenStatus();
        eventCounter++;
        boolean first = eventCounter == 1;
        for (SwipeListener l : swipeListeners) {
            if (first) {
                if (opening) {
                    l.onStartOpen(this);
                } else {
                    l.onStartClose(this);
                }
            }
            l.onUpdate(this, surfaceOffsetX, surfaceOffsetY);
        }
        if (status == Status.Close) {
            eventCounter = 0;
            for (SwipeListener l : swipeListeners) {
                l.onClose(this);
            }
        } else if (status == Status.Open) {
            eventCounter = 0;
            for (SwipeListener l : swipeListeners) {
                l.onOpen(this);
            }
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == getSurfaceView() && getCurrentBottomView() != null;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            openAtCapture = getOpenStatus() == Status.Open;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return dragEdge == DragEdge.Left || dragEdge == DragEdge.Right ? dragDistance : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return dragEdge == DragEdge.Top || dragEdge == DragEdge.Bottom ? dragDistance : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            if (dragEdge == DragEdge.Left) {
                return Math.max(getPaddingLeft(), Math.min(getPaddingLeft() + dragDistance, left));
            } else if (dragEdge == DragEdge.Right) {
                return Math.max(getPaddingLeft() - dragDistance, Math.min(getPaddingLeft(), left));
            }
            return getPaddingLeft();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (dragEdge == DragEdge.Top) {
                return Math.max(getPaddingTop(), Math.min(getPaddingTop() + dragDistance, top));
            } else if (dragEdge == DragEdge.Bottom) {
                return Math.max(getPaddingTop() - dragDistance, Math.min(getPaddingTop(), top));
            }
            return getPaddingTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onSurfaceMoved(dx, dy);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            for (SwipeListener l : swipeListeners) {
                l.onHandRelease(SwipeLayout.this, xvel, yvel);
            }
            // velocity and offset measured in the opening direction
            float velocity;
            int offset;
            if (dragEdge == DragEdge.Left) {
                velocity = xvel;
                offset = releasedChild.getLeft() - getPaddingLeft();
            } else if (dragEdge == DragEdge.Right) {
                velocity = -xvel;
                offset = getPaddingLeft() - releasedChild.getLeft();
            } else if (dragEdge == DragEdge.Top) {
                velocity = yvel;
                offset = releasedChild.getTop() - getPaddingTop();
            } else {
                velocity = -yvel;
                offset = getPaddingTop() - releasedChild.getTop();
            }
            float minVelocity = dragHelper.getMinVelocity();
            boolean open;
            if (velocity > minVelocity) {
                open = true;
            } else if (velocity < -minVelocity) {
                open = false;
            } else {
                // from open it closes once dragged a quarter of the way, from closed it opens after a quarter
                open = offset > dragDistance * (openAtCapture ? 0.75f : 0.25f);
            }
            if (open) {
                open();
            } else {
                close();
            }
        }
    }
}
