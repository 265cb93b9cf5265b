/*
 * ActiveAndroid row for one phonebook number in AddressBookTable, which can also travel between
 * components as a Parcelable. The mobile column is unique, and a conflicting insert replaces the
 * existing row, so each number is stored once. Several rows can share a lookup key, and this is
 * how the numbers of one contact are grouped. AddressBookDB reads and updates the synced and
 * scuser flags.
 */
package com.velsatia.app.address_book;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "AddressBookTable")
public class AddressBookModel extends Model implements Parcelable {

    /**
     * The column is named scuser, and AddressBookDB sorts and filters on that name.
     */
    @Column(index = true, name = "scuser")
    private boolean velsaTiaUser;

    /**
     * Saving a model whose mobile already exists replaces that row instead of failing.
     */
    @Column(unique = true, onUniqueConflict = Column.ConflictAction.REPLACE, index = true, name = "mobile")
    private String mobile;

    @Column(name = "contname")
    private String contactName;

    /**
     * Shared by all numbers of one contact; the address book screen groups rows by this key.
     */
    @Column(name = "lookup")
    private String lookup;

    @Column(name = "starred")
    private boolean starred;

    @Column(name = "synced")
    private boolean synced;

    public AddressBookModel() {
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public static final Parcelable.Creator<AddressBookModel> CREATOR = new Parcelable.Creator<AddressBookModel>() {
        @Override
        public AddressBookModel createFromParcel(Parcel in) {
            return new AddressBookModel(in);
        }

        @Override
        public AddressBookModel[] newArray(int size) {
            return new AddressBookModel[size];
        }
    };

    public boolean isVelsaTiaUser() {
        return velsaTiaUser;
    }

    public void setVelsaTiaUser(boolean velsaTiaUser) {
        this.velsaTiaUser = velsaTiaUser;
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

    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup) {
        this.lookup = lookup;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    @Override
    public String toString() {
        // Returns the name, then the mobile, then an empty string; the address book comparator
        // sorts on this text.
        if(contactName != null) {
            return contactName;
        } else if(mobile != null) {
            return mobile;
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below, and booleans travel as
        // single bytes, 1 for true. Only these six fields are written.
        dest.writeByte((byte) (velsaTiaUser ? 1 : 0));
        dest.writeString(this.mobile);
        dest.writeString(this.contactName);
        dest.writeString(this.lookup);
        dest.writeByte((byte) (starred ? 1 : 0));
        dest.writeByte((byte) (synced ? 1 : 0));
    }

    protected AddressBookModel(Parcel in) {
        // Reads in the same order as writeToParcel; any nonzero byte counts as true.
        this.velsaTiaUser = in.readByte() != 0;
        this.mobile = in.readString();
        this.contactName = in.readString();
        this.lookup = in.readString();
        this.starred = in.readByte() != 0;
        this.synced = in.readByte() != 0;
    }
}
