/*
 * The contract the sticky header code needs from an adapter: a header id per position, creating
 * and binding header holders, whether a position is a header, and the message list that sections
 * are built from.
 */
package com.velsatia.app.widgets.sticky_scroll;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velsatia.app.models.ChatMessage;

import java.util.ArrayList;

public interface StickyHeadersAdapter<T extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void bindHeaderViewHolder(T viewHolder, int position);

    Boolean isHeaderPosition(int position);

    ArrayList<ChatMessage>  getDataList();
}
