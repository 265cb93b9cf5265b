/*
 * Footer holder that takes its full-span layout from the base holder.
 */
package com.velsatia.app.adapters.view_holders;

public class StaggeredGridFullSpanPrivacyFooterViewHolder extends StaggeredGridFullSpanDummyViewHolder {
    protected StaggeredGridFullSpanPrivacyFooterViewHolder(){
        super(null);
    }
}
