/*
 * Builds and shows an Android RecyclerView list of address book entries, mixing plain contacts,
 * favorites and recent chat partners, with a text filter over them. AddressBookImage.create turns
 * the raw lists into list items and lookup tables, and the adapter takes those tables over by
 * reference, either in its constructor or later through setAddressBookImage. onBindViewHolder
 * draws each row from its item and from the per-contact groups, loading pictures through Glide or
 * a contact image task that is cancelled whenever the view is rebound. AddressBookFilter narrows
 * the shown list by word-prefix matching against a snapshot of the unfiltered items, and all list
 * swaps happen under one shared lock.
 */
package com.velsatia.app.address_book;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.velsatia.app.R;
import com.velsatia.app.models.ChatUserModel;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CircularImageView;
import com.velsatia.app.widgets.TextViewTypeFaced;
import com.velsatia.app.widgets.ViewHolderClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class AddressBookRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Guards items, originalItems and the maps, because Android's Filter runs performFiltering on
     * a worker thread while binding and publishing happen on the UI thread.
     */
    private final Object      lock;
    /**
     * Created lazily by getFilter; setAddressBookImage resets its query fields so that a new data
     * set is never narrowed by an old query.
     */
    private       AddressBookFilter filter;
    private final ViewHolderClickListener clickListener;
    private final Context context;

    // The items of the list after the filtering and sorting.
    private       ArrayList<AddressBookListItem> items;
    // The unfiltered items.
    private       ArrayList<AddressBookListItem> originalItems;

    /**
     * Keyed by contact lookup code; binding reads it to mark a contact as a VelsaTia user when any
     * of its rows is one.
     */
    private       HashMap<String, GroupedContactHashObject> groupedContacts;
    /**
     * Maps each mobile number to the lookup code of the contact that owns it; addRecent uses it to
     * attach recent chats to known contacts.
     */
    private       HashMap<String, String>                   mobileToLookup;
    /**
     * Keyed by mobile number; addRecent checks it before the contact maps.
     */
    private       HashMap<String, SweetTalkersModel>        sweetTalkers;
    private final int                                       layoutResId;
    /**
     * When false, getItemCount adds one trailing position that has no item, and that row is bound
     * blank; it is set from the showFavorites flag.
     */
    private       boolean                                   footerHidden;

    /**
     * Instantiates a new Address book list adapter
     *
     * @param context          the context to use for inflating views
     * @param layoutRsrc       the layout rsrc id of the view item
     * @param clickListener    the OnItemClicked listener
     * @param showFavorites    if it should show favorite items with the recent list
     * @param addressBookImage an address book image containing all items and the metadata info to be loaded into the list
     */
    public AddressBookRecyclerAdapter(Context context, int layoutRsrc, final ViewHolderClickListener clickListener, boolean showFavorites, AddressBookImage addressBookImage) {
        lock = new Object();
        this.context = context;
        layoutResId = layoutRsrc;

        // A null image still yields empty maps and an empty list, so clear, binding and filtering
        // need no null checks.
        if(addressBookImage == null) {
            groupedContacts = new HashMap<>();
            mobileToLookup = new HashMap<>();
            sweetTalkers = new HashMap<>();
            items = new ArrayList<>();
        } else {
            // The image's collections are assigned by reference, so a later sort on the image
            // reorders this adapter's list too.
            groupedContacts = addressBookImage.groupedContacts;
            mobileToLookup = addressBookImage.mobileToLookup;
            sweetTalkers = addressBookImage.sweetTalkers;
            items = addressBookImage.items;
        }

        this.clickListener = clickListener;
        // Showing favorites hides the extra trailing row; passing false adds it.
        footerHidden = showFavorites;
    }

    /**
     * Instantiates a new Address book list adapter
     *
     * @param context       the context to use for inflating views
     * @param clickListener the OnItemClicked listener
     */
    public AddressBookRecyclerAdapter(Context context, final ViewHolderClickListener clickListener) {
        // Uses the default list cell layout with the footer row hidden and no data.
        this(context, R.layout.address_book_act_lay_list_cell, clickListener, true);
    }

    /**
     * Instantiates a new Address book list adapter
     *
     * @param context       the context to use for inflating views
     * @param layoutRsrc    the layout rsrc id of the view item
     * @param clickListener the OnItemClicked listener
     * @param showFavorites if it should show favorite items with the recent list
     */
    public AddressBookRecyclerAdapter(Context context, int layoutRsrc, final ViewHolderClickListener clickListener, boolean showFavorites) {
        this(context, layoutRsrc, clickListener, showFavorites, null);
    }

    /**
     * Gets a grouped contact.
     *
     * @param lookup the lookup code of the contact
     * @return a hash table of contact rows of a single user
     */
    public GroupedContactHashObject getGroupedContact(String lookup) {
        // Returns null when no contact row with that lookup code was added.
        return groupedContacts.get(lookup);
    }

    /**
     * One filter is reused so that its previousQuery carries over between typed queries and can
     * narrow incrementally.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new AddressBookFilter();
        }
        return filter;
    }

    /**
     * Get all items of the filtered list
     * @return the current list
     */
    public List<AddressBookListItem> getAll() {
        // Returns the live, possibly filtered list, not the unfiltered snapshot.
        return items;
    }

    @Override
    public long getItemId(int position) {
        // AddressBookListItem does not override hashCode, so ids follow object identity of the
        // item.
        return getItem(position).hashCode();
    }

    /**
     * Clears the adapter
     */
    public void clear() {
        synchronized (lock) {
            // Once a filter snapshot exists, that is the list later filtering reads, so it is
            // emptied along with the displayed items.
            if (originalItems != null) {
                originalItems.clear();
            }
            items.clear();
            groupedContacts.clear();
            mobileToLookup.clear();
            sweetTalkers.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Get an item of the filtered list at the given position
     * @param pos the position
     * @return the list item
     */
    public AddressBookListItem getItem(int pos) {
        synchronized (lock) {
            // The highest valid index excludes the footer: with 5 items and the footer shown, the
            // count is 6, indices 0 to 4 return items and index 5 returns null.
            return (pos < 0 || pos >= getItemCount() - (footerHidden ? 0 : 1)) ? null : items.get(pos);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type inflates the same layout given at construction.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        return new AddressBookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates AddressBookViewHolder.
        AddressBookViewHolder ho = (AddressBookViewHolder) holder;
        AddressBookListItem item = getItem(position);
        // A null item is the footer position; any pending image load is cancelled so a recycled
        // view does not receive a late picture.
        if(item == null) {
            ho.initialsText.setText("");
            ho.nameText.setText("");
            if(ho.imageTask != null) {
                ho.imageTask.cancel(true);
                ho.imageTask = null;
            }
            if(ho.glideTarget != null) {
                Glide.clear(ho.glideTarget);
                ho.glideTarget = null;
            }
            ho.ringLayout.setBackground(null);
            ho.userImage.setImageDrawable(null);
        } else if (item.getSection() == 1 || (item.getSection() == 0 && item.isRecentTalker())) {
            SweetTalkersModel model = item.getStModel();
            ho.initialsText.setText("");
            ho.nameText.setText(model.getContactName());
            ho.nameText.setTextColor(context.getResources().getColor(R.color.color_light_orange));
            ho.ringLayout.setBackgroundResource(R.drawable.ring_sc_user);
            // The contact image task is cancelled before Glide takes over the view, so the old
            // task cannot overwrite the Glide image.
            if(ho.imageTask != null) {
                ho.imageTask.cancel(true);
                ho.imageTask = null;
            }
            // The returned target is kept so a later bind of this holder can clear the request.
            ho.glideTarget = Glide.with(context)
                    .load(model.getImageUrl())
                    .dontAnimate()
                    .placeholder(null)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(ho.userImage);
        } else {
            AddressBookModel model = item.getModel();
            // A contact may have several numbers. When its group is known, the ring marks a
            // VelsaTia user if any of those rows is one, not just this row.
            boolean isVelsaTiaUser = model.isVelsaTiaUser();
            if(model.getLookup() != null) {
                GroupedContactHashObject contactRows = groupedContacts.get(model.getLookup());
                if (contactRows != null) {
                    isVelsaTiaUser = contactRows.getVelsaTiaNumbers() > 0;
                }
            }
            // The badge letter is the uppercased first character, or '#' for a null name or a
            // non-letter: "anna" gives 'A', "9 Lives" gives '#'.
            char initial = model.getContactName() == null ? '#' : model.getContactName().toUpperCase().charAt(0);
            if(!Character.isLetter(initial)) {
                initial = '#';
            }
            ho.initialsText.setText(String.valueOf(initial));
            // The badge layout shows only the first word of the name: "Anna Maria Lopez" is shown
            // as "Anna".
            if(layoutResId == R.layout.user_badge_layout && model.getContactName() != null && model.getContactName().contains(" ")) {
                ho.nameText.setText(model.getContactName().substring(0, model.getContactName().indexOf(' ')));
            } else {
                ho.nameText.setText(model.getContactName());
            }
            ho.nameText.setTextColor(context.getResources().getColor(R.color.color_dark_grey_text));
            // A recycled holder may still own a Glide request from a sweet-talker row; clearing it
            // stops that image landing on this contact.
            if(ho.glideTarget != null) {
                Glide.clear(ho.glideTarget);
                ho.glideTarget = null;
            }
            // The previous task is cancelled here and replaced a few lines below by a new task for
            // this contact.
            if(ho.imageTask != null) {
                ho.imageTask.cancel(true);
            }
            if(isVelsaTiaUser) {
                ho.ringLayout.setBackgroundResource(R.drawable.ring_sc_user);
            } else {
                ho.ringLayout.setBackgroundResource(R.drawable.ring_non_sc_user);
            }
            // The old picture is removed so it does not show while the new task is still loading.
            ho.userImage.setImageDrawable(null);
            ho.imageTask = new Utils.GetContactImageTask(ho.userImage, ho.initialsText, context);
            // The task receives mobile, name and lookup code in that order.
            String[] args = new String[3];
            args[0] = model.getMobile();
            args[1] = model.getContactName();
            args[2] = model.getLookup();
            ho.imageTask.start(args, false);
        }
    }

    @Override
    public int getItemCount() {
        // The extra position is the footer row, present only while footerHidden is false.
        return items.size() + (footerHidden ? 0 : 1);
    }

    /**
     * Replaces the adapter content with the given address book image and resets the filter state
     *
     * @param addressBookImage the address book image to load, or null to empty the list
     */
    public void setAddressBookImage(AddressBookImage addressBookImage) {
        // Swapping under the lock keeps the filter thread from snapshotting a half-replaced data
        // set.
        synchronized (lock) {
            if(addressBookImage == null) {
                groupedContacts = new HashMap<>();
                mobileToLookup = new HashMap<>();
                sweetTalkers = new HashMap<>();
                items = new ArrayList<>();
            } else {
                groupedContacts = addressBookImage.groupedContacts;
                mobileToLookup = addressBookImage.mobileToLookup;
                sweetTalkers = addressBookImage.sweetTalkers;
                items = addressBookImage.items;
                // The footer flag only changes when an image is given; a null image keeps the
                // current setting.
                footerHidden = addressBookImage.showFavorites;
            }
            // Dropping the snapshot makes the next filtering pass snapshot the new items, and
            // clearing the queries stops that pass narrowing from results of the old data.
            originalItems = null;
            if (filter != null) {
                filter.currentQuery = null;
                filter.previousQuery = null;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views together with the image loads in flight, so a rebind can cancel them.
     */
    private class AddressBookViewHolder extends RecyclerView.ViewHolder {
        final CircularImageView userImage;
        final TextViewTypeFaced         initialsText;
        final TextViewTypeFaced         nameText;
        final RelativeLayout            ringLayout;
        Utils.GetContactImageTask       imageTask;
        Target                          glideTarget;

        public AddressBookViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the adapter position, which RecyclerView reports as NO_POSITION (-1)
                    // while the item's position is not yet known.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            userImage = (CircularImageView) v.findViewById(R.id.user_image);
            initialsText = (TextViewTypeFaced) v.findViewById(R.id.user_image_text);
            nameText = (TextViewTypeFaced) v.findViewById(R.id.address_book_lc_name);
            ringLayout = (RelativeLayout) v.findViewById(R.id.user_image_rl);
            imageTask = null;
            glideTarget = null;
        }
    }

    // region Filter Class

    private class AddressBookFilter extends Filter {
        /**
         * previousQuery is the last published query, lowercased, or null for an empty one; a new
         * query that extends it searches only the current results.
         */
        private String previousQuery;
        private String currentQuery;

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filtering pass copies the full list; from then on that copy is the source
            // for any query that cannot narrow.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // An empty or null query restores a copy of the full snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<AddressBookListItem> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Lowercasing matches the lowercased toString of each item, making the search
                // case-insensitive.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<AddressBookListItem> values;
                synchronized (lock) {
                    // Typing "an" then "ann" searches only the "an" results; switching from "ann"
                    // to "bo" starts again from the full snapshot.
                    values = (previousQuery == null || !prefixString.startsWith(previousQuery)) ?
                            new ArrayList<>(originalItems) : new ArrayList<>(items);
                }

                final int count = values.size();
                final ArrayList<AddressBookListItem> newValues = new ArrayList<>();

                // Splits on single spaces, so "anna lo" becomes the two prefixes "anna" and "lo".
                String[] prefixes = prefixString.split(" ");
                int prefixesSize = prefixes.length;

                for (int i = 0; i < count; i++) {
                    AddressBookListItem value = values.get(i);
                    String valueText = value.toString().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        boolean remainingMatched = false;
                        String[] words = valueText.split(" ");
                        // Matched words are removed from this set, so one word cannot satisfy two
                        // query words.
                        final HashSet<String> wordsHs = new HashSet<>(Arrays.asList(words));

                        boolean matchSuccess = true;

                        // Every query word but the last must equal a whole word; the last may be
                        // just a prefix. For "maria anna lopez" and "anna lo": "anna" is removed,
                        // "lo" is not a word and is last, so remainingMatched is set. "ann lopez"
                        // fails at once because "ann" is not a whole word and not last.
                        for (int k = 0; k < prefixesSize; k++) {
                            if (wordsHs.contains(prefixes[k])) {
                                wordsHs.remove(prefixes[k]);
                                continue;
                            } else if(k < prefixesSize - 1) {
                                matchSuccess = false;
                                break;
                            } else {
                                remainingMatched = true;
                            }
                        }

                        if(matchSuccess) {
                            // The last prefix didn't match, but we need to check for remaining words matching
                            if (remainingMatched) {
                                matchSuccess = false;
                                // The last query word may prefix any word still left: "lo" matches
                                // "lopez" here.
                                for(String word : wordsHs) {
                                    if (word.startsWith(prefixes[prefixesSize - 1])) {
                                        matchSuccess = true;
                                        break;
                                    }
                                }
                            }
                            if (matchSuccess) {
                                newValues.add(value);
                            }
                        }
                    }
                }
                // Records the lowercased query this pass matched against.
                currentQuery = prefixString;
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                // The size before the swap decides whether a refresh is needed below.
                int previousSize = items.size();
                //noinspection unchecked
                items = (ArrayList<AddressBookListItem>) results.values;
                // Stored lowercased so the startsWith test in the next pass compares like with
                // like.
                previousQuery = (constraint == null || constraint.length() == 0) ? null : constraint.toString().toLowerCase();
                // The list is refreshed unless it went from empty to empty, the one case where
                // nothing visible changes.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else if(previousSize != 0){
                    notifyDataSetChanged();
                }
            }
        }
    }

    // endregion

    // region Image Object

    public static class AddressBookImage {
        /**
         * Package-private so the adapter can take these collections over directly.
         */
        ArrayList<AddressBookListItem>                   items;
        HashMap<String, GroupedContactHashObject>        groupedContacts;
        HashMap<String, String>                          mobileToLookup;
        HashMap<String, SweetTalkersModel>               sweetTalkers;
        /**
         * Decides whether favorite and recent rows for contacts and unknown numbers are added to
         * items.
         */
        boolean showFavorites;

        /**
         * Creates an address book image models
         *
         * @param contacts    the normal contact list
         * @param favorites   the favorite contact list
         * @param recentUsers the recent users list
         * @return the filled address book image
         */
        public static AddressBookImage create(List<AddressBookModel> contacts, List<AddressBookModel> favorites, List<ChatUserModel> recentUsers, boolean showFavorites) {
            // Contacts are added first so favorites and recents can find their groups by lookup
            // code. contacts may be null, but favorites and recentUsers are iterated directly;
            // when showFavorites is set, each favorite's lookup must already have a group from
            // contacts.
            AddressBookImage image = new AddressBookImage();
            image.items = new ArrayList<>();
            image.groupedContacts = new HashMap<>();
            image.mobileToLookup = new HashMap<>();
            image.sweetTalkers = new HashMap<>();
            image.showFavorites = showFavorites;

            image.addContacts(contacts);
            image.addFavorites(favorites);
            for (ChatUserModel model : recentUsers) {
                image.addRecent(model.getMobile(), model.getTimestamp());
            }

            return image;
        }

        private void addContact(AddressBookModel model) {
            // The first row for a lookup code creates the group and a single section 3 item; later
            // rows with the same code only join the group, so a contact with two numbers is listed
            // once.
            if (!groupedContacts.containsKey(model.getLookup())) {
                GroupedContactHashObject groupedContact = new GroupedContactHashObject();
                groupedContact.addContact(model);
                groupedContacts.put(model.getLookup(), groupedContact);
                AddressBookListItem listItem = new AddressBookListItem(model, 3);
                items.add(listItem);
            } else {
                GroupedContactHashObject groupedContact = groupedContacts.get(model.getLookup());
                groupedContact.addContact(model);
            }
            // Every added row maps its mobile number to its lookup code; a number seen twice keeps
            // the later row's code.
            mobileToLookup.put(model.getMobile(), model.getLookup());
        }

        private void addContacts(Collection<? extends AddressBookModel> contacts) {
            if (contacts != null) {
                for (AddressBookModel model : contacts) {
                    if (model != null) {
                        addContact(model);
                    }
                }
            }
        }

        private void addFavorite(AddressBookModel model) {
            GroupedContactHashObject groupedContact;
            if (showFavorites) {
                // A shown favorite uses the group's first row, so it displays the same name as
                // that contact's own entry, in section 2.
                model = groupedContacts.get(model.getLookup()).getContactRows().get(0);
                AddressBookListItem listItem = new AddressBookListItem(model, 2);
                items.add(listItem);
            }
            // The group is flagged favorite even when favorites are not shown.
            groupedContact = groupedContacts.get(model.getLookup());
            if(groupedContact != null) {
                groupedContact.setFavorite(true);
            }
        }

        private void addFavorites(Collection<? extends AddressBookModel> models) {
            for (AddressBookModel model : models) {
                if (model != null) {
                    addFavorite(model);
                }
            }
        }

        private void addRecent(String mobile, long timestamp) {

            // A mobile is resolved in order: a sweet-talker entry, shown only when active; then a
            // known contact; then an unknown number shown by the number itself.
            if (sweetTalkers.containsKey(mobile) && sweetTalkers.get(mobile) != null) {
                if(sweetTalkers.get(mobile).getActive()) {
                    AddressBookListItem listItem = new AddressBookListItem(sweetTalkers.get(mobile), timestamp);
                    items.add(listItem);
                }
            } else if (mobileToLookup.containsKey(mobile)) {
                if (showFavorites) {
                    AddressBookModel model = new AddressBookModel();
                    model.setMobile(mobile);
                    model.setLookup(mobileToLookup.get(mobile));
                    // The name comes from the group's first row, and the VelsaTia flag is set when
                    // any row in the group has it.
                    model.setContactName(groupedContacts.get(model.getLookup()).getContactRows().get(0).getContactName());
                    model.setVelsaTiaUser(groupedContacts.get(model.getLookup()).velsaTiaNumbers > 0);
                    AddressBookListItem listItem = new AddressBookListItem(model, timestamp);
                    items.add(listItem);
                }
                // The recent time is recorded on the contact's group even when the recent row
                // itself is not shown.
                groupedContacts.get(mobileToLookup.get(mobile)).setRecent(timestamp);
            } else if (showFavorites) {
                // An unknown number gets a null lookup, so binding skips the group check and the
                // ring follows the true flag set here.
                AddressBookModel model = new AddressBookModel();
                model.setMobile(mobile);
                model.setLookup(null);
                model.setContactName(mobile);
                model.setVelsaTiaUser(true);
                AddressBookListItem listItem = new AddressBookListItem(model, timestamp);
                items.add(listItem);
            }
        }

        public GroupedContactHashObject getGroupedContact(String lookup) {
            return groupedContacts.get(lookup);
        }

        /**
         * Sorts in place; because the adapter shares this list, sorting an image already handed to
         * an adapter reorders it without a refresh call.
         */
        public void sort(Comparator<AddressBookListItem> comparator) {
            Collections.sort(items, comparator);
        }
    }

    // endregion

    // region Grouped Contact Object

    /**
     * Representing all contacts of a single user
     */
    public static class GroupedContactHashObject {
        private boolean favorite;
        private boolean hasRecent;
        /**
         * Keeps the largest time seen: setRecent(100) then setRecent(50) leaves 100.
         */
        private long recentTs;
        private final ArrayList<AddressBookModel> contactRows;
        private int velsaTiaNumbers;

        /**
         * Creates a grouped contact hash object
         */
        public GroupedContactHashObject() {
            this.favorite = false;
            this.hasRecent = false;
            this.contactRows = new ArrayList<>();
            this.velsaTiaNumbers = 0;
        }

        public void setFavorite(boolean isFavorite) {
            favorite = isFavorite;
        }

        /**
         * Marks the group as recent on every call, even when the timestamp is older than the
         * stored one.
         */
        public void setRecent(long recentTimeStamp) {
            hasRecent = true;
            if (recentTimeStamp > recentTs) {
                recentTs = recentTimeStamp;
            }
        }

        public long getRecentTs() {
            return recentTs;
        }

        public int getVelsaTiaNumbers() {
            return velsaTiaNumbers;
        }

        /**
         * Returns the live list; its first element is the row added first, which this file uses as
         * the group's representative.
         */
        public ArrayList<AddressBookModel> getContactRows() {
            return contactRows;
        }

        public void addContact(AddressBookModel contact) {
            contactRows.add(contact);
            // Counts the rows flagged as VelsaTia users; a count above zero marks the whole
            // group.
            velsaTiaNumbers += (contact.isVelsaTiaUser() ? 1 : 0);
        }
    }

    // endregion

    // region List Item Object

    /**
     * Represents a single item of the filtered list
     */
    public static class AddressBookListItem {
        /**
         * Only one of model and stModel is set, depending on the constructor; section 3 is a
         * contact, 2 a favorite, 0 a recent entry, and 1, like a section 0 recent talker, is read
         * as a sweet-talker item.
         */
        private AddressBookModel   model;
        private SweetTalkersModel  stModel;
        private long               timestamp;
        private int                section;
        boolean recentTalker;

        /**
         * A recent chat with a sweet talker: section 0 with recentTalker set, so binding and
         * toString use stModel.
         */
        public AddressBookListItem(SweetTalkersModel stModel, long timestamp) {
            this.stModel = stModel;
            recentTalker = true;
            section = 0;
            this.timestamp = timestamp;
        }

        /**
         * The caller chooses the section; this file passes 3 for contacts and 2 for favorites.
         */
        public AddressBookListItem(AddressBookModel model, int section) {
            this.model = model;
            this.section = section;
            recentTalker = false;
        }

        /**
         * A recent chat with a contact or unknown number: section 0 without recentTalker, so
         * binding uses model.
         */
        public AddressBookListItem(AddressBookModel model, long timestamp) {
            this.model = model;
            section = 0;
            this.timestamp = timestamp;
            recentTalker = false;
        }

        public int getSection() {
            return section;
        }

        public void setSection(int section) {
            this.section = section;
        }

        public AddressBookModel getModel() {
            return model;
        }

        public void setModel(AddressBookModel addressBookModel) {
            model = addressBookModel;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public boolean isRecentTalker() {
            return recentTalker;
        }

        public void setRecentTalker(boolean recentTalker) {
            this.recentTalker = recentTalker;
        }

        public SweetTalkersModel getStModel() {
            return stModel;
        }

        public void setStModel(SweetTalkersModel stModel) {
            this.stModel = stModel;
        }

        @Override
        public String toString() {
            // The filter matches against this text, and it picks the same model that binding uses
            // for the row.
            return (section == 1 || (section == 0 && recentTalker)) ? stModel.toString() : model.toString();
        }
    }

    // endregion
}
