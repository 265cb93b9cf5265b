/*
 * Robolectric test of the archived-chats page of ActivityMotherShip. It saves chat thread rows and
 * address-book contacts through the models' save(), opens the page and checks the list's order,
 * labels, row tap and delete. Servers.start runs once for the class and Servers.setUp before each
 * test, and Chat.closeAll runs after each test. List rows are read through text(), which calls
 * Chat.settle before looking up a view holder.
 */
package com.velsatia.app.chat.archive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.activities.DiscussActivity;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.xmpp.Chat;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentChatArchiveTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	@After
	public void tearDown() {
		Chat.closeAll();
	}

	/**
	 * Saves an address-book entry keyed by mobile number so a thread with the same number shows
	 * this name; appUser false is the case that shows the not-yet-joined text.
	 */
	private static void contact(String number, String name, boolean appUser) {
		AddressBookModel contact = new AddressBookModel();
		contact.setMobile(number);
		contact.setContactName(name);
		contact.setVelsaTiaUser(appUser);
		contact.save();
	}

	/**
	 * Saves a chat list row and returns it, so a caller can change it and save it again, as the
	 * test does with the unread count.
	 */
	private static ChatListModel thread(String id, String number, String last, long time, String subText, boolean deleted) {
		ChatListModel row = new ChatListModel();
		row.setThreadId(id);
		row.setNumber(number);
		row.setLastMessage(last);
		row.setTimestamp(time);
		row.setSubText(subText);
		row.setDeleted(deleted);
		row.save();
		return row;
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the
	 * position must be on screen or this chained call throws.
	 */
	private static String text(RecyclerView list, int position, int viewId) {
		Chat.settle();
		return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
	}

	@Test
	public void listsThreadsNewestFirstAndDeletesOnSwipe() throws Exception {
		// Rows are saved with times 1000, 3000 and 2000, out of time order, so the expected order
		// (newest at 0, middle at 1, oldest at 2) can only come from the timestamp.
		thread("100", "919000000201", "oldest", 1000L, "id-1", false);
		ChatListModel newest = thread("300", "919000000203", "newest", 3000L, "delivered", false);
		newest.setUnreadCount(2);
		newest.save();
		thread("200", "919000000202", "middle", 2000L, "received", false);
		contact("919000000203", "Ravi", true);
		contact("919000000202", "Asha", false);
		// Thread 400 is marked deleted and thread 500 has an empty last message; neither is
		// counted, since the awaited count of 4 is the three other threads plus the footer.
		thread("400", "919000000204", "deleted", 4000L, "received", true);
		thread("500", "919000000205", "", 5000L, "received", false);
		Intent intent = ActivityMotherShip.createIntent(RuntimeEnvironment.getApplication(), ActivityMotherShip.PAGE.ARCH_CHAT,
				"", "", "", 13, 0, null);
		ActivityMotherShip main = Chat.track(Robolectric.buildActivity(ActivityMotherShip.class, intent)).setup().get();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.archiveChatListView);
		Servers.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4); // 3 threads + footer
		assertEquals("newest", text(list, 0, R.id.chatLastMessage));
		assertEquals("middle", text(list, 1, R.id.chatLastMessage));
		assertEquals("oldest", text(list, 2, R.id.chatLastMessage));
		// contacts show by name with the state of the last message and the unread count; one not on the app gets the invite
		assertEquals("Ravi", text(list, 0, R.id.chatUserName));
		assertEquals("delivered", text(list, 0, R.id.chatSubText));
		assertEquals("2", text(list, 0, R.id.unreadCount));
		assertEquals("Asha", text(list, 1, R.id.chatUserName));
		assertEquals("not yet on Lumaloft", text(list, 1, R.id.notYetJoinedText));
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.notYetJoinedText).getVisibility());
		// Thread 100 has no contact, so its number stands in the name field, and its stored
		// subText "id-1" is shown as "sent".
		assertEquals("919000000201", text(list, 2, R.id.chatUserName));
		assertEquals("sent", text(list, 2, R.id.chatSubText));

		// a row opens its chat
		list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lach_rl_contentHolder).performClick();
		// Robolectric records the started intent instead of launching it; row 1 is thread 200, so
		// its id and number are the expected extras.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(DiscussActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("200", open.getStringExtra("threadId"));
		assertEquals("919000000202", open.getStringExtra("number"));

		// the delete behind a swiped row removes it from the list
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chatDelete).performClick();
		Servers.waitFor(() -> list.getAdapter().getItemCount() == 3);
		assertEquals("middle", text(list, 0, R.id.chatLastMessage));
	}
}
