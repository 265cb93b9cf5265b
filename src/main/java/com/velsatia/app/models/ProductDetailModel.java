/*
 * Holds one product record in three forms: a row in TableProductDetail through ActiveAndroid, a
 * feed JSON object, and a Parcel passed between Android components. JSON comes in through the
 * JSONObject constructor or fromJson and goes out through toJson, and Gson can map the Expose
 * fields by their SerializedName keys. Rows come back through fromCursor and are written by
 * markUpdatedAndSave. writeToParcel and the private Parcel constructor must handle fields in the
 * same order. The static helpers scale feed image heights by the ratio of a target column width to
 * 300, and the userPicked and deleted setters keep those two flags from both being true.
 */
package com.velsatia.app.models;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velsatia.app.utilities.Logger;
import com.velsatia.app.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "TableProductDetail", id = BaseColumns._ID)
public class ProductDetailModel extends Model implements Parcelable {

    /**
     * Not a Column, so ActiveAndroid never stores it; the list lives only in memory and in the
     * Parcel, where it is rebuilt with TagModel.CREATOR.
     */
    private List<TagModel> tags = new ArrayList<>();

    /**
     * Unique, indexed key of the table: with the REPLACE conflict action, saving a second model
     * with the same productId replaces the stored row instead of failing.
     */
    @Column(name = "product_id", unique = true, index = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    @Expose
    @SerializedName("pid")
    private String productId;

    @Column(name = "product_name")
    @Expose
    @SerializedName("pname")
    private String productName;

    @Column(name = "product_url")
    @Expose
    @SerializedName("purl")
    private String productUrl;

    @Column(name = "small_img")
    @Expose
    @SerializedName("simg")
    private String smallImg;

    @Column(name = "medium_img")
    @Expose
    @SerializedName("mimg")
    private String mediumImg;

    @Column(name = "large_img")
    @Expose
    @SerializedName("limg")
    private String largeImg;

    @Column(name = "small_height")
    @Expose
    @SerializedName("sh")
    private String smallHeight;

    @Column(name = "medium_height")
    @Expose
    @SerializedName("mh")
    private String mediumHeight;

    @Column(name = "price")
    @Expose
    @SerializedName("price")
    private String price;

    @Column(name = "category_id")
    @Expose
    @SerializedName("cid")
    private String categoryId;

    @Column(name = "category_name")
    @Expose
    @SerializedName("cname")
    private String categoryName;

    @Column(name = "store_id")
    @Expose
    @SerializedName("sid")
    private String storeId;

    @Column(name = "store_name")
    @Expose
    @SerializedName("sname")
    private String storeName;

    @Column(name = "bg_color")
    @Expose
    @SerializedName("bgcolor")
    private String bgColor;

    /**
     * Has no SerializedName, so Gson would use the field name as its key; neither JSON reader in
     * this class sets it.
     */
    @Column(name = "tag_list_comma_separated")
    @Expose
    private String tagsCommaSeparated;

    /**
     * Filled by fromJson from Utils.computeImageSize rather than read from any JSON key.
     */
    @Column(name = "view_height_two_column")
    @Expose
    private int viewHeightTwoColumn;

    @Column(name = "view_height_single_column")
    @Expose
    private int viewHeightSingleColumn;

    @Column(name = "is_everything_category")
    @Expose
    private boolean everythingFlag;

    /**
     * Kept from being true together with deleted by setUserPicked and setDeleted.
     */
    @Column(name = "is_user_picked")
    @Expose
    private boolean userPicked;

    @Column(name = "product_info")
    @Expose
    private String productInfo;

    @Column(name = "is_buy_now")
    @Expose
    private boolean buyNow;

    /**
     * Milliseconds since the epoch, stamped by markUpdatedAndSave just before each save.
     */
    @Column(name = "updated_on")
    @Expose
    private long updatedOn;

    /**
     * Exposed to Gson but not a Column, so a row loaded from the table leaves it null. The same
     * holds for searchTerm, smallUrlTemplate, thumbUrlTemplate, imRes, earnings, outOfStock,
     * productDescription and loopBack.
     */
    @Expose
    @SerializedName("uri")
    private String uri;

    @Column(name = "cur")
    @Expose
    @SerializedName("cur")
    private String cur;

    @Column(name = "mrp")
    @Expose
    @SerializedName("mrp")
    private String mrp;

    @Expose
    @SerializedName("sterm")
    private String searchTerm;
    @Expose
    @SerializedName("surlt")
    private String smallUrlTemplate;
    @Expose
    @SerializedName("turlt")
    private String thumbUrlTemplate;
    @Expose
    @SerializedName("imres")
    private String imRes;

    @Expose
    @SerializedName("earnings")
    private String earnings;

    @Expose
    @SerializedName("oos")
    private int outOfStock;

    /**
     * Not written to the Parcel, so a copy rebuilt from a Parcel starts with deleted false;
     * loopBack is likewise left null.
     */
    @Column(name = "isDeleted")
    @Expose
    private boolean deleted;

    public String getPdesc() {
        return productDescription;
    }

    @Expose
    @SerializedName("pdesc")
    private String productDescription;

    public int getOos() {
        return outOfStock;
    }

    public String getEarnings() {
        return earnings;
    }

    public void setEarnings(String earnings) {
        this.earnings = earnings;
    }

    /**
     * Overwrites earnings from the current price. A null price leaves earnings unchanged, and a
     * price that is not a plain number makes parseDouble throw NumberFormatException. For price
     * "199", 199 × 0.15 = 29.85, which rounds to "30".
     */
    public void calculateEarnings() {
        // Earnings are 15% of the price, rounded to a whole number
        if (this.price != null) {
            this.earnings = "" + (int) Math.round(Double.parseDouble(price) * 0.15);
        }
    }

    @Expose
    @SerializedName("return")
    private String loopBack;

    public String getLoopBack() {
        return loopBack;
    }

    public void setLoopBack(String loopBack) {
        this.loopBack = loopBack;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Strict feed reader: the fourteen keys read first and imres are required, and a missing one
     * makes getString throw JSONException out of the constructor. uri, cur, mrp, sterm, turlt and
     * surlt are read only when the key exists. getString also turns numeric feed values into their
     * string form.
     */
    public ProductDetailModel(JSONObject o) throws JSONException {
        productId = o.getString("pid");
        productName = o.getString("pname");
        productUrl = o.getString("purl");
        smallImg = o.getString("simg");
        mediumImg = o.getString("mimg");
        largeImg = o.getString("limg");
        smallHeight = o.getString("sh");
        mediumHeight = o.getString("mh");
        price = o.getString("price");
        categoryId = o.getString("cid");
        categoryName = o.getString("cname");
        storeId = o.getString("sid");
        storeName = o.getString("sname");
        bgColor = o.getString("bgcolor");
        if (o.has("uri"))
            uri = o.getString("uri");
        if (o.has("cur"))
            cur = o.getString("cur");
        if (o.has("mrp"))
            mrp = o.getString("mrp");
        if (o.has("sterm"))
            searchTerm = o.getString("sterm");
        if (o.has("turlt"))
            thumbUrlTemplate = o.getString("turlt");
        if (o.has("surlt"))
            smallUrlTemplate = o.getString("surlt");
        imRes = o.getString("imres");
    }

    /**
     * ActiveAndroid needs this no-argument constructor to build instances when loading rows;
     * fromJson and fromCursor use it too.
     */
    public ProductDetailModel() {
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getSmallImg() {
        return smallImg;
    }

    public void setSmallImg(String smallImg) {
        this.smallImg = smallImg;
    }

    public String getMediumImg() {
        return mediumImg;
    }

    public void setMediumImg(String mediumImg) {
        this.mediumImg = mediumImg;
    }

    public String getLargeImg() {
        return largeImg;
    }

    public void setLargeImg(String largeImg) {
        this.largeImg = largeImg;
    }

    public String getSmallHeight() {
        return smallHeight;
    }

    public void setSmallHeight(String smallHeight) {
        this.smallHeight = smallHeight;
    }

    public String getMediumHeight() {
        return mediumHeight;
    }

    public void setMediumHeight(String mediumHeight) {
        this.mediumHeight = mediumHeight;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Returns the list itself, not a copy, so a caller's changes show up in this model and in the
     * next Parcel write.
     */
    public List<TagModel> getTags() {
        return tags;
    }

    public void setTags(List<TagModel> tags) {
        this.tags = tags;
    }

    public int getViewHeightTwoColumn() {
        return viewHeightTwoColumn;
    }

    public void setViewHeightTwoColumn(int viewHeightTwoColumn) {
        this.viewHeightTwoColumn = viewHeightTwoColumn;
    }

    public int getViewHeightSingleColumn() {
        return viewHeightSingleColumn;
    }

    public void setViewHeightSingleColumn(int viewHeightSingleColumn) {
        this.viewHeightSingleColumn = viewHeightSingleColumn;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    /**
     * Height for this product's medium image in a column spanning fraction f of the screen width,
     * less offset pixels. mediumHeight must hold a number, or Float.parseFloat throws; a null
     * value gives NullPointerException.
     */
    public int mediumHeightForColumn(float f, float offset) {
        return scaledHeight(screenWidthOffset(f, offset), mediumHeight);
    }

    public static int scaledHeightForColumn(float f, float offset, String originalHeight) {
        return scaledHeight(screenWidthOffset(f, offset), originalHeight);
    }

    /**
     * Reads the display through Resources.getSystem(), so it needs no Context. With a
     * 1080-pixel-wide display, f = 0.5 and offset = 20, it returns 520.
     */
    public static float screenWidthOffset(float f, float offset) {
        return Resources.getSystem().getDisplayMetrics().widthPixels * f - offset;
    }

    /**
     * Multiplies originalHeight by targetWidth / 300 and truncates. A 520-pixel target gives a
     * ratio of 1.733, so an original height of "400" becomes 693 (693.33 cut down).
     */
    public static int scaledHeight(float targetWidth, String originalHeight) {
        float ratio = targetWidth / 300f;
        return (int) (ratio * Float.parseFloat(originalHeight));
    }

    /**
     * Same rule as scaledHeight, with scale as the target width: scale 600 and mediumHeight "250"
     * give 600 / 300 × 250 = 500.
     */
    public int mediumHeightForScale(float scale) {
        return (int) (scale / 300f * Float.parseFloat(mediumHeight));
    }

    public void setEverythingFlag(boolean everythingFlag) {
        this.everythingFlag = everythingFlag;
    }

    public boolean isUserPicked() {
        return userPicked;
    }

    /**
     * Picking a product clears deleted; unpicking leaves deleted as it was.
     */
    public void setUserPicked(boolean userPicked) {
        if (userPicked) {
            deleted = false;
        }
        this.userPicked = userPicked;
    }

    public String getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(String productInfo) {
        this.productInfo = productInfo;
    }

    public String getTagsCommaSeparated() {
        return tagsCommaSeparated;
    }

    public void setTagsCommaSeparated(String tagsCommaSeparated) {
        this.tagsCommaSeparated = tagsCommaSeparated;
    }

    public void setBuyNow(boolean buyNow) {
        this.buyNow = buyNow;
    }

    public long getUpdated_on() {
        return updatedOn;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getCur() {
        return cur;
    }

    public void setCur(String cur) {
        this.cur = cur;
    }

    /**
     * Deleting clears userPicked, and undeleting does not restore it. Through these two setters,
     * the flags cannot both become true.
     */
    public void setDeleted(boolean deleted) {
        if (deleted) {
            userPicked = false;
        }
        this.deleted = deleted;
    }

    public String getImRes() {
        return imRes;
    }

    public void setImRes(String imRes) {
        this.imRes = imRes;
    }

    /**
     * Lenient reader: it sets the twelve required fields one by one, derives the view heights,
     * then copies price, sh, cur, mrp and imres only when the key is present and not JSON null. A
     * JSONException is printed and swallowed, so bad input returns an item holding whatever was
     * set before the failure, or an empty item when the text is not JSON.
     */
    public static ProductDetailModel fromJson(String json) {
        ProductDetailModel item = new ProductDetailModel();

        try {
            JSONObject jsonObject = new JSONObject(json);
            item.setProductId(jsonObject.getString("pid"));
            item.setBgColor(jsonObject.getString("bgcolor"));
            item.setLargeImg(jsonObject.getString("limg"));
            item.setMediumImg(jsonObject.getString("mimg"));
            item.setSmallImg(jsonObject.getString("simg"));
            item.setMediumHeight(jsonObject.getString("mh"));
            item.setProductName(jsonObject.getString("pname"));
            item.setStoreName(jsonObject.getString("sname"));
            item.setStoreId(jsonObject.getString("sid"));
            item.setCategoryName(jsonObject.getString("cname"));
            item.setCategoryId(jsonObject.getString("cid"));
            item.setProductUrl(jsonObject.getString("purl"));

            // mh must be an integer string here. Integer.parseInt throws NumberFormatException,
            // which the JSONException handler does not catch, so it escapes the method before the
            // optional fields are read. Index 0 of the result becomes the single-column height and
            // index 1 the two-column height.
            int[] viewHeights = Utils.computeImageSize(Integer.parseInt(item.getMediumHeight()));
            item.setViewHeightSingleColumn(viewHeights[0]);
            item.setViewHeightTwoColumn(viewHeights[1]);
            if (!jsonObject.isNull("price"))
                item.setPrice(jsonObject.getString("price"));
            if (!jsonObject.isNull("sh"))
                item.setSmallHeight(jsonObject.getString("sh"));
            if (!jsonObject.isNull("cur"))
                item.setCur(jsonObject.getString("cur"));
            if (!jsonObject.isNull("mrp"))
                item.setMrp(jsonObject.getString("mrp"));
            if (!jsonObject.isNull("imres"))
                item.setImRes(jsonObject.getString("imres"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;

    }

    /**
     * Only productName passes through Utils.escapeQuotes. tags, tagsCommaSeparated, earnings,
     * outOfStock, deleted, loopBack and productDescription are not included.
     */
    @Override
    public String toString() {

        String escapedProductName = Utils.escapeQuotes(productName);

        return "ProductDetailModel{" +
                "productId='" + productId + '\'' +
                ", productName='" + escapedProductName + '\'' +
                ", productUrl='" + productUrl + '\'' +
                ", smallImg='" + smallImg + '\'' +
                ", mediumImg='" + mediumImg + '\'' +
                ", largeImg='" + largeImg + '\'' +
                ", smallHeight='" + smallHeight + '\'' +
                ", mediumHeight='" + mediumHeight + '\'' +
                ", price='" + price + '\'' +
                ", categoryId='" + categoryId + '\'' +
                ", categoryName='" + categoryName + '\'' +
                ", storeId='" + storeId + '\'' +
                ", storeName='" + storeName + '\'' +
                ", bgColor='" + bgColor + '\'' +
                ", viewHeightTwoColumn=" + viewHeightTwoColumn +
                ", viewHeightSingleColumn=" + viewHeightSingleColumn +
                ", everythingFlag=" + everythingFlag +
                ", isUserPicked=" + userPicked +
                ", isBuyNow=" + buyNow +
                ", product_info='" + productInfo + '\'' +
                ", updated_on=" + updatedOn +
                ", uri=" + uri +
                ", cur=" + cur +
                ", mrp=" + mrp +
                ", sterm=" + searchTerm +
                ", surlt=" + smallUrlTemplate +
                ", turlt=" + thumbUrlTemplate +
                ", imres= " + imRes +
                '}';
    }

    /**
     * Builds JSON text by concatenation, then parses it back so JSONObject produces the final
     * string. Every value is written as a quoted string, so a null field becomes the text "null"
     * and price stays a string. The keys match those fromJson and the JSONObject constructor read.
     * If parsing fails, the exception is printed and the empty object created first comes back as
     * "{}".
     */
    public String toJson() {

        Logger.logDebug("Pname", productName);
        JSONObject jsonObject = new JSONObject();
        String escapedProductName = Utils.escapeQuotes(productName);

        String json = "{\"pid\":\"" + productId + "\",\"pname\":\"" + escapedProductName + "\",\"purl\":\"" + productUrl + "\",\"mimg\":\"" + mediumImg + "\",\"simg\":\"" + smallImg + "\",\"limg\":\"" + largeImg + "\",\"sh\":\"" + smallHeight + "\",\"mh\":\"" + mediumHeight + "\",\"price\":\"" + price + "\",\"cid\":\"" + categoryId + "\",\"cname\":\"" + categoryName + "\",\"sid\":\"" + storeId + "\",\"sname\":\"" + storeName + "\",\"bgcolor\":\"" + bgColor + "\",\"uri\":\"" + uri + "\",\"cur\":\"" + cur + "\",\"mrp\":\"" + mrp + "\",\"sterm\":\"" + searchTerm + "\",\"surlt\":\"" + smallUrlTemplate + "\",\"turlt\":\"" + thumbUrlTemplate + "\",\"imres\":\"" + imRes + "\"}";

        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Stamps the time, then saves; because product_id is unique with REPLACE, the save either
     * inserts a new row or replaces the one with this productId.
     */
    public void markUpdatedAndSave() {
        updatedOn = System.currentTimeMillis();
        save();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order is the wire format: the private Parcel constructor reads the same 33 values in
     * the same order. Any field added or moved here must be matched there, or every later read
     * shifts. Booleans travel as one byte each and tags as a typed list.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(productId);
        out.writeString(productName);
        out.writeString(productUrl);
        out.writeString(smallImg);
        out.writeString(mediumImg);
        out.writeString(largeImg);
        out.writeString(smallHeight);
        out.writeString(mediumHeight);
        out.writeString(price);
        out.writeString(categoryId);
        out.writeString(categoryName);
        out.writeString(storeId);
        out.writeString(storeName);
        out.writeString(bgColor);
        out.writeTypedList(tags);
        out.writeString(tagsCommaSeparated);
        out.writeInt(viewHeightTwoColumn);
        out.writeInt(viewHeightSingleColumn);
        out.writeByte((byte) (everythingFlag ? 1 : 0));
        out.writeByte((byte) (userPicked ? 1 : 0));
        out.writeString(productInfo);
        out.writeByte((byte) (buyNow ? 1 : 0));
        out.writeLong(updatedOn);
        out.writeString(uri);
        out.writeString(cur);
        out.writeString(mrp);
        out.writeString(searchTerm);
        out.writeString(smallUrlTemplate);
        out.writeString(thumbUrlTemplate);
        out.writeString(imRes);
        out.writeString(earnings);
        out.writeInt(outOfStock);
        out.writeString(productDescription);
    }

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<ProductDetailModel> CREATOR = new Creator<ProductDetailModel>() {
        @Override
        public ProductDetailModel createFromParcel(Parcel source) {
            return new ProductDetailModel(source);
        }

        @Override
        public ProductDetailModel[] newArray(int size) {
            return new ProductDetailModel[size];
        }
    };

    /**
     * Starts from a fresh list for readTypedList to fill, and reads any nonzero byte as true,
     * mirroring the 1/0 writes.
     */
    private ProductDetailModel(Parcel in) {
        tags = new ArrayList<>();
        this.productId = in.readString();
        this.productName = in.readString();
        this.productUrl = in.readString();
        this.smallImg = in.readString();
        this.mediumImg = in.readString();
        this.largeImg = in.readString();
        this.smallHeight = in.readString();
        this.mediumHeight = in.readString();
        this.price = in.readString();
        this.categoryId = in.readString();
        this.categoryName = in.readString();
        this.storeId = in.readString();
        this.storeName = in.readString();
        this.bgColor = in.readString();
        in.readTypedList(this.tags, TagModel.CREATOR);
        this.tagsCommaSeparated = in.readString();
        this.viewHeightTwoColumn = in.readInt();
        this.viewHeightSingleColumn = in.readInt();
        this.everythingFlag = in.readByte() != 0;
        this.userPicked = in.readByte() != 0;
        this.productInfo = in.readString();
        this.buyNow = in.readByte() != 0;
        this.updatedOn = in.readLong();
        this.uri = in.readString();
        this.cur = in.readString();
        this.mrp = in.readString();
        this.searchTerm = in.readString();
        this.smallUrlTemplate = in.readString();
        this.thumbUrlTemplate = in.readString();
        this.imRes = in.readString();
        this.earnings = in.readString();
        this.outOfStock = in.readInt();
        this.productDescription = in.readString();
    }

    /**
     * Fills a new model from the cursor's current row through ActiveAndroid's loadFromCursor, so
     * the caller positions the cursor first. A null cursor, or an exception while loading (which
     * is printed), yields null.
     */
    public static ProductDetailModel fromCursor(Cursor cursor) {
        ProductDetailModel p = null;
        if (cursor != null) {
            try {
                ProductDetailModel loaded = new ProductDetailModel();
                loaded.loadFromCursor(cursor);
                // Assigned only after loading succeeds, so a failure never hands back a
                // half-filled model.
                p = loaded;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }
}
