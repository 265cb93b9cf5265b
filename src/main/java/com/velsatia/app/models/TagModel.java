/*
 * Stores one tag for a product as a TagTable row through ActiveAndroid and carries it between
 * Android components as a Parcel. It links to a product and category only by plain id strings in
 * product_id and category_id, not by a model reference. ProductDetailModel rebuilds its tag list
 * from a Parcel through CREATOR, so writeToParcel and the private Parcel constructor must keep the
 * same five-field order.
 */
package com.velsatia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TagTable")
public class TagModel extends Model implements Parcelable {

    /**
     * ActiveAndroid needs this public no-argument constructor to create instances when loading
     * rows.
     */
    public TagModel() {
    }

    @Column(name = "tag_id")
    private String tagId;

    @Column(name = "tag_name")
    private String tagName;

    @Column(name = "product_id")
    private String productId;

    @Column(name = "category_id")
    private String categoryId;

    /**
     * Set only through setEverythingFlag and the Parcel constructor; toString reports it.
     */
    @Column(name = "is_everything_category")
    private boolean everythingFlag;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setEverythingFlag(boolean everythingFlag) {
        this.everythingFlag = everythingFlag;
    }

    @Override
    public String toString() {
        return "TagModel{" +
                "tagId='" + tagId + '\'' +
                ", tagName='" + tagName + '\'' +
                ", productId='" + productId + '\'' +
                ", CategoryId='" + categoryId + '\'' +
                ", everythingFlag=" + everythingFlag +
                '}';
    }

    /**
     * Used by readTypedList in ProductDetailModel's Parcel constructor to rebuild each tag.
     */
    public static final Parcelable.Creator<TagModel> CREATOR = new Parcelable.Creator<TagModel>() {
        public TagModel createFromParcel(Parcel in) {
            return new TagModel(in);
        }

        public TagModel[] newArray(int size) {
            return new TagModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes four strings, then the flag as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tagId);
        out.writeString(tagName);
        out.writeString(productId);
        out.writeString(categoryId);
        out.writeByte((byte) (everythingFlag ? 1 : 0));
    }

    /**
     * Reads in exactly writeToParcel's order; reading out of order would put strings into the
     * wrong fields. Any nonzero byte reads as true.
     */
    private TagModel(Parcel in) {
        this.tagId = in.readString();
        this.tagName = in.readString();
        this.productId = in.readString();
        this.categoryId = in.readString();
        this.everythingFlag = in.readByte() != 0;
    }
}
