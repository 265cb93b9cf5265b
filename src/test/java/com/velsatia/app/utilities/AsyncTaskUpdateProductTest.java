package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;
import com.velsatia.app.Servers;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskUpdateProductTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	private static ProductDetailModel product(String pid, String name, String price) {
		ProductDetailModel p = new ProductDetailModel();
		p.setProductId(pid);
		p.setProductName(name);
		p.setPrice(price);
		p.setMediumHeight("400");
		return p;
	}

	/** What the picks screen lists (ArchivePicksFragment's selection). */
	private static List<ProductDetailModel> picks() {
		return new Select().from(ProductDetailModel.class).where("isDeleted is not 1 and is_user_picked = 1").execute();
	}

	private static boolean picked(String pid) {
		for (ProductDetailModel p : picks())
			if (p.getProductId().equals(pid))
				return true;
		return false;
	}

	@Test
	public void pickingStoresTheProductAndDeletingTakesItOffThePicks() throws Exception {
		String pid = "t" + System.nanoTime();
		// opened from a listing for the first time (FragmentProductDetails): stored as a pick
		new AsyncTaskUpdateProduct(product(pid, "Leather tote", "1299")).execute(true);
		Servers.waitFor(() -> picked(pid));

		// the same product seen again with new data: merged into the stored row, pick kept when no flag is given
		long before = SWXmppDB.getProductDetail(pid).getUpdated_on();
		new AsyncTaskUpdateProduct(product(pid, "Leather tote, tan", "999")).execute((Boolean) null);
		Servers.waitFor(() -> "999".equals(SWXmppDB.getProductDetail(pid).getPrice()));
		ProductDetailModel stored = SWXmppDB.getProductDetail(pid);
		assertEquals("Leather tote, tan", stored.getProductName());
		assertTrue(stored.isUserPicked());
		assertTrue(stored.getUpdated_on() >= before);

		// deleted on the picks screen: reloaded from the store, marked deleted, no longer listed
		new AsyncTaskUpdateTime(product(pid, "stale copy", "1"), true, true).execute();
		Servers.waitFor(() -> !picked(pid));
		assertFalse(SWXmppDB.getProductDetail(pid).isUserPicked());
		assertEquals("Leather tote, tan", SWXmppDB.getProductDetail(pid).getProductName());

		// a product that was never stored is not written when reloading
		String unknown = "u" + System.nanoTime();
		new AsyncTaskUpdateTime(product(unknown, "x", "1"), true, true).execute().get();
		assertNull(SWXmppDB.getProductDetail(unknown));
	}
}
