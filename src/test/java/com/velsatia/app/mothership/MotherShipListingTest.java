/*
 * Robolectric tests of ActivityMotherShip's listing pages through Shop's helpers: category and
 * search listings, paging, refresh, the price filter, suggestion tiles, store and product taps,
 * the bottom bar, the intro screen and a recreated deep-linked page. Each test opens the activity
 * with a page, text, data id and data type, waits on Servers.waitFor until the grid's
 * ProductListingRecyclerAdapter holds the expected products, then taps a view and waits again for
 * the next page. Product indexes in the adapter differ from adapter positions by the hero and
 * suggestion rows in front, so taps use getHeroPosMaxExclusive and getSuggestionPosMaxExclusive to
 * find rows.
 */
package com.velsatia.app.mothership;

import static com.velsatia.app.mothership.ActivityMotherShip.PAGE.*;
import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.activities.IntroPagerActivity;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter.ProductListingViewHolder;
import com.velsatia.app.mothership.productlisting.FragmentProductListing;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class MotherShipListingTest extends Shop {
	/**
	 * Passes 0 as open's last argument; with 0 the intro screen is started, while the intro test
	 * below passes 5 and sees none.
	 */
	static ActivityMotherShip listing(ActivityMotherShip.PAGE page, String text, String dataId, int dataType) throws Exception {
		return open(page, text, dataId, dataType, 0).get();
	}

	static String price(ActivityMotherShip main, int i) {
		return products(main).getProduct(i).getPrice();
	}

	/**
	 * Hero rows come first, so product index 0 is at adapter position getHeroPosMaxExclusive.
	 */
	static ProductListingViewHolder firstProduct(ActivityMotherShip main) throws Exception {
		return (ProductListingViewHolder) row(grid(main), products(main).getHeroPosMaxExclusive());
	}

	@Test
	public void categoryListingShowsThatCategorysProducts() throws Exception {
		// Data type 3 with id 2 opens the Watches category: 5 products, each with category id 2.
		ProductListingRecyclerAdapter a = loaded(listing(PROD_LISTING, "Watches", "2", 3));
		assertEquals(5, a.getProductCount());
		for (int i = 0; i < 5; i++)
			assertEquals("2", a.getProduct(i).getCategoryId());
	}

	@Test
	public void scrollingPostsTheVisitedIdsAndAppendsTheNextPage() throws Exception {
		ActivityMotherShip main = listing(PROD_LISTING, "", "-1", 1);
		// The first page holds 30 products; after the 3000 px scroll, 40 distinct ids show the 10
		// appended products repeat none of the first 30.
		assertEquals(30, loaded(main).getProductCount());
		grid(main).scrollBy(0, 3000);
		waitFor(() -> products(main).getProductCount() >= 40);
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < products(main).getProductCount(); i++)
			ids.add(products(main).getProduct(i).getProductId());
		assertEquals(40, ids.size());
	}

	@Test
	public void pullToRefreshPrependsTheNextProducts() throws Exception {
		ActivityMotherShip main = listing(PROD_LISTING, "", "-1", 1);
		String firstShown = loaded(main).getProduct(0).getProductId();
		((FragmentProductListing) main.getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag)).onRefresh();
		waitFor(() -> products(main).getProductCount() == 40);
		// Refresh prepends 10 products, so the product first shown at index 0 moves to index 10
		// and the count becomes 30 + 10 = 40.
		assertEquals(firstShown, products(main).getProduct(10).getProductId());
	}

	/** Price tab: low price first, then high price first, then the first order again. */
	@Test
	public void priceFilterTabReordersTheListing() throws Exception {
		ActivityMotherShip main = listing(PROD_LISTING, "Shoes", "1", 3);
		loaded(main);
		assertEquals(View.VISIBLE, main.getFilterHeader().getVisibility());
		// no suggestion tiles here: the header slides up to sit right under the title bar
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		int[] title = new int[2], header = new int[2];
		main.findViewById(R.id.lsb_cvrl_SubHeader).getLocationOnScreen(title);
		main.getFilterHeader().getLocationOnScreen(header);
		assertEquals(title[1] + main.findViewById(R.id.lsb_cvrl_SubHeader).getHeight(), header[1]);
		View price = main.getFilterHeader().findViewById(R.id.filter_price_container);
		price.performClick();
		// Three clicks cycle the order: ascending from 499, then descending from 2999, then the
		// first order again, where 1999 comes before 499.
		waitFor(() -> showing(main) && products(main).getProductCount() == 5 && price(main, 0).equals("499"));
		for (int i = 1; i < 5; i++)
			assertTrue(Integer.parseInt(price(main, i - 1)) <= Integer.parseInt(price(main, i)));
		price.performClick();
		waitFor(() -> showing(main) && price(main, 0).equals("2999"));
		price.performClick();
		waitFor(() -> showing(main) && products(main).getProductCount() == 5
				&& price(main, 0).equals("1999") && price(main, 1).equals("499"));
	}

	@Test
	public void searchShowsMatchesAndADidYouMeanRowThatSearchesTheCorrection() throws Exception {
		// Data type 2 with a null data id is a search; the misspelt text gives one suggestion row
		// and 5 products of category 2.
		ActivityMotherShip main = listing(SEARCH_LISTING, "wacthes", null, 2);
		ProductListingRecyclerAdapter a = loaded(main);
		assertEquals(1, a.suggestionCount);
		assertEquals(5, a.getProductCount());
		assertEquals("2", a.getProduct(0).getCategoryId());
		assertEquals(SEARCH_LISTING, main.getCurrPage());
		row(grid(main), a.getSuggestionPosMaxExclusive()).itemView.performClick();
		// products(main) != a shows the adapter was replaced, and the corrected search has no
		// suggestion row.
		waitFor(() -> products(main) != a && showing(main)
				&& products(main).getProductCount() == 5);
		assertEquals(0, products(main).suggestionCount);
	}

	@Test
	public void unknownSearchShowsTheNoResultView() throws Exception {
		ActivityMotherShip main = listing(SEARCH_LISTING, "qqqzzzxx", null, 2);
		waitFor(() -> main.findViewById(R.id.nr_tv_errorTxt) != null);
		assertEquals("No products found", ((TextView) main.findViewById(R.id.nr_tv_errorTxt)).getText().toString());
	}

	@Test
	public void introOpensUntilItIsDoneButNotFromANotification() throws Exception {
		// Each getNextStartedActivity takes the next recorded start, so null means nothing was
		// started since the last read.
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		listing(PROD_LISTING, "Watches", "2", 3);
		assertEquals(IntroPagerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		open(PROD_LISTING, "Watches", "2", 3, 5);
		assertNull(app.getNextStartedActivity());
		// Once intro_done is stored as true, opening with the same arguments starts no intro.
		CustomSaltEncryptedPreferenceHelper.putBoolean("intro_done", true);
		listing(PROD_LISTING, "Watches", "2", 3);
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void suggestionTileStoreAndProductTapsOpenTheirPages() throws Exception {
		ActivityMotherShip main = listing(SEARCH_LISTING, "casual", null, 2);
		loaded(main);
		// Suggestion tile 0 opens a PROD_LISTING of category 1 with 5 products.
		row((RecyclerView) main.findViewById(R.id.suggestion_rv), 0).itemView.performClick();
		waitFor(() -> main.getCurrPage() == PROD_LISTING && products(main).getProductCount() == 5
				&& products(main).getProduct(0).getCategoryId().equals("1"));

		// The store id is read before the tap, so the store listing of 10 products can be checked
		// against it.
		String sid = products(main).getProduct(0).getStoreId();
		firstProduct(main).storeNameView.performClick();
		waitFor(() -> showing(main) && products(main).getProductCount() == 10
				&& sid.equals(products(main).getProduct(9).getStoreId()));

		firstProduct(main).productImage.performClick();
		// The product image opens PROD_DETAIL, whose adapter has a hero product.
		waitFor(() -> main.getCurrPage() == PROD_DETAIL && products(main).getHero() != null);
	}

	@Test
	public void bottomBarOpensFeedSearchHomeCartAndEarnings() throws Exception {
		ActivityMotherShip main = listing(PROD_LISTING, "Watches", "2", 3);
		loaded(main);
		main.findViewById(R.id.bab_l_inc_feedBtnWrapper).performClick();
		waitFor(() -> main.getCurrPage() == FEED);
		main.findViewById(R.id.bab_l_inc_searchBtnWrapper).performClick();
		// drawn sits in the condition, so each poll advances the clock and draws again until the
		// drawer at the END edge is open.
		waitFor(() -> drawn(main) && ((DrawerLayout) main.findViewById(R.id.home_drawer)).isDrawerOpen(GravityCompat.END));
		main.findViewById(R.id.bab_l_inc_navBtnWrapper).performClick();
		waitFor(() -> main.getCurrPage() == PROD_LISTING && products(main) != null && products(main).getProductCount() == 30);
		// Drops any start recorded earlier so the next read sees only the cart's intent.
		shadowOf(main).getNextStartedActivity();
		main.findViewById(R.id.bab_l_inc_cartBtnWrapper).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("/app_cart_page?"));
		main.findViewById(R.id.bab_l_inc_earningsBtnWrapper).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("/app_earnings_page?"));
	}

	/** Advances the clock and draws the screen once, as a display does (the drawer slides when drawn). */
	static boolean drawn(ActivityMotherShip main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		// Always true, so it can be joined with && inside a waitFor condition.
		return true;
	}

	@Test
	public void aDeepLinkedScreenKeepsItsSourceWhenRecreatedNoIntroAndBackLeaves() throws Exception {
		// recreate() destroys and rebuilds the activity; the page must still be ARCH_PICKS, with
		// no intro started, and back must finish it.
		ActivityMotherShip main = open(ARCH_PICKS, "", "", 13, 4).recreate().get();
		waitFor(() -> main.getCurrPage() == ARCH_PICKS);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
