/*
 * Holds one suggestion tile's title, color, image, type and meta strings, which Gson fills from
 * JSON keys of the same names. It can also be passed between Android components as a Parcelable.
 * The Parcel constructor and writeToParcel must keep one shared field order.
 */
package com.velsatia.app.parsers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SuggestionTileParser implements Parcelable {

    @Expose
    @SerializedName("title")

    private String title;
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Expose
    @SerializedName("color")

    private String color;
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Expose
    @SerializedName("img")

    private String img;
    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }



    @Expose
    @SerializedName("type")
    private String type;
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    @Expose
    @SerializedName("meta")
    private String meta;

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }


    public SuggestionTileParser() {
    }


    /**
     * Reads the fields in the exact order writeToParcel writes them: title, color, img, meta, then
     * type. Meta comes before type here, unlike the declaration order, so any new field must go at
     * the same position in both methods.
     */
    protected SuggestionTileParser(Parcel in) {
        title = in.readString();
        color = in.readString();
        img = in.readString();
        meta = in.readString();
        type = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(color);
        dest.writeString(img);
        dest.writeString(meta);
        dest.writeString(type);
    }

    /**
     * Android uses this to rebuild single tiles and arrays of tiles from a Parcel.
     */
    public static final Creator<SuggestionTileParser> CREATOR = new Creator<SuggestionTileParser>() {
        @Override
        public SuggestionTileParser createFromParcel(Parcel in) {
            return new SuggestionTileParser(in);
        }

        @Override
        public SuggestionTileParser[] newArray(int size) {
            return new SuggestionTileParser[size];
        }
    };
}
