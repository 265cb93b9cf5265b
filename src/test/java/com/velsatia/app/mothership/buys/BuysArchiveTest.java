/*
 * Tests the "My Buys" archive of the main screen. Buys are recorded straight into the app's store,
 * then the picks archive is opened and its header tapped to switch to buys. The tests check the
 * newest-first order, a review tap, and deletion through edit mode. Helpers find the buys adapter
 * and the views inside a laid-out row. Each test starts from the empty preferences and servers
 * that the Shop base sets up.
 */
package com.velsatia.app.mothership.buys;

import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velsatia.app.R;
import com.velsatia.app.models.RecycleBinModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.xmpp.SWXmppDB;

import org.junit.Test;

public class BuysArchiveTest extends Shop {
	/** Records the buys in order, then opens "My Buys" from the picks archive's header as the user does. */
	static ActivityMotherShip myBuys(String... pids) throws Exception {
		// Records one buy at a time and waits for the active count to reach i + 1 before the next
		// one. The 5 ms sleep spaces the buys apart in time, which the newest-first order checked
		// later depends on.
		for (int i = 0; i < pids.length; i++) {
			// A fresh effectively-final copy of the loop index, because the waiting lambda cannot
			// capture i itself.
			int count = i + 1;
			SWXmppDB.recordBuy(product(pids[i]));
			waitFor(() -> SWXmppDB.getActiveBuysCount() == count);
			Thread.sleep(5);
		}
		// Opens the picks archive with page ARCH_PICKS, data type 13 and source 4. The buys page
		// is then reached through the header tap below.
		ActivityMotherShip main = open(ActivityMotherShip.PAGE.ARCH_PICKS, "", "", 13, 4).get();
		main.findViewById(R.id.header2).performClick();
		// Waits until the buys adapter is attached and holds as many content items as buys were
		// recorded, for example 2 for myBuys("1003", "1014").
		waitFor(() -> buys(main) != null && buys(main).getContentItemCount() == pids.length);
		return main;
	}

	/**
	 * Returns null while the picks grid holds another adapter, such as the picks adapter before
	 * the header tap, so that waits can poll it.
	 */
	static ArchiveBuysRecyclerAdapter buys(ActivityMotherShip main) {
		RecyclerView.Adapter a = ((RecyclerView) main.findViewById(R.id.gridViewPicks)).getAdapter();
		return a instanceof ArchiveBuysRecyclerAdapter ? (ArchiveBuysRecyclerAdapter) a : null;
	}

	/**
	 * Finds a child view of the row at the adapter position, waiting through row until that
	 * position has been laid out.
	 */
	static View rowView(ActivityMotherShip main, int position, int id) throws Exception {
		return row((RecyclerView) main.findViewById(R.id.gridViewPicks), position).itemView.findViewById(id);
	}

	@Test
	public void myBuysListsTheBuysNewestFirstAndAReviewTapStoresTheReview() throws Exception {
		// 1014 was recorded last, so it comes first in the adapter and 1003 second.
		ActivityMotherShip main = myBuys("1003", "1014");
		assertEquals(ActivityMotherShip.PAGE.ARCH_BUYS, main.getCurrPage());
		assertEquals("1014", buys(main).getBuyNowDetails(0).getmStrProductId());
		assertEquals("1003", buys(main).getBuyNowDetails(1).getmStrProductId());
		waitFor(() -> ((TextView) main.findViewById(R.id.header2)).getText().toString().equals("2 buys"));

		// Adapter positions run one past the buy indices, as the one-buy test's row 1 shows, so
		// position 2 is the older buy 1003. The store returns it at index 1, where its review
		// becomes 2 while the newer buy keeps 0.
		rowView(main, 2, R.id.textViewBuyReviewBad).performClick();
		waitFor(() -> SWXmppDB.getBuyNowDetails(0, 2).get(1).getIntBuyReview() == 2);
		assertEquals(0, SWXmppDB.getBuyNowDetails(0, 2).get(0).getIntBuyReview());
		waitFor(() -> rowView(main, 2, R.id.linearLayoutBuyReviewReason).getVisibility() == View.VISIBLE);
	}

	@Test
	public void longPressEntersEditModeAndDeleteMovesTheBuyToTheRecycleBin() throws Exception {
		ActivityMotherShip main = myBuys("1003");
		// A long press on the only buy's image, at adapter position 1, switches the list into edit
		// mode. Edit mode is shown by the delete icon and the right button reading "Done".
		rowView(main, 1, R.id.imageViewProduct).performLongClick();
		waitFor(() -> rowView(main, 1, R.id.imageViewDeleteItem).getVisibility() == View.VISIBLE);
		assertEquals("Done", ((TextView) main.findViewById(R.id.right_button)).getText().toString());
		rowView(main, 1, R.id.imageViewDeleteItem).performClick();
		// The delete removes both the adapter row and the active buy. The emptied list then shows
		// the default message, and the recycle bin table holds exactly one row.
		waitFor(() -> buys(main).getContentItemCount() == 0 && SWXmppDB.getActiveBuysCount() == 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.default_msg_cont).getVisibility());
		assertEquals(1, new Select().from(RecycleBinModel.class).execute().size());
	}
}
