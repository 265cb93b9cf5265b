/*
 * Base holder that makes its item span every column of a StaggeredGridLayoutManager. It reuses the
 * item's layout params when they already have the staggered-grid type. A null or wrong-typed value
 * is replaced with fresh params, which are then marked full span.
 */
package com.velsatia.app.adapters.view_holders;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public class StaggeredGridFullSpanDummyViewHolder extends RecyclerView.ViewHolder {

    public StaggeredGridFullSpanDummyViewHolder (View v){
        super(v);
        v.invalidate();
        v.requestLayout();
        StaggeredGridLayoutManager.LayoutParams swsLblp = null;
        try{
            swsLblp = (StaggeredGridLayoutManager.LayoutParams)v.getLayoutParams();
        }catch (ClassCastException e){ //layoutParams not compatible
            swsLblp = null;
        }

        if (swsLblp==null){ //layoutParams not compatible
            // The ClassCastException path and a null value both reach this point, so the view
            // always gets staggered-grid params.
            swsLblp = new StaggeredGridLayoutManager.LayoutParams(2, 1);
        }
           /*
            * Setting the Layout params as fullSpan here
         */
        swsLblp.setFullSpan(true);
        v.setLayoutParams(swsLblp);
    }
}
