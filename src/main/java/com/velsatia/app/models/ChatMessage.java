/*
 * Flattens a stored MessageDetailModel into a plain object with public fields. It copies the text,
 * id, direction, send and delivery flags and product, and adds a display time from
 * Utils.formatMessageTime.
 */
package com.velsatia.app.models;

import com.velsatia.app.utilities.Utils;

public class ChatMessage {

    public ProductDetailModel product;
    public String formattedTime;
    public String timestamp;
    public String messageId;
    public String message;

    public boolean valid, hasProduct;
    public boolean incoming, sent, delivered;

    public ChatMessage() {
    }

    public static ChatMessage fromDetailModel(MessageDetailModel model) {
        ChatMessage msg = new ChatMessage();
        msg.message = model.getMessage();
        msg.messageId = model.getMessageId();
        msg.valid = true;
        msg.hasProduct = model.getProduct() != null;
        msg.incoming = model.isIncoming();
        msg.sent = model.isSent();
        msg.delivered = model.isDelivered();
        // The stored timestamp is a string and must parse as a long, or Long.valueOf throws
        // NumberFormatException.
        msg.formattedTime = Utils.formatMessageTime(Long.valueOf(model.getTimestamp()));
        msg.timestamp = model.getTimestamp();
        msg.product = model.getProduct();
        return msg;
    }

}
