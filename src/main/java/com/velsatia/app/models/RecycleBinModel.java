/*
 * Keeps a persistent record of removed items. Any RecyclableItem can be turned into a new
 * TableRecycleBin row holding its type name, data id, data string, the current time and the app
 * version code, and the getters read those columns back.
 */
package com.velsatia.app.models;

import android.provider.BaseColumns;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velsatia.app.utilities.api.ApiHelper;

@Table(name = "TableRecycleBin", id = BaseColumns._ID)
public class RecycleBinModel extends Model {

    enum RecyclableType {
        RECYCLABLE_MODEL_TYPE_MESSAGE, RECYCLABLE_MODEL_TYPE_BUY_NOW
    }

    /**
     * getType must not return null, since addToRecycleBin calls name() on it.
     */
    interface RecyclableItem {
        public RecyclableType getType();

        public String getDataId();

        public String getData();
    }


    @Column(name = "timestamp")
    private long timestamp;

    @Column(name = "type")
    private String type;

    @Column(name = "data_id")
    private String dataId;

    @Column(name = "app_version")
    private int appVersion;

    @Column(name = "data")
    private String data;

    /**
     * Each call inserts a fresh row, because nothing here looks for an entry with the same dataId.
     * The type is stored by name(), so renaming an enum constant stops older rows from matching
     * it.
     */
    public static void addToRecycleBin(final RecyclableItem m) {
        RecycleBinModel recycleBinModel = new RecycleBinModel();
        recycleBinModel.timestamp = System.currentTimeMillis();
        recycleBinModel.type = m.getType().name();
        recycleBinModel.dataId = m.getDataId();
        recycleBinModel.appVersion = ApiHelper.getAppVersionCode();
        recycleBinModel.data = m.getData();
        recycleBinModel.save();
    }

    public long getTimeStamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getDataID() {
        return dataId;
    }

    public String getData() {
        return data;
    }

    public int getAppVersion() {
        return appVersion;
    }
}
