/*
 * Holds one prefetched JSON payload with the time it was stored, and converts it to and from a
 * flat JSON string whose two keys are the constants below. toString writes the form that
 * loadFromString reads back. Parse errors are printed and leave whichever fields were already set.
 */
package com.velsatia.app.utilities.prefetch;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefetchItem {

    private final static String mStrKeyjsonData   = "mStrKeyjsonData";
    private final static String mStrKeylongTimeStamp = "mStrKeylongTimeStamp";

    public JSONObject jsonData;
    /**
     * Defaults to creation time and keeps that value when loaded JSON has no timestamp key.
     */
    public long timestamp = System.currentTimeMillis();

    public PrefetchItem() {
    }

    public PrefetchItem(String jsonString) {
        loadFromString(jsonString);
    }

    public PrefetchItem(JSONObject jsonData, long timestamp) {
        this.jsonData = jsonData;
        this.timestamp = timestamp;
    }

    public void loadFromString(String jsonString){
        try{
            JSONObject jsonObject = new JSONObject(jsonString);
            loadFromJson(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void loadFromJson(JSONObject jsonObject) {
        // Null input leaves both fields as they were.
        if(jsonObject == null) return;

        try {
            if (jsonObject.has(mStrKeyjsonData)) {

                try{
                    this.jsonData = jsonObject.getJSONObject(mStrKeyjsonData);
                }catch (JSONException e){
                    //  If the value isn't stored as a JSONObject, parse it from its string form
                    this.jsonData = new JSONObject(jsonObject.getString(mStrKeyjsonData));
                }
            }

            if (jsonObject.has(mStrKeylongTimeStamp)) {
                // getLong also accepts a numeric string. A value that can't become a long throws
                // and is caught below, keeping any jsonData already loaded.
                this.timestamp = jsonObject.getLong(mStrKeylongTimeStamp);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {

        JSONObject jsonObject = new JSONObject();
        try{
            // org.json drops a key put with a null value, so an item with no data serializes to
            // only the timestamp, and loading that back leaves jsonData null.
            jsonObject.put(mStrKeyjsonData , this.jsonData);
            jsonObject.put(mStrKeylongTimeStamp , this.timestamp);
        }catch (Exception e){
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
