/*
 * Holds outgoing chat messages keyed by packet id until removeMessage drops them. A Timer task
 * runs once a minute and resends each pending message whose retry count is 0. The same task resets
 * the XMPP connection when one exists but is disconnected, and retries GCM registration until a
 * stored preference records success. addMessage enters messages with a retry count of 0,
 * resendMessages sends them and sets the count to 1, and resetRetryCount sets it back to 0.
 */
package com.velsatia.app.xmpp;

import android.util.Log;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class SWMessageQueue {

    /**
     * Pending Chat Messages
     */
    private ConcurrentHashMap<String, QueuedMessage> pendingMessages = new ConcurrentHashMap<>();

    /**
     * Each queue instance has its own Timer. The Timer's background thread reads the map while
     * callbacks on other threads add and remove entries, which ConcurrentHashMap allows without a
     * ConcurrentModificationException.
     */
    private Timer timer;

    private TimerTask timerTask = new TimerTask() {

        public void run() {
            Log.i("timertask", "checking msg queue");
            // Stays null when there is no connection object, which skips both the resend and the
            // reset below; only a connection that exists but is disconnected triggers a reset.
            Boolean connected  = null;
            if(SWXmppService.getmXmppManager().getConnection()!=null)
            {
                connected =   SWXmppService.getmXmppManager().getConnection().isConnected();

            }
            if (pendingMessages.size() > 0) {
                Log.i("timertask", "cleaning up msg queue with size " + pendingMessages.size());

                if (connected != null && connected) {
                    resendMessages();
                } else {
                    Log.i("timertask", "skipping message queue, since xmpp not connected");
                }
            } else {
                Log.i("timertask", "no messages in queue sleeping for next 1 min.");
            }
            if(connected!=null && !connected)
            {
                SWXmppService.resetXmppConnection();
            }

            try
            {
                // Update Gcm Id to server
                boolean hasGcmIdBeenSentToServerSuccessfully=  CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("HasGcmIdBeenSentToServerSuccessfully",false);
                // Registration is retried on every run until the stored flag is true. Exceptions
                // are caught because an uncaught exception from run would end the Timer's thread
                // and stop all later checks.
                if(!hasGcmIdBeenSentToServerSuccessfully)
                {
                    HomerLogger.logInfo(" Updating Gcm Id to server");
                    SWXmppService.registerForGcm( BaseApplication.getInstance());
                }
                else
                {
                    HomerLogger.logInfo("Updating GCm Id Not required hence skipping ");

                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    public  SWMessageQueue() {
        timer = new Timer();
        // The first run is 1 s after construction, then every 60 s; e.g. a message queued at 10 s
        // is first resent at the 61 s run if the connection is up.
        timer.schedule(timerTask, 1000, 60*1000  );
    }

    public void resendMessages() {

        Set<Map.Entry<String,QueuedMessage>> pendingPackets = pendingMessages.entrySet();

        for (Map.Entry<String,QueuedMessage> entry : pendingPackets) {
        	QueuedMessage queuedMessage = entry.getValue();
            // A retry count of 0 means the message has not been resent yet. It is sent once and
            // set to 1, and later runs skip it until resetRetryCount sets it back to 0 or it is
            // removed.
            if (queuedMessage.getRetryCount() == 0) {
                //resend once and mark it as retried
                SWXmppService.getmXmppManager();
                XMPPManager.getInstance().sendStanza(queuedMessage.getMessage());
                queuedMessage.setRetryCount(1);
            } else {
            	Log.i("timertask", "packet:" + entry.getKey() + " already re-tried once, not sending again");
            }

        }
    }

    /**
     * Re-arms a pending message for one more resend on the next timer run; a null id, or an id
     * that is not queued, is ignored.
     */
    public void resetRetryCount(Packet packet) {
        String packetId = packet.getPacketID();
        if (packetId != null) {
            QueuedMessage queuedMessage = pendingMessages.get(packetId);
            if (queuedMessage != null) {
                queuedMessage.setRetryCount(0);
            }
        }

    }

    public void addMessage(Message message) {
        String packetId = message.getPacketID();
        // A message already queued under this id keeps its existing entry and retry count.
        if(pendingMessages.containsKey(packetId)){
            return;
        }
        QueuedMessage queuedMessage = new QueuedMessage(message, 0);
        pendingMessages.put(packetId, queuedMessage);
    }

    public boolean isQueued(String s) {
        return pendingMessages.containsKey(s);
    }

    public void removeMessage(String packetId) {
        pendingMessages.remove(packetId);
    }

    private class QueuedMessage{
        private Message message;
        private int retryCount = 0;

        public QueuedMessage(Message message, int retryCount) {
            this.message = message;
            this.retryCount = retryCount;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public void setRetryCount(int count) {
            retryCount = count;
        }

        public Message getMessage() {
            return message;
        }
    }

}
