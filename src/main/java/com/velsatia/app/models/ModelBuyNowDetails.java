/*
 * Keeps buy-now details for a product in the ActiveAndroid table TableBuyNowDetails. There is one
 * row per product id, because that column is unique with REPLACE on conflict. updateFromProduct
 * fills this instance from a ProductDetailModel and takes the store domain from the product URL
 * through extractHost. touch refreshes the time and saves. equals and hashCode depend only on
 * productId, and the recycle bin reads getData, which reuses the JSON built by toString.
 */
package com.velsatia.app.models;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velsatia.app.utilities.HomerLogger;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "TableBuyNowDetails", id = "_id")
public class ModelBuyNowDetails extends Model implements RecycleBinModel.RecyclableItem {
    @Column(name = "buynow_product_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, index = true)
    private String productId;
    @Column(name = "buynow_updated_on")
    private long updatedOn;
    @Column(name = "buynow_store_sec_name")
    private String storeSecName;
    @Column(name = "buynow_store_domain_name")
    private String storeDomainName;
    @Column(name = "buynow_review")
    private int buyReview;

    public int getIntBuyReview() {
        return buyReview;
    }

    public void setIntBuyReview(int intBuyReview) {
        this.buyReview = intBuyReview;
    }

    @Column(name = "buynow_product")
    private ProductDetailModel product;

    /**
     * Fills this instance and returns it, or returns null when the product is null. updatedOn is
     * set to the current time and the review is reset to 0. The domain is overwritten only when a
     * host is extracted, so a missing or unparsable URL keeps the earlier domain. Nothing is saved
     * here.
     */
    public ModelBuyNowDetails updateFromProduct(ProductDetailModel productDetailModel) {
       ModelBuyNowDetails buyNowDetails = null;
        if (productDetailModel != null) {
            buyNowDetails = this;
            buyNowDetails.setmLongUpdatedOn(System.currentTimeMillis());
            buyNowDetails.setmStrProductId(productDetailModel.getProductId());
            buyNowDetails.setmMProductDetails(productDetailModel);
            buyNowDetails.setmStrStoreSecName(productDetailModel.getStoreName());
            String host = null;
            String productUrl = productDetailModel.getProductUrl();
            if (productUrl != null) {
                host = extractHost(productUrl);
            }
            if (host != null) {
                buyNowDetails.setmStrStoreDomainName(host);
            }
            buyNowDetails.setIntBuyReview(0);
        } else {
            HomerLogger.e("ERROR:: Could not restore BuyNowDetails ProductDetailModel was null");
        }
        return buyNowDetails;
    }

    public String getmStrProductId() {
        return productId;
    }

    public void setmStrProductId(String mStrProductId) {
        this.productId = mStrProductId;
    }

    public long getmLongUpdatedOn() {
        return updatedOn;
    }

    public void setmLongUpdatedOn(long mLongUpdatedOn) {
        this.updatedOn = mLongUpdatedOn;
    }

    public String getmStrStoreSecName() {
        return storeSecName;
    }

    public void setmStrStoreSecName(String mStrStoreSecName) {
        this.storeSecName = mStrStoreSecName;
    }

    public String getmStrStoreDomainName() {
        return storeDomainName;
    }

    public void setmStrStoreDomainName(String mStrStoreDomainName) {
        this.storeDomainName = mStrStoreDomainName;
    }

    public void setmMProductDetails(ProductDetailModel productDetailModel) {
        product = productDetailModel;
    }

    public ProductDetailModel getmMProdcutDetails() {
        return product;
    }

    /**
     * Stamps updatedOn with the current time in milliseconds and saves at once, which inserts the
     * row if it has not been saved before.
     */
    public void touch(){
        setmLongUpdatedOn(System.currentTimeMillis());
        save();
    }

    /**
     * Two instances are equal when their productIds are equal or both null, whatever their other
     * fields or row ids. hashCode agrees with this by using 0 for a null id.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o instanceof ModelBuyNowDetails) {
            ModelBuyNowDetails other = (ModelBuyNowDetails) o;
            equals = other.productId == null ? this.productId == null : other.productId.equals(this.productId);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return productId == null ? 0 : productId.hashCode();
    }

    public static String extractHost(String url) {
        String host = null;
        if (url != null) {
            try {
                URI uri = new URI(url);
                host = uri.getHost();
                if (host == null || host.isEmpty()) {
                    // Fall back to the part after "scheme://"
                    String[] splits = url.split("/");
                    if (splits.length > 2) {
                        host = splits[2];
                    }
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return host;
    }

    /**
     * Builds a JSON string keyed by the table's column names, with the product taken from its
     * toJson and the Model's own toString added. A JSONException is printed and the partial object
     * is returned.
     */
    @Override
    public String toString() {
        JSONObject resultJSONObject = new JSONObject();
        try {
            resultJSONObject.put("buynow_product_id", productId);
            resultJSONObject.put("buynow_updated_on", updatedOn);
            resultJSONObject.put("buynow_store_sec_name", storeSecName);
            resultJSONObject.put("buynow_store_domain_name", storeDomainName);
            resultJSONObject.put("buynow_product", product.toJson());
            resultJSONObject.put("mStr_KEY_SUPER", super.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultJSONObject.toString();
    }

    /**
     * Returns null for a null cursor, or when loading the current row throws; the exception is
     * printed, not rethrown.
     */
    public static ModelBuyNowDetails fromCursor(Cursor cursor) {
        ModelBuyNowDetails modelBuyNowDetails = null;
        if (cursor != null) {
            try {
                ModelBuyNowDetails loaded = new ModelBuyNowDetails();
                loaded.loadFromCursor(cursor);
                modelBuyNowDetails = loaded;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return modelBuyNowDetails;
    }

    @Override
    public RecycleBinModel.RecyclableType getType() {
        return RecycleBinModel.RecyclableType.RECYCLABLE_MODEL_TYPE_BUY_NOW;
    }

    @Override
    public String getDataId() {
        return productId;
    }

    @Override
    public String getData() {
        return toString();
    }
}
