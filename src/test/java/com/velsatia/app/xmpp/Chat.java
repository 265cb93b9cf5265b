package com.velsatia.app.xmpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.SWXMPPTCPConnection;
import org.jivesoftware.smack.tcp.SWXMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Support for the chat tests: the app's user registered and connected through SWXmppService, a second user ("peer")
 * on a connection of its own, and chat screens opened as the chat list opens them.
 */
public final class Chat {
	/** The app's own number (stored with '+' as VerifyActivity stores it). */
	public static final String ME = "919000000101";

	private static ServiceController<SWXmppService> service;
	private static final List<ActivityController<?>> opened = new ArrayList<>();
	private static final List<Peer> peers = new ArrayList<>();

	private Chat() {
	}

	private static long lastNumber = System.currentTimeMillis() % 100000000L;
	private static long lastThread;

	/** A number not used before in this JVM (the server keeps its users and stored messages across tests). */
	public static synchronized String newNumber() {
		return "9192" + String.format("%08d", ++lastNumber % 100000000L);
	}

	/** A thread id as ChatFragment makes one (milliseconds), unique in this JVM. */
	public static synchronized String newThread() {
		lastThread = Math.max(lastThread + 1, System.currentTimeMillis());
		return String.valueOf(lastThread);
	}

	/**
	 * Stores the login as VerifyActivity.completeRegistration does and starts SWXmppService as the manifest declares it
	 * (SWXmppService.restart()), then waits until the app's connection is logged in on the server.
	 */
	public static void registerAndConnect() throws Exception {
		CustomSaltEncryptedPreferenceHelper.getPref().edit().putString("number", "+" + ME).putBoolean("isFirstTimeLaunch", false)
				.commit();
		SWXmppService.restart();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(SWXmppService.class, started).create().startCommand(0, 1);
		Servers.waitFor(() -> Servers.xmpp.isOnline(ME) && XMPPManager.getInstance().getConnection().isAuthenticated());
	}

	/** The app goes away: its service stops and its connection closes (nothing reconnects it). */
	public static void goAway() throws Exception {
		service.destroy();
		XMPPManager.getInstance().disconnect();
		Servers.waitFor(() -> !Servers.xmpp.isOnline(ME));
	}

	/** Opens the chat of a thread as the chat list does (DiscussActivity.createChatIntent). */
	public static ActivityController<DiscussActivity> openChat(String thread, String number) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DiscussActivity.class).putExtra("iType", 9)
				.putExtra("threadId", thread).putExtra("number", number);
		return track(Robolectric.buildActivity(DiscussActivity.class, open)).setup();
	}

	public static <T extends ActivityController<?>> T track(T controller) {
		opened.add(controller);
		return controller;
	}

	/** Closes what the test opened (screens receive the app's broadcasts until they are destroyed). */
	public static void closeAll() {
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished
			}
		}
		opened.clear();
		for (Peer p : peers)
			p.connection.disconnect();
		peers.clear();
	}

	/** The list of messages of a chat screen. */
	public static RecyclerView list(DiscussActivity chat) {
		return (RecyclerView) chat.findViewById(R.id.listView_msg);
	}

	/** The text of the message row at a position of the chat list, once laid out. */
	public static String rowText(DiscussActivity chat, int position, int viewId) {
		RecyclerView list = list(chat);
		settle();
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
		return row == null ? null : ((TextView) row.itemView.findViewById(viewId)).getText().toString();
	}

	/** Runs the main looper's clock forward so that views lay out and posted work runs. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** A second user's connection, configured as XMPPManager configures its own; collects the messages it receives. */
	public static class Peer {
		public final SWXMPPTCPConnection connection;
		public final List<Message> received = new CopyOnWriteArrayList<>();
		public final List<Presence> presences = new CopyOnWriteArrayList<>();
		public final String number;

		public Peer(String number) throws Exception {
			this.number = number;
			XMPPManager app = XMPPManager.getInstance();
			connection = new SWXMPPTCPConnection(SWXMPPTCPConnectionConfiguration.builder()
					.setEncryptionSecretKey(app.getSecretKeyForEncryption())
					.setHost(System.getProperty("velsatia.xmpp.host")).setPort(Integer.getInteger("velsatia.xmpp.port"))
					.setSendPresence(false).setCompressionEnabled(true).setDebuggerEnabled(true)
					.setUsernameAndPassword(number, number).setServiceName("xmpp2.chat-service.example")
					.setResource(app.getResource()).build());
			connection.addAsyncStanzaListener(stanza -> received.add((Message) stanza), new StanzaTypeFilter(Message.class));
			connection.addAsyncStanzaListener(stanza -> presences.add((Presence) stanza), new StanzaTypeFilter(Presence.class));
			connection.setUseStreamManagement(true);
			connection.setUseStreamManagementResumption(false);
			connection.setPacketReplyTimeout(20000L);
			DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
			connection.connect().login();
			peers.add(this);
		}

		/** A chat message to the app's user, as the app writes one (thread, receipt request). */
		public static Message chat(String body, String thread) {
			Message m = new Message(Utils.toJid(ME), body);
			m.setType(Message.Type.chat);
			m.setThread(thread);
			DeliveryReceiptManager.addDeliveryReceiptRequest(m);
			return m;
		}

		public Message send(String body, String thread) throws Exception {
			Message m = chat(body, thread);
			connection.sendStanza(m);
			return m;
		}

		public Message find(String body) {
			for (Message m : received)
				if (body.equals(m.getBody()))
					return m;
			return null;
		}
	}
}
