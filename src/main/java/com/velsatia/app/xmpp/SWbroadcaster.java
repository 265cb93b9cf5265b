/*
 * Sends in-app local broadcasts for chat events: messages sent, delivered or received, presence,
 * typing-style states, connection, authentication, last seen and unknown users. Each broadcast
 * method builds an Intent whose action is one of the public string constants, adds the event's
 * extras and passes it to one LocalBroadcastManager bound to the application, so only receivers
 * inside the app see it. The sent and received broadcasts also set a preference flag recording
 * that at least one such message was seen. The received broadcast also reports an analytics event.
 */
package com.velsatia.app.xmpp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.Utils;

public class SWbroadcaster {

    /**
     * Created when the class is first loaded, so BaseApplication's instance must exist by then.
     */
    private static LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getInstance());

    /**
     * When a message has been sent successfully.
     */
    public static String ACTION_MSG_SENT = "msg_sent";

    /**
     * When a message has been delivered to the other end.
     */
    public static String ACTION_MSG_DELIVERED = "msg_delivered";

    /**
     * When a message has been received by us.
     */
    public static String ACTION_MSG_RECEIVED = "msg_received";

    /**
     * When a message failed.
     */
    public static String ACTION_MSG_FAILED = "msg_failed";

    /**
     * When a presence packet is received.
     */
    public static String ACTION_PRES_RECEIVED    = "pres_received";

    /**
     * When a composing message is received.
     */
    public static String ACTION_COMPOSING = "composing";

    /**
     * When a paused message is received.
     */
    public static String ACTION_PAUSED = "paused";

    /**
     * When a suggesting message is received.
     */
    public static String ACTION_SUGGESTING = "suggesting";

    /**
     * When a searching message is received.
     */
    public static String ACTION_SEARCHING = "searching";

    /**
     * When a buying message is received.
     */
    public static String ACTION_BUYING = "buying";

    /**
     * Receivers must filter on these values exactly as written.
     */
    public static String ACTION_XMPP_CONNECTED = "xmpp_conected";

    public static String ACTION_XMPP_DISCONNECTED = "xmpp_disconected";

    public static String ACTION_AUTH_SUCCESS = "auth-success";

    public static String ACTION_LAST_SEEN_RECEIVED = "last_seen_received";

    public static String ACTION_USER_NOT_FOUND = "user_not_found";

    /**
     * Sets the one-message-sent preference flag first, then sends the id under the extra key
     * msgID.
     */
    public static void broadcastMessageSent(String msgID) {
        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(), "mStrPrefkeyBoolOneMsgSentFound", true);
        Intent intent = new Intent(SWbroadcaster.ACTION_MSG_SENT);
        intent.putExtra("msgID", msgID);
        sendBroadcast(intent);
    }

    /**
     * Here the id travels under the key id, not msgID as it does for sent messages.
     */
    public static void broadcastMessageDelivered(String msgID) {
        Intent intent = new Intent(ACTION_MSG_DELIVERED);
        intent.putExtra("id", msgID);
        sendBroadcast(intent);
    }

    public static void broadcastUserNotFound(String jid) {
        Intent intent = new Intent(ACTION_USER_NOT_FOUND);
        intent.putExtra("jid", jid);
        sendBroadcast(intent);
    }

    /**
     * Starts from the sticker's analytics variables. It adds the thread id as the sender id only
     * if that id is non-empty. It adds the product id and an id, category and store triple only if
     * a product is given.
     */
    public static GACustomVariables buildGaVariables(String stickerId, String threadId, ProductDetailModel product) {
        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables,stickerId);
        if(threadId != null && !threadId.isEmpty()) {
            gaCustomVariables.setmStrFromId(threadId);
        }

        if(product != null) {
            gaCustomVariables.setmStrPId(product.getProductId());
            gaCustomVariables.addPinfoTriple(product.getProductId(),product.getCategoryName(),product.getStoreName());
        }
        return gaCustomVariables;
    }

    /**
     * The event name depends on whether the message itself carries a product, while the analytics
     * variables use the separate product argument. When XMPPManager reports the app as online, a
     * chat event is sent; otherwise a custom answers event is logged. The message and product go
     * into the intent under msg and product.
     */
    public static void broadcastMessageReceived(String stickerId, String threadId, MessageDetailModel message,ProductDetailModel product)
    {
        if(XMPPManager.getmBoolIsOnline()) {
            HomerLogger.b("Msg recieved while App Is in front ");
            if(message.getProduct() != null) {
                GATracker.sendChatEvent("Chat_Product_Received","",1L, SWbroadcaster.buildGaVariables(stickerId, threadId, product));

            } else {
                GATracker.sendChatEvent("Chat_Message_Received","",1L, SWbroadcaster.buildGaVariables(stickerId, threadId, product));
            }

        } else {
            if(message.getProduct() != null) {
                GATracker.logCustomAnswersEvent("CHAT_EVENT","Chat_Product_Received", SWbroadcaster.buildGaVariables(stickerId, threadId, product));
            } else {
                GATracker.logCustomAnswersEvent("CHAT_EVENT","Chat_Message_Received", SWbroadcaster.buildGaVariables(stickerId, threadId, product));
            }

            HomerLogger.b("Msg recieved while App Is in bg ");
        }
        SharedPrefrenceHelper.putBoolean(BaseApplication.getInstance(), "mStrPrefkeyBoolOneMsgRecievedFound", true);
        Intent intent = new Intent(ACTION_MSG_RECEIVED);
        intent.putExtra("msg", message);
        intent.putExtra("product", product);

        sendBroadcast(intent);
    }

    public static void broadcastPresence(String type, String from) {
        Intent intent = new Intent(ACTION_PRES_RECEIVED);
        intent.putExtra("type", type);
        intent.putExtra("from", from);
        sendBroadcast(intent);
    }

    public static void broadcastComposing(String from) {
        Intent intent = new Intent(ACTION_COMPOSING);
        intent.putExtra("from", from);
        sendBroadcast(intent);
    }

    public static void broadcastPaused(String from) {
        Intent intent = new Intent(ACTION_PAUSED);
        intent.putExtra("from", from);
        sendBroadcast(intent);
    }

    public static void broadcastSuggesting(String from) {
        Intent intent = new Intent(ACTION_SUGGESTING);
        intent.putExtra("from", from);
        sendBroadcast(intent);
    }

    public static void broadcastBuying(String from) {
        Intent intent = new Intent(ACTION_BUYING);
        intent.putExtra("from", from);
        sendBroadcast(intent);
    }

    public static void broadcastSearching(String from) {
        Intent intent = new Intent(ACTION_SEARCHING);
        intent.putExtra("from", from);
        sendBroadcast(intent);
    }

    public static void broadcastConnected() {

        Intent intent = new Intent(ACTION_XMPP_CONNECTED);
        sendBroadcast(intent);
    }

    public static void broadcastDisconnected() {

        Intent intent = new Intent(ACTION_XMPP_DISCONNECTED);
        sendBroadcast(intent);
    }

    public static void broadcastAuthSuccess() {

        Intent intent = new Intent(ACTION_AUTH_SUCCESS);
        sendBroadcast(intent);
    }

    /**
     * Sends info as the idleTime extra, and also logs the receipt under the xmpp_last tag.
     */
    public static void broadcastLastSeen(String from, String info) {
        Intent intent = new Intent(ACTION_LAST_SEEN_RECEIVED);
        intent.putExtra("idleTime", info);
        intent.putExtra("from", from);
        Log.i("xmpp_last", "last seen received");
        sendBroadcast(intent);
    }

    /**
     * Every broadcast passes through here, so all of them stay inside this app's process.
     */
    private static void sendBroadcast(Intent intent) {
        localBroadcastManager.sendBroadcast(intent);
    }
}
