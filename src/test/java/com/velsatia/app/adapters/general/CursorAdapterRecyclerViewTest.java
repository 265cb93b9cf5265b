/*
 * Checks CursorAdapterRecyclerView, a RecyclerView adapter backed by a Cursor, through an
 * anonymous subclass whose row count comes from getCountCursor. The one test builds the adapter on
 * a two-row MatrixCursor with FLAG_REGISTER_CONTENT_OBSERVER and counts onChanged calls from a
 * registered AdapterDataObserver. It then runs swapCursor, requery, deactivate and changeCursor in
 * a fixed order, because each expected count depends on the steps before it.
 */
package com.velsatia.app.adapters.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.velsatia.app.Servers;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CursorAdapterRecyclerViewTest {
	/**
	 * Servers.start runs once for the class, and Servers.settle runs after every test.
	 */
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	/**
	 * Counts the onChanged calls seen by the observer the test registers. JUnit makes a new
	 * instance for each test, so the count always starts at zero.
	 */
	private int notified;

	/**
	 * The second column is BaseColumns._ID, which is where getItemId reads ids from. For example,
	 * rows(7, 8) gives the rows ("row7", 7) and ("row8", 8).
	 */
	private static MatrixCursor rows(long... ids) {
		MatrixCursor c = new MatrixCursor(new String[] {"name", BaseColumns._ID});
		for (long id : ids)
			c.addRow(new Object[] {"row" + id, id});
		return c;
	}

	/** Sized by its cursor, as the archive adapters built on it are. */
	private static CursorAdapterRecyclerView<RecyclerView.ViewHolder> adapter(Cursor cursor, int flags) {
		// Binding and view creation are stubs because the test never lays out the list. Only the
		// cursor bookkeeping and the notifications are exercised.
		return new CursorAdapterRecyclerView<RecyclerView.ViewHolder>(RuntimeEnvironment.getApplication(), cursor, flags) {
			@Override
			public void bindView(RecyclerView.ViewHolder holder, Cursor cursor) {
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return null;
			}

			@Override
			public int getItemCount() {
				return getCountCursor();
			}
		};
	}

	@Test
	public void swappingTheCursorShowsTheNewRowsAndStopsListeningToTheOld() {
		MatrixCursor first = rows(7, 8);
		CursorAdapterRecyclerView<RecyclerView.ViewHolder> adapter = adapter(first, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				notified++;
			}
		});
		// With FLAG_REGISTER_CONTENT_OBSERVER the adapter reports stable ids, and getItemId
		// returns the _ID column.
		assertTrue(adapter.hasStableIds());
		assertEquals(2, adapter.getItemCount());
		// Position 1 of rows(7, 8) holds id 8.
		assertEquals(8, adapter.getItemId(1));

		MatrixCursor second = rows(21, 22, 23);
		// swapCursor hands back the cursor it replaced, leaves it open and sends exactly one
		// onChanged.
		assertSame(first, adapter.swapCursor(second));
		assertFalse(first.isClosed());
		assertEquals(1, notified);
		assertEquals(3, adapter.getItemCount());
		assertEquals(23, adapter.getItemId(2));
		assertEquals("row22", ((Cursor) adapter.getItem(1)).getString(0));
		// Swapping in the cursor already held returns null and sends no notification, so the count
		// stays at 1.
		assertNull(adapter.swapCursor(second));
		assertEquals(1, notified);

		// the old cursor's changes no longer reach the list; the new one's do
		first.requery();
		// The count stays at 1 after the old cursor's requery, which shows the swap unregistered
		// the adapter's observer from it.
		assertEquals(1, notified);
		second.requery();
		// A requery of the current cursor reaches the adapter as one more onChanged.
		assertEquals(2, notified);
		second.deactivate();
		// After deactivate the cursor counts as having no rows, so the adapter reports 0 items.
		assertEquals(0, adapter.getItemCount());

		// changeCursor closes the one it replaces; no cursor means no rows
		adapter.changeCursor(rows(5));
		assertTrue(second.isClosed());
		assertEquals(5, adapter.getItemId(0));
		adapter.changeCursor(null);
		assertEquals(0, adapter.getItemCount());
		// With no cursor at all, getItemId gives 0 instead of failing.
		assertEquals(0, adapter.getItemId(0));
	}
}
