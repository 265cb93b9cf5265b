/*
 * Stanza listener with an empty callback, so nothing passed to it has any effect.
 */
package com.velsatia.app.xmpp;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;

public class SWIQListener implements StanzaListener {
    @Override
    public void processPacket(Stanza packet) {
        // IQ stanzas are ignored
    }
}
