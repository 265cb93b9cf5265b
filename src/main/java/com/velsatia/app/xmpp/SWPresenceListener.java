/*
 * Handles incoming presence stanzas. It reduces the sender's address to its bare form, broadcasts
 * available and unavailable changes, answers a subscribe request by accepting it and subscribing
 * back, and only logs the other handled types. Replies go out on the connection held by
 * SWXmppService's manager, which must be connected when a subscribe arrives.
 */
package com.velsatia.app.xmpp;

import android.util.Log;

import com.velsatia.app.utilities.HomerLogger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

public class SWPresenceListener implements StanzaListener {
    @Override
    public void processPacket(Stanza xmppStanza) throws SmackException.NotConnectedException {

        // The cast assumes this listener only receives presence stanzas; any other stanza would
        // throw ClassCastException.
        Presence presence = (Presence)xmppStanza;
        Presence.Type type = presence.getType();
        String from = presence.getFrom();
        String[] xmppArray = from.split("/");
        from = xmppArray[0];

        // Types without a case here fall through with no action.
        switch(type){
            case available :
                SWbroadcaster.broadcastPresence(type.toString(), from);
                Log.i("XmppPresListener", "received presence available");
                HomerLogger.logDebug("From:: " + from);
                break;
            case unavailable :
                SWbroadcaster.broadcastPresence(type.toString(), from);
                Log.i("XmppPresListener", "received presence unavailable");
                HomerLogger.logDebug("From:: " + from);
                break;
            case subscribe:


                // Sending subscribed lets the requester see our presence, and the following
                // subscribe asks to see theirs, which makes the subscription two-way.
                Stanza xmppPresPck = new Presence(Presence.Type.subscribed);
                xmppPresPck.setTo(from);
                SWXmppService.getmXmppManager().getConnection().sendPacket(xmppPresPck);
                Presence xmppPrespacket = new Presence(Presence.Type.subscribe);
                xmppPrespacket.setTo(from);
                SWXmppService.getmXmppManager().getConnection().sendPacket(xmppPrespacket);

                Log.i("XmppPresListener", "received presence subscribe");
                break;
            case subscribed:

                Log.i("XmppPresListener", "received presence subscribed");
                break;
            case error:

                Log.i("XmppPresListener", "received presence error");
                break;
        }
    }
}
