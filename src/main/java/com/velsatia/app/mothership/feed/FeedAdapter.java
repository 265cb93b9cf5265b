/*
 * Binds a cursor of feed rows into a RecyclerView that adds an empty header at adapter position 0
 * and an empty footer at the last position, so cursor row n sits at adapter position n + 1.
 * getItemViewType reads each row's type and layout columns to pick one of three holder kinds
 * (user, collection, review), onCreateViewHolder inflates the matching layout, and bindView parses
 * the row into a FeedModel and dispatches on the same type strings to fill that holder.
 * getItemCount, getItem and onBindViewHolder all apply the one-row shift, and the holders' click
 * listeners reuse getItem to turn their adapter position back into a FeedModel for the
 * FeedClickListener. Review rows also store the chosen buy review locally, report it to analytics
 * and can share it by email. The expandedPosition field carries a tapped position from a click to
 * the next bind of that row.
 */
package com.velsatia.app.mothership.feed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.R;
import com.velsatia.app.adapters.general.CursorAdapterRecyclerView;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.InvitationHelper;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.CircularImageView;
import com.velsatia.app.widgets.TextViewTypeFaced;
import com.velsatia.app.xmpp.SWXmppDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CursorAdapter used for the feed.
 */
public class FeedAdapter extends CursorAdapterRecyclerView<RecyclerView.ViewHolder> {

    /**
     * Adapter position whose review reason panel should open on its next bind; -1 means none. The
     * review option click listener sets it, and bindReviewFeed resets it to -1 as soon as it has
     * shown the panel, so the panel opens for one bind only.
     */
    private int expandedPosition = -1;
    /**
     * Passed to Glide.with and to the GlideUtils loaders; Glide.with(fragment) ties the image
     * requests to that fragment's lifecycle.
     */
    private final Fragment fragment;
    /**
     * Receives row clicks from all three holder kinds and the review result from
     * ReviewFeedViewHolder; only the review path checks it for null before calling it.
     */
    private final FeedClickListener clickListener;
    
    /**
     * Static, so the ring drawable is read from resources once and then shared by every adapter
     * instance and every system row.
     */
    private static Drawable userRingDrawable;
    /**
     * Static cache for getStringUserName; it starts empty so the first call reads the preference.
     */
    private static String cachedUserName = "";

    public FeedAdapter(Fragment fragment
            , Context context
            , Cursor cursor
            , FeedClickListener clickListener) {
        super(context, cursor, 0/*no flags*/);
        this.fragment = fragment;
        this.clickListener = clickListener;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // fromCursor reads the cursor's current row; a null model leaves the holder unbound. The
        // switch keys match getItemViewType, so each cast below meets the holder class created for
        // that type: joined, online and system come from view type 1, review from 5, collection
        // from 2 or 3 and pricedrop from 4.
        final FeedModel feedModel = FeedModel.fromCursor(cursor);
        if (null != feedModel) {
            switch (feedModel.getType()) {
                case("joined"):
                case("online"):
                case("system"):
                    bindUserFeed((UserFeedViewHolder)viewHolder, feedModel);
                    break;

                case("review"):
                    bindReviewFeed((ReviewFeedViewHolder) viewHolder, feedModel);
                    break;
                case("collection"):
                case("pricedrop"):
                    bindCollectionFeed((CollectionFeedViewHolder) viewHolder, feedModel);
                    break;
                // Any other type string binds nothing.
                default:
            }
        }
    }

