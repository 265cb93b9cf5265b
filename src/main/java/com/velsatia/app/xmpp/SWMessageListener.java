/*
 * Processes incoming message stanzas one at a time under a shared static lock. Error stanzas go to
 * handleError. Every other stanza first registers its sender as a known contact and starts an
 * address book sync for it. Delivery receipts stop there. For chat messages, a chat-state
 * extension is only broadcast, while a message with a body and a thread is stored through
 * saveMessageDetail and updateChatList, its offline copy is deleted from the server, and the
 * result is broadcast. The knownContacts map is static: the constructor loads it from the
 * database, and isKnownContact and handleError read it.
 */
package com.velsatia.app.xmpp;

import android.util.Log;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.KnownContact;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.offline.packet.OfflineMessageInfo;

public class SWMessageListener implements StanzaListener {
    /**
     * Public and static, so every listener instance, and any other code that synchronises on it,
     * is serialised with message processing.
     */
    public static final Object lock = new Object();
    /**
     * Keyed by bare jid and shared by all instances; each construction replaces it with the
     * database's full set, and ensureKnownContact adds new senders to it.
     */
    private static HashMap<String,KnownContact> knownContacts=new HashMap<>();

    SWMessageListener(){
        knownContacts=SWXmppDB.getAllKnownContacts();
    }

