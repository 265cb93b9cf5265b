/*
 * Shows the full-width product header at the top of the grid. create inflates the header layout
 * and the constructor finds its views. bind then fills title, price, MRP, store name, stock state
 * and description from a ProductDetailModel and starts the hero image load. onClick turns taps on
 * the image, store name, similar-products link and the order and share buttons into
 * ProductDetailHeaderEvents for the listener given to bind. That listener also hears when the
 * image has loaded, and is only stored by bind, so bind must run before any event is reported.
 */
package com.velsatia.app.adapters.view_holders;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.Glide.GlideUtils;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.widgets.TextViewTypeFaced;

public class StaggeredGridFullSpanHeroViewHolder extends StaggeredGridFullSpanDummyViewHolder implements View.OnClickListener{

    public static final Object lock = new Object();

    public enum ProductDetailHeaderEvents{
        IMAGE_LOADED,
        BUY_NOW_CLICKED,
        CHIT_CHAT_CLICKED,
        PRODUCT_CLCIKED,
        SHOP_CLICKED,
        SIMILAR_THINGS_CLICKED,
        SHARE_ON_FB,
        SHARE_ON_WA,
        PLACE_ORDER
    }

    public enum HeroMode{
        CONTACTS,
        NO_CONTACTS
    }

    public interface HeroEventsListener{
        void onEvent(View view, ProductDetailHeaderEvents event);
        void onHeroImageLoaded();
    }



    /**
     * Set to true by the image-load callback started in bind; nothing here sets it back to false.
     */
    public boolean imageLoaded;


    public ImageView headerImage;
    public TextView title;
    public TextViewTypeFaced price;
    public TextViewTypeFaced mrp;
    public TextViewTypeFaced shopName;

    public  TextViewTypeFaced messengerShareText;
    public  TextViewTypeFaced whatsAppShareText;
    public  TextViewTypeFaced placeOrderText;
    public  RelativeLayout messengerShareButton;
    public  RelativeLayout whatsAppShareButton;
    public  RelativeLayout placeOrderButton;
    public  TextViewTypeFaced descriptionText;


    public TextView similarProducts;
    private Context context;
    private final HeroMode mode;
    /**
     * Replaced on each non-placeholder bind and read only when a click or image-load callback
     * fires, so events go to the most recently bound listener.
     */
    HeroEventsListener listener;

    public static StaggeredGridFullSpanHeroViewHolder create(Context context, ViewGroup viewGroup,HeroMode mode){
        // Inflating against the parent without attaching gives the root layout params produced by
        // that parent, which the base constructor then checks for the staggered-grid type.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_product_header_resellers, viewGroup, false);
        return new StaggeredGridFullSpanHeroViewHolder(context,view,mode);
    }

