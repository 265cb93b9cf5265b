/*
 * Feed item persisted by ActiveAndroid in FeedTable. It is built either from a server JSON object
 * through the constructor or from a cursor row through fromCursor. The nested "data" object is
 * stored as a JSON string column and parsed lazily into a cached JSONObject that is not persisted.
 * Because feedid is unique with IGNORE, saving an item whose id is already stored keeps the
 * existing row.
 */
package com.velsatia.app.mothership.feed;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "FeedTable", id = "_id")

public class FeedModel extends Model{

    /**
     * With ON CONFLICT IGNORE, a second insert with the same feedid is dropped and the first row
     * is kept.
     */
    @Column(name = "feedid", unique = true, onUniqueConflict = Column.ConflictAction.IGNORE)
    private String feedId;

    @Column(name = "data")
    private String dataJson;

    @Column(name = "type")
    private String type;

    @Column(name = "msg_past")
    private String pastMessage;

    @Column(name = "msg")
    private String message;

    /**
     * Seconds since the epoch, as the age check in FeedDataProvider expects.
     */
    @Column(name = "time")
    private long timestamp;

    @Column(name = "layout")
    private String layout;

    /**
     * Filled from the JSON key "afid". The feed query casts it to a number (ufid*1) as the
     * secondary sort key.
     */
    @Column(name = "ufid")
    private String ufid;

    /**
     * The feed query keeps rows whose value is anything other than '0', including null.
     */
    @Column(name = "show")
    private String show;

    /**
     * Parsed cache of dataJson; it is not a column and is rebuilt after loading from the database.
     */
    private JSONObject dataObject = null;

    public FeedModel() {
    }

    /**
     * Required keys are type, time, msg, data and feedid; msg_past, data.layout, afid and show are
     * optional. A JSONException stops assignment at the failing step, so a missing "msg" leaves
     * pastMessage, data, layout, ufid and feedId unset. "time" must be a numeric string for
     * Long.parseLong.
     */
    public FeedModel(JSONObject feedObject){
        try {
            this.type = feedObject.getString("type");
            this.timestamp = Long.parseLong(feedObject.getString("time"));
            this.message = feedObject.getString("msg");

            if (feedObject.has("msg_past"))
                this.pastMessage = feedObject.getString("msg_past");

            this.dataJson = feedObject.getJSONObject("data").toString();

            if (feedObject.getJSONObject("data").has("layout"))
                this.layout = feedObject.getJSONObject("data").getString("layout");

            if (feedObject.has("afid"))
                this.ufid = feedObject.getString("afid");

            this.feedId = feedObject.getString("feedid");
            if (feedObject.has("show"))
                this.show = feedObject.getString("show");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null when dataJson is null, empty or unparseable, and retries the parse on the next
     * call after a failure. Changes made to the returned object are not copied back into dataJson;
     * only setData updates it.
     */
    public JSONObject getData() {
        if (dataObject == null && dataJson != null && !dataJson.isEmpty()){
            try {
                dataObject = new JSONObject(dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dataObject;
    }

    /**
     * Keeps the parsed object and the stored string in step, so a later save persists this data.
     */
    public void setData(JSONObject data) {
        this.dataObject = data;
        if (data != null)
            this.dataJson = data.toString();
        else
            this.dataJson = null;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String id) {
        this.feedId = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPastMessage() {
        return pastMessage;
    }

    public void setPastMessage(String pastMessage) {
        this.pastMessage = pastMessage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getUfID(){
        return ufid;
    }

    public void setUfID(String ufid){
        this.ufid = ufid;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    /**
     * Reads whichever row the cursor is positioned on, and returns null for a null cursor or any
     * failure while loading.
     */
    public static FeedModel fromCursor(Cursor cursor) {
        FeedModel fm = null;
        if (cursor!=null) {
            try {
                FeedModel loaded = new FeedModel();
                loaded.loadFromCursor(cursor);
                fm = loaded;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fm;
    }
}
