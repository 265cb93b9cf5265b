/*
 * Tests the feed. A refresh from Servers.backend saves its items, counts them unread and
 * broadcasts feed_unread_changed. The feed page, opened as a notification opens it, lists the
 * items, and taps on them open a product detail or a listing. Helpers read the unread count from
 * the default preferences and count the rows of the feed table. The feed screen is kept in
 * feedScreen so that the base class destroys it after the test.
 */
package com.velsatia.app.mothership.feed;

import static com.velsatia.app.mothership.ActivityMotherShip.PAGE.*;
import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velsatia.app.R;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FeedTest extends Shop {
	/**
	 * Reads the unread count, which is 0 when the key is absent, as it is after the preferences
	 * are cleared in the base setup.
	 */
	static int unread() {
		return SharedPrefrenceHelper.getDefaultPrefs(RuntimeEnvironment.getApplication()).getInt("mStrPrefKeyUnreadFeedCount", 0);
	}

	static int rows() {
		return new Select().from(FeedModel.class).execute().size();
	}

	@Test
	public void refreshSavesNewItemsOnceCountsThemUnreadAndBroadcasts() throws Exception {
		// The counter is atomic so the receiver can update it while the waiting lambda, which
		// needs an effectively-final reference, reads it.
		AtomicInteger broadcasts = new AtomicInteger();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.incrementAndGet();
			}
		}, new IntentFilter("feed_unread_changed"));
		FeedLoadAsyncTask.refreshFeed();
		// The first refresh saves the server's four items, counts all four unread, and records "4"
		// as the latest feed id.
		waitFor(() -> broadcasts.get() == 1);
		assertEquals(4, rows());
		assertEquals(4, unread());
		assertEquals("4", FeedDB.getLatestFeedID());

		// The last refresh time is reset to 0 before the second refresh. That refresh still
		// broadcasts, but the same four items are not stored twice and the unread count stays 4.
		CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongLastFeedRefreshTime", 0);
		FeedLoadAsyncTask.refreshFeed();
		waitFor(() -> broadcasts.get() == 2);
		assertEquals(4, rows());
		assertEquals(4, unread());
		// On a listing page, outside the feed, the unread badge is visible and reads "4".
		TextView badge = (TextView) open(PROD_LISTING, "Watches", "2", 3, 0).get().findViewById(R.id.unreadFeedCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("4", badge.getText().toString());
	}

	/**
	 * Turns the adapter's cursor row at the position back into a FeedModel.
	 */
	static FeedModel item(ActivityMotherShip main, int position) {
		return FeedModel.fromCursor((Cursor) ((FeedAdapter) grid(main).getAdapter()).getItem(position));
	}

	/** Opened as the feed notification opens it. */
	@Test
	public void feedShowsTheServersItemsAndTapsOpenTheProductAndTheListing() throws Exception {
		// Opens the feed with data id "3", data type 14 and source 5, and keeps the controller for
		// teardown.
		feedScreen = open(FEED, "", "3", 14, 5);
		ActivityMotherShip main = feedScreen.get();
		// Waits until the adapter's cursor count reaches the server's four items.
		waitFor(() -> ((FeedAdapter) grid(main).getAdapter()).getCountCursor() == 4);
		assertEquals("collection", item(main, 1).getType());
		assertEquals("pricedrop", item(main, 2).getType());
		assertEquals("system", item(main, 4).getType());
		// The unread badge stays hidden on the feed page itself.
		assertEquals(View.GONE, main.findViewById(R.id.unreadFeedCount).getVisibility());
		// Scrolls first so the row at position 4 gets laid out and row() can find its view holder.
		grid(main).scrollToPosition(4);
		View system = row(grid(main), 4).itemView;
		assertEquals(View.VISIBLE, system.getVisibility());
		assertEquals(item(main, 4).getMessage(), ((TextView) system.findViewById(R.id.message)).getText().toString());
		grid(main).scrollToPosition(2);

		// Tapping the price-drop item at position 2 opens the detail page, whose hero is product
		// 1026.
		row(grid(main), 2).itemView.performClick();
		waitFor(() -> main.getCurrPage() == PROD_DETAIL && products(main) != null && products(main).getHero() != null);
		assertEquals("1026", products(main).getHero().getProductId());

		// Back returns to the feed, and the wait also requires the adapter to hold the four items
		// again.
		main.onBackPressed();
		waitFor(() -> main.getCurrPage() == FEED && ((FeedAdapter) grid(main).getAdapter()).getCountCursor() == 4);
		grid(main).scrollToPosition(1);
		// Tapping the collection item at position 1 opens a listing of five products from category
		// 2.
		row(grid(main), 1).itemView.performClick();
		waitFor(() -> main.getCurrPage() == PROD_LISTING && showing(main));
		assertEquals(5, products(main).getProductCount());
		assertEquals("2", products(main).getProduct(0).getCategoryId());
	}
}
