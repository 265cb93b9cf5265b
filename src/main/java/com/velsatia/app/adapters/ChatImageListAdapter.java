/*
 * Supplies the header views for a sticky-header list of chat messages. Each header is an inflated
 * chat image whose height comes from the message's product. Two lists are used: items feeds
 * getItem and the image sizing, while dataList decides which positions are headers and is handed
 * to SectionsProvider for section indexes. Headers are created through createViewHolder and filled
 * through bindImage, which caches the bound position in a view tag.
 */
package com.velsatia.app.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsatia.app.R;
import com.velsatia.app.models.ChatMessage;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.sticky_scroll.SectionsProvider;
import com.velsatia.app.widgets.sticky_scroll.StickyHeadersAdapter;

import java.util.ArrayList;

public class ChatImageListAdapter implements StickyHeadersAdapter {

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header binding goes through the same sizing path as any image row, so a header's height
        // follows getImageHeight for that position.
        bindImage((ViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }

    Context context;
    LayoutInflater inflater;
    /**
     * items is indexed by getItem and getImageHeight, while dataList drives isHeaderPosition and
     * getHeaderId, so both must line up by position for a header to get the matching image.
     */
    ArrayList<ChatMessage> items;
    ArrayList<ChatMessage> dataList;

    public ChatImageListAdapter(Context context, ArrayList<ChatMessage> items, ArrayList<ChatMessage> dataList) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.dataList = dataList;
    }

    public ViewHolder createViewHolder(ViewGroup parent) {
        // Passing false for attachToRoot leaves attaching the view to the RecyclerView.
        View view = inflater.inflate(R.layout.chat_image, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public ArrayList<ChatMessage> getDataList() {
        return dataList;
    }

    @Override
    public Boolean isHeaderPosition(int position) {
        // A position past the end of dataList is never a header, and inside the list only a
        // message with hasProduct set is one.
        return dataList.size() > position ? (dataList.get(position).hasProduct) : false;
    }

    public void bindImage(ViewHolder holder, int position) {
        try {
            final ChatMessage chatMessage = (ChatMessage) getItem(position);
            Integer viewTagPos = null;
            try {
                // A tag that is not an Integer throws ClassCastException here, which counts as no
                // tag, so the view is sized again.
                viewTagPos = (Integer) holder.chatImageLayout.getTag();
            } catch (Exception ex) {
                viewTagPos = null;
            }

            // Only re-measure when the view is bound to a different position
            if (viewTagPos == null || viewTagPos != position) {
                holder.chatImageLayout.setTag(position);

                {
                    // A ChatMessage without a product gets the fallback height from getImageHeight,
                    // so the resize is applied before the tag can stop later binds from retrying it.
                    int imageHeight = getImageHeight(position);
                    holder.chatImage.getLayoutParams().height = imageHeight;
                    holder.chatImage.invalidate();

                    SectionsProvider sp = SectionsProvider.getInstance(getDataList());
                    ArrayList<?> sectionArr = sp.getSectionArr();
                    sectionArr.get(position);
                }
            }
        } catch (Exception ex) {
            // Any failure while binding is printed and swallowed, so the holder keeps whatever
            // height it had before.
            ex.printStackTrace();
        }
    }

    @Override
    public long getHeaderId(int position) {
        SectionsProvider sp = SectionsProvider.getInstance(dataList);
        // Positions in the same section return the same index, so they share one header id.
        return sp.getSectionIndex(position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView chatImage;
        public RelativeLayout chatImageLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            chatImage = (ImageView) itemView.findViewById(R.id.chatImage);
            chatImageLayout = (RelativeLayout) itemView.findViewById(R.id.chatImageLayout);
        }
    }


    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // An empty or null list, or an out-of-range position, yields a new ChatMessage instead of
        // null, so callers can cast and read fields without a null check.
        return items != null &&  items.size() > 0 &&  items.size() > position ? items.get(position) : new ChatMessage();
    }

    public int getImageHeight(int position) {
        ChatMessage chatMessage = (ChatMessage) getItem(position);
        if (chatMessage!=null && chatMessage.product!=null) {
            // The height is the product's medium height for one column, with 8dp converted to
            // pixels as the second argument.
            return chatMessage.product.mediumHeightForColumn(1f, Utils.dpToPx(8));
        }
        // 800 pixels is used when there is no product, for example for the empty ChatMessage that
        // getItem returns when the position is out of range.
        return 800;
    }
}
