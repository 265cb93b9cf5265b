/*
 * Stores one talker entry in SweetTalkersTable through ActiveAndroid and can be passed between
 * components as a Parcelable. Rows are filled and saved from the server response in the sync
 * service.
 */
package com.velsatia.app.address_book;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "SweetTalkersTable")
public class SweetTalkersModel extends Model implements Parcelable {
    /**
     * Indexed and unique. On a conflict the old row is replaced, so saving a talker with the same
     * mobile overwrites the earlier entry.
     */
    @Column(index = true, unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, name = "mobile")
    private String mobile;
    @Column(name = "contname")
    private String contactName;
    @Column(name = "imageUrl")
    private String imageUrl;
    @Column(name = "active")
    private boolean active;

    /**
     * Rebuilds instances through the private Parcel constructor, which reads fields in the same
     * order that writeToParcel writes them.
     */
    public static final Parcelable.Creator<SweetTalkersModel> CREATOR = new Parcelable.Creator<SweetTalkersModel>() {
        public SweetTalkersModel createFromParcel(Parcel in) {
            return new SweetTalkersModel(in);
        }

        public SweetTalkersModel[] newArray(int size) {
            return new SweetTalkersModel[size];
        }
    };

    public SweetTalkersModel() {
        super();
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(mobile);
        destination.writeString(contactName);
        destination.writeString(imageUrl);
        // The boolean is written as one byte, 1 for true and 0 for false; the reader treats any
        // other byte as false.
        destination.writeByte((byte) (active ? 1 : 0));
    }

    /**
     * Reads mobile, name, image URL, then the active byte. This order must match writeToParcel, or
     * the fields end up swapped.
     */
    private SweetTalkersModel(Parcel in) {
        mobile = in.readString();
        contactName = in.readString();
        imageUrl = in.readString();
        active = in.readByte() == (byte) 1;
    }

    @Override
    public String toString() {
        // Returns only the contact name, which may be null if it was never set.
        return contactName;
    }
}