    @Override
    public void processPacket(Stanza stanza) {

        synchronized (lock) {

            HomerLogger.logDebug("SMACK" + stanza.toXML().toString());

            // The cast is unconditional, so this listener expects to receive only Message stanzas.
            Message msg = (Message) stanza;

            Message.Type msgTpe = msg.getType();

            if (msgTpe == Message.Type.error) {

                handleError(msg);

            } else {
                // Drops the resource part, e.g. "user@host/phone" becomes "user@host"; a jid with
                // no slash is kept whole.
                String fromStripped = msg.getFrom().split("/")[0];
                //if the jid is not in known contact then add it and start address book sync
                ensureKnownContact(fromStripped);

                // ignore delivery notification
                Object deliveryNoti = msg.getExtension("received",
                        "urn:xmpp:receipts");
                // A message carrying a receipts "received" element ends processing here, after its
                // sender has already been registered.
                if (deliveryNoti == null) {

                    //handles only single chat
                    if (msgTpe == Message.Type.chat) {

                        String toStripped = msg.getTo().split("/")[0];
                        //get the subject of message
                        String subject = msg.getSubject();
                        String msgId = msg.getStanzaId();

                        // Chat states are only broadcast and logged, never stored as messages.
                        Object composing = msg.getExtension("composing", "http://jabber.org/protocol/chatstates");
                        Object paused = msg.getExtension("paused", "http://jabber.org/protocol/chatstates");
                        Object suggesting = msg.getExtension("suggesting", "http://jabber.org/protocol/chatstates");
                        Object searching = msg.getExtension("searching", "http://jabber.org/protocol/chatstates");
                        Object buying = msg.getExtension("buying", "http://jabber.org/protocol/chatstates");
                        // Only the first extension found, in the order composing, paused,
                        // suggesting, searching, buying, is acted on; e.g. a message with both
                        // paused and buying broadcasts only paused.
                        if (composing != null) {
                            SWbroadcaster.broadcastComposing(fromStripped);
                            Log.i("XMPPMessage Composing", "Composing received");
                        } else if (paused != null) {
                            SWbroadcaster.broadcastPaused(fromStripped);
                            Log.i("XMPPMessage paused", "paused received");
                        } else if (suggesting != null) {
                            SWbroadcaster.broadcastSuggesting(fromStripped);
                            Log.i("XMPPMessage suggesting", "suggesting received");
                        } else if (searching != null) {
                            SWbroadcaster.broadcastSearching(fromStripped);
                            Log.i("XMPPMessage suggesting", "searching received");
                        } else if (buying != null) {
                            SWbroadcaster.broadcastBuying(fromStripped);
                            Log.i("XMPPMessage suggesting", "buying received");
                        } else {

                        final String message = msg.getBody();
                        // Returning here still leaves the sender registered and synced, because
                        // ensureKnownContact ran earlier.
                        if (message == null || message.isEmpty()) {
                            //dont process empty message
                            return;
                        }
                        String thread = msg.getThread();
                        if (thread == null || thread.isEmpty()) {
                            //dont process packets without a thread id
                            return;
                        }

                        // check if the message has delay timestamp
                        // if the timestamp of the offline message is null then use current time
                        String delayTimestamp = null;
                        // The delay stamp becomes epoch milliseconds written as a decimal string,
                        // e.g. a stamp of 1500 ms gives "1500", the same format as the
                        // current-time fallback.
                        if (msg.getExtension("urn:xmpp:delay") != null) {
                            DelayInformation delayInfo = (DelayInformation) msg.getExtension("urn:xmpp:delay");
                            if (delayInfo.getStamp() != null) {
                                delayTimestamp = String.valueOf(delayInfo.getStamp().getTime());
                            }
                        }

                        // Captured now but used only after the message is saved, so the server
                        // copy is deleted only once the local save has completed without throwing.
                        OfflineMessageInfo offlineMessageInfo = null;
                        if (msg.getExtension("http://jabber.org/protocol/offline") != null) {
                            offlineMessageInfo = (OfflineMessageInfo) msg.getExtension("http://jabber.org/protocol/offline");
                        }

                        String timeString;
                        // Either branch yields a decimal millisecond count, which updateChatList
                        // depends on when it parses timeString with Long.parseLong.
                        if (delayTimestamp == null) {
                            //message sent now
                            timeString = String.valueOf(System.currentTimeMillis());
                        } else {
                            //delayed message
                            timeString = delayTimestamp;
                        }

                        ProductDetailModel product = null;
                        // Only the exact subject "Product Detail" marks a product message; its
                        // body is parsed as product JSON and saved before the message row is
                        // written.
                        if (subject != null && subject.equals("Product Detail")) {
                            product = ProductDetailModel.fromJson(msg.getBody());
                            product.save();
                            // This lookup runs before saveMessageDetail stores the message, so a
                            // message id that is already in the database is not logged a second
                            // time; if the save came first, the lookup would always find the row
                            // and no event would be logged.
                            if (SWXmppDB.getMessageById(msgId) == null) {
                                //not  already logged add it to log events
                                PersonalizationDB.logEvent(PersonalizationDB.LogEventType.CHAT_RECEIVED, product, "", 9, 9);
                            }
                        }

                        //save the message in db
                        MessageDetailModel messageModel = saveMessageDetail(fromStripped,
                                thread,
                                message,
                                subject,
                                msgId,
                                timeString,
                                product);
                        //update the chat list
                        ChatListModel activeChat = updateChatList(fromStripped,
                                thread,
                                message,
                                timeString,
                                product);

                        //delete the off line message from server
                        deleteOfflineMessage(offlineMessageInfo);

                        //brodcast the message
                        SWbroadcaster.broadcastMessageReceived(toStripped, fromStripped, messageModel, product);
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds an unknown sender to both the database and the in-memory map so later checks hit the
     * map. The address book sync starts on every call, known sender or not, with the jid passed
     * through Utils.stripDomain.
     */
    private void ensureKnownContact(String fromStripped) {
        if(!knownContacts.containsKey(fromStripped)){
            KnownContact contact=new KnownContact();
            contact.setJid(fromStripped);
            contact.save();
            knownContacts.put(fromStripped,contact);
        }
        AddressBookSyncIntentService.startSyncSpecific(BaseApplication.getInstance(), Utils.stripDomain(fromStripped));
    }

    /**
     * Reads the static map shared by all instances, so the result reflects the last constructor's
     * load plus any contacts added since.
     */
    public static boolean isKnownContact(String jid){
        return knownContacts.containsKey(jid);
    }

    /**
     * Only an error of type CANCEL with condition service_unavailable is acted on; every other
     * error is ignored.
     */
    private void handleError(Message msg){
        XMPPError error=msg.getError();
        XMPPError.Type errorType=error.getType();
        XMPPError.Condition errorCondition=error.getCondition();

        if(errorType== XMPPError.Type.CANCEL&&errorCondition== XMPPError.Condition.service_unavailable){
            String from=msg.getFrom().split("/")[0];
            //service unavailable from a jid that is not a known contact means the user does not exist
            if(!knownContacts.containsKey(from)){
                SWbroadcaster.broadcastUserNotFound(from);
                Log.i("XMPPError", "user not found");
            }
        }

    }

    /**
     * Deletes the server's offline copy by its node, wrapped in a one-element list; a null info,
     * meaning the message had no offline extension, does nothing.
     */
    private void deleteOfflineMessage(OfflineMessageInfo offlineMessageInfo){
        //delete message from server after reading it
        if (offlineMessageInfo != null) {
            List<String> node = new ArrayList<String>();
            node.add(offlineMessageInfo.getNode());
            XMPPManager.deleteOfflineMessages(node);
            HomerLogger.logDebug("SMACK: OFFLINE MESSAGE DELETED SUCCESSFULLY: ");
        }
    }

    /**
     * Builds an incoming, unread message row. For product messages the stored text is the product
     * name rather than the raw JSON body, and the product is attached.
     */
    private MessageDetailModel saveMessageDetail(String participant,
                                                 String thread,
                                                 String message,
                                                 String subject,
                                                 String msgId,
                                                 String timeString,
                                                 ProductDetailModel product){
        MessageDetailModel messageModel = new MessageDetailModel();
        messageModel.setMessageId(msgId);
        messageModel.setOtherParticipant(participant);
        messageModel.setSubject(subject);
        messageModel.setThreadId(thread);
        messageModel.setTimestamp(timeString);
        messageModel.setIncoming(true);
        messageModel.setUnread(true);

        if (product != null) {
            messageModel.setMessage(product.getProductName());
            messageModel.setProduct(product);
        } else {
            messageModel.setMessage(message);
        }

        messageModel.save();
        return messageModel;
    }

    private ChatListModel updateChatList(String participant,
                                         String thread,
                                         String message,
                                         String timeString,
                                         ProductDetailModel product){
        // Reuses the chat row for this thread if one exists, otherwise creates one started by the
        // sender. Either way the row is un-deleted, timestamped and saved, so a chat the user
        // deleted reappears when a new message arrives.
        ChatListModel activeChat = SWXmppDB.getChatListForThread(thread);
        if (activeChat == null) {
            activeChat = new ChatListModel();
            activeChat.setStartedby(participant);
            activeChat.setThreadId(thread);
        }

        if (product != null) {
            activeChat.setLastMessage(product.getProductName());
            activeChat.setLastProduct(product);
        } else {
            activeChat.setLastMessage(message);
        }
        activeChat.setDeleted(false);
        activeChat.setTimestamp(Long.parseLong(timeString));
        activeChat.setNumber(Utils.stripDomain(participant));
        activeChat.setSubText("received");

        activeChat.save();

        // Records the chat in the recent-contacts store, using the number, timestamp and thread
        // just set on the row.
        SWXmppDB.saveRecentChatContact(activeChat.getNumber(), activeChat.getTimestamp(), activeChat.getThreadId());
        return activeChat;
    }
}
