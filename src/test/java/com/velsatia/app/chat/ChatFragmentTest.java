/*
 * Drives DiscussActivity, the chat screen, with Servers.start once per class and Servers.setUp per
 * test. Chat connects the app's own account in setUp and closes every tracked screen in tearDown.
 * Each Chat.Peer is a second account whose sent and received stanzas, and received presences, the
 * tests inspect. Most tests let the peer write first so the thread exists in SWXmppDB, open the
 * chat on it, wait until the header reads online, then check the screen, the stored messages and
 * what the peer got. Conditions are awaited with Servers.waitFor because stanzas arrive
 * asynchronously.
 */
package com.velsatia.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.xmpp.Chat;
import com.velsatia.app.xmpp.SWXmppDB;
import com.velsatia.app.xmpp.SWbroadcaster;
import com.velsatia.app.xmpp.XMPPManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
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

	/** A product as a product message carries it (images from the backend replacement). */
	static ProductDetailModel product(String pid) {
		// The image URL is built from the velsatia.api.base system property, so the product's
		// images are served by the backend replacement.
		String img = System.getProperty("velsatia.api.base") + "img/" + pid + ".png?w=300&h=400";
		// The pid is part of the product name, so chat rows such as "Blue lamp 903" identify the
		// product.
		return ProductDetailModel.fromJson("{pid:'" + pid + "',pname:'Blue lamp " + pid + "',bgcolor:'#cccccc',limg:'" + img
				+ "',mimg:'" + img + "',simg:'" + img + "',mh:'400',sname:'Lamps',sid:'7',cname:'Home',cid:'3',purl:'http://shop.example/"
				+ pid + "',price:'10',cur:'INR'}");
	}

	/** A chat with a peer that already wrote in it, open in DiscussActivity, once it shows the peer online (its last seen). */
	private DiscussActivity openChatWith(Chat.Peer peer, String thread) throws Exception {
		// The peer's first message creates the thread locally. The wait makes sure it is stored
		// before the chat opens on that thread.
		peer.send("hello", thread);
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 1);
		DiscussActivity chat = Chat.openChat(thread, peer.number).get();
		// Waiting for online makes sure the last-activity answer has arrived before the test goes
		// on.
		Servers.waitFor(() -> "online".equals(state(chat)));
		return chat;
	}

	private static String state(DiscussActivity chat) {
		return ((TextView) chat.findViewById(R.id.state)).getText().toString();
	}

	@Test
	public void sendingATextStoresItMarksItSentAndDelivered() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		DiscussActivity chat = openChatWith(peer, thread);
		// the answer that another number is no user leaves this chat as it was
		AtomicBoolean notFound = new AtomicBoolean();
		LocalBroadcastManager.getInstance(chat).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				notFound.set(true);
			}
		}, new IntentFilter(SWbroadcaster.ACTION_USER_NOT_FOUND));
		// Sends to a freshly made number that has no account; the reply about it raises
		// ACTION_USER_NOT_FOUND.
		XMPPManager.getInstance().sendMessage(Utils.toJid(Chat.newNumber()), "hi", Chat.newThread());
		Servers.waitFor(notFound::get);
		assertEquals("online", state(chat));

		((EditText) chat.findViewById(R.id.messageEditText)).setText("how are you");
		chat.findViewById(R.id.sendButton).performClick();
		// Sending empties the input box straight away.
		assertEquals("", ((EditText) chat.findViewById(R.id.messageEditText)).getText().toString());
		// Index 1 is used because the peer's hello is message 0.
		MessageDetailModel sent = SWXmppDB.getMessagesForThread(thread).get(1);
		assertEquals("how are you", sent.getMessage());
		assertFalse(sent.isIncoming());
		Servers.waitFor(() -> peer.find("how are you") != null);
		assertEquals(thread, peer.find("how are you").getThread());
		// Both flags must be set on the stored message before its bubble shows the double tick.
		Servers.waitFor(() -> SWXmppDB.getMessageById(sent.getMessageId()).isSent()
				&& SWXmppDB.getMessageById(sent.getMessageId()).isDelivered());
		assertEquals("how are you", Chat.rowText(chat, 1, R.id.msg));
		assertEquals("✓✓", Chat.rowText(chat, 1, R.id.deliveryStatusMsg));

		// leaving the chat stores the thread's last message and its state
		Chat.closeAll();
		ChatListModel row = SWXmppDB.getChatListForThread(thread);
		assertEquals("how are you", row.getLastMessage());
		// The chat list row records the delivery state of the last message together with its text.
		assertEquals("delivered", row.getSubText());
	}

	/** A chat about a product sends it; when the peer answers while the chat is open, the list keeps the latest message. */
	@Test
	public void productChatAnsweredWhileOpenKeepsItsLatestMessage() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		// iType 2 with a product extra opens a product chat. No thread is passed, so the test
		// reads the thread from the product message the peer receives.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussActivity.class).putExtra("iType", 2)
				.putExtra("number", peer.number).putExtra("product", product("902"));
		DiscussActivity chat = Chat.track(Robolectric.buildActivity(DiscussActivity.class, intent)).setup().get();
		// The peer receives the product's JSON as the message body, under the subject Product
		// Detail.
		Servers.waitFor(() -> peer.find(product("902").toJson()) != null);
		Message sent = peer.find(product("902").toJson());
		assertEquals("Product Detail", sent.getSubject());
		String thread = sent.getThread();

		peer.send("nice one", thread);
		// Two rows are expected: the product that was sent and the peer's answer.
		Servers.waitFor(() -> Chat.list(chat).getAdapter().getItemCount() == 2);
		((EditText) chat.findViewById(R.id.messageEditText)).setText("thanks");
		chat.findViewById(R.id.sendButton).performClick();
		Servers.waitFor(() -> peer.find("thanks") != null);
		Chat.closeAll();
		ChatListModel row = SWXmppDB.getChatListForThread(thread);
		assertEquals("thanks", row.getLastMessage());
		// The thread's last product stays 902 even though its last message is text.
		assertEquals("902", row.getLastProduct().getProductId());
	}

	@Test
	public void receivedProductShowsInTheChatAndBecomesTheThreadsLastProduct() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		DiscussActivity chat = openChatWith(peer, thread);
		// The Product Detail subject is what marks this body as a product rather than as text.
		Message m = Chat.Peer.chat(product("903").toJson(), thread);
		m.setSubject("Product Detail");
		peer.connection.sendStanza(m);
		Servers.waitFor(() -> Chat.list(chat).getAdapter().getItemCount() == 2);
		// A product row shows the product's name, not its JSON.
		assertEquals("Blue lamp 903", Chat.rowText(chat, 1, R.id.msg));
		MessageDetailModel stored = SWXmppDB.getMessagesForThread(thread).get(1);
		assertEquals("Blue lamp 903", stored.getMessage());
		assertEquals("903", stored.getProduct().getProductId());
		assertEquals("903", SWXmppDB.getChatListForThread(thread).getLastProduct().getProductId());
	}

	/** A message left unsent (e.g. the app was closed before the server took it) offers a retry and is sent again. */
	@Test
	public void anUnsentMessageIsSentAgainFromItsBubble() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		// Saved straight into the database and never handed to the server, with a timestamp two
		// minutes old.
		MessageDetailModel lost = SWXmppDB.createMessage("are you there", Utils.toJid(peer.number), thread, false, "lost-" + thread);
		lost.setTimestamp(String.valueOf(System.currentTimeMillis() - 120000));
		lost.save();
		DiscussActivity chat = Chat.openChat(thread, peer.number).get();
		Chat.settle();
		View row = Chat.list(chat).findViewHolderForAdapterPosition(0).itemView;
		// The unsent bubble shows its retry control.
		assertEquals(View.VISIBLE, row.findViewById(R.id.retryWrapper).getVisibility());

		row.findViewById(R.id.chatParent).performClick();
		// Tapping the bubble opens a popup whose children are the actions as TextViews. The one
		// starting with "Send again" is clicked.
		ViewGroup actions = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < actions.getChildCount(); i++)
			if (((TextView) actions.getChildAt(i)).getText().toString().startsWith("Send again"))
				actions.getChildAt(i).performClick();
		Servers.waitFor(() -> peer.find("are you there") != null);
		assertEquals(thread, peer.find("are you there").getThread());
		// Resending removes the message stored under its old id. The thread and the list then hold
		// one message, the resent one.
		assertEquals(null, SWXmppDB.getMessageById(lost.getMessageId()));
		assertEquals(1, SWXmppDB.getMessagesForThread(thread).size());
		assertEquals(1, Chat.list(chat).getAdapter().getItemCount());
	}

	/** A thread that starts with a received product shows the chat guide once; a tap closes it. */
	@Test
	public void userGuideShowsOnceForAThreadStartedWithAProduct() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		Message m = Chat.Peer.chat(product("904").toJson(), thread);
		m.setSubject("Product Detail");
		peer.connection.sendStanza(m);
		// The product arrives before any chat is open, so it starts the thread.
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 1);
		DiscussActivity chat = Chat.openChat(thread, peer.number).get();
		Chat.settle();
		FragmentUserGuideChat guide = chat.getmFragUserGuideChat();
		// The guide fragment is shown because the thread began with a received product.
		assertTrue(guide.isVisible());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.lug_iv_HandMsg2).getVisibility());
		chat.findViewById(R.id.lug_rl_rootLayout).performClick();
		Chat.settle();
		// A tap on the guide's root removes the fragment without finishing the chat.
		assertFalse(guide.isAdded());
		assertFalse(chat.isFinishing());

		DiscussActivity again = Chat.openChat(thread, peer.number).get();
		Chat.settle();
		// Opening the same thread again creates no guide, so the guide shows once per thread.
		assertEquals(null, again.getmFragUserGuideChat());
	}

	/** A product chat recreated (e.g. after rotation) keeps its thread and does not send the product again. */
	@Test
	public void recreatedProductChatKeepsItsThread() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussActivity.class).putExtra("iType", 2)
				.putExtra("number", peer.number).putExtra("product", product("905"));
		org.robolectric.android.controller.ActivityController<DiscussActivity> controller =
				Chat.track(Robolectric.buildActivity(DiscussActivity.class, intent)).setup();
		Servers.waitFor(() -> peer.find(product("905").toJson()) != null);
		String thread = peer.find(product("905").toJson()).getThread();
		// After recreate, the next text must still go out on the same thread.
		controller.recreate();
		((EditText) controller.get().findViewById(R.id.messageEditText)).setText("still here");
		controller.get().findViewById(R.id.sendButton).performClick();
		Servers.waitFor(() -> peer.find("still here") != null);
		assertEquals(thread, peer.find("still here").getThread());
		// Exactly one stored product message is expected. The peer got two bodies in all: the
		// product and the text.
		assertEquals(1, SWXmppDB.getMessagesForThread(thread).stream().filter(x -> x.getProduct() != null).count());
		assertEquals(2, peer.received.stream().filter(x -> x.getBody() != null).count());
	}

	/** The contact's presence shows in the chat; a subscription request is accepted and returned. */
	@Test
	public void presenceOfTheContactShowsAndSubscriptionsAreReturned() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		DiscussActivity chat = openChatWith(peer, thread);
		// A subscribe from the peer must be answered with subscribed and with a subscribe back;
		// both are awaited among the peer's received presences.
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(Utils.toJid(Chat.ME));
		peer.connection.sendStanza(subscribe);
		Servers.waitFor(() -> presence(peer, Presence.Type.subscribed) && presence(peer, Presence.Type.subscribe));

		((TextView) chat.findViewById(R.id.state)).setText("");
		peer.connection.sendStanza(new Presence(Presence.Type.available));
		Servers.waitFor(() -> "online".equals(state(chat)));
		// Disconnecting the peer switches the header to its last-seen text.
		peer.connection.disconnect();
		Servers.waitFor(() -> "last seen just now".equals(state(chat)));
	}

	private static boolean presence(Chat.Peer peer, Presence.Type type) {
		for (Presence p : peer.presences)
			if (p.getType() == type)
				return true;
		return false;
	}

	@Test
	public void chatStatesAreRelayedBothWays() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		DiscussActivity chat = openChatWith(peer, thread);

		((EditText) chat.findViewById(R.id.messageEditText)).setText("h");
		Servers.waitFor(() -> composing(peer) != null);
		assertEquals(thread, composing(peer).getThread());

		// The peer's composing state shows as typing, and paused returns the header to online.
		peer.connection.sendStanza(state(thread, ChatState.composing));
		Servers.waitFor(() -> "is typing...".equals(state(chat)));
		peer.connection.sendStanza(state(thread, ChatState.paused));
		Servers.waitFor(() -> "online".equals(state(chat)));
		// Chat states are not stored as messages: the thread still holds only the hello.
		assertEquals(1, SWXmppDB.getMessagesForThread(thread).size());
	}

	private static Message state(String thread, ChatState chatState) {
		// A chat-typed message addressed to the app's own account, carrying the thread and a state
		// extension but no body.
		Message m = new Message(Utils.toJid(Chat.ME));
		m.setType(Message.Type.chat);
		m.setThread(thread);
		m.addExtension(new ChatStateExtension(chatState));
		return m;
	}

	private static Message composing(Chat.Peer peer) {
		for (Message m : peer.received)
			if (m.getExtension(ChatStateExtension.NAMESPACE) != null
					&& ((ChatStateExtension) m.getExtension(ChatStateExtension.NAMESPACE)).getChatState() == ChatState.composing)
				return m;
		return null;
	}

	@Test
	public void messageToANumberThatIsNoUserOffersTheInvite() throws Exception {
		// Without a default SMS app the invite would have no target.
		hostHasAnSmsApp();
		String nobody = Chat.newNumber();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussActivity.class).putExtra("iType", 2)
				.putExtra("number", nobody).putExtra("product", product("901"));
		DiscussActivity chat = Chat.track(Robolectric.buildActivity(DiscussActivity.class, intent)).setup().get();
		// This header text shows that the app learned the number has no account.
		Servers.waitFor(() -> "not yet on Parlour".equals(state(chat)));

		ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
		// The screen asks for storage permission with request code 5.
		assertEquals(5, asked.requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(chat).getNextStartedActivity(); // the permission request
		// Even with the storage permission denied, the invite chooser is started.
		chat.onRequestPermissionsResult(5, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		Intent invite = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
		Intent sms = invite.getParcelableExtra(Intent.EXTRA_INTENT);
		// The SMS intent inside the chooser is addressed to the number that has no account.
		assertEquals(nobody, sms.getStringExtra("address"));
		// The send button stays disabled for a number that is not a user.
		assertFalse(chat.findViewById(R.id.sendButton).isEnabled());
	}

	/** The host (Robolectric) has no default SMS app, which InvitationHelper looks up. */
	private static void hostHasAnSmsApp() {
		// Registers a launcher activity for the package and names that package the default SMS
		// application in secure settings.
		ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(sms);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(sms, launcher);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "sms_default_application", "com.example.sms");
	}

	/** Opening a chat asks for the contact's last activity (jabber:iq:last): online (see openChatWith) or when it left. */
	@Test
	public void lastSeenOfAContactThatLeftShowsWhen() throws Exception {
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String thread = Chat.newThread();
		peer.send("bye", thread);
		Servers.waitFor(() -> SWXmppDB.getMessagesForThread(thread).size() == 1);
		peer.connection.disconnect();
		// More than a second passes between the peer leaving and the chat opening, and the header
		// still reads "last seen just now".
		Thread.sleep(1100);
		DiscussActivity chat = Chat.openChat(thread, peer.number).get();
		Servers.waitFor(() -> "last seen just now".equals(state(chat)));
	}
}
