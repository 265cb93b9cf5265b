/*
 * Checks AddressBookDB's queries on contacts saved through AddressBookModel. The static contact
 * helper builds an unsaved model and is also used by AddressBookActivityTest. The test saves one
 * number twice and a second number with the same lookup, then reads counts, sync state, starred
 * lookups and the app-user flag. markAllUnsynced comes last because it resets the sync state the
 * earlier asserts read.
 */
package com.velsatia.app.address_book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsatia.app.Servers;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AddressBookDB over the ActiveAndroid replacement. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookDBTest {

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
	}

	/**
	 * Synced and the app-user flag keep their defaults. Callers set them if needed and call save
	 * themselves.
	 */
	static AddressBookModel contact(String mobile, String name, String lookup, boolean starred) {
		AddressBookModel model = new AddressBookModel();
		model.setMobile(mobile);
		model.setContactName(name);
		model.setLookup(lookup);
		model.setStarred(starred);
		return model;
	}

	@Test
	public void savingAMobileAgainReplacesItsRowSoEachNumberIsKeptOnce() {
		// Right after Servers.setUp the table holds no synced row.
		assertTrue(AddressBookDB.isSyncedTableEmpty());
		contact("919800000009", "Old Name", "L9", false).save();
		AddressBookModel again = contact("919800000009", "New Name", "L9", true);
		again.setSynced(true);
		again.save();
		contact("919800000010", "Second Number", "L9", true).save();

		// There are two rows, not three: the second save of the same mobile replaced the first
		// instead of adding one.
		assertEquals(2, AddressBookDB.getContactCount());
		AddressBookModel stored = AddressBookDB.findByMobile("919800000009");
		assertEquals("New Name", stored.getContactName());
		// The replacing save's fields win, including its synced flag.
		assertTrue(stored.isSynced());
		assertFalse(AddressBookDB.isSyncedTableEmpty());
		List<AddressBookModel> unsynced = AddressBookDB.getNonSyncedUsers();
		assertEquals(1, unsynced.size());
		assertEquals("919800000010", unsynced.get(0).getMobile());
		// two starred numbers of one contact give its lookup once
		List<AddressBookModel> starred = AddressBookDB.getDistinctStarredUsers();
		// Both starred rows share lookup L9, so the distinct query returns one model.
		assertEquals(1, starred.size());
		assertEquals("L9", starred.get(0).getLookup());

		// a number the server names as registered: the stored row becomes an app user and sorts first
		assertFalse(AddressBookDB.getContactByMobile("919800000010").isVelsaTiaUser());
		assertTrue(AddressBookDB.findByMobile("919800000010").isVelsaTiaUser());
		// getAllUsers puts app users first, so the newly marked number leads even though it was
		// saved last.
		assertEquals("919800000010", AddressBookDB.getAllUsers().get(0).getMobile());
		AddressBookDB.markAllUnsynced();
		// markAllUnsynced clears both rows, including the one saved as synced.
		assertEquals(2, AddressBookDB.getNonSyncedUsers().size());
	}
}
