/*
 * Supplies the sticky section headers for the address book list. For each position it maps the
 * item's section to a title and uses that title's hash as the header id, so neighbouring items
 * with the same title share one header. It reads from the item list given to its constructor, and
 * the activity builds a new instance whenever the list data changes.
 */
package com.velsatia.app.address_book;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter;
import com.velsatia.app.R;

import java.util.List;

public class AddressBookHeaderAdapter implements StickyHeadersAdapter {
    private final List<AddressBookRecyclerAdapter.AddressBookListItem> items;

    public AddressBookHeaderAdapter(List<AddressBookRecyclerAdapter.AddressBookListItem> items) {
        // The list reference is stored as given, so its positions must match the RecyclerView
        // adapter's positions.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        bindHeaderViewHolder((ViewHolder)viewholder, position);
    }

    public ViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_book_act_lay_list_head, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        public ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
        }
    }

    public void bindHeaderViewHolder(ViewHolder viewholder, int position) {
        String title = getSectionTitle(position);
        viewholder.titleView.setText(title);
    }

    @Override
    public long getHeaderId(int position) {
        // Equal titles give equal ids: for example, every item in a section above 2 whose model is
        // not an app user gets the id of "Invite".
        return getSectionTitle(position).hashCode();
    }

    private String getSectionTitle(int i) {
        String title;
        switch (items.get(i).getSection()) {
            case 0:
                title = "Recent Contacts";
                break;
            case 1:
                title = "Team Velvet Lounge";
                break;
            case 2:
                title = "Favorites";
                break;
            default:
                // Sections above 2 split on the model's app-user flag, so their items need a
                // non-null model.
                boolean isVelsaTia = items.get(i).getModel().isVelsaTiaUser();
                title = isVelsaTia ? "On Velvet Lounge" : "Invite";
                break;
        }
        return title;
    }
}
