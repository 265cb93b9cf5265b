/*
 * Feeds a RecyclerView with one flat list built from optional sections in a fixed order: a header
 * row, a suggestion-tile slot, a suggestion text row, a hero card, the product rows and one footer
 * row. Each section's size is held in a count field. The chain of PosMaxExclusive getters adds
 * these counts to map an adapter position to a section, and getItemViewType, onBindViewHolder and
 * the click handlers all rely on that chain. Setters change the counts and models under a lock,
 * then send the matching insert, change or remove notice. Products with a null id act as
 * placeholders that a later setProducts call replaces.
 */
package com.velsatia.app.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsatia.app.R;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanDummyViewHolder;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanHeroViewHolder;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanTextViewHolder;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.TextViewTypeFaced;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class ProductListingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Fragment fragment;
    private final Context context;
    private final Mode mode;
    private final ArrayList<ProductDetailModel> products;
    /**
     * Held while the product list, the section counts and the hero or suggestion state are
     * written; the getters and bind code read them without taking it.
     */
    private final Object lock = new Object();
    private final OnProductClickedListener productClickListener;
    /**
     * 0 hides prices, any value above 0 shows the price, and any value above 1 also shows the MRP;
     * see bindPriceViews.
     */
    private int priceMode = 0;
    private ImageLoadListener imageLoadListener;
    private StaggeredGridFullSpanHeroViewHolder.HeroEventsListener heroListener = null;
    private View.OnClickListener suggestionClickListener;
    /**
     * Last hero holder created or bound, kept so setHero can rebind the card in place; reset to
     * null when the hero is removed or cleared.
     */
    private StaggeredGridFullSpanHeroViewHolder heroViewHolder;
    /**
     * Last suggestion holder created or bound, kept so setSuggestion can update the row without a
     * notify; reset to null whenever the suggestion is dropped.
     */
    private StaggeredGridFullSpanTextViewHolder suggestionViewHolder;
    private boolean addHeaderPadding = true;

    /**
     * Maps a product id to whether its image has finished loading: set to false at each bind and
     * to true from the load callback. Products that share an id share one entry.
     */
    private HashMap<String, Boolean> imageLoadedByProductId =
            new HashMap<String, Boolean>();
    private boolean suggestionClickable = true;
    public boolean showContactsInHero;
    private ProductDetailModel hero;
    /**
     * Fixed at construction to 0 or 1, so header presence cannot change later; footerCount is
     * always 1.
     */
    public final int headerCount;
    public final int footerCount;
    /**
     * Section sizes that the setters keep at 0 or 1. They are summed by the getters near
     * getItemCount to place every section, so changing one without a matching notify call leaves
     * RecyclerView with stale positions.
     */
    public int suggestionTileCount = 0;
    public int suggestionCount = 0;
    public int heroCount = 0;
    private String suggestionText;

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    /**
     * Only takes effect when a header row exists; rebinding position 0 makes onBindViewHolder
     * apply the 75 dp or 40 dp height.
     */
    public void setAddHeaderPaddingForFilter(boolean addHeaderPadding) {
        if (headerCount > 0) {
            this.addHeaderPadding = addHeaderPadding;
            notifyItemChanged(0);
        }
    }

    /**
     * Sends no notify, so rows already on screen keep their old price layout until they are bound
     * again.
     */
    public void setPriceMode(int priceMode) {
        this.priceMode = priceMode;
    }

    public ProductDetailModel getHero() {
        return hero;
    }

    /*
        Updates contacts(card) on the hero card without refreshing the products.
    */
    public void setShowContactsInHero(boolean showContactsInHero) {
        // Returning early avoids a needless rebind when the value is unchanged.
        if (this.showContactsInHero == showContactsInHero)
            return;

        synchronized (lock) {
            this.showContactsInHero = showContactsInHero;
        }
        // The flag picks view type 3 or 4 for the hero row, so the change notice makes
        // RecyclerView bind that row with a holder of the new type. getHeroPosMaxExclusive() - 1
        // is the hero's position because the hero section holds one row.
        if (heroCount > 0)
            notifyItemChanged(getHeroPosMaxExclusive() - 1);
    }

    /**
     * Only COUNTER_SUGGEST changes behaviour here: it shows each product's suggest button and
     * wires its click.
     */
    public enum Mode {
        COUNTER_SUGGEST,
        DEFAULT,
        PRODUCT_DETAIL,
    }

    public ProductListingRecyclerAdapter(Fragment fragment, Context context, List<ProductDetailModel> products,
                                         Mode mode, OnProductClickedListener productClickListener,
                                         boolean showHeader, ImageLoadListener imageLoadListener,
                                         boolean showContactsInHero, boolean addHeaderPadding) {
        this.fragment = fragment;
        this.context = context;
        this.mode = mode;
        this.productClickListener = productClickListener;
        setImageLoadListener(imageLoadListener);
        this.showContactsInHero = showContactsInHero;

        // The adapter owns its own list; setProducts copies the caller's elements into it.
        this.products = new ArrayList<>();
        setProducts(products);
        headerCount = (showHeader ? 1 : 0);
        footerCount = 1;

        this.addHeaderPadding = addHeaderPadding;
    }

    // Intentionally empty.
    public void release() {
    }

    public StaggeredGridFullSpanHeroViewHolder getHeroViewHolder()
    {
        return heroViewHolder;
    }

    /**
     * A null listener removes the hero even when a model is passed; otherwise the model and
     * listener replace any current ones.
     */
    public void setHero(ProductDetailModel productDetailModel, StaggeredGridFullSpanHeroViewHolder.HeroEventsListener listener) {
        // True when a hero row was already present; this decides below between a change, an insert
        // and a removal.
        boolean isInsertCase = (heroCount>0);
        synchronized (lock) {
            if (listener == null) {
                this.hero = null;
                heroCount = 0;
                this.heroListener = null;
            } else {
                this.hero = productDetailModel;
                heroCount = 1;
                this.heroListener = listener;
            }
        }

        if (heroCount > 0) {
            if (isInsertCase) {
                // Without a cached holder the row is rebound through a change notice; with one, it
                // is rebound in place so the card is not re-created.
                if(heroViewHolder == null) {
                    notifyItemChanged(getHeroPosition());
                } else {
                    heroViewHolder.bind(fragment, this.hero, heroListener);
                }
            }
            else
                notifyItemInserted(getHeroPosition());
        } else {
            // Once heroCount is 0, getErrorPosMaxExclusive() is the position the hero row
            // occupied, so that position is reported as removed.
            if (isInsertCase)
                notifyItemRemoved(getErrorPosMaxExclusive());
            heroViewHolder = null;
        }
    }

    /**
     * The row is dropped only when it should be clickable but has no listener; a non-clickable row
     * is shown even with a null listener, and the text is stored as given.
     */
    public void setSuggestion(String suggestionText, boolean clickable,
                                     View.OnClickListener suggestionClickListener) {
        // True when a suggestion row was already present, which selects between a rebind, an
        // insert and a removal below.
        boolean isInsertCase = (suggestionCount>0);
        synchronized (lock) {
            if (suggestionClickListener == null && clickable) {
                this.suggestionText = null;
                suggestionCount = 0;
            } else {
                this.suggestionText = suggestionText;
                suggestionCount = 1;
            }
            this.suggestionClickListener = suggestionClickListener;
            this.suggestionClickable = clickable;

        }

        // getSuggestionPosMaxExclusive() is the first position after the tile slot, which is where
        // the single suggestion row sits in every branch below.
        if (suggestionCount > 0) {
            if (isInsertCase)
            {
                // An existing suggestion row with a live holder gets its text, listener and
                // clickable state updated directly instead of being re-created.
                if(suggestionViewHolder != null)
                    bindSuggestion(suggestionViewHolder);
                else
                    notifyItemChanged(getSuggestionPosMaxExclusive());
            }
            else
                notifyItemInserted(getSuggestionPosMaxExclusive());

        } else {
            if (isInsertCase)
                notifyItemRemoved(getSuggestionPosMaxExclusive());

            suggestionViewHolder = null;
        }
    }

    /**
     * The boolean toggles a one-row slot right after the header, which is rendered as an 88 dp
     * empty view; nothing is notified when the state is unchanged.
     */
    public void setSuggestionTiles (boolean suggestionTileCount) {
        boolean isInsertCase = (this.suggestionTileCount == 0) ? false : true;
        synchronized (lock) {
            if (suggestionTileCount == true)
                this.suggestionTileCount = 1;
            else
                this.suggestionTileCount = 0;
        }
        if(this.suggestionTileCount != 0) {
            if (!isInsertCase) {
                notifyItemInserted(getHeaderPosMaxExclusive());
            }
        } else {
            if (isInsertCase)
                notifyItemRemoved(getHeaderPosMaxExclusive());
        }
    }

    /**
     * Returns the adapter's own map, so callers see later updates, and clearAdapter empties it.
     */
    public HashMap<String, Boolean> getHmTrackImageLoaded() {
        return imageLoadedByProductId;
    }

    public void clearAll() {
        clearAdapter(false);
    }

    /**
     * keepHero keeps the hero and the suggestion-tile slot; the products, the load map and the
     * suggestion row are cleared in every case. A full data-set notice is used because several
     * sections may change at once.
     */
    public void clearAdapter(boolean keepHero) {
        synchronized (lock) {
            products.clear();
            imageLoadedByProductId.clear();
            if (!keepHero) {
                suggestionTileCount = 0;
                heroCount = 0;
                hero = null;
                heroViewHolder = null;
                heroListener = null;
            }
            suggestionCount = 0;
            suggestionText = null;
            suggestionViewHolder = null;
            suggestionClickListener = null;
            suggestionClickable = true;
        }
        notifyDataSetChanged();
    }

    /**
     * If the first stored product is a placeholder, every stored product is counted as one and
     * replaced by the new list; otherwise the new products are appended. Example: 5 placeholders
     * and 2 products give 2 changed and 3 removed rows; 3 placeholders and 5 products give 3
     * changed and 2 inserted.
     */
    public void setProducts(Collection<? extends ProductDetailModel> products) {
        int numPlaceholders =
                (this.isFirstItemPlaceholder() ? this.getProductCount() : 0);
        // Taken before the list changes: the adapter position just after the current real
        // products, where appended rows land. For example, 4 real products behind a header and a
        // hero (section end 2) give position 6.
        int heroPosMaxExclusive = getProductCount() - numPlaceholders + getHeroPosMaxExclusive();

        synchronized (lock) {
            if (this.isFirstItemPlaceholder()) {
                this.products.clear();
            }
            this.products.addAll(products);
        }

        // Counted from the argument, so an empty collection with 3 placeholders stored reports 0
        // changed and all 3 placeholder rows removed.
        int numRealProductsToAdd = products.size();
        if (numPlaceholders > 0) {
            if (numPlaceholders > numRealProductsToAdd) {
                notifyItemRangeChanged(getHeroPosMaxExclusive(), numRealProductsToAdd);
                notifyItemRangeRemoved(getHeroPosMaxExclusive() + numRealProductsToAdd,
                        numPlaceholders - numRealProductsToAdd);
            } else {
                notifyItemRangeChanged(getHeroPosMaxExclusive(), numPlaceholders);
                if (numRealProductsToAdd > numPlaceholders) {
                    notifyItemRangeInserted(getHeroPosMaxExclusive() + numPlaceholders,
                            numRealProductsToAdd - numPlaceholders);
                }
            }
        } else {
            notifyItemRangeInserted(heroPosMaxExclusive, numRealProductsToAdd);
        }
    }

    /**
     * positionToAdd indexes the product list, not the adapter, so the notice is shifted by the
     * sections above the products. It must lie between 0 and the product count or ArrayList.addAll
     * throws; placeholders are not replaced here.
     */
    public void insertProducts(int positionToAdd, Collection<? extends ProductDetailModel> products) {
        synchronized (lock) {
            this.products.addAll(positionToAdd, products);
        }

        int insertionCount = products.size();
        notifyItemRangeInserted(getHeroPosMaxExclusive() + positionToAdd, insertionCount);
    }

    /**
     * Returns null for an index outside the list, including the negative values the click handlers
     * compute when a holder has no adapter position.
     */
    public ProductDetailModel getProduct(int position) {
        ProductDetailModel product = null;
        if (position <= this.products.size() - 1 && position >= 0)
            product = this.products.get(position);
        return product;
    }

    public int getProductCount() {
        return products.size();
    }

    /**
     * With priceMode 0 the category shows instead of a price; above 0 the price shows, and above 1
     * the MRP is added, prefixed with "was". The store name gets 8 dp of bottom padding only when
     * no price is shown.
     */
    public void bindPriceViews(final ProductListingRecyclerAdapter.ProductListingViewHolder holder,
                        ProductDetailModel product) {
        // If formatCurrency yields null, concatenation turns it into the text "null", which the
        // contains checks below reject, so the price is hidden.
        final String strActualPrice =
                " " + Utils.formatCurrency(product.getCur(), product.getPrice());
        final String strMrp = " " + Utils.formatCurrency(product.getCur(), product.getMrp());
        final String numEarnings = Utils.formatCurrency(product.getCur(), product.getEarnings());
        // Unlike the price strings, a null earnings value becomes an empty string here.
        holder.shareEarnView.setText("Share & earn " + (numEarnings == null ? "" : numEarnings));

        if (priceMode > 0 && !strActualPrice.trim().isEmpty() && !strActualPrice.trim().contains("null")) {
            holder.categoryView.setVisibility(View.GONE);
            holder.storeNameView.setPadding(0, Utils.dpToPx(3), 0, 0);
            holder.priceView.setText(strActualPrice);
            holder.priceView.setVisibility(View.VISIBLE);

            if (priceMode > 1 && !strMrp.trim().isEmpty() && !strMrp.trim().contains("null")) {
                String mrp = "was " + strMrp;
                holder.mrpView.setText(mrp);

                holder.mrpView.setVisibility(View.VISIBLE);

            } else {
                holder.mrpView.setVisibility(View.GONE);
            }

        } else {
            holder.storeNameView.setPadding(0, Utils.dpToPx(3), 0, Utils.dpToPx(8));
            holder.categoryView.setVisibility(View.VISIBLE);
            holder.priceView.setVisibility(View.GONE);
            holder.mrpView.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means no hero; otherwise the hero sits right after the suggestion row's section.
     */
    public int getHeroPosition() {
        return (heroCount != 1 ? -1 : getErrorPosMaxExclusive());
    }

    /**
     * Only the first product is checked, and setProducts then treats the whole stored list as
     * placeholders.
     */
    public boolean isFirstItemPlaceholder() {
        return getProductCount() > 0 && isPlaceholder(getProduct(0));
    }

    /**
     * A product without an id is bound as a blank row that keeps a 200 dp image gap.
     */
    public static boolean isPlaceholder(ProductDetailModel product) {
        return product.getProductId() == null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate a new view and wrap it in a view holder
        RecyclerView.ViewHolder viewHolder = null;

        // Types 0 (header) and 6 (footer) share the plain empty layout. Type 1 (tile slot) uses
        // the same layout fixed at 88 dp, type 2 the suggestion text row, types 3 and 4 the hero
        // card with and without contacts, and any other type a product row.
        if ((viewType != 0 && viewType != 6)) {
            if (viewType == 1) {
                View view = LayoutInflater.from(this.context).inflate(R.layout.layout_header_empty, parent, false);
                View container = view.findViewById(R.id.lhe_ll_screenParentLayout);
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = Utils.dpToPx(88);
                viewHolder = new StaggeredGridFullSpanDummyViewHolder(view);
            } else if (viewType == 2) {
                // holder which can render an error string view
                suggestionViewHolder = StaggeredGridFullSpanTextViewHolder.create(
                        this.context,
                        parent,
                        suggestionClickListener,
                        suggestionClickable);
                // The new holder is cached so setSuggestion can update it directly; its text comes
                // from the current suggestionText.
                suggestionViewHolder.textView.setText(Html.fromHtml(suggestionText));
                viewHolder = suggestionViewHolder;
            } else if (viewType == 3 || viewType == 4) {
                // Caching the holder lets setHero rebind the card without a notify.
                heroViewHolder = StaggeredGridFullSpanHeroViewHolder.create(
                        this.context,
                        parent,
                        viewType == 3 ? // if contacts
                                StaggeredGridFullSpanHeroViewHolder.HeroMode.CONTACTS :
                                StaggeredGridFullSpanHeroViewHolder.HeroMode.NO_CONTACTS);
                viewHolder = heroViewHolder;
            } else {
                View view =
                        LayoutInflater.from(this.context).inflate(R.layout.layout_row_home_screen,
                                parent, false);
                viewHolder = new ProductListingViewHolder(view);
            }
        } else {
            View view = LayoutInflater.from(this.context).inflate(R.layout.layout_header_empty,
                    parent, false);
            viewHolder = new StaggeredGridFullSpanDummyViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // bind data based on adapter position. This code can/will be called multiple times.
        switch (getItemViewType(position)) {
            // Header height depends on addHeaderPadding: 75 dp with padding, 40 dp without. Types
            // 1 and 6 keep the sizes set at creation and need no binding.
            case 0:
                StaggeredGridFullSpanDummyViewHolder headerViewHolder = (StaggeredGridFullSpanDummyViewHolder) holder;
                if (addHeaderPadding) {
                    View view = headerViewHolder.itemView.findViewById(R.id.lhe_ll_screenParentLayout);
                    ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                    viewParams.height = Utils.dpToPx(75);
                } else {
                    View view = headerViewHolder.itemView.findViewById(R.id.lhe_ll_screenParentLayout);
                    ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                    viewParams.height = Utils.dpToPx(40);
                }
                break;
            case 2:
                // A pooled suggestion holder is reused without onCreateViewHolder, so it is bound
                // here.
                suggestionViewHolder = (StaggeredGridFullSpanTextViewHolder) holder;
                bindSuggestion(suggestionViewHolder);
                break;
            case 3:
            case 4: {
                // The passed holder is the one on screen, even when a pooled holder is reused, so
                // it is adopted as the cached hero holder.
                heroViewHolder = (StaggeredGridFullSpanHeroViewHolder) holder;
                heroViewHolder.bind(fragment, this.hero, heroListener);
                break;
            }
            case 5: { // product itself
                // The product index is the position minus every section above it; with a header, a
                // suggestion row and a hero present, position 3 is product 0.
                int productPosition = position - getHeroPosMaxExclusive();
                bindProductViewHolder(holder, productPosition);
                break;
            }
        }
    }

    /**
     * Uses the adapter's current text, listener and clickable flag; when the row is not clickable,
     * the listener is removed and click sounds are turned off as well.
     */
    private void bindSuggestion(StaggeredGridFullSpanTextViewHolder holder) {
        holder.textView.setText(Html.fromHtml(suggestionText));
        holder.itemView.setOnClickListener(suggestionClickable ? suggestionClickListener : null);
        holder.itemView.setClickable(suggestionClickable);
        holder.itemView.setSoundEffectsEnabled(suggestionClickable);
    }

    private void bindProductViewHolder(RecyclerView.ViewHolder holder, int productPosition) {
        final ProductListingViewHolder viewHolder = (ProductListingViewHolder) holder;
        final ProductDetailModel model = this.getProduct(productPosition);
        // Placeholder rows hide the image but keep a 200 dp slot and clear every text, so a
        // recycled holder shows nothing from its previous product.
        if (isPlaceholder(model)) {
            viewHolder.suggestButton.setVisibility(View.GONE);
            viewHolder.productImage.getLayoutParams().height = Utils.dpToPx(200);
            viewHolder.titleView.setTag(null);
            viewHolder.productImage.setVisibility(View.INVISIBLE);
            viewHolder.titleView.setText("");
            viewHolder.categoryView.setText("");
            viewHolder.storeNameView.setText("");
            viewHolder.priceView.setText("");
            viewHolder.mrpView.setVisibility(View.GONE);
            viewHolder.shareEarnView.setVisibility(View.GONE);
        } else {
            viewHolder.productImage.setVisibility(View.VISIBLE);
            viewHolder.shareEarnView.setVisibility(View.VISIBLE);
            // The image height comes from the model for a 0.5 width-to-height ratio; if that
            // throws, the holder keeps its previous height and binding goes on.
            try {
                float widthToHeightRatio = 0.5f;
                int htProductImage = model.mediumHeightForColumn(widthToHeightRatio,
                        Utils.dpToPx(18) + 2);
                viewHolder.productImage.requestLayout();
                viewHolder.productImage.getLayoutParams().height = htProductImage;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Marked as not loaded before the load starts; the callback flips the entry to true,
            // then forwards to the outside listener if one is set.
            imageLoadedByProductId.put(model.getProductId(), false);
            GlideUtils.loadProductImageWithListener(fragment, model, viewHolder.productImage, false, true,
                    new ImageLoadListener() {
                        @Override
                        public void onImageLoaded() {
                            imageLoadedByProductId.put(model.getProductId(), true);
                            if (imageLoadListener != null)
                                imageLoadListener.onImageLoaded();
                        }
                    });

            viewHolder.titleView.setText(Html.fromHtml(model.getProductName()));
            // The category text ends with " | " so it runs into the store name; bindPriceViews
            // hides it again when a price is shown.
            viewHolder.categoryView.setText(model.getCategoryName() + " | ");
            viewHolder.storeNameView.setText(model.getStoreName());
            if (mode == Mode.COUNTER_SUGGEST) {
                viewHolder.suggestButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.suggestButton.setVisibility(View.GONE);
            }

            viewHolder.categoryView.setVisibility(View.VISIBLE);

            bindPriceViews(viewHolder, model);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Walks the section ends in order. With a header, tile slot, suggestion and hero plus 2
        // products, the item count is 7: positions 0 to 3 are types 0, 1, 2 and 3 or 4, positions
        // 4 and 5 are type 5, and position 6 is the footer, type 6.
        return
                (position < getHeaderPosMaxExclusive() ? 0 :
                        (position < getSuggestionPosMaxExclusive() ? 1 :
                                (position < getErrorPosMaxExclusive() ? 2 :
                                        (position < getHeroPosMaxExclusive() ? (showContactsInHero ? 3 : 4) :
                                                (position > getItemCount() - footerCount - 1 ? 6 :
                                                        5)))));
    }

    /**
     * Each getter adds one section's count to the end of the section above it, so the chain
     * bottoms out at headerCount.
     */
    public int getHeroPosMaxExclusive() {
        return heroCount + getErrorPosMaxExclusive();
    }

    public int getErrorPosMaxExclusive() {
        return suggestionCount + getSuggestionPosMaxExclusive();
    }

    public int getSuggestionPosMaxExclusive() { return suggestionTileCount +
            getHeaderPosMaxExclusive(); }

    public int getHeaderPosMaxExclusive() {
        return headerCount;
    }

    @Override
    public int getItemCount() {
        // Header, tile slot, suggestion, hero, products and the one footer row.
        return this.getProductCount() + getHeroPosMaxExclusive() + footerCount;
    }

    /**
     * Invoked from each product image load callback with no product detail; getHmTrackImageLoaded
     * gives the per-id state.
     */
    public interface ImageLoadListener {
        void onImageLoaded();
    }

    /**
     * productPosition is an index into the product list, not an adapter position.
     */
    public interface OnProductClickedListener {
        void onProductClicked(int productPosition, ProductDetailModel product,
                              ClickType clickType, RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Tells which part of a product row was tapped: the image, title or share text report PRODUCT,
     * the suggest button SUGGEST, and the category and store name their own types.
     */
    public enum ClickType {
        CLICK_TYPE_PRODUCT,
        CLICK_TYPE_SUGGEST,
        CLICK_TYPE_CATEGORY,
        CLICK_TYPE_STORE,
    }

    // provide a reference to the views for each data item
    // - complex data items (such as product) may require more than one view per item
    // and you provide access to all the views for a data item in a view holder
    public class ProductListingViewHolder extends RecyclerView.ViewHolder {
        public ImageView productImage;
        public TextViewTypeFaced titleView;
        public TextViewTypeFaced categoryView;
        public TextViewTypeFaced storeNameView;
        public TextViewTypeFaced priceView;
        public TextViewTypeFaced mrpView;
        public ImageView suggestButton;
        public TextViewTypeFaced shareEarnView;

        /**
         * Listeners are attached once per holder and read the adapter position at click time, so a
         * recycled holder reports the product it currently shows.
         */
        ProductListingViewHolder(View row) {
            super(row);
            productImage = (ImageView) row.findViewById(R.id.imageViewProduct);
            titleView = (TextViewTypeFaced) row.findViewById(R.id.textViewProductTitle);
            categoryView = (TextViewTypeFaced) row.findViewById(R.id.textViewProductCategory);
            storeNameView = (TextViewTypeFaced) row.findViewById(R.id.textViewProductStoreName);
            priceView = (TextViewTypeFaced) row.findViewById(R.id.textViewProductPrice);
            mrpView = (TextViewTypeFaced) row.findViewById(R.id.textViewProductMrp);
            suggestButton = (ImageView) row.findViewById(R.id.textViewSuggest);
            shareEarnView = (TextViewTypeFaced) row.findViewById(R.id.textShareAndEarn);

            // The suggest button gets a listener only in COUNTER_SUGGEST mode, which is also the
            // only mode where bindProductViewHolder shows it.
            if (mode == Mode.COUNTER_SUGGEST) {
                suggestButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        productClickListener.onProductClicked(
                                getAdapterPosition() - getHeroPosMaxExclusive(),
                                getProduct(getAdapterPosition() - getHeroPosMaxExclusive()),
                                ClickType.CLICK_TYPE_SUGGEST, ProductListingViewHolder.this);
                    }
                });
            }

            // One listener serves the image, the title and the share text, and all three report a
            // product click.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    productClickListener.onProductClicked(
                            getAdapterPosition() - getHeroPosMaxExclusive(),
                            getProduct(getAdapterPosition() - getHeroPosMaxExclusive()),
                            ClickType.CLICK_TYPE_PRODUCT, ProductListingViewHolder.this);
                }
            };

            titleView.setOnClickListener(onClickListener);
            productImage.setOnClickListener(onClickListener);
            shareEarnView.setOnClickListener(onClickListener);
            storeNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    productClickListener.onProductClicked(
                            getAdapterPosition() - getHeroPosMaxExclusive(),
                            getProduct(getAdapterPosition() - getHeroPosMaxExclusive()),
                            ClickType.CLICK_TYPE_STORE, ProductListingViewHolder.this);
                }
            });

            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    productClickListener.onProductClicked(
                            getAdapterPosition() - getHeroPosMaxExclusive(),
                            getProduct(getAdapterPosition() - getHeroPosMaxExclusive()),
                            ClickType.CLICK_TYPE_CATEGORY, ProductListingViewHolder.this);
                }
            });
        }
    }
}
