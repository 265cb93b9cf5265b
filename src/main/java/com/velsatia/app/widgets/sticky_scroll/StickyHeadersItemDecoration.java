/*
 * Paints a header, taken from HeaderStore, above the first visible item of each section, and loads
 * the section's product image into it on every draw pass. When headers are sticky, the first child
 * also gets a header held near the top. A header that the next section's header would overlap is
 * pushed up by it. An observer registered on the item adapter forwards inserts and changes to the
 * store so that its cached flags and views are rebuilt.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.R;
import com.velsatia.app.models.ChatMessage;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;

/**
 * Draws section headers taken from HeaderStore. Depending on DrawOrder, onDraw or onDrawOver does
 * the drawing.
 */
public class StickyHeadersItemDecoration extends RecyclerView.ItemDecoration {
    private HeaderStore headerStore;
    private DrawOrder drawOrder;
    private final HeaderDataObserver dataObserver;
    private final Fragment fragment;

    public HeaderStore getHeaderStore() {
        return headerStore;
    }

    public StickyHeadersItemDecoration(Fragment fragment, HeaderStore headerStore, boolean stableIds, DrawOrder drawOrder) {
        this.drawOrder = drawOrder;
        this.headerStore = headerStore;
        this.fragment = fragment;
        dataObserver = new HeaderDataObserver();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawOrder == DrawOrder.UnderItems) {
            drawHeaders(c, parent, state);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawOrder == DrawOrder.OverItems) {
            drawHeaders(c, parent, state);
        }
    }

    private void drawHeaders(Canvas c, RecyclerView parent, RecyclerView.State state) {

        HomerLogger.e("image_refresh:drawHeaders Called");
        int childCount = parent.getChildCount();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        Float previousHeaderTop = null;

        // Walks the children from last to first, so previousHeaderTop holds the header just below
        // the current one when the overlap check runs.
        for (int layoutPos = childCount - 1; layoutPos >= 0; layoutPos--) {
            View child = parent.getChildAt(layoutPos);
            int itemPosition = parent.getChildAdapterPosition(child);
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

            // Children for which layoutParams.isItemRemoved() is true get no header.
            if (!layoutParams.isItemRemoved()) {

                float translationY = ViewCompat.getTranslationY(child);

                // A header is drawn for the first child when headers are sticky, and otherwise
                // only for items that start a section.
                if (((layoutPos == 0) && headerStore.isSticky()) || headerStore.isFirstInSection(holder)) {

                    View header = headerStore.getHeaderView(holder);
                    if (header != null && header.getVisibility() == View.VISIBLE) {
                        int headerHeight = headerStore.getHeaderHeight(holder);

                        // The 50 dp term moves every header down by that amount from the item's
                        // decorated top.
                        float top = translationY + getHeaderTop(child, layoutManager) + Utils.dpToPx(50);
                        // Keeps this header's bottom at or above the top of the header below. With
                        // a height of 100, a computed top of 80 and the header below at 150, 180
                        // exceeds 150, so this header is drawn at 50.
                        if (headerStore.isSticky() && previousHeaderTop != null && previousHeaderTop < headerHeight + top) {
                            top = previousHeaderTop - headerHeight;
                        }
                        previousHeaderTop = top;

                        // save and restore keep each header's translation from leaking into the
                        // next header or into later drawing.
                        c.save();
                        c.translate(0, top);

                        //destroy the previous drawing cache of the view
                        View view = header.findViewById(R.id.chatImage);
                        // Drops the cached bitmap so the image view repaints with whatever is
                        // loaded next.
                        view.destroyDrawingCache();
                        //invalidate the view
                        view.invalidate();


                        ImageView chatImageView = (ImageView) header.findViewById(R.id.chatImage);
                        // getMessageAt gives the message that opens the section holding
                        // itemPosition, so the header shows that section's product.
                        ChatMessage message = SectionsProvider.getInstance(headerStore.getStickyAdapter().getDataList()).getMessageAt(itemPosition);
                        Section section = SectionsProvider.getInstance(headerStore.getStickyAdapter().getDataList()).getSectionAt(itemPosition);

                        // A missing message, product or section clears the image and paints the
                        // view white instead of loading anything.
                        if (message == null || (message.product == null) || section == null) {
                            Crashlytics.log("chat message was found null + item position ==" + itemPosition);
                            chatImageView.setImageResource(0);
                            chatImageView.setBackgroundColor(Color.WHITE);
                        } else {
                            // Requested on every draw pass for every header drawn.
                            GlideUtils.loadStickyScrollImage(fragment, message.product, chatImageView, true, parent, section);
                            HomerLogger.e("image_refresh:drawHeaders glide callMade");
                        }
                        header.draw(c);
                        c.restore();
                    }
                }
            }
        }
    }


    public void registerDataObserver(RecyclerView.Adapter adapter) {
        // Without this registration the store never sees inserts or changes and keeps stale flags.
        adapter.registerAdapterDataObserver(dataObserver);
    }

    /**
     * When sticky, a negative value from layoutManager.getDecoratedTop(child) is clamped to 0.
     */
    public float getHeaderTop(View child, RecyclerView.LayoutManager layoutManager) {
        return headerStore.isSticky() && layoutManager.getDecoratedTop(child) < 0
                ? 0 : layoutManager.getDecoratedTop(child);
    }

    /**
     * Only the insert and change callbacks reach HeaderStore. The other callbacks leave its caches
     * untouched.
     */
    private class HeaderDataObserver extends RecyclerView.AdapterDataObserver {

        public HeaderDataObserver() {
        }

        @Override
        public void onChanged() {
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            headerStore.insertItems(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            headerStore.updateRange(positionStart, itemCount);
        }
    }
}
