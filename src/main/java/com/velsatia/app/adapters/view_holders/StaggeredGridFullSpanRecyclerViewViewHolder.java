/*
 * Full-span holder that hands a given adapter to the nested RecyclerView stored in its
 * recyclerView field.
 */
package com.velsatia.app.adapters.view_holders;

import android.support.v7.widget.RecyclerView;

public class StaggeredGridFullSpanRecyclerViewViewHolder extends StaggeredGridFullSpanDummyViewHolder {

    RecyclerView recyclerView;

    public void setAdapter(RecyclerView.Adapter adapter){
        recyclerView.setAdapter(adapter);
    }

    protected StaggeredGridFullSpanRecyclerViewViewHolder(){
        super(null);
    }
}
