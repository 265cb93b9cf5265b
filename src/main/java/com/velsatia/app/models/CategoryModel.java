/*
 * Represents one category that Gson can fill from JSON, ActiveAndroid can store as a row in
 * CategoryTable, and Android can pass between components as a Parcelable. Gson reads the three
 * @Expose fields under the keys cid, cname and curl, while the table stores them in the columns
 * category_id, category_name and category_url. The parcel carries the same three strings, written
 * and read back in one fixed order.
 */
package com.velsatia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = CategoryModel.STR_KEY_TABLE_NAME)
public class CategoryModel extends Model implements Parcelable {

    protected static final String STR_KEY_TABLE_NAME = "CategoryTable";
    /**
     * Column name for cid; it is declared unique, so the table holds at most one row per category
     * id.
     */
    protected static final String KEY_CATEGORY_ID_TEXT = "category_id";

    @Expose
    @SerializedName("cid")
    @Column(name = KEY_CATEGORY_ID_TEXT, unique = true)
    private String cid;
    @Expose
    @SerializedName("cname")
    @Column(name = "category_name")
    private String categoryName;
    @Expose
    @SerializedName("curl")
    @Column(name = "category_url")
    private String categoryUrl;

    public CategoryModel() {

    }

    public String getCid() {
        return cid;
    }

    public void setCategoryId(String categoryId) {
        this.cid = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryUrl() {
        return categoryUrl;
    }

    public void setCategoryUrl(String categoryUrl) {
        this.categoryUrl = categoryUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The write order (cid, name, url) must match the order the private Parcel constructor reads
     * them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        dest.writeString(categoryName);
        dest.writeString(categoryUrl);
    }

    public static final Parcelable.Creator<CategoryModel> CREATOR = new Parcelable.Creator<CategoryModel>() {
        public CategoryModel createFromParcel(Parcel in) {
            return new CategoryModel(in);
        }

        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

    /**
     * Reads the strings in the order writeToParcel wrote them; only these three fields are
     * restored from the parcel.
     */
    private CategoryModel(Parcel in) {
        this.cid = in.readString();
        categoryName = in.readString();
        categoryUrl = in.readString();
    }
}
