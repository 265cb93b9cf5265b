/*
 * Drives SWNotificationService, bound the way ActivityMotherShip binds it, with chat messages that
 * a peer sends through the test servers. It checks the unread-change broadcasts, the per-thread
 * and total unread counts, and the notification with the intent it opens. It then opens
 * DiscussActivity from that intent. The servers start once for the class, and each test registers
 * and connects first. Tear-down closes the chats, destroys the service and removes the service's
 * static receiver.
 */
package com.velsatia.app.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SWNotificationServiceTest {
	/**
	 * Assigned only inside the test, yet tearDown always calls destroy on it, so a test that never
	 * builds the service ends in a NullPointerException there.
	 */
	private ServiceController<SWNotificationService> notifier;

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
	public void tearDown() throws Exception {
		Chat.closeAll();
		notifier.destroy();
		// The service leaves its (static) receiver registered after onDestroy, so chat notifications go on while the app
		// is closed; in a test JVM it would outlive this test's application and database, so it is taken off here.
		Field receiver = SWNotificationService.class.getDeclaredField("receiver");
		// get(null) and set(null, null) work only because the field is static; it is cleared after
		// being unregistered.
		receiver.setAccessible(true);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver((BroadcastReceiver) receiver.get(null));
		receiver.set(null, null);
	}

	@Test
	public void receivedMessagesAreNotifiedAndCounted() throws Exception {
		// bound as ActivityMotherShip binds it
		notifier = Robolectric.buildService(SWNotificationService.class).create().bind();
		// Cleared before any message is sent, so the counts asserted below come from this test's
		// messages alone.
		SWNotificationService.clearActiveNotifications();
		// The waitFor conditions read this list while the receiver adds to it, so a copy-on-write
		// list is used.
		List<Intent> unreadChanges = new CopyOnWriteArrayList<>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unreadChanges.add(intent);
			}
		}, new IntentFilter(SWNotificationService.unreadChangeAction));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		Chat.Peer peer = new Chat.Peer(Chat.newNumber());
		String first = Chat.newThread();
		String second = Chat.newThread();

		// one thread: the notification opens its chat
		peer.send("first", first);
		Servers.waitFor(() -> unreadChanges.size() == 1);
		assertEquals(first, unreadChanges.get(0).getStringExtra("thread"));
		assertEquals(1, unreadChanges.get(0).getIntExtra("count", 0));
		assertEquals(1, SWXmppDB.getChatListForThread(first).getUnreadCount());
		assertNotNull(manager.getNotificationChannel("chat"));
		// Notification id 0 is read again after the second message, so that one notification is
		// replaced and does not pile up.
		Intent open = shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
		assertEquals(DiscussActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("iType", 0));
		assertEquals("first", ((MessageDetailModel) open.getBundleExtra("msgBundle").getParcelable("msg")).getMessage());

		// several threads: the notification opens the chat list
		peer.send("second", second);
		Servers.waitFor(() -> unreadChanges.size() == 2);
		// One unread message in each of two threads gives 2.
		assertEquals(2, SWNotificationService.getUnreadCount());
		Notification inbox = notifications.getNotification(0);
		assertEquals("2 new Messages", inbox.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent list = shadowOf(inbox.contentIntent).getSavedIntent();
		assertEquals(ActivityMotherShip.class.getName(), list.getComponent().getClassName());
		assertEquals("ARCH_CHAT", list.getStringExtra("STR_EXTRA_KEY_PAGE"));

		// opening the first chat from its notification shows the message and takes its unread count off
		ActivityController<DiscussActivity> screen = Chat.track(Robolectric.buildActivity(DiscussActivity.class, open)).setup();
		DiscussActivity chat = screen.get();
		assertEquals("first", Chat.rowText(chat, 0, R.id.msg));
		// Opening the first thread takes its one unread message off the total: 2 becomes 1.
		assertEquals(1, SWNotificationService.getUnreadCount());
		// a message in the chat on screen is not notified
		peer.send("more", first);
		Servers.waitFor(() -> Chat.list(chat).getAdapter().getItemCount() == 2);
		// Still 2: the message for the chat on screen sent no unread-change broadcast and left the
		// count at 1.
		assertEquals(2, unreadChanges.size());
		assertEquals(1, SWNotificationService.getUnreadCount());

		// the second chat, opened from the chat list, takes the place of the first
		screen.newIntent(DiscussActivity.createChatIntent(chat, SWXmppDB.getChatListForThread(second)));
		Chat.settle();
		// One child in the container means the second chat replaced the first rather than being
		// added beside it.
		assertEquals(1, ((ViewGroup) chat.findViewById(R.id.ld_fl_layoutToBeReplaced)).getChildCount());
		assertEquals("second", Chat.rowText(chat, 0, R.id.msg));
	}
}