    /**
     * Fills a user row. Joined and online rows hand their views to an asynchronous populate task,
     * while system rows are filled here from the model's data with a fixed logo image.
     */
    private void bindUserFeed(UserFeedViewHolder viewHolder, final FeedModel feedModel) {

        // cancel any running user info task and image load.
        if (viewHolder.userInfoTask != null) {
            // Holders are recycled, so a task or image load started for an earlier row could
            // otherwise write into this row's views after it is rebound.
            viewHolder.userInfoTask.cancelLoading();
            viewHolder.userInfoTask = null;
        }
        if (viewHolder.imageTarget != null) {
            Glide.clear(viewHolder.imageTarget);
            viewHolder.imageTarget = null;
        }

        // a cleanup
        viewHolder.itemView.setVisibility(View.VISIBLE);
        viewHolder.messageView.setText("");
        // The message, ring and initials text are blanked so a joined or online row shows nothing
        // stale while its task is still running.
        viewHolder.userImageLayout.setBackground(null);
        viewHolder.userImageTextView.setText("");
        // The stored timestamp is in seconds; multiplying by the long 1000L gives milliseconds as
        // a long, e.g. 1500000000 becomes 1500000000000, which would not fit in an int.
        viewHolder.timestampView.setText(Utils.formatMessageTime(feedModel.getTimestamp() * 1000L));

        // Only joined and online rows take the task path; system rows fall to the else branch.
        if (feedModel.getType().equals("joined") ||
                feedModel.getType().equals("online")) {

            // the user info is filled in by a populate task.
            viewHolder.userInfoTask = new FeedDataProvider.FeedUserInfoPopulateTask(
                    viewHolder.userImageLayout,
                    feedModel,
                    this.context,
                    viewHolder.messageView,
                    viewHolder.userImageView,
                    viewHolder.userImageTextView,
                    viewHolder.itemView);
            // The task is kept on the holder so the next bind of this holder can cancel it before
            // starting another.
            viewHolder.userInfoTask.populate();

        } else {
            // if there is data, we'll just show it right away!
            try {
            	// Lazily loads the shared ring drawable the first time any system row binds.
            	if (userRingDrawable == null) {
            		userRingDrawable = this.context.getResources().getDrawable(R.drawable.ring_sc_user);
            	}
                viewHolder.userImageLayout.setBackground(userRingDrawable);
                viewHolder.userImageTextView.setText("");

                // The returned target is stored so the cancel step at the top of this method can
                // clear this load when the holder is rebound. DiskCacheStrategy.SOURCE keeps the
                // downloaded original on disk.
                viewHolder.imageTarget = Glide.with(this.fragment)
                        .load("http://static.example/logo_72.png")
                        .dontAnimate()
                        .placeholder(null)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(viewHolder.userImageView);

                String msg = feedModel.getMessage();
                // Rows older than 600 seconds (ten minutes) switch to the past-tense message when
                // one exists. Example: a row stamped 700 seconds ago with a non-empty past message
                // shows that message; one stamped 300 seconds ago keeps the current message.
                if (feedModel.getPastMessage() != null &&
                        !feedModel.getPastMessage().isEmpty() &&
                        (System.currentTimeMillis() / 1000L) - feedModel.getTimestamp() > 600L) {
                    msg = feedModel.getPastMessage();
                }
                // Replaces each <name> placeholder with the data object's name; a missing name key
                // throws JSONException, which hides the row.
                viewHolder.messageView.setText(msg.replace("<name>", feedModel.getData().getString("name")));
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure hides the whole row rather than leaving it half filled.
                viewHolder.itemView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills a collection or price drop row. Any JSONException from a missing key or too few array
     * entries hides the row, and so does any other type reaching this method.
     */
    private void bindCollectionFeed(final CollectionFeedViewHolder viewHolder, final FeedModel feedModel) {
        // Made visible again because an earlier failed bind may have hidden this recycled view.
        viewHolder.itemView.setVisibility(View.VISIBLE);

        viewHolder.messageView.setText(feedModel.getMessage());
        viewHolder.timestampView.setText(Utils.formatMessageTime(feedModel.getTimestamp() * 1000L));

        try {
            switch (feedModel.getType()) {
                case ("collection"): {
                    // Collection rows show the data's name as the by-line and need at least four
                    // entries in the prarr array, one main tile and three secondary tiles;
                    // JSONArray.get throws JSONException for a missing index.
                    viewHolder.byLineView.setText(feedModel.getData().getString("name"));

                    int mainPosition = 0, secondaryPosition_1 = 1, secondaryPosition_2 = 2,
                            secondaryPosition_3 = 3;
                    JSONArray data = feedModel.getData().getJSONArray("prarr");
                    int secondaryCollectionWidth;
                    // Starting width of the main tile, taken from ProductDetailModel with a 20dp
                    // offset; the two layouts below split it differently.
                    int mainCollectionWidth
                            = (int) ProductDetailModel.screenWidthOffset(1.0f, Utils.dpToPx(20));
                    int maxSmallCollectionHeight
                            = BaseApplication.getInstance().getResources()
                            .getDimensionPixelOffset(R.dimen.dimen_feed_small_tile_size);

                    // The main tile may be up to three small tiles tall, e.g. a 200px small tile
                    // gives a 600px cap.
                    int maxBigCollectionHeight = maxSmallCollectionHeight * 3;
                    boolean isVertical = true;
                    // Layout b is the same value that getItemViewType maps to view type 3, the
                    // 1x3v layout; whitespace around the value is ignored.
                    if (null != feedModel.getLayout() && feedModel.getLayout().trim().equals("b")) {
                        // layout "b": the main tile height is set manually.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                                viewHolder.mainImageView.getLayoutParams();
                        // The height comes from the main entry's mh value, scaled for a full
                        // column with the 20dp offset.
                        lp.height = ProductDetailModel.scaledHeightForColumn(1.0f,
                                Utils.dpToPx(20),
                                ((JSONObject) data.get(mainPosition)).getString("mh"));
                        viewHolder.mainImageView.setLayoutParams(lp);
                        // The main image then loads with isVertical false.
                        isVertical = false;
                        // The secondary tiles split the main width in three, e.g. 900px gives
                        // 300px each.
                        secondaryCollectionWidth = mainCollectionWidth / 3;
                    } else {
                        // Other layouts place the small tiles beside the main tile, so the main
                        // width loses one small tile, e.g. 900 - 200 = 700px, and each secondary
                        // tile is the small tile size.
                        mainCollectionWidth = mainCollectionWidth - maxSmallCollectionHeight;
                        secondaryCollectionWidth = maxSmallCollectionHeight;
                    }

                    // main collection tile image.
                    JSONObject obj = (JSONObject) data.get(mainPosition);
                    // Main tile: each entry supplies a background color and the two image values
                    // mimg and limg, with the width and height caps computed above.
                    GlideUtils.loadImageWithTopCrop(this.fragment
                            , viewHolder.mainImageView
                            , null
                            , true
                            , true
                            , obj.getString("bgcolor")
                            , obj.getString("mimg")
                            , obj.getString("limg")
                            , null
                            , isVertical
                            , mainCollectionWidth
                            , maxBigCollectionHeight);

                    // secondary collection tile image 1.
                    obj = (JSONObject) data.get(secondaryPosition_1);
                    // The secondary tiles pass false where the main tile passes true in the fourth
                    // argument, always load with isVertical true, and are capped at the small tile
                    // height.
                    GlideUtils.loadImageWithTopCrop(this.fragment
                            , viewHolder.secondaryImageView1
                            , null
                            , false
                            , true
                            , obj.getString("bgcolor")
                            , obj.getString("mimg")
                            , obj.getString("limg")
                            , null
                            , true
                            , secondaryCollectionWidth
                            , maxSmallCollectionHeight);

                    // secondary collection tile image 2.
                    obj = (JSONObject) data.get(secondaryPosition_2);
                    GlideUtils.loadImageWithTopCrop(this.fragment
                            , viewHolder.secondaryImageView2
                            , null
                            , false
                            , true
                            , obj.getString("bgcolor")
                            , obj.getString("mimg")
                            , obj.getString("limg")
                            , null
                            , true
                            , secondaryCollectionWidth
                            , maxSmallCollectionHeight);

                    // secondary collection tile image 3.
                    obj = (JSONObject) data.get(secondaryPosition_3);
                    GlideUtils.loadImageWithTopCrop(this.fragment
                            , viewHolder.secondaryImageView3
                            , null
                            , false
                            , true
                            , obj.getString("bgcolor")
                            , obj.getString("mimg")
                            , obj.getString("limg")
                            , null
                            , true
                            , secondaryCollectionWidth
                            , maxSmallCollectionHeight);
                    break;
                }
                case ("pricedrop"): {
                    // Price drop rows carry a single product under pinfo instead of a prarr array;
                    // only the by-line and the main image are filled.
                    JSONObject data = feedModel.getData().getJSONObject("pinfo");
                    ProductDetailModel productDetailModel = new ProductDetailModel(data);
                    viewHolder.byLineView.setText(productDetailModel.getProductName());

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                            viewHolder.mainImageView.getLayoutParams();
                    // The main image height is set from the product's medium height for one full
                    // column with a 20dp offset before the image load starts.
                    lp.height = productDetailModel.mediumHeightForColumn(1.0f, Utils.dpToPx(20));
                    viewHolder.mainImageView.setLayoutParams(lp);

                    GlideUtils.loadProductImage(this.fragment
                            , productDetailModel
                            , viewHolder.mainImageView
                            , true
                            , true);
                    break;
                }
                default:
                    // Reached only if a type other than collection or pricedrop is passed in;
                    // bindView never passes one.
                    viewHolder.itemView.setVisibility(View.GONE);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            viewHolder.itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills a review row from the product in pinfo, marks the stored buy review in bold, and opens
     * the reason panel only when this row's position was the one last tapped.
     */
    private void bindReviewFeed(final ReviewFeedViewHolder viewHolder, final FeedModel feedModel) {
        viewHolder.itemView.setVisibility(View.VISIBLE);

        viewHolder.messageView.setText(feedModel.getMessage());
        viewHolder.timestampView.setText(Utils.formatMessageTime(feedModel.getTimestamp() * 1000L));

        try {
            JSONObject data = feedModel.getData().getJSONObject("pinfo");
            final ProductDetailModel productDetailModel = new ProductDetailModel(data);

            viewHolder.mainImageView.invalidate();

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    viewHolder.mainImageView.getLayoutParams();
            // Same sizing as price drop rows: medium product height for one full column with a
            // 20dp offset.
            lp.height = productDetailModel.mediumHeightForColumn(1.0f, Utils.dpToPx(20));

            viewHolder.mainImageView.setLayoutParams(lp);
            viewHolder.mainImageView.invalidate();

            GlideUtils.loadProductImage(this.fragment
                    , productDetailModel
                    , viewHolder.mainImageView
                    , true
                    , true);

            // buy review
            viewHolder.buyReviewGoodView.setTextStyle(Typeface.NORMAL);
            viewHolder.buyReviewBadView.setTextStyle(Typeface.NORMAL);
            viewHolder.buyReviewYetToBuyView.setTextStyle(Typeface.NORMAL);
            // Values 1, 2 and 3 bold Good, Bad and Yet To Buy; any other value, or no key at all,
            // leaves all three normal. All three are reset just above because a recycled holder
            // may still show a previous row's bold choice.
            if (feedModel.getData().has("buy_review_val")) {
                switch (feedModel.getData().getInt("buy_review_val")) {
                    case (1):
                        viewHolder.buyReviewGoodView.setTextStyle(Typeface.BOLD);
                        break;
                    case (2):
                        viewHolder.buyReviewBadView.setTextStyle(Typeface.BOLD);
                        break;
                    case (3):
                        viewHolder.buyReviewYetToBuyView.setTextStyle(Typeface.BOLD);
                        break;
                    default:
                        break;
                }
            }

            // only the last clicked item is shown expanded.
            if (viewHolder.getAdapterPosition() == expandedPosition) {
                // Reset at once so the panel shows on this one bind only; any later bind of this
                // position hides it again. Example: tapping an option at position 3 stores 3, the
                // next bind of position 3 shows the panel and stores -1.
                expandedPosition = -1;
                viewHolder.buyReviewReasonLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.buyReviewReasonLayout.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            viewHolder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header (0) and footer (last) positions have no cursor row and are not bound. For the
        // rest, position - 1 is the cursor row index, e.g. adapter position 1 binds cursor row 0.
        if (position != (getItemCount() - 1) && position != 0) {
            super.onBindViewHolder(viewHolder, position - 1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each view type maps to one layout: 0 header and 6 footer get plain anonymous holders, 1
        // the user holder, 2 and 3 the collection holder with a horizontal or vertical 1x3 layout,
        // 4 the collection holder with a single-item layout used for price drops, and 5 the review
        // holder. Any other view type returns null.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_header_empty, viewGroup, false);
                viewHolder = new RecyclerView.ViewHolder(view) {};
                break;
            case (1): {
                /*
                Logical Feed
                [USER ONLINE, USER JOINED, SYSTEM]
                */
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_feed_user_info, viewGroup, false);
                viewHolder = new UserFeedViewHolder(view);
                break;
            }
            case (2): {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_feed_collection_1x3h, viewGroup, false);
                viewHolder = new CollectionFeedViewHolder(view);
                break;
            }
            case (3): {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_feed_collection_1x3v, viewGroup, false);
                viewHolder = new CollectionFeedViewHolder(view);
                break;
            }
            case (4): {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_feed_collection_1, viewGroup, false);
                viewHolder = new CollectionFeedViewHolder(view);
                break;
            }
            case (5): {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_feed_review_1, viewGroup, false);
                viewHolder = new ReviewFeedViewHolder(view);
                break;
            }
            case (6): {
                view = LayoutInflater.from(this.context)
                        .inflate(R.layout.layout_footer_empty, viewGroup, false);
                viewHolder = new RecyclerView.ViewHolder(view) {};
                break;
            }
            default:
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // Two extra positions for the empty header and footer; an empty cursor still yields 2
        // items, header at 0 and footer at 1.
        return getCountCursor() + 2;
    }

    /**
     * Based on the feed type , return an int constant so you can create the relevant view
     * holder ( see in onCreateViewHolder)
     *
     * @return the view type of the item at this position.
     */
    @Override
    public int getItemViewType(int position) {

        // Header and footer are checked first because getItem returns null at those positions.
        if (position == 0) {
            return 0;// header
        } else if (position == getItemCount() - 1) {
            return 6;// footer
        } else {
            // valid products..return the relevant view type, based on the feed type.
            Cursor cursor = (Cursor) getItem(position);
            // getItem already subtracts one for the header, so this reads the cursor row for this
            // adapter position.
            final String type = cursor.getString(cursor.getColumnIndex("type"));
            final String layout = cursor.getString(cursor.getColumnIndex("layout"));

            // The mapping takes two steps: the type string becomes an intermediate constant, which
            // then becomes the view type. Example: pricedrop gives 5, which returns 4 (single
            // collection layout); review gives 4, which returns 5 (review layout).
            int constantType = 0;
            switch (type) {
                case "online":
                    constantType = 1;
                    break;
                case "pricedrop":
                    constantType = 5;
                    break;
                case "joined":
                    // joined keeps the initial 0, which the next switch treats as a user row.
                    break;
                case "collection":
                    constantType = 3;
                    break;
                case "review":
                    constantType = 4;
                    break;
                case "system":
                    constantType = 2;
                    break;
                default:
                    constantType = -1;
                    break;
            }

            switch (constantType) {
                case 1: //user online
                case 0: //user joined
                case 2: //system
                    return 1;

                case 3://collection

                    if (layout == null) {
                        // no layout: 1x3h collection layout.
                        return 2;
                    } else {
                        // Layout b (after trimming) selects the 1x3v layout; any other layout
                        // value, like null, selects 1x3h. bindCollectionFeed applies the same b
                        // check when sizing the tiles.
                        if (layout.trim().equals("b")) {
                            return 3;// 1x3v
                        } else {
                            return 2;// 1x3h
                        }
                    }
                case 4: //review feed
                    return 5;
                case 5://Price drop bump
                    return 4;
                default:
                    // Unknown types fall back to the base class's view type.
                    return super.getItemViewType(position);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Shifts positions back by one for the header; header and footer yield null, so callers
        // must not read them as cursor rows.
        if (position == 0 || position == getItemCount() - 1) {
            return null; // footer/header
        } else {
            return super.getItem(position - 1); // valid products..
        }
    }

    /**
     * Returns the stored Uuid preference, read through the encrypted preference helper and cached
     * in a static field. It reads again only while the cache is null or empty; if the key is
     * missing, the default "0" is cached and later calls keep returning it.
     */
    public static String getStringUserName() {
        if (cachedUserName ==  null || cachedUserName.isEmpty()) {
            cachedUserName = CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", "0");
        }
        return cachedUserName;
    }
    /**
     * ViewHolders
     */
    public class UserFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Other views of this holder.
         */
        final TextViewTypeFaced timestampView;
        final TextViewTypeFaced messageView;
        final CircularImageView userImageView;
        final TextViewTypeFaced userImageTextView;
        final RelativeLayout userImageLayout;

        /**
         * Task populating the user info of the bound feed.
         */
        FeedDataProvider.FeedUserInfoPopulateTask userInfoTask;
        /**
         * The Glide target for a system row's logo, kept so bindUserFeed can clear it when the
         * holder is rebound; it stays null for joined and online rows.
         */
        Target imageTarget;


        public UserFeedViewHolder(View view) {
            super(view);
            // Click sounds are turned off for user rows only.
            view.setSoundEffectsEnabled(false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getItem shifts the adapter position by one for the header, so the model read
                    // here matches the row that was bound.
                    FeedModel model = FeedModel.fromCursor(
                            (Cursor) getItem(getAdapterPosition()));
                    if (model != null) {
                        clickListener.onFeedClicked(model);
                    }
                }
            });

            timestampView = (TextViewTypeFaced) view.findViewById(R.id.timestamp);
            messageView = (TextViewTypeFaced) view.findViewById(R.id.message);
            userImageView = (CircularImageView) view.findViewById(R.id.user_image);
            userImageTextView = (TextViewTypeFaced) view.findViewById(R.id.user_image_text);
            userImageLayout = (RelativeLayout) view.findViewById(R.id.user_image_rl);

            // No task exists until the first joined or online bind.
            userInfoTask = null;
        }
    }

    public class CollectionFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Other views of this holder.
         */
        final TextViewTypeFaced timestampView;
        final TextViewTypeFaced messageView;
        final TextViewTypeFaced byLineView;
        final ImageView mainImageView;
        final ImageView secondaryImageView1;
        final ImageView secondaryImageView2;
        final ImageView secondaryImageView3;


        public CollectionFeedViewHolder(View view) {
            super(view);

            // The whole collection row is clickable and reports the row's model, the same way user
            // rows do.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedModel model = FeedModel.fromCursor(
                            (Cursor) getItem(getAdapterPosition()));
                    if (model != null) {
                        clickListener.onFeedClicked(model);
                    }
                }
            });

            timestampView = (TextViewTypeFaced) view.findViewById(R.id.timestamp);
            messageView = (TextViewTypeFaced) view.findViewById(R.id.message);
            byLineView = (TextViewTypeFaced) view.findViewById(R.id.byLine);
            mainImageView = (ImageView) view.findViewById(R.id.mainImage);
            secondaryImageView1 = (ImageView) view.findViewById(R.id.secondaryImage1);
            secondaryImageView2 = (ImageView) view.findViewById(R.id.secondaryImage2);
            secondaryImageView3 = (ImageView) view.findViewById(R.id.secondaryImage3);
        }
    }

    public class ReviewFeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Other views of this holder.
         */
        final TextViewTypeFaced timestampView;
        final TextViewTypeFaced messageView;
        final TextViewTypeFaced byLineView;
        final ImageView mainImageView;


        TextViewTypeFaced buyReviewGoodView;
        TextViewTypeFaced buyReviewBadView;
        TextViewTypeFaced buyReviewYetToBuyView;

        LinearLayout buyReviewReasonLayout;


        public ReviewFeedViewHolder(View view) {
            super(view);
            timestampView = (TextViewTypeFaced) view.findViewById(R.id.timestamp);
            messageView = (TextViewTypeFaced) view.findViewById(R.id.message);
            byLineView = (TextViewTypeFaced) view.findViewById(R.id.byLine);
            mainImageView = (ImageView) view.findViewById(R.id.mainImage);
            // In review rows only the main image opens the feed item; the option views and the
            // reason panel have their own listeners below.
            mainImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedModel model = FeedModel.fromCursor(
                            (Cursor) getItem(getAdapterPosition()));
                    if (model != null) {
                        clickListener.onFeedClicked(model);
                    }
                }
            });


            buyReviewGoodView = (TextViewTypeFaced) view.findViewById(R.id.textViewBuyReviewGood);
            buyReviewBadView = (TextViewTypeFaced) view.findViewById(R.id.textViewBuyReviewBad);
            buyReviewYetToBuyView = (TextViewTypeFaced) view
                    .findViewById(R.id.textViewBuyReviewYetToBuy);
            buyReviewReasonLayout = (LinearLayout) view
                    .findViewById(R.id.linearLayoutBuyReviewReason);
            // Tapping the reason panel shares the row's stored buy review. It sends a share event
            // to analytics, then builds the text from the store name, the review word, the user
            // name and the product id, e.g. store S, value 1, user u and product 42 give S - Good
            // (u - 42). An unknown or missing value leaves the word empty, and JSON errors are
            // logged with nothing shared.
            buyReviewReasonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedModel feedModel = FeedModel.fromCursor((Cursor) getItem(getAdapterPosition()));
                    if (null == feedModel) {
                        return;
                    }
                    try {
                        ProductDetailModel productDetailModel
                                = new ProductDetailModel(feedModel.getData().getJSONObject("pinfo"));
                        String review = "";
                        GACustomVariables customVariables = new GACustomVariables();
                        Utils.fillAnalyticsVariables(customVariables, "");
                        customVariables.setmStrPId(productDetailModel.getProductId());
                        if (feedModel.getData().has("buy_review_val")) {
                            switch (feedModel.getData().getInt("buy_review_val")) {

                                case (1):
                                    review = "Good";
                                    break;
                                case (2):
                                    review = "Bad";
                                    break;
                                case (3):
                                    review = "Yet To Buy";
                                    break;
                                default:
                                    break;
                            }
                        }
                        customVariables.addPinfo(review);
                        GATracker.sendBuyFunnel("FEED_RATING_SHARE_CLICKED"
                                , ""
                                , 1L
                                , customVariables);
                        String shareText = productDetailModel.getStoreName() + " - "
                                + review + " ("
                                + getStringUserName() + " - "
                                + productDetailModel.getProductId() + ")";
                        InvitationHelper.shareByEmail(context
                                , shareText);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            // Shared by the three option views; v.getId() tells which one was tapped. Each option
            // sends its own analytics event, then stores its value (1 Good, 2 Bad, 3 Yet To Buy)
            // through SWXmppDB for this feed id and logs a personalization event with the same
            // value.
            View.OnClickListener buyReviewOptionViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before the model is read, so even an early return leaves this
                    // position marked for expansion on its next bind.
                    expandedPosition = getAdapterPosition();
                    FeedModel feedModel = FeedModel.fromCursor((Cursor) getItem(getAdapterPosition()));
                    if (null == feedModel) {
                        return;
                    }
                    try {
                        ProductDetailModel productDetailModel
                                = new ProductDetailModel(feedModel.getData().getJSONObject("pinfo"));
                        int buyReview;
                        GACustomVariables customVariables = new GACustomVariables();
                        Utils.fillAnalyticsVariables(customVariables, "");
                        customVariables.setmStrPId(productDetailModel.getProductId());
                        switch (v.getId()) {
                            case (R.id.textViewBuyReviewGood):
                                GATracker.sendBuyFunnel("FEED_RATING_GOOD_CLICKED"
                                        , ""
                                        , 1L
                                        , customVariables);
                                buyReview = 1;
                                SWXmppDB.updateBuyReview(productDetailModel, buyReview, feedModel.getFeedId());
                                PersonalizationDB.logEventWithReview(PersonalizationDB.LogEventType.BUY_REVIEWED,
                                        productDetailModel,
                                        "",
                                        14,
                                        14,
                                        buyReview);
                                break;

                            case (R.id.textViewBuyReviewBad):
                                GATracker.sendBuyFunnel("FEED_RATING_BAD_CLICKED"
                                        , ""
                                        , 1L
                                        , customVariables);
                                buyReview = 2;
                                SWXmppDB.updateBuyReview(productDetailModel, buyReview, feedModel.getFeedId());
                                PersonalizationDB.logEventWithReview(PersonalizationDB.LogEventType.BUY_REVIEWED,
                                        productDetailModel,
                                        "",
                                        14,
                                        14,
                                        buyReview);
                                break;

                            case (R.id.textViewBuyReviewYetToBuy):
                                GATracker.sendBuyFunnel("FEED_RATING_YET_TO_BUY_CLICKED"
                                        , ""
                                        , 1L
                                        , customVariables);
                                buyReview = 3;
                                SWXmppDB.updateBuyReview(productDetailModel, buyReview, feedModel.getFeedId());
                                PersonalizationDB.logEventWithReview(PersonalizationDB.LogEventType.BUY_REVIEWED,
                                        productDetailModel,
                                        "",
                                        14,
                                        14,
                                        buyReview);
                                break;

                            default:
                                break;

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The listener is told once the stores are written, and also after a
                    // JSONException, whichever option was tapped.
                    if (null != clickListener) {
                        clickListener.onFeedReviewed(feedModel.getFeedId());
                    }
                }
            };

            buyReviewGoodView.setOnClickListener(buyReviewOptionViewOnClickListener);
            buyReviewBadView.setOnClickListener(buyReviewOptionViewOnClickListener);
            buyReviewYetToBuyView.setOnClickListener(buyReviewOptionViewOnClickListener);
        }
    }

    /**
     * Interface for listening to clicks on the feed.
     */
    public interface FeedClickListener {

        /**
         * Called with the row's model when a user row, a collection row or a review row's main
         * image is tapped.
         */
        void onFeedClicked(FeedModel feedModel);

        /**
         * Called with the feed id after a buy review option has been tapped and stored.
         */
        void onFeedReviewed(String feedId);
    }
}
