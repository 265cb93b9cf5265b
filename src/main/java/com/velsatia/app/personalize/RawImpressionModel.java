/*
 * Wraps one raw impression snapshot as a table row. It holds the snapshot both as a
 * RawImpressionState object and as JSON text, converting lazily between them. Snapshots built by
 * the scroll listener start with the object and serialize on the first getDataString, while rows
 * from fromCursor start with the text and parse on the first getData. Gson is set to write and
 * read only @Expose fields in both directions.
 */
package com.velsatia.app.personalize;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener;

public class RawImpressionModel implements Parcelable {
    /**
     * Column list used by loadModels; fromCursor looks each column up by name, so a query must
     * include all four.
     */
    public static String[] COLUMNS = {
        "_id",
        "timestamp",
        "data",
        "processing_state"
    };
    /**
     * Stays null until the model is read from the table, which makes insertModel leave out _id and
     * let SQLite assign one.
     */
    private Long id = null;
    private long timestamp;
    private String data;
    private int processingState;
    private ImpressionTrackerStaggeredGridScrollListener.RawImpressionState state;

    public RawImpressionModel() {
    }

    public RawImpressionModel(ImpressionTrackerStaggeredGridScrollListener.RawImpressionState state) {
        this.timestamp = state.timeStamp;
        this.state = state;
        this.processingState = 0;
    }

    /**
     * Reads in the same order that writeToParcel writes: timestamp, data text, processing state.
     * Neither the _id nor the state object is parceled, and getData rebuilds the state from the
     * text.
     */
    protected RawImpressionModel(Parcel in) {
        timestamp = in.readLong();
        data = in.readString();
        processingState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(getDataString());
        dest.writeInt(processingState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RawImpressionModel> CREATOR = new Creator<RawImpressionModel>() {
        @Override
        public RawImpressionModel createFromParcel(Parcel in) {
            return new RawImpressionModel(in);
        }

        @Override
        public RawImpressionModel[] newArray(int size) {
            return new RawImpressionModel[size];
        }
    };

    /**
     * Parse errors are swallowed, so a caller gets null for unreadable data and the next call
     * tries again.
     */
    public ImpressionTrackerStaggeredGridScrollListener.RawImpressionState getData() {
        if(state == null) {
            Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
            try {
                state = gson
                        .fromJson(data, ImpressionTrackerStaggeredGridScrollListener.RawImpressionState.class);
            } catch (Exception ignored) { }
        }

        return state;
    }

    public String getDataString() {
        // Serializes only when no text exists, so text read from a row comes back unchanged even
        // after the state object has been parsed.
        if ((data == null || data.isEmpty()) && state != null) {
            serializeData();
        }
        return data;
    }

    public int getProcessingState() {
        return processingState;
    }

    public void serializeData() {
        data = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(state);
    }

    public static RawImpressionModel fromCursor(Cursor c) {
        RawImpressionModel model = new RawImpressionModel();
        model.id = c.getLong(c.getColumnIndex("_id"));
        model.timestamp = c.getLong(c.getColumnIndex("timestamp"));
        model.data = c.getString(c.getColumnIndex("data"));
        model.processingState = c.getInt(c.getColumnIndex("processing_state"));
        model.state = null;
        return model;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Long get_id() {
        return id;
    }

    public void set_id(Long id) {
        this.id = id;
    }
}
