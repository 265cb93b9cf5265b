/*
 * Collects the product tiles now visible in the picks archive grid for the base listener to record
 * as one impression snapshot. Each visible position outside headers and footers yields the
 * product, its tile and image bounds, and whether its image has loaded. An empty adapter returns
 * null, so nothing is recorded.
 */
package com.velsatia.app.personalize.listeners;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.velsatia.app.mothership.picks.ArchivePicsRecyclerAdapter;

import java.util.ArrayList;

public class ImpressionTrackerPicsAdapter extends ImpressionTrackerStaggeredGridScrollListener {


    public ImpressionTrackerPicsAdapter(ImpressionViewParent parent, int logFlag, String searchTerm, int src) {
        super(parent, logFlag, searchTerm, src);
    }

    @Override
    protected ArrayList<RawImpressionItem> collectItems(RecyclerView recyclerView) {
        ArrayList<RawImpressionItem> items = new ArrayList<>();

        try {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            ArchivePicsRecyclerAdapter adapter = (ArchivePicsRecyclerAdapter)recyclerView.getAdapter();

            if(adapter.getItemCount() <= 0) {
                items = null;
            }
            else {
                int[] firstVisibleItems = null;
                firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(firstVisibleItems);
                int[] lastVisibleItems = null;
                lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(lastVisibleItems);

                // The range spans the first two columns of the staggered grid, from the lowest
                // first-visible position to the highest last-visible one.
                int firstVisible = Math.min(firstVisibleItems[0], firstVisibleItems[1]);
                int lastVisible = Math.max(lastVisibleItems[0], lastVisibleItems[1]);

                for (int i = firstVisible; i <= lastVisible; ++i) {
                    // Valid rows run from headerCount to itemCount - footerCount - 1; with 2
                    // headers, 1 footer and 12 rows, that is positions 2 to 10.
                    if (i < adapter.headerCount || i > adapter.getItemCount() - adapter.footerCount - 1) {
                        // Ignore error rows and headers/footers.
                        continue;
                    }
                    {
                        final RawImpressionItem item = new RawImpressionItem();
                        // Adapter positions include headers, so subtracting headerCount gives the
                        // product index: with 2 headers, position 4 reads product 2.
                        item.model = adapter.getProductAt(i - adapter.headerCount);
                        if(item.model == null || item.model.getProductId() == null || item.model.getProductId().isEmpty()) {
                            // No PID! This is an error. Skip over this element and move on.
                            continue;
                        }

                        // A position reported as visible may have no bound holder yet; such tiles
                        // are skipped rather than recorded without bounds.
                        ArchivePicsRecyclerAdapter.ArchivePicsViewHolder holder = (ArchivePicsRecyclerAdapter.ArchivePicsViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if(holder == null) {
                            // Missing the view. Skip it.
                            continue;
                        }
                        item.top = holder.itemView.getTop();
                        item.bottom = holder.itemView.getBottom();
                        item.imgTop = holder.itemView.getTop() + holder.productImage.getTop();
                        item.imgBottom = holder.itemView.getTop() + holder.productImage.getBottom();
                        // A PID missing from the loaded map counts as not loaded instead of
                        // unboxing null.
                        item.imageLoaded = adapter.getHmTrackImageLoaded().containsKey(item.model.getProductId()) && adapter.getHmTrackImageLoaded().get(item.model.getProductId());
                        items.add(item);
                    }
                }
            }

        } catch(Exception ex) {
            // A failed cast or lookup stops the loop, and whatever was collected before it is
            // still returned.
            ex.printStackTrace();
        }

        return items;
    }
}
