/*
 * Shows a list of suggestion tiles, each row a title plus an image loaded through GlideUtils, and
 * reports taps to a click listener. The list passed in is stored as given, so counts and binds
 * read its current contents.
 */
package com.velsatia.app.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.parsers.SuggestionTileParser;
import com.velsatia.app.utilities.Glide.GlideUtils;

import java.util.ArrayList;

public class SuggestionTileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied; the click callback hands this same list back.
     */
    private final ArrayList<SuggestionTileParser> tiles;
    private final SuggestionTileClickListener clickListener;
    private final Activity activity;

    public SuggestionTileAdapter(Activity activity, ArrayList<SuggestionTileParser> tiles,
                                 SuggestionTileClickListener clickListener) {
        this.tiles = tiles;
        this.activity = activity;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {

        // Inflates through the activity when one is given, otherwise through the parent's context,
        // so a null activity still yields rows.
        View view = (activity!=null?LayoutInflater.from(activity).
                inflate(R.layout.layout_suggestion_tile_row, parent, false):
                LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_suggestion_tile_row,
                        parent, false));

        return new SuggestionTileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionTileViewHolder itemViewHolder = (SuggestionTileViewHolder) holder;
        itemViewHolder.titleView.setText(tiles.get(position).getTitle());
        GlideUtils.loadSuggestionTile(activity, tiles.get(position), itemViewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        return tiles.size();
    }

    /**
     * Receives the tapped row's adapter position together with the whole tile list, so the
     * receiver looks up the tile itself.
     */
    public interface SuggestionTileClickListener {
        void onSuggestionTileClicked(int position, ArrayList<SuggestionTileParser> tilesList);
    }

    class SuggestionTileViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView titleView;

        public SuggestionTileViewHolder(final View itemView) {
            super(itemView);
            // Set once per holder; it reads getAdapterPosition at tap time, so a recycled row
            // reports the position it currently holds.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onSuggestionTileClicked(getAdapterPosition(), tiles);
                }
            });

            titleView = (TextView) itemView.findViewById(R.id.ehv_tv_name);
            imageView = (ImageView) itemView.findViewById(R.id.ehv_iv_Image);
        }
    }

}
