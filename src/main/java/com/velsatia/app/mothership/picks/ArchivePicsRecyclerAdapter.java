/*
 * Shows a database cursor of saved products as RecyclerView rows, with an optional empty header
 * row and an optional footer row that shows a fixed message. Adapter positions are shifted by
 * headerCount to get cursor positions. getItemCount, getItemViewType and onBindViewHolder all use
 * the same header and footer counts, so they agree on which positions hold products. Each product
 * row loads its image through Glide, records per product id whether that image has loaded, and
 * tells an optional listener when it has. An editing state set from outside shrinks the rows and
 * shows a delete button; read-only mode drops the delete listener, skips the long-press and delete
 * wiring, and shows the suggest button instead.
 */
package com.velsatia.app.mothership.picks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.general.CursorAdapterRecyclerView;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanDummyViewHolder;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanTextViewHolder;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.AsyncTaskUpdateTime;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.TextViewTypeFaced;

import java.util.HashMap;

public class ArchivePicsRecyclerAdapter extends CursorAdapterRecyclerView {
    /**
     * Each count is 0 or 1, from the hasHeader and hasFooter constructor flags, and is fixed for
     * the adapter's lifetime.
     */
    public final int headerCount;
    public final int footerCount;
    private final Fragment fragment;
    private final ProductListingRecyclerAdapter.OnProductClickedListener productClickListener;
    private final OnItemDeletedListener itemDeletedListener;
    /**
     * Null until setState is first called; bindView treats null like any state other than EDITING.
     */
    private ActivityMotherShip.State state;
    private final boolean readOnly;
    /**
     * Maps product id to whether its image has loaded: bindView sets false, and the Glide callback
     * sets true. Rows showing the same product id share one entry.
     */
    private HashMap<String,Boolean> imageLoadedByProductId = new HashMap<>();
    private ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener;

    public HashMap<String,Boolean> getHmTrackImageLoaded()
    {
        return  imageLoadedByProductId;
    }

    /**
     * When readOnly is true the delete listener is stored as null, which matches the holder
     * skipping long-press and delete wiring in that mode.
     */
    public ArchivePicsRecyclerAdapter(Fragment fragment, Context context, Cursor cursor, ProductListingRecyclerAdapter.OnProductClickedListener productClickListener, OnItemDeletedListener itemDeletedListener, ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener, boolean hasHeader, boolean hasFooter, boolean readOnly) {
        super(context, cursor, 0);
        this.fragment = fragment;
        this.productClickListener = productClickListener;
        this.itemDeletedListener = readOnly ? null : itemDeletedListener;
        this.readOnly = readOnly;
        this.imageLoadListener = imageLoadListener;
        this.headerCount = hasHeader? 1 : 0;
        this.footerCount = hasFooter? 1 : 0;
    }

    public void setImageLoadListener(ProductListingRecyclerAdapter.ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;

    }

