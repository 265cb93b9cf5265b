/*
 * Tests the picks archive. Two products stored as picks at different times are listed newest
 * first. Edit mode lets one of them be deleted locally, and the delete reaches Servers.backend
 * once the screen is stopped. sentDelete searches every deletion request the backend recorded for
 * the product id.
 */
package com.velsatia.app.mothership.picks;

import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.xmpp.SWXmppDB;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class PicksArchiveTest extends Shop {
	static boolean sentDelete(String pid) {
		// Matches if any recorded request's text contains the id. The test clears the record
		// first, so only its own requests count.
		return Servers.backend.deletedPicks.values().stream().anyMatch(s -> s.contains(pid));
	}

	@Test
	public void picksAreListedNewestFirstAndADeleteIsSentOnStop() throws Exception {
		Servers.backend.deletedPicks.clear();
		// 1001 is picked 100 s ago and 1020 is picked 50 s ago, so 1020 is newer and is listed
		// first.
		pick("1001", System.currentTimeMillis() - 100000);
		pick("1020", System.currentTimeMillis() - 50000);
		ActivityController<ActivityMotherShip> controller = open(ActivityMotherShip.PAGE.ARCH_PICKS, "", "", 13, 4);
		ActivityMotherShip main = controller.get();
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.gridViewPicks);
		waitFor(() -> grid.getAdapter() != null && ((ArchivePicsRecyclerAdapter) grid.getAdapter()).getContentItemCount() == 2);
		ArchivePicsRecyclerAdapter picks = (ArchivePicsRecyclerAdapter) grid.getAdapter();
		assertEquals("1020", picks.getProductAt(0).getProductId());
		assertEquals("1001", picks.getProductAt(1).getProductId());
		waitFor(() -> ((TextView) main.findViewById(R.id.header1)).getText().toString().equals("2 picks"));

		// The right button enters edit mode. Idling the main looper for a second lets the switch
		// finish before the label is read as "Done".
		main.findViewById(R.id.right_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Done", ((TextView) main.findViewById(R.id.right_button)).getText().toString());
		// Adapter position 1 holds the first content item, 1020.
		ArchivePicsRecyclerAdapter.ArchivePicsViewHolder first = (ArchivePicsRecyclerAdapter.ArchivePicsViewHolder) row(grid, 1);
		assertEquals(View.VISIBLE, first.deleteButton.getVisibility());
		first.deleteButton.performClick();
		waitFor(() -> picks.getContentItemCount() == 1);
		assertEquals("1001", picks.getProductAt(0).getProductId());
		// The local delete takes effect right away: the adapter drops 1020, and its stored detail
		// is no longer marked as picked.
		assertFalse(SWXmppDB.getProductDetail("1020").isUserPicked());

		// Only after pause and stop is the delete for 1020 expected at the backend, and none is
		// expected for the kept 1001.
		controller.pause().stop();
		waitFor(() -> sentDelete("1020"));
		assertFalse(sentDelete("1001"));
	}
}
