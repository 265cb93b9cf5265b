/*
 * Stores one chat user per mobile number in the ActiveAndroid table ChatUserTable, together with a
 * thread id and a timestamp, and can be passed as a Parcelable. The mobile column is unique with
 * REPLACE on conflict, so saving a row for a number that is already stored replaces the earlier
 * row instead of failing.
 */
package com.velsatia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "ChatUserTable")
public class ChatUserModel extends Model implements Parcelable {

    @Column(unique = true, name = "mobile", onUniqueConflict = Column.ConflictAction.REPLACE)
    private String mobile;

    @Column(name = "timestamp")
    private long timestamp;

    @Column(name = "thread_id")
    private String threadID;

    public ChatUserModel() {
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getThreadID() {
        return threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the mobile, the timestamp as a long, then the thread id. The Parcel constructor must
     * read the same types in the same order, or every field after a mismatch shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mobile);
        dest.writeLong(timestamp);
        dest.writeString(threadID);
    }

    public static final Parcelable.Creator<ChatUserModel> CREATOR = new Parcelable.Creator<ChatUserModel>() {
        @Override
        public ChatUserModel createFromParcel(Parcel source) {
            return new ChatUserModel(source);
        }

        @Override
        public ChatUserModel[] newArray(int size) {
            return new ChatUserModel[size];
        }
    };

    public ChatUserModel(Parcel in) {
        mobile = in.readString();
        timestamp = in.readLong();
        threadID = in.readString();
    }

}
