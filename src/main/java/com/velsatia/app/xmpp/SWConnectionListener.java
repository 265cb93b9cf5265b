/*
 * Maps XMPP connection lifecycle callbacks onto app broadcasts, presence and the outgoing message
 * queue. Connect and reconnect report connected. Authentication registers the ack listener,
 * flushes queued messages, goes online when the app is visible, and fetches offline messages once
 * if that was requested. A clean or error close reports disconnected and resets the connection
 * through disconnectXmpp, while reconnectingIn only reports disconnected.
 */
package com.velsatia.app.xmpp;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.HomerLogger;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.TimeLogger;
import org.jivesoftware.smack.XMPPConnection;

public class SWConnectionListener implements ConnectionListener{
    @Override
    public void connected(XMPPConnection connection) {
       TimeLogger.logTimeElapsedStatic("OnConnnected");
        SWbroadcaster.broadcastConnected();
        Log.i("SMACK:XmppConnListener", "Connected callback");
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {


        // addAckListener runs before flushMessageQueue, and both run on every
        // authentication, resumed or not.
        SWbroadcaster.broadcastAuthSuccess();
        SWXmppService.getmXmppManager().addAckListener();
        SWXmppService.getmXmppManager().flushMessageQueue();
        // Presence depends on the app lifecycle handler, and any exception from it is caught so
        // the offline-message step below still runs.
        try
        {
            if( BaseApplication.getInstance().getLifecycleHandler().isAppVisible())
            {
                SWXmppService.getmXmppManager().goOnline();
                HomerLogger.logInfo("sending presence available from Authenticated callback");
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Log.i("SMACK:XmppConnListener", "Authenticated callback");

        // The flag is cleared only after the fetch call returns, so each time it is set it
        // produces one fetch; if getAllOfflineMessages throws, the flag stays set and the next
        // authentication tries again.
        if(SWOfflineMessageManager.getmBoolShouldFetchOfflineMsgAfterConnection())
        {
            XMPPManager.getAllOfflineMessages();
            SWOfflineMessageManager.setmBoolShouldFetchOfflineMsgAfterConnection(false);
        }

    }

    @Override
    public void connectionClosed() {

        SWbroadcaster.broadcastDisconnected();

        disconnectXmpp();
        HomerLogger.log("XmppConnListener", "connection closed callback");

    }
    public void disconnectXmpp()
    {
        SWXmppService.resetXmppConnection();

    }

    @Override
    public void connectionClosedOnError(Exception e) {
        SWbroadcaster.broadcastDisconnected();
        disconnectXmpp();
        HomerLogger.log("XmppConnListener", "Closed on error callback");


    }

    @Override
    public void reconnectingIn(int seconds) {
        // Only broadcasts; unlike the two close callbacks, it does not reset the connection.
        SWbroadcaster.broadcastDisconnected();
        Log.i("XmppConnListener", "Reconnecting callback");
    }

    @Override
    public void reconnectionSuccessful() {
        SWbroadcaster.broadcastConnected();


        // After a reconnect, presence follows visibility both ways: a visible app sends available,
        // and an app in the background sends unavailable.
        try
        {
                if( BaseApplication.getInstance().getLifecycleHandler().isAppVisible())
                {

                    SWXmppService.getmXmppManager().goOnline();
                    HomerLogger.logInfo("sending presence available from reconnection success");
                }
                else
                {
                   SWXmppService.getmXmppManager().goOffline();
                    HomerLogger.logInfo("Sending Presence Unavailable from reconnection success When App is in bg  ..!!");
                    Crashlytics.log("Sending Presence Unavailable from reconnection success When App is in bg  ..!!");
                }



        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Flushing runs after the presence step and outside the try, so queued messages are sent
        // even if the visibility check throws.
        SWXmppService.getmXmppManager().flushMessageQueue();
        Log.i("XmppConnListener", "reconnection success  callback");


    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.i("XmppConnListener", "reconnection failed callback");
        Crashlytics.logException(e);
    }


}