    /**
     * pos is a cursor index, not an adapter position, so callers subtract headerCount first.
     */
    public ProductDetailModel getProductAt(int pos) {
        return ProductDetailModel.fromCursor((Cursor) getItem(pos));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Header and footer rows have no cursor data to bind
        if (position >= headerCount && position <= getItemCount() - 1 - footerCount) {
            if (!cursorValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            // A closed cursor is not moved, and bindView reads it as it stands.
            if (!cursor.isClosed()) {
                if (!cursor.moveToPosition(position - headerCount)) {
                    throw new IllegalStateException("couldn't move cursor to position "
                            + (position - headerCount));
                }
            }
                bindView(viewHolder,cursor);

        }


    }
    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
                ArchivePicsViewHolder holder = (ArchivePicsViewHolder) viewHolder;
        ProductDetailModel model = ProductDetailModel.fromCursor(cursor);
        // Final copy so the image callback below can read the product id.
        final  ProductDetailModel product = model;
        if (model==null){
            holder.itemView.setVisibility(View.GONE);
        }
        else{
            holder.itemView.setVisibility(View.VISIBLE);
            // Exceptions from layout or image loading are caught and printed, so the text fields
            // below are still filled.
            try {
                holder.productImage.invalidate();
                holder.productImage.requestLayout();

                // Sets the image height from the model before the image arrives, so the row keeps
                // its size while loading.
                holder.productImage.getLayoutParams().height=  model.mediumHeightForColumn(0.5f,Utils.dpToPx(18)+2);
                // Reset to false on every bind, so a recycled row reports not loaded until its own
                // callback fires.
                imageLoadedByProductId.put(product.getProductId(),false);
                GlideUtils.loadProductImageWithListener(fragment, model, holder.productImage, false, true, new ProductListingRecyclerAdapter.ImageLoadListener() {
                    @Override
                    public void onImageLoaded() {
                        imageLoadedByProductId.put(product.getProductId(),true);
                        if (imageLoadListener != null)
                            imageLoadListener.onImageLoaded();
                    }
                });
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            holder.titleText.setText(Html.fromHtml(model.getProductName()));

            // The separator goes after the category, and the store name text follows it in the
            // row.
            holder.categoryText.setText(model.getCategoryName()+" | ");

            holder.storeNameText.setText(model.getStoreName());

            // Price is always hidden in this list, and category is always shown with fixed
            // padding.
            holder.priceText.setVisibility(View.GONE);
            holder.categoryText.setVisibility(View.VISIBLE);
            holder.categoryText.setPadding(0, Utils.dpToPx(3),0,Utils.dpToPx(8));

            // EDITING scales the row to 93% and shows the delete button; any other state,
            // including null, restores full size and hides it.
            if(state == ActivityMotherShip.State.EDITING)
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.itemView.setScaleX(0.93f);
                holder.itemView.setScaleY(0.93f);
            }

            else
            {
                holder.itemView.setScaleX(1.0f);
                holder.itemView.setScaleY(1.0f);
                holder.deleteButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // View type 0 is the header; it gets an empty layout and contributes nothing but spacing.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.layout_header_empty, parent, false);
            return new StaggeredGridFullSpanDummyViewHolder(view);
        }
        else if (viewType == 2) {
            StaggeredGridFullSpanTextViewHolder holder = StaggeredGridFullSpanTextViewHolder.create(context, parent, null, false, R.layout.layout_padded_text_view);
            holder.textView.setText("Every product you tap is saved in your picks.");
            return holder;
        }

        // View type 1, and any other type, gets a product row.
        View view = inflater.inflate(R.layout.layout_row_home_screen, parent, false);

        ArchivePicsViewHolder holder = new ArchivePicsViewHolder(view);

        return holder;
    }

    // 0 = header, 2 = footer, 1 = product row
    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) {
            return 0;
        } else if (position > getItemCount() - footerCount - 1) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // With a null or closed cursor the count is 0, so neither the header nor the footer is
        // shown.
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        return cursor.getCount() + headerCount + footerCount;
    }

    /**
     * Number of product rows only, excluding the header and footer.
     */
    public int getContentItemCount() {
        if (cursor == null || cursor.isClosed()) {
            return 0;
        } else {
            return cursor.getCount();
        }
    }

    /**
     * Only stores the new state; rows show it the next time they are bound.
     */
    public void setState(ActivityMotherShip.State state, TextView textEdit)
    {
        if(this.state != state)
        {
            this.state = state;
        }

    }

    public ActivityMotherShip.State getState() 
    {
        return state;
    }

    /**
     * Long-press asks this listener for a state change. The adapter's own state changes only
     * through setState.
     */
    public interface OnItemDeletedListener
    {
        void setState(ActivityMotherShip.State state);
    }



    /**
     * Looks up the row's views once and wires click handlers that read the current adapter
     * position when clicked.
     */
    public class ArchivePicsViewHolder extends RecyclerView.ViewHolder {

        TextViewTypeFaced titleText;

        public ImageView productImage;

        TextViewTypeFaced storeNameText;

        TextViewTypeFaced priceText;

        TextViewTypeFaced categoryText;

        public ImageView deleteButton;

        ImageView suggestButton;


        public ArchivePicsViewHolder(View itemView) {
            super(itemView);

            productImage = (ImageView) itemView.findViewById(R.id.imageViewProduct);
            titleText = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductTitle);
            categoryText = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductCategory);
            storeNameText = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductStoreName);
            priceText = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductPrice);
            deleteButton  = (ImageView) itemView.findViewById(R.id.imageViewDeleteItem);
            suggestButton = (ImageView) itemView.findViewById(R.id.textViewSuggest);
            // The suggest button appears only in read-only lists.
            suggestButton.setVisibility(readOnly ? View.VISIBLE : View.GONE);



            productImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Subtracting the header gives the cursor index. A tap on a row with no
                    // position (-1) or on the header gives a negative value and is ignored.
                    int adapterPosition = getAdapterPosition() - headerCount;
                    if (adapterPosition < 0) {
                        return;
                    }
                    ProductDetailModel product = null;
                    product = getProductAt(adapterPosition);
                    productClickListener.onProductClicked(adapterPosition, product, ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_PRODUCT, ArchivePicsViewHolder.this);
                }
            });

            // Only editable lists get long-press state switching and the delete button.
            if (!readOnly) {
                // Long press toggles between the default and editing states
                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // state starts as null, so a long press before any setState call requests
                        // DEFAULT, not EDITING.
                        if (state == ActivityMotherShip.State.DEFAULT) {
                            itemDeletedListener.setState(ActivityMotherShip.State.EDITING);

                        } else {
                            itemDeletedListener.setState(ActivityMotherShip.State.DEFAULT);


                        }

                        return true;
                    }
                };
                itemView.setOnLongClickListener(onLongClickListener);
                // Also set on the image, because the image has its own click handler and would
                // otherwise take the press.
                productImage.setOnLongClickListener(onLongClickListener);

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same header offset and negative check as the image click.
                        int adapterPosition = getAdapterPosition() - headerCount;
                        if(adapterPosition>=0){
                            ProductDetailModel product = getProductAt(adapterPosition);
                            if(product!=null){
                                // The adapter hands the product to this background task on the
                                // thread pool. It neither changes its cursor nor notifies the list
                                // itself.
                                final AsyncTaskUpdateTime asyncTaskUpdateTime = new AsyncTaskUpdateTime(product,true,true);
                                asyncTaskUpdateTime.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                // Sends a DELETED_PICK analytics event tagged with the product id.
                                GACustomVariables gAnalyticsVariables = new GACustomVariables();
                                Utils.fillAnalyticsVariables(gAnalyticsVariables,"");
                                gAnalyticsVariables.addPinfo(product.getProductId());
                                GATracker.sendBrowseFunnel("DELETED_PICK", "", 1L, gAnalyticsVariables);
                            }
                        }
                    }
                });

            }






            // Category and store taps report the same index as an image tap, with a different
            // click type, so the listener can tell which part of the row was tapped.
            categoryText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition() - headerCount;
                    ProductDetailModel product = null;
                    product = getProductAt(adapterPosition);
                    productClickListener.onProductClicked(adapterPosition, product, ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_CATEGORY, ArchivePicsViewHolder.this);
                }
            });

            storeNameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int adapterPosition = getAdapterPosition() - headerCount;
                    ProductDetailModel product = null;
                    product = getProductAt(adapterPosition);
                    productClickListener.onProductClicked(adapterPosition, product, ProductListingRecyclerAdapter.ClickType.CLICK_TYPE_STORE, ArchivePicsViewHolder.this);
                }
            });

        }



    }





}
