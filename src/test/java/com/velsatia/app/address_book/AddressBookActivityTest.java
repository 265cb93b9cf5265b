/*
 * Drives AddressBookActivity, the contact picker, under Robolectric. setUp saves four contacts and
 * two recent-chat entries before building the screen, then waits until the adapter holds six rows.
 * The helpers rows, search and click read, filter and tap that list. A picked contact comes back
 * in the activity's result intent as contact_name and contact_number. Each test destroys its
 * screen so that the screen's local broadcast receiver does not outlive it.
 */
package com.velsatia.app.address_book;

import static com.velsatia.app.address_book.AddressBookDBTest.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The contact picker: sections, search and the chosen contact's name and number. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookActivityTest {
	private ActivityController<AddressBookActivity> screen;
	private AddressBookActivity activity;
	private RecyclerView list;
	private AddressBookRecyclerAdapter adapter;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		// Two numbers share one name and lookup, and only the first number is starred. They cover
		// both the favourite row and the number chooser dialog.
		contact("919876543210", "Asha Rao", "L1", true).save();
		contact("919876543299", "Asha Rao", "L1", false).save();
		AddressBookModel bala = contact("919800000001", "Bala Iyer", "L2", false);
		bala.setVelsaTiaUser(true);
		bala.save();
		contact("919811122233", "Chitra", "L3", false).save();
		// The second recent number belongs to no saved contact, so its row shows the bare number.
		SWXmppDB.saveRecentChatContact("919800000001", 2000, "t1");
		SWXmppDB.saveRecentChatContact("919822233344", 3000, "t2");

		screen = Robolectric.buildActivity(AddressBookActivity.class).setup();
		activity = screen.get();
		list = (RecyclerView) activity.findViewById(R.id.address_book_al_rv);
		adapter = (AddressBookRecyclerAdapter) list.getAdapter();
		// Six rows are expected: two recent entries, one favourite, one app user and two invite
		// rows. The two-number contact appears only once among the invites.
		Servers.waitFor(() -> adapter.getItemCount() == 6);
	}

	/**
	 * The broadcast manager is process-wide: a screen left registered would reload on the next test's sync too, and the
	 * two loads share the screen's static image.
	 */
	@After
	public void closeScreen() {
		screen.pause().stop().destroy();
	}

	/** Each row as its section header shows it and its name. */
	private List<String> rows() {
		// A fresh AddressBookHeaderAdapter over the adapter's full list binds the header for each
		// row index. This gives row i its section title without laying out the RecyclerView.
		AddressBookHeaderAdapter headers = new AddressBookHeaderAdapter(adapter.getAll());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// The list is passed only as the parent for inflating the header view.
			AddressBookHeaderAdapter.ViewHolder header = headers.createHeaderViewHolder(list);
			headers.bindHeaderViewHolder(header, i);
			rows.add(header.titleView.getText() + ": " + adapter.getItem(i));
		}
		return rows;
	}

	private void search(String text) throws Exception {
		((EditText) activity.findViewById(R.id.editTextSearch)).setText(text);
		// The wait, the pause and the second wait give the filtering started by the text change
		// time to reach the adapter before the caller reads rows.
		Servers.waitFor(() -> true);
		Thread.sleep(100);
		Servers.waitFor(() -> true);
	}

	private void click(int position) {
		// Measuring and laying out at 1080x1920 makes the RecyclerView create its view holders.
		// Without them, findViewHolderForAdapterPosition returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	@Test
	public void listsTheContactsInSectionsAndReturnsTheOneFoundBySearch() throws Exception {
		// Recent contacts come newest first, so the unsaved number (time 3000) comes before the
		// saved one (time 2000), and the saved one shows its contact name. Starring one number
		// makes that contact a favourite, yet the invite section still lists it once.
		assertEquals(Arrays.asList("Recent Contacts: 919822233344", "Recent Contacts: Bala Iyer", "Favorites: Asha Rao",
				"On Velvet Lounge: Bala Iyer", "Invite: Asha Rao", "Invite: Chitra"), rows());

		search("chi");
		assertEquals(Arrays.asList("Invite: Chitra"), rows());
		// Any non-empty search shows the cancel control.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lsb_tv_cancel).getVisibility());
		// A contact with one number is returned at once: the activity finishes with RESULT_OK.
		click(0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("Chitra", shadowOf(activity).getResultIntent().getStringExtra("contact_name"));
		assertEquals("919811122233", shadowOf(activity).getResultIntent().getStringExtra("contact_number"));
	}

	@Test
	public void reloadsOnSyncAndSearchesWordsInAnyOrderAndAsksWhichNumberOfAContact() throws Exception {
		// This contact is saved after the screen loaded, so it only shows once the sync broadcast
		// makes the screen reload.
		contact("919811100000", "Dev", "L5", false).save();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(AddressBookSyncIntentService.ACTION_CONTACTS_SYNCED));
		Servers.waitFor(() -> adapter.getItemCount() == 7);
		assertEquals("Invite: Dev", rows().get(6));

		// Both words must match, in any order. The query matches the favourite row and the invite
		// row of the two-number contact.
		search("rao as");
		assertEquals(Arrays.asList("Favorites: Asha Rao", "Invite: Asha Rao"), rows());
		search("");
		// Clearing the search brings back all seven rows.
		assertEquals(7, adapter.getItemCount());

		// Position 4 is the two-number contact's invite row. Tapping it opens a dialog listing
		// both numbers instead of returning a result.
		click(4);
		ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals(2, numbers.getAdapter().getCount());
		// The order of numbers in the dialog is not fixed by the test, so the index of the
		// unstarred number is looked up before clicking it.
		int second = numbers.getAdapter().getItem(0).equals("919876543299") ? 0 : 1;
		numbers.performItemClick(null, second, second);
		assertEquals("Asha Rao", shadowOf(activity).getResultIntent().getStringExtra("contact_name"));
		assertEquals("919876543299", shadowOf(activity).getResultIntent().getStringExtra("contact_number"));
	}
}
