package com.velsatia.app.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XMPPManagerTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		Chat.registerAndConnect();
	}

	@After
	public void tearDown() {
		Chat.closeAll();
	}

	/** Two registered numbers chat through the app's XMPPManager and the replacement server. */
	@Test
	public void twoRegisteredNumbersChat() throws Exception {
		String other = Chat.newNumber();
		String thread = Chat.newThread();
		Servers.xmpp.addKnownNumbers(other);

		// A -> B while B is away: stored on the server, delivered at B's login with a delay stamp
		MessageDetailModel sent = XMPPManager.getInstance().sendMessage(Utils.toJid(other), "hello from A", thread);
		Servers.waitFor(() -> Servers.xmpp.getOfflineCount(other) == 1);
		Chat.Peer b = new Chat.Peer(other);
		Servers.waitFor(() -> b.find("hello from A") != null);
		Message got = b.find("hello from A");
		assertEquals(thread, got.getThread());
		assertNotNull(DelayInformation.from(got));
		// B's receipt marks A's message delivered
		Servers.waitFor(() -> SWXmppDB.getMessageById(sent.getMessageId()).isDelivered());

		// B -> A, back to back: stored in A's thread in the order sent and shown so in the open chat
		DiscussActivity chat = Chat.openChat(thread, other).get();
		for (int i = 1; i <= 4; i++)
			b.send("hi from B " + i, thread);
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 5);
		Servers.waitFor(() -> Chat.list(chat).getAdapter().getItemCount() == 5);
		long time = 0;
		for (int i = 1; i <= 4; i++) {
			MessageDetailModel in = SWXmppDB.getMessagesForThread(thread).get(i);
			assertEquals("hi from B " + i, in.getMessage());
			assertTrue(in.isIncoming());
			assertEquals(Utils.toJid(other), in.getOtherParticipant());
			assertTrue(Long.parseLong(in.getTimestamp()) >= time);
			time = Long.parseLong(in.getTimestamp());
		}
		assertEquals("hi from B 4", Chat.rowText(chat, 4, R.id.msg));
		assertEquals("hi from B 4", SWXmppDB.getChatListForThread(thread).getLastMessage());
	}

	/** A message written while the connection is down waits in SWMessageQueue and goes out once the app is back. */
	@Test
	public void queuedMessageIsSentAfterReconnect() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		Chat.goAway();
		MessageDetailModel sent = XMPPManager.getInstance().sendMessage(Utils.toJid(peer.number), "written offline", Chat.newThread());
		assertTrue(XMPPManager.getInstance().hasQueuedMessage(sent.getMessageId()));
		assertFalse(SWXmppDB.getMessageById(sent.getMessageId()).isSent());

		Chat.registerAndConnect();
		Servers.waitFor(() -> peer.find("written offline") != null);
		assertEquals(sent.getMessageId(), peer.find("written offline").getStanzaId());
		// the server's ack marks it sent and takes it off the queue; the peer's receipt marks it delivered
		Servers.waitFor(() -> SWXmppDB.getMessageById(sent.getMessageId()).isSent()
				&& SWXmppDB.getMessageById(sent.getMessageId()).isDelivered());
		assertFalse(XMPPManager.getInstance().hasQueuedMessage(sent.getMessageId()));
	}

	/** Messages that came while the app was away are stored with the time they were sent and removed from the server. */
	@Test
	public void messagesReceivedWhileAwayKeepTheirTimeAndLeaveTheServer() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		Chat.goAway();
		long before = System.currentTimeMillis();
		peer.send("while you were away", thread);
		Servers.waitFor(() -> Servers.xmpp.getOfflineCount(Chat.ME) == 1);
		Thread.sleep(1500);
		long back = System.currentTimeMillis();

		Chat.registerAndConnect();
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 1);
		long stamp = Long.parseLong(SWXmppDB.getMessagesForThread(thread).get(0).getTimestamp());
		assertTrue(stamp >= before - 1000 && stamp < back);
		assertEquals(stamp, SWXmppDB.getChatListForThread(thread).getTimestamp());
		Servers.waitFor(() -> Servers.xmpp.getOfflineCount(Chat.ME) == 0);
	}

	/** When the server drops the app's session, SWConnectionListener has the service connect again; the chat shows it meanwhile. */
	@Test
	public void aDroppedConnectionIsShownAndReconnected() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		peer.send("hello", thread);
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 1);
		DiscussActivity chat = Chat.openChat(thread, peer.number).get();
		List<String> states = new ArrayList<>();
		((TextView) chat.findViewById(R.id.state)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				states.add(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// the same number logging in elsewhere makes the server close the app's session (stream error "conflict")
		Chat.Peer elsewhere = new Chat.Peer(Chat.ME);
		Servers.waitFor(() -> !elsewhere.connection.isConnected() && XMPPManager.getInstance().getConnection().isAuthenticated());
		assertTrue(states.contains("connecting..."));
		peer.send("after the drop", thread);
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 2);
	}
}
