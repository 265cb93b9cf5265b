/*
 * Extends Smack's offline message manager so that deleting stored offline messages goes out as one
 * IQ set request built here and waits for the server's reply. It also holds a static flag about
 * fetching offline messages after connecting, shared by every instance and read or written only
 * through the two static accessors.
 */
package com.velsatia.app.xmpp;

import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.offline.packet.OfflineMessageRequest;

public class SWOfflineMessageManager extends OfflineMessageManager {

    private static boolean mBoolShouldFetchOfflineMsgAfterConnection;
    private final XMPPConnection connection;

    public SWOfflineMessageManager(XMPPConnection connection) {
        super(connection);
        this.connection = connection;
    }

    public static void setmBoolShouldFetchOfflineMsgAfterConnection(boolean mBoolShouldFetchOfflineMsgAfterConnection) {
        SWOfflineMessageManager.mBoolShouldFetchOfflineMsgAfterConnection = mBoolShouldFetchOfflineMsgAfterConnection;
    }

    public static boolean getmBoolShouldFetchOfflineMsgAfterConnection() {
        return mBoolShouldFetchOfflineMsgAfterConnection;
    }

    @Override
    public void deleteMessages(List<String> nodes) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {

        OfflineMessageRequest request = new OfflineMessageRequest();
        // The set type is used because removing messages changes server state.
        request.setType(IQ.Type.set);

        // Each node becomes one item marked remove; an empty list still sends a request with no
        // items.
        for (String datenode : nodes) {
            OfflineMessageRequest.Item item = new OfflineMessageRequest.Item(datenode);
            item.setAction("remove");
            request.addItem(item);
        }


        // Blocks until the reply arrives: an error reply throws XMPPErrorException and no reply
        // throws NoResponseException.
        connection.createPacketCollectorAndSend(request).nextResultOrThrow();
    }
}
