/*
 * Keeps one shared XMPP (Smack) connection for the app and sends everything that goes through it.
 * connect() builds the connection once, with message, presence and IQ listeners, delivery receipts
 * and stream management, then connects and logs in using credentials read from encrypted
 * preferences. Outgoing chats, chat-state notices and presence all pass through sendStanza, which
 * records storable messages in a static queue and asks the service to connect when there is no
 * live connection. The connection, the offline-message manager, the reconnect counter and the
 * online flag are static, so every caller of the singleton shares them.
 */
package com.velsatia.app.xmpp;

import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.api.ApiHelper;

import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.TimeLogger;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.SWXMPPTCPConnection;
import org.jivesoftware.smack.tcp.SWXMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

public class XMPPManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile XMPPManager instance = null;

    /**
     * Reads the preferences at construction, so username, password and registered are set before
     * the first connect or isRegistered call.
     */
    private XMPPManager() {
        loadPreferences();
    }

    /**
     * Created only while null inside connect and then reused, so later reconnects keep the
     * configuration from the first build.
     */
    private static volatile SWXMPPTCPConnection connection;

    /**
     * Counts consecutive NoResponseException failures of connection.connect(); it is cleared on
     * success or once the cap of 10 is reached.
     */
    private static volatile int reconnectAttempts = 0;

    /**
     * Built lazily by getOfflineMessageManager for the live connection and cleared whenever that
     * method finds no connection.
     */
    private static volatile SWOfflineMessageManager offlineMessageManager;

    /**
     * Holds sent messages that lack the no-store hint, so they can be resent by flushMessageQueue
     * or dropped by stanza id.
     */
    private static SWMessageQueue messageQueue = new SWMessageQueue();

    /**
     * Set only after goOnline or goOffline hands the presence to sendStanza, so it shows the last
     * presence requested, not whether it was delivered.
     */
    private static Boolean online = false;

    public static Boolean getmBoolIsOnline() {
        return online;
    }

    public static XMPPManager getInstance() {
        if (instance == null) {
            synchronized (XMPPManager.class) {
                if (instance == null) {
                    instance = new XMPPManager();
                }
            }
        }
        return instance;
    }

    //Xmpp Login Details.
    private String username = null;

    private String password = null;

    // Xmpp Connection details.
    private String serviceName = "xmpp2.chat-service.example";

    private int port = Integer.getInteger("velsatia.xmpp.port", 5222);

    private String host = System.getProperty("velsatia.xmpp.host", "xmpp2.chat-service.example");

    //Building Stanza filters.
    private StanzaFilter messageFilter = new StanzaTypeFilter(Message.class);

    private StanzaFilter presenceFilter = new StanzaTypeFilter(Presence.class);

    private StanzaFilter iqFilter = new StanzaTypeFilter(IQ.class);

    /**
     * True once the first-launch flag has been stored as false; it gates connect through
     * isRegistered.
     */
    private Boolean registered = false;

    /**
     * Consecutive login timeouts; login stops reconnecting after 10 until a successful login
     * clears it.
     */
    private int loginFailures = 0;

    /**
     * One listener object, registered with the delivery receipt manager on every pass through
     * connect.
     */
    private DeliveryReceiptListener deliveryReceiptListener = new DeliveryReceiptListener();
    //Loads the login details from the preferences.

    public void loadPreferences() {
        // A missing "isFirstTimeLaunch" key defaults to true, which counts as not registered.
        registered = !CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("isFirstTimeLaunch", true);
        // Every "+" is stripped, so a stored "+4912345" becomes "4912345"; a missing number gives
        // "", which isRegistered rejects.
        username = CustomSaltEncryptedPreferenceHelper.getPref().getString("number", "").replace("+", "");
        password = username;
    }

    //Entry point for making connection to the xmpp server.
    public void connect() {
        TimeLogger.startTrackingTime("XmppManager:connect");
        TimeLogger.logTimeElapsedStatic("init");
        //Check if user is registered.
        if (!isRegistered()) {
            HomerLogger.logTagged("XMPP", "User not registered");
            return;
        }

        //If already connected bypass Connection.
        if (connection != null && connection.isConnected()) {
            // Already connected but not authenticated: only the login is retried, and no new
            // connection is built.
            if (!connection.isAuthenticated()) {
                login();
            }
            return;
        } else {
            HomerLogger.logDebug("Is connected is either null or not connected ");
        }

        //Constructing connection using connection configuration.
        if (connection == null) {
            // The configuration captures username and password at this moment; changing them later
            // has no effect on this connection.
            SWXMPPTCPConnectionConfiguration config = buildConnectionConfiguration();
            connection = new SWXMPPTCPConnection(config);
            // Messages use a synchronous listener, which Smack calls in arrival order; presence
            // and IQ listeners run asynchronously.
            connection.addSyncStanzaListener(new SWMessageListener(), messageFilter);
            connection.addAsyncStanzaListener(new SWPresenceListener(), presenceFilter);
            connection.addAsyncStanzaListener(new SWIQListener(), iqFilter);
            connection.addConnectionListener(new SWConnectionListener());
            // Enable Stream Management, without resumption.
            connection.setUseStreamManagement(true);
            // Without resumption, a dropped stream starts a new session instead of resuming the
            // old one.
            connection.setUseStreamManagementResumption(false);
            // Replies slower than 20000 ms (20 s) raise NoResponseException, which drives the
            // retry branches here and in login.
            connection.setPacketReplyTimeout(20000L);
        }
        // With AutoReceiptMode.always, a receipt is sent back for every incoming message that asks
        // for one.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(deliveryReceiptListener);
        // A negative interval turns off the periodic server pings.
        PingManager.getInstanceFor(connection).setPingInterval(-1);

        try {
            connection.connect();
            reconnectAttempts = 0;
            // Success clears both the retry counter and the report flag, so the next run of
            // failures is counted and reported afresh.
            connectErrorReported = false;
        } catch (SmackException.ConnectionException e) {
            // Reports only the first connection failure of a run to analytics; later failures just
            // broadcast the disconnect.
            if (!connectErrorReported) {
                connectErrorReported = true;
                GACustomVariables gaCustomVariables = new GACustomVariables();
                Utils.fillAnalyticsVariables(gaCustomVariables, "");
                GATracker.logCustomAnswersEvent("DEV", "SMACK_CONNECTION_EXCEPTION", gaCustomVariables);
            }
            SWbroadcaster.broadcastDisconnected();
        } catch (SmackException.NoResponseException e) {
            // Retries recursively: the first ten timeouts each disconnect and call connect again,
            // and the eleventh resets the counter to 0, logs and broadcasts.
            disconnect();
            if (reconnectAttempts < 10) {
                reconnectAttempts++;
                connect();
            } else {
                reconnectAttempts = 0;
                Utils.logError("10 SmackException.NoResponseExceptions! Stopping!!", e);
                SWbroadcaster.broadcastDisconnected();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            SWbroadcaster.broadcastDisconnected();
        }
        // Reached after every branch above, including failed connects, where login's own catch
        // absorbs the error.
        login();

    }

    //Checks whether the user is registered.
    public boolean isRegistered() {
        // Any exception during the check, such as a null password, also makes the result false.
        boolean is_or_not = false;
        try {
            if (!registered || username == null || username.isEmpty() || password.isEmpty()) {
                HomerLogger.logDebug("returning false :: is not yet registered ..");
                return is_or_not;
            }
        } catch (Exception e) {
            e.printStackTrace();
            HomerLogger.logDebug("returning false :: is not yet registered ..beacsue of some crash ");
            return is_or_not;
        }

        HomerLogger.logDebug("returning true :: you are registered ..");
        return true;
    }

    /**
     * Errors are swallowed, including the case where no connection exists yet.
     */
    public void disconnect() {
        try {
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only a NoResponseException triggers disconnect, a disconnected broadcast and a fresh
     * connect, up to 10 times in a row; other failures are just printed.
     */
    private void login() {
        if (connection == null || connection.isAuthenticated()) return;
        try {
            connection.login();
            loginFailures = 0;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof SmackException.NoResponseException) {
                if (loginFailures < 10) {
                    Crashlytics.log("TimeOut Exception Occurred");
                    Crashlytics.logException(e);
                    disconnect();
                    SWbroadcaster.broadcastDisconnected();
                    loginFailures++;
                    connect();
                    HomerLogger.logMessage("Smack Timeout happened manually Shutting down and reconnecting ");
                }
            }
        }
    }

    public String getUsername() {
        return username;
    }

    public SWXMPPTCPConnection getConnection() {
        return connection;
    }


    /**
     * @param jid Means Map Number.
     *            Fetches the idle time of the given user and broadcasts it.
     *            Sends a subscription request when no idle time is known.
     */
    public String getIdleTime(String jid) {
        // Returns null when there is no connection or no jid, "" when no last activity was
        // obtained, otherwise the idle time as text (120 gives "120").
        String idleTime = null;
        if (connection != null && connection.isConnected()) {
            if (jid == null || jid.isEmpty()) return idleTime;
            LastActivity lastActivity = null;
            try {
                LastActivityManager lastActivityManager = LastActivityManager.getInstanceFor(connection);
                if (lastActivityManager != null) {
                    lastActivity = lastActivityManager.getLastActivity(jid);
                } else {
                    Log.i("xmpp", "manager null found");
                    return idleTime;
                }
            } catch (SmackException.NoResponseException e) {
                Crashlytics.log("TimeOut Exception Occurred");
                Crashlytics.logException(e);
                try {
                    connection.disconnect();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // After a timeout it reconnects and then still falls through, so "" is broadcast
                // and a subscription request is sent.
                connect();
                HomerLogger.logMessage("getLastActivity Smack Timeout happened manually Shutting down and reconnecting ");
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            idleTime = lastActivity != null ? lastActivity.getIdleTime() + "" : "";
            // An empty result sends a subscribe presence to that jid.
            if (idleTime.equals("")) {
                sendSubscriptionRequest(jid);
            }
            SWbroadcaster.broadcastLastSeen(jid, idleTime);
        } else {
            // No broadcast happens in this branch; the method returns null after asking the
            // service to reconnect.
            SWXmppService.reconnectIfRunning();
        }
        return idleTime;
    }

    /**
     * Per-instance flag that limits the analytics report in connect to the first failure of each
     * run.
     */
    boolean connectErrorReported = false;

    private SWXMPPTCPConnectionConfiguration buildConnectionConfiguration() {
        // Presence is not sent on login (setSendPresence(false)), so the user only appears
        // available after goOnline.
        return SWXMPPTCPConnectionConfiguration.builder()
                .setEncryptionSecretKey(getSecretKeyForEncryption())
                .setHost(host)
                .setPort(port)
                .setSendPresence(false)
                .setCompressionEnabled(true)
                .setDebuggerEnabled(true)
                .setUsernameAndPassword(username, password)
                .setServiceName(serviceName)
                .setResource(getResource()).build();
    }

    public static List<Message> getAllOfflineMessages() {
        // Holds the same lock object as the message listener class, so the fetch runs exclusively
        // with any code locked on it.
        synchronized (SWMessageListener.lock) {
            try {
                if (getOfflineMessageManager() != null) {
                    HomerLogger.logEvent("SMACK: OFFLINE MESSAGES FECHED SUCCESFULY: ");
                    return getOfflineMessageManager().getMessages();
                } else {
                    // With no connected manager, a flag is set so the fetch happens after the next
                    // connection, and null is returned.
                    SWOfflineMessageManager.setmBoolShouldFetchOfflineMsgAfterConnection(true);
                }
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            // Also the result after any Smack error while fetching.
            return null;
        }
    }

    public String getSecretKeyForEncryption() {
        // The value returned here is passed to the connection configuration through
        // setEncryptionSecretKey.
        return "ENCRYPTION_SECRET_KEY_PLACEHOLDER";
    }

    public String getResource() {
        // The resource is "scan" followed by the app version, so version "2.3" gives "scan2.3".
        return "scan" + ApiHelper.getAppVersion();
    }

    /**
     * Returns null and clears the cached manager when not connected, asking the service to
     * reconnect; a new connection therefore gets a new manager.
     */
    public static SWOfflineMessageManager getOfflineMessageManager() {
        SWOfflineMessageManager offlineMessageMngr = null;
        if (connection != null && connection.isConnected()) {
            if (offlineMessageManager == null) {
                offlineMessageManager = new SWOfflineMessageManager(connection);
            }
            offlineMessageMngr = offlineMessageManager;
        } else {
            SWXmppService.reconnectIfRunning();
            offlineMessageManager = null;
        }
        return offlineMessageMngr;
    }

    /**
     * Does nothing when there is no connected manager, and Smack errors are only printed.
     */
    public static void deleteOfflineMessages(List<String> stanzaNodeIdList) {
        if (getOfflineMessageManager() != null) {
            try {
                getOfflineMessageManager().deleteMessages(stanzaNodeIdList);
            } catch (SmackException.NoResponseException e) {
                e.printStackTrace();
            } catch (XMPPException.XMPPErrorException e) {
                e.printStackTrace();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The receipt request and the stanza id let the delivery receipt match the record created
     * here, which is stored whether or not sendStanza reached the server.
     */
    public MessageDetailModel sendMessage(String targetMapNumber, String msg, String threadId) {

        Message message = new Message();
        message.setTo(targetMapNumber);
        message.setType(Message.Type.chat);
        message.setThread(threadId);
        message.setBody(msg);
        DeliveryReceiptManager.addDeliveryReceiptRequest(message);
        sendStanza(message);
        MessageDetailModel messageDetailModel = SWXmppDB.createMessage(msg, targetMapNumber, threadId, false, message.getStanzaId());
        Log.i("XMPP", "Message_id" + message.getStanzaId());
        return messageDetailModel;
    }

    /**
     * Same as sendMessage, but it sets a subject and passes true to the database record.
     */
    public MessageDetailModel sendMessageWithSubject(String targetMapNumber, String subjectString, String msg, String threadId) {
        Message message = new Message();
        message.setTo(targetMapNumber);
        message.setType(Message.Type.chat);
        message.setBody(msg);
        message.setThread(threadId);
        message.setSubject(subjectString);
        DeliveryReceiptManager.addDeliveryReceiptRequest(message);
        sendStanza(message);
        MessageDetailModel messageDetailModel = SWXmppDB.createMessage(msg, targetMapNumber, threadId, true, message.getStanzaId());
        Log.i("XMPP", "Message_id" + message.getStanzaId());
        return messageDetailModel;
    }

    /**
     * @param targetMapNumber Usermap number
     * @function Sends a message asking whether the given user is available
     */
    public void sendAvailabilityCheck(String targetMapNumber) {
        // The message has no body, and the no-store hint keeps it out of the resend queue.
        Message message = new Message();
        message.setTo(targetMapNumber);
        message.setType(Message.Type.chat);
        message.setSubject("KUserAvailableCheck");
        message.addExtension(new DefaultExtensionElement("no-store", "urn:xmpp:hints"));
        sendStanza(message);
    }


    /**
     * @param targetMapNumber Map number for whom the subscription is to be made.
     */
    public static void sendSubscriptionRequest(String targetMapNumber) {
        // Static, so it sends through the manager held by the service rather than this instance; a
        // null there is caught by the generic catch.
        Stanza presence = new Presence(Presence.Type.subscribe);
        presence.setTo(targetMapNumber);

        try {
            SWXmppService.getmXmppManager().getConnection().sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param targetMapNumber Map number which is to be notified
     * @function Sends the "suggesting" state to the given user
     */
    public void sendSuggestingState(String targetMapNumber, String threadId) {
        // Custom "suggesting" element under the chat-states namespace, with no-store so it is
        // never queued or resent.
        Message message = new Message();
        message.setThread(threadId);
        message.setTo(targetMapNumber);
        message.setType(Message.Type.chat);
        message.addExtension(new DefaultExtensionElement("suggesting", "http://jabber.org/protocol/chatstates"));
        message.addExtension(new DefaultExtensionElement("no-store", "urn:xmpp:hints"));
        sendStanza(message);
    }


    /**
     * @param targetMapNumber Map number which is to be notified
     * @function Sends the "buying" state to the given user
     */
    public void sendBuyingState(String targetMapNumber, String threadId) {
        // Custom "buying" element, marked no-store like the other state notices.
        Message message = new Message();
        message.setThread(threadId);
        message.setTo(targetMapNumber);
        message.setType(Message.Type.chat);
        message.addExtension(new DefaultExtensionElement("buying", "http://jabber.org/protocol/chatstates"));
        message.addExtension(new DefaultExtensionElement("no-store", "urn:xmpp:hints"));
        sendStanza(message);

    }

    /**
     * @param targetMapNumber Map number which is to be notified
     * @function Sends the "searching" state to the given user
     */
    public void sendSearchingState(String targetMapNumber, String threadId) {
        // Custom "searching" element, marked no-store like the other state notices.
        Message message = new Message();
        message.setThread(threadId);
        message.setTo(targetMapNumber);
        message.setType(Message.Type.chat);
        message.addExtension(new DefaultExtensionElement("searching", "http://jabber.org/protocol/chatstates"));
        message.addExtension(new DefaultExtensionElement("no-store", "urn:xmpp:hints"));
        sendStanza(message);

    }


    /**
     * @param targetMapNumber Map number which is to be notified
     * @param state           State that has to be sent
     * @function Sends the given chat state to the given user
     */
    public void sendChatState(String targetMapNumber, ChatState state, String threadId) {
        // Standard chat state from the library, also marked no-store so it is not queued.
        Message message = new Message();
        message.addExtension(new ChatStateExtension(state));
        message.addExtension(new DefaultExtensionElement("no-store", "urn:xmpp:hints"));
        message.setThread(threadId);
        message.setType(Message.Type.chat);
        message.setTo(targetMapNumber);
        sendStanza(message);
    }

    public void goOffline() {
        // The flag changes even when sendStanza could not send because the connection was down.
        Presence presence = new Presence(Presence.Type.unavailable);
        sendStanza(presence);
        online = false;
    }

    /**
     * A Presence is not a Message, so storeMessage never queues it.
     */
    public void goOnline() {
        Presence presence = new Presence(Presence.Type.available);
        sendStanza(presence);
        online = true;
        HomerLogger.logDebug("Sending presence Available");
    }

    /**
     * Stream-management acknowledgements go to a new SWAckListener; any failure, such as a missing
     * connection, is only printed.
     */
    public void addAckListener() {
        try {
            connection.addStanzaAcknowledgedListener(new SWAckListener());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only Message stanzas are queued; presence and IQ stanzas are ignored.
     */
    public void storeMessage(Stanza message) {
        if (message instanceof Message)
            messageQueue.addMessage((Message) message);
    }

    public void removeQueuedMessage(String stanzaId) {
        messageQueue.removeMessage(stanzaId);
    }

    public void flushMessageQueue() {
        messageQueue.resendMessages();
    }

    /**
     * Hands a stanza that could not be sent back to the message queue.
     */
    public void queueStanza(Stanza message) {
        // Unsent stanzas go back to the queue through its resetRetryCount call.
        messageQueue.resetRetryCount(message);
    }

    public boolean hasQueuedMessage(String stanzaId) {
        return messageQueue.isQueued(stanzaId);
    }

    public void sendStanza(Stanza message) {
        // Storing happens before the connectivity check, so a message sent while offline stays
        // queued for a later flushMessageQueue.
        if (message.getExtension("no-store", "urn:xmpp:hints") == null) {
            storeMessage(message);
        }
        if (connection == null || !connection.isConnected()) {
            Log.i("XMPP", "Connection not found");
            // Instead of sending, a CONNECT action is passed to the service, and the stanza is
            // dropped unless it was queued above.
            Intent mServiceIntent = new Intent();
            mServiceIntent.setAction("com.velsatia.app.action.CONNECT");
            SWXmppService.sendToService(mServiceIntent);
            return;
        }

        try {
            connection.sendStanza(message);
        } catch (SmackException e) {
            e.printStackTrace();
            // A send that fails with SmackException goes back to the queue through queueStanza.
            queueStanza(message);
        }
    }
}
