/*
 * Uses each receipt's id as the delivered message's id: broadcasts it, marks the message and its
 * thread delivered, and removes it from the resend queue so it is not sent again.
 */
package com.velsatia.app.xmpp;

import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

public class DeliveryReceiptListener implements  ReceiptReceivedListener {



    @Override
    public void onReceiptReceived(String fromjid ,String tojid, String receiptId, Stanza packet) {

            SWbroadcaster.broadcastMessageDelivered(receiptId);
            SWXmppDB.setMessageDelivered(receiptId);
            SWXmppDB.markThreadDelivered(receiptId );
            SWXmppService.getmXmppManager().removeQueuedMessage(receiptId);

    }

}
