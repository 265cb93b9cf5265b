/*
 * Stores one chat message as an ActiveAndroid row in TableMessageDetail, indexed by thread_id,
 * with a unique messageId whose duplicate inserts are ignored. The same object moves between
 * components as a Parcelable. It can also go to the recycle bin as a RecyclableItem, which reads
 * it back through getType, getDataId and getData. Attaching a product always runs through
 * setProduct, which checks SWXmppDB for a stored copy, and the Parcel constructor uses it too.
 */
package com.velsatia.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velsatia.app.xmpp.SWXmppDB;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "TableMessageDetail", id = "_id")
public class MessageDetailModel extends Model implements Parcelable, RecycleBinModel.RecyclableItem {

    @Column(index = true, name = "thread_id")
    private String threadId;

    @Column(name = "otherParticipant")
    private String otherParticipant;

    @Column(name = "message")
    private String message;

    /**
     * With IGNORE on conflict, saving a message whose messageId already exists leaves the existing
     * row untouched instead of failing.
     */
    @Column(unique = true, name = "messageId", onUniqueConflict = Column.ConflictAction.IGNORE)
    private String messageId;

    @Column(name = "product")
    private ProductDetailModel product;

    @Column(name = "isIncoming")
    private boolean incoming;

    /**
     * Defaults to false, so a message counts as read until the flag is set to true.
     */
    @Column(name = "isUnread")
    private boolean unread = false;

    /**
     * Kept as a string; ChatMessage.fromDetailModel parses it with Long.valueOf, so it has to hold
     * a decimal number.
     */
    @Column(name = "timestamp")
    private String timestamp;

    @Column(name = "isSent")
    private boolean sent;

    @Column(name = "isDelivered")
    private boolean delivered;

    @Column(name = "subject")
    private String subject;

    public MessageDetailModel() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with each boolean as one
     * byte where any non-zero value means true. The product comes last and goes through setProduct
     * only when present, because setProduct dereferences its argument.
     */
    private MessageDetailModel(Parcel p) {
        threadId = p.readString();
        otherParticipant = p.readString();
        message = p.readString();
        messageId = p.readString();
        incoming = p.readByte() != 0;
        unread = p.readByte() != 0;
        timestamp = p.readString();
        sent = p.readByte() != 0;
        delivered = p.readByte() != 0;
        subject = p.readString();

        ProductDetailModel productDetailModel = p.readParcelable(ProductDetailModel.class.getClassLoader());
        if (productDetailModel != null) {
            setProduct(productDetailModel);
        }
    }

    public ProductDetailModel getProduct() {
        return product;
    }

    /**
     * The argument must be non-null, since its product id is read straight away. If SWXmppDB has a
     * model for that id, the field takes that instance and the argument is dropped. If it has
     * none, markUpdatedAndSave is called on the argument before it is kept.
     */
    public void setProduct(ProductDetailModel product) {
        // Prefer the stored copy of the product; otherwise persist the given one
        ProductDetailModel productDetailModel = SWXmppDB.getProductDetail(product.getProductId());
        if (productDetailModel == null) {
            product.markUpdatedAndSave();
            this.product = product;
        } else {
            this.product = productDetailModel;
        }
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String strThreadId) {
        this.threadId = strThreadId;
    }

    public String getOtherParticipant() {
        return otherParticipant;
    }

    public void setOtherParticipant(String otherParticipant) {
        this.otherParticipant = otherParticipant;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setUnread(boolean isRead) {
        this.unread = isRead;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    @Override
    public String toString() {
        return "MessageDetailModel{" +
                "threadId='" + threadId + '\'' +
                ", otherParticipant='" + otherParticipant + '\'' +
                ", message='" + message + '\'' +
                ", messageId='" + messageId + '\'' +
                ", isIncoming=" + incoming +
                ", isUnread=" + unread +
                ", timestamp='" + timestamp + '\'' +
                ", isSent=" + sent +
                ", isDelivered=" + delivered +
                ", subject=" + subject +
                '}';
    }

    // This is used to regenerate the object.
    // All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<MessageDetailModel> CREATOR = new Parcelable.Creator<MessageDetailModel>() {
        // Helper pair that createFromParcel and newArray delegate to.
        public MessageDetailModel fromParcel(Parcel parcel) {
            return new MessageDetailModel(parcel);
        }

        public MessageDetailModel[] newArrayOfSize(int i) {
            return new MessageDetailModel[i];
        }

        @Override
        public MessageDetailModel createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public MessageDetailModel[] newArray(int i) {
            return newArrayOfSize(i);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean is written as a 1 or 0 byte, and the product is written last with
     * writeParcelable, which also accepts null. Any change here must be mirrored in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        outParcel.writeString(threadId);
        outParcel.writeString(otherParticipant);
        outParcel.writeString(message);
        outParcel.writeString(messageId);
        outParcel.writeByte((byte) (incoming ? 1 : 0));
        outParcel.writeByte((byte) (unread ? 1 : 0));
        outParcel.writeString(timestamp);
        outParcel.writeByte((byte) (sent ? 1 : 0));
        outParcel.writeByte((byte) (delivered ? 1 : 0));
        outParcel.writeString(subject);
        outParcel.writeParcelable(product, flags);
    }

    /**
     * Serializes the scalar fields to a JSON string for the recycle bin, using keys equal to the
     * table's column names; the product is left out. If put throws a JSONException, it is printed
     * and whatever was added so far is still returned.
     */
    @Override
    public String getData() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("thread_id", threadId);
            jsonObject.put("otherParticipant", otherParticipant);
            jsonObject.put("message", message);
            jsonObject.put("messageId", messageId);
            jsonObject.put("isIncoming", incoming);
            jsonObject.put("timestamp", timestamp);
            jsonObject.put("isSent", sent);
            jsonObject.put("isDelivered", delivered);
            jsonObject.put("isUnread", unread);
            jsonObject.put("subject", subject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public RecycleBinModel.RecyclableType getType() {
        return RecycleBinModel.RecyclableType.RECYCLABLE_MODEL_TYPE_MESSAGE;
    }

    /**
     * The messageId serves as the recycle-bin id, matching the unique column.
     */
    @Override
    public String getDataId() {
        return messageId;
    }
}
