/*
 * Collects the visible rows of the product listing grid for the base listener's impression
 * snapshot, including the full-width hero product above the list. Positions below
 * getErrorPosMaxExclusive and footer rows are skipped. Positions below getHeroPosMaxExclusive are
 * read from the adapter's single hero and its holder, and the rest map to listing products. An
 * adapter with no rows yields null, so nothing is recorded, and any exception returns what was
 * collected so far.
 */
package com.velsatia.app.personalize.listeners;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanHeroViewHolder;

import java.util.ArrayList;

public class ImpressionTrackerProductListingAdapter extends ImpressionTrackerStaggeredGridScrollListener {


    public ImpressionTrackerProductListingAdapter(ImpressionViewParent parent, int logFlag, String searchTerm, int src) {
        super(parent, logFlag, searchTerm, src);
    }

    @Override
    protected ArrayList<RawImpressionItem> collectItems(RecyclerView recyclerView) {
        ArrayList<RawImpressionItem> items = new ArrayList<>();

        try {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter)recyclerView.getAdapter();

            if(adapter.getItemCount() <= 0) {
                items = null;
            }
            else {
                int[] firstVisibleItems = null;
                firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                int[] lastVisibleItems = null;
                lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(lastVisibleItems);

                // Only the first two spans are compared, giving the lowest first-visible and
                // highest last-visible position across them.
                int firstVisible = Math.min(firstVisibleItems[0], firstVisibleItems[1]);
                int lastVisible = Math.max(lastVisibleItems[0], lastVisibleItems[1]);

                for (int i = firstVisible; i <= lastVisible; ++i) {
                    // Here the lower bound is the end of the error rows rather than a header
                    // count, so a hero row after the error rows is kept.
                    if (i < adapter.getErrorPosMaxExclusive() || i > adapter.getItemCount() - adapter.footerCount - 1) {
                        // Ignore error rows and headers/footers.
                        continue;
                    }
                    {
                        final RawImpressionItem item = new RawImpressionItem();

                        // Hero rows skip the PID check and the position lookup; the adapter's one
                        // hero holder supplies the bounds and its own imageLoaded flag.
                        if (i < adapter.getHeroPosMaxExclusive()) {
                            item.model = adapter.getHero();

                            StaggeredGridFullSpanHeroViewHolder heroViewHolder = adapter.getHeroViewHolder();
                            item.top = heroViewHolder.itemView.getTop();
                            item.bottom = heroViewHolder.itemView.getBottom();
                            item.imgTop = heroViewHolder.itemView.getTop() + heroViewHolder.headerImage.getTop();
                            item.imgBottom = heroViewHolder.itemView.getTop() + heroViewHolder.headerImage.getBottom();
                            item.imageLoaded = heroViewHolder.imageLoaded;
                        } else {
                            // Product indices start after the hero rows: with
                            // getErrorPosMaxExclusive 0 and getHeroPosMaxExclusive 1, position 0
                            // is the hero and position 3 reads product 2.
                            item.model = adapter.getProduct(i - adapter.getHeroPosMaxExclusive());
                            if (item.model == null || item.model.getProductId() == null || item.model.getProductId().isEmpty()) {
                                // No PID! This is an error. Skip over this element and move on.
                                continue;
                            }

                            // A visible position can lack a bound holder; such rows are skipped.
                            ProductListingRecyclerAdapter.ProductListingViewHolder holder = (ProductListingRecyclerAdapter.ProductListingViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                            if (holder == null) {
                                // Missing the view. Skip it.
                                continue;
                            }
                            item.top = holder.itemView.getTop();
                            item.bottom = holder.itemView.getBottom();
                            item.imgTop = holder.itemView.getTop() + holder.productImage.getTop();
                            item.imgBottom = holder.itemView.getTop() + holder.productImage.getBottom();
                            // A PID absent from the loaded map counts as not loaded.
                            item.imageLoaded = adapter.getHmTrackImageLoaded().containsKey(item.model.getProductId()) && adapter.getHmTrackImageLoaded().get(item.model.getProductId());
                        }
                        items.add(item);
                    }
                }
            }

        } catch(Exception ex) {
            // A null hero holder or a failed cast also ends up here.
            ex.printStackTrace();
        }

        return items;
    }
}
