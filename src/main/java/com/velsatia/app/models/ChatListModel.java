/*
 * Holds one row of the chat list in the ActiveAndroid table TableChatList, keyed by a unique,
 * non-null thread_id. Each row also keeps the last message, the starter, a sub text, a number, an
 * unread count, a timestamp, a deleted flag and a reference to the last product. Rows come back
 * from queries through fromCursor, and the object crosses component boundaries as a Parcelable.
 * setLastProduct is the path that links a row to a ProductDetailModel, and the Parcel constructor
 * also goes through it.
 */
package com.velsatia.app.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velsatia.app.xmpp.SWXmppDB;

@Table(name = "TableChatList", id = "_id")
public class ChatListModel extends Model implements Parcelable {

    @Column(notNull = true, unique = true, name = "thread_id")
    private String threadId;

    @Column(name = "lastMessage")
    private String lastMessage;

    @Column(name = "startedby")
    private String startedby;

    @Column(name = "subText")
    private String subText;

    @Column(name = "number")
    private String number;

    /**
     * This is a Model-typed column, which ActiveAndroid stores as the referenced row's id.
     * setLastProduct looks the product up, or saves it, before assigning it here.
     */
    @Column(name = "lastProduct")
    private ProductDetailModel lastProduct;

    @Column(name = "unreadCount")
    private int unreadCount;

    @Column(name = "timestamp")
    private long timestamp;

    @Column(name = "isDeleted")
    private boolean deleted;

    public ChatListModel() {
    }

    public ProductDetailModel getLastProduct() {
        return lastProduct;
    }

    /**
     * A null argument skips the lookup and clears the field. Otherwise the product id is looked
     * up: if SWXmppDB returns a model, that instance replaces the argument; if it returns null,
     * markUpdatedAndSave is called on the argument and the argument is kept.
     */
    public void setLastProduct(ProductDetailModel lastProduct) {
        if (lastProduct != null) {
            // Prefer the stored copy of the product; otherwise persist the given one
            ProductDetailModel productDetailModel = SWXmppDB.getProductDetail(lastProduct.getProductId());
            if (productDetailModel == null) {
                lastProduct.markUpdatedAndSave();
            } else {
                lastProduct = productDetailModel;
            }
        }
        this.lastProduct = lastProduct;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getSubText() {
        return subText;
    }

    public void setStartedby(String startedby) {
        this.startedby = startedby;
    }

    public String getStartedby() {
        return startedby;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String strThreadId) {
        this.threadId = strThreadId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String strLastMessage) {
        this.lastMessage = strLastMessage;
    }


    public String getCsListOfProducts(){
        return null;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five strings and then the product, in the order the Parcel constructor reads them.
     * unreadCount, timestamp and deleted are not written, so a parcelled copy has them at their
     * default values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(threadId);
        dest.writeString(lastMessage);
        dest.writeString(startedby);
        dest.writeString(subText);
        dest.writeString(number);
        dest.writeParcelable(lastProduct,flags);
    }

    public static final Parcelable.Creator<ChatListModel> CREATOR = new Parcelable.Creator<ChatListModel>() {
        @Override
        public ChatListModel createFromParcel(Parcel source) {
            return new ChatListModel(source);
        }

        @Override
        public ChatListModel[] newArray(int size) {
            return new ChatListModel[size];
        }
    };

    /**
     * Because this goes through setLastProduct, unparcelling can run the SWXmppDB lookup and may
     * save the product. A null product in the parcel leaves lastProduct null.
     */
    public ChatListModel(Parcel in){
        this.threadId = in.readString();
        this.lastMessage = in.readString();
        this.startedby = in.readString();
        this.subText = in.readString();
        this.number = in.readString();
        setLastProduct((ProductDetailModel) in.readParcelable(ProductDetailModel.class.getClassLoader()));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns null for a null cursor. Otherwise it fills a new instance from the cursor's current
     * row with loadFromCursor, so the caller must have moved the cursor onto a row first.
     */
    public static ChatListModel fromCursor(Cursor cursor){
        if(cursor== null) {
            return null;
        }
        ChatListModel chatListModel = new ChatListModel();
        chatListModel.loadFromCursor(cursor);
        return chatListModel;
    }

}
