/*
 * Collects the product tiles now visible in the buy-now archive grid so the base listener can
 * record them as one impression snapshot. For each visible adapter position that is not a header
 * or footer, it pairs the product model with the tile and image bounds and with whether that
 * product's image has loaded. It returns null when the adapter has no rows, so no snapshot is
 * recorded.
 */
package com.velsatia.app.personalize.listeners;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.mothership.buys.ArchiveBuysRecyclerAdapter;

import java.util.ArrayList;

public class ImpressionTrackerBuysAdapter extends ImpressionTrackerStaggeredGridScrollListener {


    public ImpressionTrackerBuysAdapter(ImpressionViewParent parent, int logFlag, String searchTerm, int src) {
        super(parent, logFlag, searchTerm, src);
    }

    @Override
    protected ArrayList<RawImpressionItem> collectItems(RecyclerView recyclerView) {
        ArrayList<RawImpressionItem> items = new ArrayList<>();

        try {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            ArchiveBuysRecyclerAdapter adapter = (ArchiveBuysRecyclerAdapter)recyclerView.getAdapter();

            if(adapter.getItemCount() <= 0) {
                items = null;
            }
            else {
                int[] firstVisibleItems = null;
                // Each array has one entry per span. Only the first two spans are read, so the
                // range runs from the smaller first position to the larger last position of those
                // two columns.
                firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                int[] lastVisibleItems = null;
                lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(lastVisibleItems);

                int firstVisible = Math.min(firstVisibleItems[0], firstVisibleItems[1]);
                int lastVisible = Math.max(lastVisibleItems[0], lastVisibleItems[1]);

                for (int i = firstVisible; i <= lastVisible; ++i) {
                    // Example: with headerCount 1, footerCount 1 and 10 rows, positions 1 to 8 are
                    // kept, and position 3 reads buy-now entry 2.
                    if (i < adapter.headerCount || i > adapter.getItemCount() - adapter.footerCount - 1) {
                        // Ignore error rows and headers/footers.
                        continue;
                    }
                    {
                        final RawImpressionItem item = new RawImpressionItem();
                        ModelBuyNowDetails buyNowDetails = adapter.getBuyNowDetails(i - adapter.headerCount);
                        if(buyNowDetails == null) {
                            // Element was somehow missing. Skip to the next one.
                            continue;
                        }

                        item.model = buyNowDetails.getmMProdcutDetails();
                        if(item.model == null || item.model.getProductId() == null || item.model.getProductId().isEmpty()) {
                            // No PID! This is an error. Skip over this element and move on.
                            continue;
                        }

                        ArchiveBuysRecyclerAdapter.ArchiveBuysViewHolder holder = (ArchiveBuysRecyclerAdapter.ArchiveBuysViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if(holder == null) {
                            // Missing the view. Skip it.
                            continue;
                        }
                        item.top = holder.itemView.getTop();
                        item.bottom = holder.itemView.getBottom();
                        // Adds the tile's top to the image's offsets so the image bounds can be
                        // compared with the tile bounds.
                        item.imgTop = holder.itemView.getTop() + holder.productImage.getTop();
                        item.imgBottom = holder.itemView.getTop() + holder.productImage.getBottom();
                        // True only when the loaded map has this PID mapped to true; the
                        // containsKey check avoids unboxing a null for a product with no entry.
                        item.imageLoaded = adapter.getHmTrackImageLoaded().containsKey(item.model.getProductId()) && adapter.getHmTrackImageLoaded().get(item.model.getProductId());
                        items.add(item);
                    }
                }
            }

        } catch(Exception ex) {
            // Any failure, such as a different layout manager or adapter, ends collection and
            // returns the items gathered so far.
            ex.printStackTrace();
        }

        return items;
    }
}
