/*
 * Holds one personalization event row. PersonalizationDB fills it when logging, insertModel writes
 * it to PersonalizationTableVTwo, fromCursor reads it back, and the upload turns it into JSON. As
 * a Parcelable it can travel in Intent extras to the service's save actions, but the row id is not
 * parceled.
 */
package com.velsatia.app.personalize;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
public class PersonalizationModel implements Parcelable {

    /**
     * Projection used by loadModels. fromCursor looks up columns by these names, so every name it
     * reads must appear in this list.
     */
    public static String[] columns = {
            "_id",
            "pid",
            "eventType",
            "timestamp",
            "search",
            "pageName",
            "price",
            "processing_state",
            "imres",
            "src",
            "review_value",
            "hero_pid",
            "page_filter",
    };

    /**
     * Null until the model is read from the table. insertModel writes _id only when this is set.
     */
    private Long id;
    private String productId;
    private String eventType;
    /**
     * Event time in seconds, as set by logEventFull.
     */
    private long timestamp;
    private String search;
    private String pageName;
    private String price;
    private String imRes;
    private String src;
    /**
     * 1 marks an uploaded row that loadModels skips and deleteProcessed removes. New events keep
     * the default 0.
     */
    private int processingState;
    private int buyReview;
    private String heroPagePid;
    /**
     * Code from PersonalizationDB.filterCode, where 0 means no filter.
     */
    private int pageFilter;

    /**
     * Field order must match writeToParcel exactly. id is not read here, so a model rebuilt from a
     * Parcel has a null id and is saved without an _id.
     */
    protected PersonalizationModel(Parcel in) {
        productId = in.readString();
        eventType = in.readString();
        timestamp = in.readLong();
        search = in.readString();
        pageName = in.readString();
        price = in.readString();
        imRes = in.readString();
        src = in.readString();
        processingState = in.readInt();
        buyReview = in.readInt();
        heroPagePid = in.readString();
        pageFilter = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(eventType);
        dest.writeLong(timestamp);
        dest.writeString(search);
        dest.writeString(pageName);
        dest.writeString(price);
        dest.writeString(imRes);
        dest.writeString(src);
        dest.writeInt(processingState);
        dest.writeInt(buyReview);
        dest.writeString(heroPagePid);
        dest.writeInt(pageFilter);
    }

    public static final Creator<PersonalizationModel> CREATOR = new Creator<PersonalizationModel>() {
        @Override
        public PersonalizationModel createFromParcel(Parcel in) {
            return new PersonalizationModel(in);
        }

        @Override
        public PersonalizationModel[] newArray(int size) {
            return new PersonalizationModel[size];
        }
    };

    public Long get_id() {
        return id;
    }

    public void set_id(Long id) {
        this.id = id;
    }

    public String getPid() {
        return productId;
    }

    public void setPid(String pid) {
        this.productId = pid;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Stores currency and amount as one string, so USD and 12.50 give "USD | 12.50". A null part
     * appears as the text null, so the result is never empty.
     */
    public void setFormattedPrice(String cur, String price) {
        this.price = "" + cur + " | " + price;
    }

    public String getImRes() {
        return imRes;
    }

    public void setImRes(String imRes) {
        this.imRes = imRes;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public int getProcessingState() {
        return processingState;
    }

    public void setProcessingState(int processingState) {
        this.processingState = processingState;
    }

    public int getBuyReview() {
        return buyReview;
    }

    public void setBuyReview(int buyReview) {
        this.buyReview = buyReview;
    }

    public String getHeroPagePid() {
        return heroPagePid;
    }

    public void setHeroPagePid(String heroPagePid) {
        this.heroPagePid = heroPagePid;
    }

    public int getPageFilter() {
        return pageFilter;
    }

    public void setPageFilter(int pageFilter) {
        this.pageFilter = pageFilter;
    }

    public PersonalizationModel() {
        id = null;
    }

    /**
     * Builds a model from the cursor's current row, including its id. Saving it again therefore
     * writes the same _id, which lets CONFLICT_REPLACE hit the existing row.
     */
    public static PersonalizationModel fromCursor(Cursor cursor) {
        PersonalizationModel model = new PersonalizationModel();

        model.id = cursor.getLong(cursor.getColumnIndex("_id"));
        model.productId = cursor.getString(cursor.getColumnIndex("pid"));
        model.eventType = cursor.getString(cursor.getColumnIndex("eventType"));
        model.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        model.search = cursor.getString(cursor.getColumnIndex("search"));
        model.pageName = cursor.getString(cursor.getColumnIndex("pageName"));
        model.price = cursor.getString(cursor.getColumnIndex("price"));
        model.imRes = cursor.getString(cursor.getColumnIndex("imres"));
        model.src = cursor.getString(cursor.getColumnIndex("src"));
        model.processingState = cursor.getInt(cursor.getColumnIndex("processing_state"));
        model.buyReview = cursor.getInt(cursor.getColumnIndex("review_value"));
        model.heroPagePid = cursor.getString(cursor.getColumnIndex("hero_pid"));
        model.pageFilter = cursor.getInt(cursor.getColumnIndex("page_filter"));

        return model;
    }
}
