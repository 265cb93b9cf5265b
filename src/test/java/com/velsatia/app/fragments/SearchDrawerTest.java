/*
 * Robolectric tests of the search drawer in ActivityMotherShip, built on Shop's open, showing,
 * products and row helpers. The drawer's adapter lists categories, keyword suggestions and an On
 * Sale row, and a row tap or a search action opens a product listing. Static state that outlives a
 * test, namely loaded keywords, the loading task and AppConstants.categories, is reset before the
 * drawer opens. Jobs.watch records the keyword sync service's jobs so the test runs them itself
 * with runAll.
 */
package com.velsatia.app.fragments;

import static com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteRecyclerAdapter.Type.CATEGORY;
import static com.velsatia.app.mothership.ActivityMotherShip.PAGE.*;
import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDB;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDataSyncIntentService;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteRecyclerAdapter;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.api.Jobs;
import com.velsatia.app.xmpp.SWXmppDB;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;

public class SearchDrawerTest extends Shop {
	/**
	 * Fetched again on every call because waitFor conditions poll it while the drawer's adapter is
	 * filled.
	 */
	static KeywordAutoCompleteRecyclerAdapter list(ActivityMotherShip main) {
		return main.getmFragSearch().getmLacAdapter();
	}

	/**
	 * The drawer keeps the loaded keywords and the task loading them in static fields; a load that an earlier test
	 * left unfinished (its main looper is gone) would hold back every later one.
	 */
	static void forgetLoadedKeywords() throws Exception {
		FragmentSearchBar.clearSuggestions();
		// The field is private and static, so it is reached by reflection and set with a null
		// target; renaming the field makes getDeclaredField throw NoSuchFieldException.
		Field task = FragmentSearchBar.class.getDeclaredField("populateSuggestionsTask");
		task.setAccessible(true);
		task.set(null, null);
	}

	@Test
	public void drawerStoresAndListsCategoriesSuggestsKeywordsAndSearchOpensTheListing() throws Exception {
		// Registered before the activity opens so that the sync request made when the drawer opens
		// is recorded rather than missed.
		Jobs keywords = Jobs.watch(KeywordAutoCompleteDataSyncIntentService.class, 1001);
		forgetLoadedKeywords();
		// Emptying the static list makes the categories shown come from this run, which the stored
		// count of 8 then confirms.
		AppConstants.categories.clear();
		ActivityMotherShip main = open(PROD_LISTING, "", "-1", 1, 8).get();
		// Positions 1 to 8 hold the 8 categories, Shoes first and Dresses last, so waiting for a
		// CATEGORY row at 8 means all of them are in.
		waitFor(() -> list(main).getItemCount() > 8 && list(main).getItem(8).getType() == CATEGORY);
		assertEquals("Shoes", list(main).getItem(1).toString());
		assertEquals("Dresses", list(main).getItem(8).toString());
		assertEquals(8, SWXmppDB.getCategoriesCount());

		main.findViewById(R.id.bab_l_inc_searchBtnWrapper).performClick();
		// An empty keyword table makes the drawer ask the sync service to load it (the table is a process-wide file).
		waitFor(() -> !keywords.pending().isEmpty() || KeywordAutoCompleteDB.getRowCount() > 0);
		// When an earlier test already filled the table there may be no recorded job, and runAll
		// then has nothing to run.
		keywords.runAll();
		main.getmFragSearch().getmCetSearchBox().setText("sneak");
		// Typing "sneak" yields the keyword row "sneakers in Shoes" at position 1, a keyword
		// joined with its category.
		waitFor(() -> list(main).getItemCount() > 1 && list(main).getItem(1).toString().equals("sneakers in Shoes"));

		main.getmFragSearch().getmCetSearchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Moves the main looper's clock 300 ms past the drawer's delay, as tapRow does, before
		// waiting for SEARCH_LISTING.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		waitFor(() -> main.getCurrPage() == SEARCH_LISTING && showing(main));
		assertEquals("Canvas Sneakers", products(main).getProduct(0).getProductName());
	}

	/** Taps the drawer's row and lets the drawer's delay pass. */
	static void tapRow(ActivityMotherShip main, int position) throws Exception {
		row((RecyclerView) main.findViewById(R.id.lfsb_Lv_CategoryList), position).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void categoryAndOnSaleRowsOpenTheirListings() throws Exception {
		ActivityMotherShip main = open(PROD_LISTING, "", "-1", 1, 8).get();
		// Waits for more than 9 rows because the On Sale row read below sits at position 9, with
		// Watches at 2.
		waitFor(() -> list(main).getItemCount() > 9 && list(main).getItem(2).getType() == CATEGORY);
		assertEquals("Watches", list(main).getItem(2).toString());
		tapRow(main, 2);
		// The Watches listing holds 5 products, and its last one carries category id 2.
		waitFor(() -> showing(main) && products(main).getProductCount() == 5
				&& products(main).getProduct(4).getCategoryId().equals("2"));

		assertEquals("On Sale", list(main).getItem(9).toString());
		tapRow(main, 9);
		// Prices and MRPs are strings; parseInt throws on a value that is not a whole number,
		// which would fail the check below.
		waitFor(() -> showing(main) && products(main).getProductCount() > 5);
		assertEquals("On Sale", ((TextView) main.findViewById(R.id.lsb_cvrl_SubHeader).findViewById(R.id.shfl_tv_centeredtext)).getText().toString());
		ProductListingRecyclerAdapter a = products(main);
		for (int i = 0; i < a.getProductCount(); i++)
			assertTrue(Integer.parseInt(a.getProduct(i).getPrice()) < Integer.parseInt(a.getProduct(i).getMrp()));
	}
}
