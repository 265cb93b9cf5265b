/*
 * Robolectric tests of push handling. Each push is built as a GCM receive intent addressed to
 * "me-uuid", the uuid that setUp stores. It is delivered through the manifest's receiver and then
 * handled by GcmIntentService. The notifications that the shadow NotificationManager holds are
 * then checked. The tests cover price drops that open the feed, other types that open
 * ActivityRouter on a linked page, and contact pushes whose "<name>" is replaced by the saved
 * contact name. A repeated fid, a push for another uuid and a repeat join add no notification.
 */
package com.velsatia.app.utilities.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velsatia.app.Servers;
import com.velsatia.app.activities.ActivityRouter;
import com.velsatia.app.address_book.AddressBookDB;
import com.velsatia.app.address_book.AddressBookModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
		// Pushes whose "uuid" extra differs from this stored value are ignored, as the
		// "someone-else" push in the first test shows.
		CustomSaltEncryptedPreferenceHelper.putString("Uuid", "me-uuid");
	}

	/**
	 * Every push starts addressed to the stored user; a test that needs another recipient or more
	 * data overrides or adds extras on the returned intent.
	 */
	private static Intent push(String ntype, String fid, String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.velsatia.app")
				.putExtra("uuid", "me-uuid").putExtra("ntype", ntype).putExtra("fid", fid).putExtra("message", message);
	}

	/**
	 * Delivers the push as GCM does, to the manifest's receiver, which queues it for the service; the host's job
	 * scheduler runs no jobs (and JobIntentService keeps the first test's scheduler), so the service then handles
	 * the same intent as its queued work.
	 */
	private static void deliver(Intent push) {
		Application app = RuntimeEnvironment.getApplication();
		// Checks that the manifest routes this intent to GcmBroadcastReceiver, so a change to the
		// receiver's filter fails here and not later as a missing notification.
		assertEquals(GcmBroadcastReceiver.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
		app.sendBroadcast(push);
		// Lets the broadcast run on the main looper first, and then hands the same intent to a
		// created service, as the comment above explains.
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildService(GcmIntentService.class).create().get().onHandleWork(push);
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void priceDropIsNotifiedOnceAndOpensTheFeed() {
		// The nanoTime suffix gives a fid not used in any earlier run, because a fid already seen
		// is not notified again, as the end of this test checks.
		String fid = "fid-" + System.nanoTime();
		deliver(push("pricedrop", fid, "The Leather Tote is now 20% off"));
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals("The Leather Tote is now 20% off", text(n));
		// Price drops go to the "price_drop" channel; the other test shows that other types use
		// "default".
		assertEquals("price_drop", n.getChannelId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivityMotherShip.class.getName(), open.getComponent().getClassName());
		assertEquals("FEED", open.getStringExtra("STR_EXTRA_KEY_PAGE"));
		assertEquals(fid, open.getStringExtra("KEY_ARG_STR_DATA_ID"));

		// The same fid again and a push for another uuid still leave a single notification.
		deliver(push("pricedrop", fid, "The Leather Tote is now 20% off"));
		deliver(push("collection", "other-" + fid, "New bags").putExtra("uuid", "someone-else"));
		assertEquals(1, notifications().size());
	}

	@Test
	public void otherTypesOpenTheRouterOnTheLinkedPage() throws Exception {
		// For a "cat" push with nid "3", the router starts a page whose data id is the string "3"
		// and whose data type is 3.
		deliver(push("cat", "", "New bags are in").putExtra("nid", "3"));
		Notification n = notifications().get(0);
		assertEquals("New bags are in", text(n));
		assertEquals("default", n.getChannelId());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivityRouter.class.getName(), open.getComponent().getClassName());
		ActivityRouter router = Robolectric.buildActivity(ActivityRouter.class, open).setup().get();
		Intent listing = shadowOf(router).getNextStartedActivity();
		assertEquals("3", listing.getStringExtra("KEY_ARG_STR_DATA_ID"));
		assertEquals(3, listing.getIntExtra("KEY_ARG_INT_DATA_TYPE", 0));

		// a hero push opens the detail page of the notification's product
		deliver(push("hero", "", "A dress for you").putExtra("nid", "502"));
		// The last notification is taken because the earlier one from this test is still posted.
		n = notifications().get(notifications().size() - 1);
		assertEquals("A dress for you", text(n));
		open = shadowOf(n.contentIntent).getSavedIntent();
		router = Robolectric.buildActivity(ActivityRouter.class, open).setup().get();
		ActivityMotherShip detail = Robolectric.buildActivity(ActivityMotherShip.class, shadowOf(router).getNextStartedActivity()).setup().get();
		// The detail page loads its products in the background, so the test waits until a hero
		// product is set before it reads the page.
		Servers.waitFor(() -> Shop.products(detail) != null && Shop.products(detail).getHero() != null);
		assertEquals(ActivityMotherShip.PAGE.PROD_DETAIL, detail.getCurrPage());
		assertEquals("1036", Shop.products(detail).getHero().getProductId());
	}

	@Test
	public void aContactWhoJoinsIsNotifiedByNameOnlyTheFirstTime() {
		// 9000000000 plus a value from 0 to 999999998 gives a ten-digit number from 9000000000 to
		// 9999999998. So "+91" is followed by ten digits, and the contact is new on each run.
		String mobile = "+91" + (9000000000L + System.nanoTime() % 999999999L); // a new contact on every run
		AddressBookModel ravi = new AddressBookModel();
		ravi.setMobile(mobile);
		ravi.setContactName("Ravi");
		ravi.save();
		// "<name>" in the message is replaced by the saved contact's name, and the contact is then
		// marked as a user of the app.
		deliver(push("joined", "j1-" + System.nanoTime(), "<name> joined Cozy Corner").putExtra("mobile", mobile));
		assertEquals(1, notifications().size());
		assertEquals("Ravi joined Cozy Corner", text(notifications().get(0)));
		assertTrue(AddressBookDB.findByMobile(mobile).isVelsaTiaUser());

		// A second join from the same contact and a join from a number missing from the address
		// book both leave the count at one.
		deliver(push("joined", "j2-" + System.nanoTime(), "<name> joined Cozy Corner").putExtra("mobile", mobile));
		deliver(push("joined", "j3-" + System.nanoTime(), "<name> joined Cozy Corner").putExtra("mobile", "+919800000009"));
		assertEquals(1, notifications().size());

		deliver(push("online", "o1-" + System.nanoTime(), "<name> is online").putExtra("mobile", mobile));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The online push is read by notification id 1 and shows the contact name in the same way.
		assertEquals("Ravi is online", text(shadowOf(manager).getNotification(1)));
	}
}
