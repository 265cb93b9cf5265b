/*
 * Exercises contact sync end to end. PhoneContacts answers for the system contacts provider under
 * ContactsContract.AUTHORITY, Jobs captures work queued for AddressBookSyncIntentService so each
 * test runs it explicitly, and Servers.backend holds the address book uploaded for each user uuid.
 * setUp registers the provider, grants READ_CONTACTS, stores a fresh uuid and the +91 country
 * code, resets the last local sync time, and counts ACTION_CONTACTS_SYNCED broadcasts. Seeded
 * contacts are written straight into the table a minute old, with no change notification. Added
 * contacts go through the resolver, which notifies observers and can start a sync on its own.
 */
package com.velsatia.app.address_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;

import com.velsatia.app.Servers;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.Jobs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Contact sync: AddressBookSyncIntentService with the phone's contacts, the backend, ContactsObserver and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookSyncTest {
	/**
	 * This is the name runAll reports for the service's full sync.
	 */
	private static final String SYNC_ALL = "com.velsatia.app.address_book.action.SYNC_ALL";
	private Context app;
	private Jobs jobs;
	private String uuid;
	/**
	 * Counts the ACTION_CONTACTS_SYNCED broadcasts received during the test.
	 */
	private final AtomicInteger syncedBroadcasts = new AtomicInteger();

	/** The phone's contacts (the system's contacts provider stands here): phone rows with the columns the app reads. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Static so that seed can write to the table directly, bypassing insert and its change
		 * notification. Each onCreate replaces it with a new in-memory database, so every test
		 * starts empty.
		 */
		static SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// The column names are the values of the Phone constants the app queries: NUMBER is
			// data1, DISPLAY_NAME is display_name, LOOKUP_KEY is lookup, and STARRED and
			// CONTACT_LAST_UPDATED_TIMESTAMP are as shown.
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, data1 TEXT, display_name TEXT, lookup TEXT,"
					+ " starred INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Only Phone.CONTENT_URI is answered; any other URI gets null. Projection, selection,
			// arguments and sort pass straight through to SQLite.
			return uri.equals(Phone.CONTENT_URI) ? db.query("phones", projection, selection, args, null, null, sort) : null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stamping the current time here makes a resolver insert count as just changed, unlike
			// a seeded row.
			values.put(Phone.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis());
			long id = db.insert("phones", null, values);
			// Notifying Phone.CONTENT_URI is what lets a content observer on contacts react to the
			// insert.
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
			return Uri.withAppendedPath(Phone.CONTENT_URI, "" + id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// A deletion notifies the same URI, just as an insert does.
			int n = db.delete("phones", selection, args);
			getContext().getContentResolver().notifyChange(Phone.CONTENT_URI, null);
			return n;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		app = RuntimeEnvironment.getApplication();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		// Registering under the contacts authority sends the app's queries on Phone.CONTENT_URI to
		// PhoneContacts.
		Robolectric.buildContentProvider(PhoneContacts.class).create(info);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// a registered user of India, whose address book the backend keeps under its uuid
		uuid = UUID.randomUUID().toString();
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
		CustomSaltEncryptedPreferenceHelper.putString("Uuid", uuid);
		CustomSaltEncryptedPreferenceHelper.putString("countrycode", "+91");
		// SharedPrefrenceHelper keeps the first application's preferences for the whole run
		SharedPrefrenceHelper.putLong(app, "mStrPrefKeyLongLastLocalSyncTimeStamp", 0);
		// Collects the jobs queued for the sync service. runAll executes them and returns their
		// actions, and pending lists those not yet run.
		jobs = Jobs.watch(AddressBookSyncIntentService.class, 1000);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				syncedBroadcasts.incrementAndGet();
			}
		}, new IntentFilter(AddressBookSyncIntentService.ACTION_CONTACTS_SYNCED));
	}

	/**
	 * The keys are the Phone column names, so the same values serve both the resolver insert and a
	 * direct table insert.
	 */
	private static ContentValues contact(String name, String number, String lookup) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		values.put(Phone.LOOKUP_KEY, lookup);
		return values;
	}

	/** A contact already on the phone. */
	private static void seed(String name, String number, String lookup) {
		ContentValues values = contact(name, number, lookup);
		// A minute in the past, so a seeded row predates anything the test adds afterwards.
		values.put(Phone.CONTACT_LAST_UPDATED_TIMESTAMP, System.currentTimeMillis() - 60000);
		PhoneContacts.db.insert("phones", null, values);
	}

	/** A contact the user adds now. */
	private void addContact(String name, String number, String lookup) throws Exception {
		// Timestamps are in milliseconds, so the 2 ms pause keeps this insert's time apart from
		// any earlier one.
		Thread.sleep(2);
		app.getContentResolver().insert(Phone.CONTENT_URI, contact(name, number, lookup));
	}

	private Set<String> localNumbers() {
		Set<String> numbers = new HashSet<>();
		for (AddressBookModel m : AddressBookDB.getAllUsers())
			numbers.add(m.getMobile());
		return numbers;
	}

	private Set<String> serverBook() {
		// Returns a copy, so later syncs do not change a result already taken. A uuid with no book
		// gives an empty set.
		return new HashSet<>(Servers.backend.addressBooks.getOrDefault(uuid, new HashSet<>()));
	}

	@Test
	public void syncUploadsTheNormalizedNumbersMarksUsersAndRemovesDeletedContacts() throws Exception {
		// Three spellings, each expected as 91 plus ten digits. The leading 0 is dropped, the +91
		// prefix and separators go, and a bare ten-digit number gets the stored country code:
		// "(981) 112-2233" becomes 919811122233.
		seed("Asha Rao", "098765 43210", "L1");
		seed("Style Desk", "+91 98000-00001", "L2");
		seed("Ravi", "(981) 112-2233", "L3");
		AddressBookSyncIntentService.startSyncAll(app, AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
		// The full sync is the only job queued.
		assertEquals(Arrays.asList(SYNC_ALL), jobs.runAll());

		Set<String> expected = new HashSet<>(Arrays.asList("919876543210", "919800000001", "919811122233"));
		assertEquals(expected, localNumbers());
		assertEquals(expected, serverBook());
		// After a successful upload, no row is left unsynced.
		assertTrue(AddressBookDB.getNonSyncedUsers().isEmpty());
		// The backend names this number as an app user, so the sync marks its row. The other
		// number stays unmarked.
		assertTrue(AddressBookDB.findByMobile("919800000001").isVelsaTiaUser());
		assertFalse(AddressBookDB.findByMobile("919876543210").isVelsaTiaUser());
		assertTrue(syncedBroadcasts.get() > 0);

		// Deleting through the resolver notifies observers as a real deletion would. The next full
		// sync then drops the number both locally and on the server.
		app.getContentResolver().delete(Phone.CONTENT_URI, "display_name=?", new String[]{"Ravi"});
		AddressBookSyncIntentService.startSyncAll(app, AddressBookSyncIntentService.Source.SYNC_SOURCE_DEFAULT);
		jobs.runAll();
		assertFalse(localNumbers().contains("919811122233"));
		assertFalse(serverBook().contains("919811122233"));
		// Two of the three numbers remain on the server.
		assertEquals(2, serverBook().size());
	}

	@Test
	public void aNewPhoneContactStartsASyncOfTheNewContacts() throws Exception {
		// The insert's notification alone queues the sync of new contacts; the test starts nothing
		// explicitly.
		addContact("Asha Rao", "9876543210", "L1");
		assertEquals(Arrays.asList("com.velsatia.app.address_book.action.SYNC_NEW"), jobs.runAll());
		assertTrue(AddressBookDB.findByMobile("919876543210").isSynced());

		addContact("Deals Desk", "+919800000002", "L4");
		jobs.runAll();
		assertEquals(new HashSet<>(Arrays.asList("919876543210", "919800000002")), serverBook());
		// The server reports this newly added number as an app user as soon as it is synced.
		assertTrue(AddressBookDB.findByMobile("919800000002").isVelsaTiaUser());

		// a chat from a contact's number marks it as an app user
		AddressBookSyncIntentService.startSyncSpecific(app, "919876543210");
		jobs.runAll();
		assertTrue(AddressBookDB.findByMobile("919876543210").isVelsaTiaUser());
	}

	@Test
	public void theHalfDayAlarmFetchesTheTalkersOnlyWhenTwelveHoursHavePassed() throws Exception {
		// The alarm BaseApplication sets on start repeats every half day.
		assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm().interval);
		String lastSync = "mStrPrefKeyLongLastRemoteSyncTimeStamp";
		long now = System.currentTimeMillis();

		// Eleven hours since the last remote sync is within the half day, so this firing queues
		// nothing.
		SharedPrefrenceHelper.putLong(app, lastSync, now - TimeUnit.HOURS.toMillis(11));
		fire();
		// Thirteen hours have passed this time, but the first-launch flag set just before also
		// keeps the alarm from queuing work.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", true);
		SharedPrefrenceHelper.putLong(app, lastSync, now - TimeUnit.HOURS.toMillis(13));
		fire();
		// Neither firing queued a job.
		assertTrue(jobs.pending().isEmpty());

		// past the half day it fetches the talkers, and leaves the contacts for a sync of another source
		seed("Asha Rao", "9876543210", "L1");
		// With first launch off again and the last sync still 13 hours back, the alarm queues the
		// full sync.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
		fire();
		assertEquals(Arrays.asList(SYNC_ALL), jobs.runAll());
		// Both talkers come from the backend. One is active and one is not, and the active one
		// carries its contact name.
		assertEquals(2, AddressBookDB.getSweetTalkers().size());
		assertTrue(AddressBookDB.findSweetTalkerByMobile("919800000001").getActive());
		assertFalse(AddressBookDB.findSweetTalkerByMobile("919800000002").getActive());
		assertEquals("Style Desk", AddressBookDB.findSweetTalkerByMobile("919800000001").getContactName());
		// A successful fetch stores its own time, which is at or after the moment the test
		// started.
		assertTrue(SharedPrefrenceHelper.getDefaultPrefs(app).getLong(lastSync, 0) >= now);
		// The contact seeded before the firing stays unsynced, and the backend holds no address
		// book for this uuid.
		assertFalse(AddressBookDB.findByMobile("919876543210").isSynced());
		assertNull(Servers.backend.addressBooks.get(uuid));
	}

	/** The alarm BaseApplication sets for the contact sync. */
	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// Picks the scheduled alarm whose PendingIntent targets AlarmReceiver. The result is null
		// if none was set.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (AlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	private void fire() throws Exception {
		// Fires the alarm's PendingIntent at once instead of waiting for its time, then waits for
		// what the receiver started.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm());
		Servers.waitFor(() -> true);
	}
}
