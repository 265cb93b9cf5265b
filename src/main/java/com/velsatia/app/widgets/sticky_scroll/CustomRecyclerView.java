/*
 * A RecyclerView whose only addition is public access to its protected scroll-offset computations.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * RecyclerView returns 0 here when no layout manager is attached or it cannot scroll on that
     * axis.
     */
    public int getHorizontalOffset(){
        return super.computeHorizontalScrollOffset();
    }

    public int getVerticleOffset(){
        return super.computeVerticalScrollOffset();
    }
}
