/*
 * Wraps SwipeLayout so that swipe handling can be switched off and so that multi-touch gestures go
 * to the children instead of being taken as swipes. It records the last disallow-intercept
 * request, so dispatchTouchEvent can briefly lift that request during multi-pointer events.
 * Exceptions during dispatch are caught and the event is reported as unhandled.
 */
package com.velsatia.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.daimajia.swipe.SwipeLayout;

public class HackySwipeLayout extends SwipeLayout {

    /**
     * Starts as true, so the layout behaves like a plain SwipeLayout until a caller disables
     * interception.
     */
    private boolean shouldInterceptTouchEvent = true;

    public void setmBoolShouldInterceptTouchEvent(boolean boolShouldInterceptTouchEvent) {
        if(this.shouldInterceptTouchEvent!=boolShouldInterceptTouchEvent)
            this.shouldInterceptTouchEvent = boolShouldInterceptTouchEvent;
    }

    public HackySwipeLayout(Context context) {
        super(context);
    }

    public HackySwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackySwipeLayout(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    /**
     * Mirrors the last value passed to requestDisallowInterceptTouchEvent. dispatchTouchEvent
     * reads it to decide whether to lift and restore the request.
     */
    private boolean disallowIntercept=false;

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
        // The superclass also forwards the request up to the parent views, so lifting or restoring
        // it affects the whole ancestor chain.
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * SwipeLayout may intercept only while one pointer is down and interception is enabled.
     * Returning false otherwise lets the children receive every pinch or multi-finger event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // multi-touch events or disabled interception are left to the children

        if(event.getPointerCount()<=1 && shouldInterceptTouchEvent)
            return super.onInterceptTouchEvent(event);
        else
            return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // During multi-touch with a disallow request active, the request is cleared for this
            // one dispatch and then set back to true. Single-pointer events pass straight through.
            if(ev.getPointerCount()>1 && disallowIntercept)
            {
                // temporarily lift the disallow flag while dispatching a multi-touch event
                requestDisallowInterceptTouchEvent(false);
                boolean handled = super.dispatchTouchEvent(ev);
                requestDisallowInterceptTouchEvent(true);
                return handled;
            }
            else
                return super.dispatchTouchEvent(ev);

        } catch (Exception e) {
            // Any exception thrown while dispatching is printed and swallowed, and false reports
            // the event as not handled.
            e.printStackTrace();
            return false;
        }
    }
}
