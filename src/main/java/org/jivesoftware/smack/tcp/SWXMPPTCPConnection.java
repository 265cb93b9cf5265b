package org.jivesoftware.smack.tcp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamOpen;
import org.jivesoftware.smack.packet.swmod.SocketOpen;
import org.jivesoftware.smack.packet.swmod.StreamOpenCompress;
import org.jivesoftware.smack.packet.swmod.StreamOpenLogin;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMPPTCPConnection that opens its first stream with the login in the stream header
 * (user, pass = Base64 of HMAC-SHA256 of the password under the secret key, res), and later
 * streams (after SASL success or compression) with a plain or compressed stream header.
 * Everything else (SASL, compression, bind, stream management) is Smack's.
 * It lives in Smack's package because openStream() is package-private.
 */
public class SWXMPPTCPConnection extends XMPPTCPConnection {

    private final SWXMPPTCPConnectionConfiguration swConfig;

    private boolean loginStreamSent = false;

    public SWXMPPTCPConnection(SWXMPPTCPConnectionConfiguration config) {
        super(toTcpConfiguration(config));
        swConfig = config;
    }

    private static XMPPTCPConnectionConfiguration toTcpConfiguration(SWXMPPTCPConnectionConfiguration config) {
        return XMPPTCPConnectionConfiguration.builder()
                .setServiceName(config.getServiceName())
                .setHost(config.getHost())
                .setPort(config.getPort())
                .setUsernameAndPassword(config.getUsername(), config.getPassword())
                .setResource(config.getResource())
                .setSendPresence(config.isSendPresence())
                .setDebuggerEnabled(config.isDebuggerEnabled())
                .setSecurityMode(config.getSecurityMode())
                .setCompressionEnabled(config.isCompressionEnabled())
                .setConnectTimeout(config.getConnectTimeout())
                .build();
    }

    @Override
    protected void connectInternal() throws SmackException, IOException, XMPPException {
        loginStreamSent = false;
        super.connectInternal();
    }

    @Override
    void openStream() throws SmackException {
        String to = getServiceName();
        CharSequence username = swConfig.getUsername();
        String from = username == null ? null : XmppStringUtils.completeJidFrom(username, to);
        if (!loginStreamSent) {
            loginStreamSent = true;
            send(new SocketOpen());
            send(new StreamOpenLogin(username == null ? null : username.toString(), swConfig.getPassword(),
                    swConfig.getResource(), to, swConfig.getEncryptionSecretKey(), from, getStreamId()));
        } else if (compressionHandler != null) {
            send(new StreamOpenCompress(to, from, getStreamId()));
        } else {
            send(new StreamOpen(to, from, getStreamId()));
        }
        try {
            packetReader.parser = PacketParserUtils.newXmppParser(reader);
        } catch (XmlPullParserException e) {
            throw new SmackException(e);
        }
    }
}
