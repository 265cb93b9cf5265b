/*
 * For an acknowledged Message stanza, its stanza id is dropped from the resend queue, broadcast as
 * sent and marked sent in the database; other stanza types are ignored.
 */
package com.velsatia.app.xmpp;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class SWAckListener implements StanzaListener{
    @Override
    public void processPacket(Stanza stanza) {

        if (stanza instanceof Message) {
            SWXmppService.getmXmppManager().removeQueuedMessage(stanza.getStanzaId());
            SWbroadcaster.broadcastMessageSent(stanza.getStanzaId());
            SWXmppDB.markMessageSent(stanza.getStanzaId());
        }
    }
}