    private StaggeredGridFullSpanHeroViewHolder(Context context, View itemView,HeroMode mode) {
        super(itemView);
        this.context = context;
        this.mode = mode;

        headerImage = (ImageView) itemView.findViewById(R.id.imageViewProduct);
        title = (TextView) itemView.findViewById(R.id.textViewProductTitle);
        price = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductPrice);
        mrp = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductMrp);
        shopName = (TextViewTypeFaced) itemView.findViewById(R.id.textViewProductShopName);

        messengerShareText = (TextViewTypeFaced)itemView.findViewById(R.id.shareOnMessengerText);
        whatsAppShareText = (TextViewTypeFaced)itemView.findViewById(R.id.shareOnWhatsAppText);
        placeOrderText = (TextViewTypeFaced)itemView.findViewById(R.id.placeOrderText);
        messengerShareButton   = (RelativeLayout) itemView.findViewById(R.id.shareOnMessengerButton);
        whatsAppShareButton    = (RelativeLayout) itemView.findViewById(R.id.shareOnWhatsAppButton);
        placeOrderButton       = (RelativeLayout) itemView.findViewById(R.id.placeOrderButton);
        descriptionText        = (TextViewTypeFaced)itemView.findViewById(R.id.textViewShareTxt2);


        similarProducts = (TextView) itemView.findViewById(R.id.similarProducts);

        // This link gets its click handler at construction, but its taps are dropped until bind
        // stores a listener.
        similarProducts.setOnClickListener(this);
    }

    public void bind(Fragment fragment, final ProductDetailModel model,HeroEventsListener listener){
        // Null or placeholder models return before anything is touched, so a recycled holder keeps
        // its earlier content and its earlier listener.
        if (model==null || ProductListingRecyclerAdapter.isPlaceholder(model)){
            return;
        }

        // The callback reads the listener field when it fires, so it is set before the load
        // starts; a cached image can fire during the call.
        this.listener = listener;
        GlideUtils.loadProductImageWithListener(fragment,model,headerImage,true,false,new ProductListingRecyclerAdapter.ImageLoadListener(){
            @Override
            public void onImageLoaded(){
                imageLoaded = true;
                if (StaggeredGridFullSpanHeroViewHolder.this.listener!=null)
                    StaggeredGridFullSpanHeroViewHolder.this.listener.onHeroImageLoaded();
            }
        });

        // Click handlers are attached on every bind; setting the same handler again just replaces
        // the old one.
        messengerShareButton.setOnClickListener(this);
        whatsAppShareButton.setOnClickListener(this);
        placeOrderButton.setOnClickListener(this);

        HomerLogger.b("main product model product id= "+model.getProductId());

        // The cast requires the header image's parent to be a RelativeLayout; the height comes
        // from the model for a single full-width column.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)headerImage.getLayoutParams();
        params.height = model.mediumHeightForColumn(1.0F, 0.0F);
        headerImage.setLayoutParams(params);
        HomerLogger.b("mHeaderImage Height == " + headerImage.getHeight());
        HomerLogger.b("mHeaderImage Measured Height == " + headerImage.getMeasuredHeight());

        headerImage.setOnClickListener(this);

        if (model.getProductName()==null){
            HomerLogger.b("empty product");
        }else {
            // Html.fromHtml lets markup and entities in the product name render as formatted text
            // instead of raw tags.
            title.setText(Html.fromHtml(model.getProductName()));
            String priceFormatted = " " + Utils.formatCurrency(model.getCur(),model.getPrice());
            // chars is a character budget for the header line that the price and MRP use up, and
            // the store name is cut to fit what is left. For example, a 6-character priceFormatted
            // leaves 40 - 9 = 31, a 6-character mrpFormatted then leaves 31 - 10 = 21, and a
            // 30-character store name is then cut to 17 characters plus "...".
            int chars = 40;
            // If formatCurrency returns null, the concatenation gives " null", so a missing price
            // hides the price and MRP views.
            if (!priceFormatted.isEmpty() && !priceFormatted.contains("null")){
                price.setVisibility(View.VISIBLE);
                price.setText("| "+priceFormatted);
                // The 3 extra characters account for the "| " prefix and one more character of
                // spacing.
                chars -= priceFormatted.length() + 3;
                String eatnLearn = Utils.formatCurrency(model.getCur(), model.getEarnings());
                // A null earnings string leaves both share labels ending in "earn " with nothing
                // after it.
                String msgToDisplay =(eatnLearn!=null)?eatnLearn : "";

                messengerShareText.setText("Share on Messenger & earn "+msgToDisplay);
                msgToDisplay =(eatnLearn!=null)?eatnLearn : "";
                whatsAppShareText.setText("Share on WhatsApp & earn "+msgToDisplay);

                String mrpFormatted = " " + Utils.formatCurrency(model.getCur(),model.getMrp());
                if (!mrpFormatted.isEmpty() && !mrpFormatted.contains("null")){
                    // The 4 extra characters cover the "was " prefix.
                    chars -= mrpFormatted.length() + 4;
                    mrp.setVisibility(View.VISIBLE);
                    mrp.setText("was "+mrpFormatted);
                }else {
                    mrp.setVisibility(View.GONE);
                }
            }else {
                price.setVisibility(View.GONE);
                mrp.setVisibility(View.GONE);
            }
            String shopNameString = model.getStoreName();
            // Names that fit within the remaining budget are shown in full; longer ones lose 4
            // more characters of budget before "..." is added.
            if (shopNameString.length() > chars){
                chars-=4;
                shopNameString = shopNameString.substring(0,chars) + "...";
            }
            shopName.setText(shopNameString);
            shopName.setOnClickListener(this);
            // Any positive out-of-stock value disables the order button and changes its label.
            // Otherwise the button is enabled again, which matters when a recycled holder was last
            // bound to an out-of-stock product.
            if (model.getOos() > 0){
                placeOrderButton.setEnabled(false);
                placeOrderText.setText("Product out of stock");
            } else {
                placeOrderButton.setEnabled(true);
                placeOrderText.setText("Place your buyer's order");
            }

            // The description is only set inside this branch, so a model without a product name
            // leaves the earlier text fields untouched.
            setDescription(model);
        }
    }
    @Override
    public void onClick(View view){
        // Views are compared by identity with the fields set in the constructor, and each match
        // sends one event; taps on any other view, or before a listener exists, are ignored.
        if (view == shopName){
            if (listener!=null)
                listener.onEvent(view, ProductDetailHeaderEvents.SHOP_CLICKED);
        }else if (view == headerImage){
            if (listener!=null)
                listener.onEvent(view, ProductDetailHeaderEvents.PRODUCT_CLCIKED);
        }else if (view == similarProducts){
            if (listener!=null)
                listener.onEvent(view, ProductDetailHeaderEvents.SIMILAR_THINGS_CLICKED);
        }
        else if(view == placeOrderButton){
            if(listener != null){
                listener.onEvent(view, ProductDetailHeaderEvents.PLACE_ORDER);
            }
        }
        else if(view == messengerShareButton){
            if(listener != null){
                listener.onEvent(view, ProductDetailHeaderEvents.SHARE_ON_FB);
            }
        }
        else if(view == whatsAppShareButton){
            if(listener != null){
                listener.onEvent(view, ProductDetailHeaderEvents.SHARE_ON_WA);
            }
        }
    }

    private void setDescription(ProductDetailModel model) {

        try {
            HomerLogger.b("Product desc"+model.getPdesc());
            // A null description leaves the text from the previous bind on screen. Any exception
            // here is logged and reported to Crashlytics rather than passed up to bind.
            if(model.getPdesc()!=null){
                descriptionText.setText(model.getPdesc());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
