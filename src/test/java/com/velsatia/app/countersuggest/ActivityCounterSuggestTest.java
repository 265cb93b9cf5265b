/*
 * Robolectric tests of ActivityCounterSuggest. Each test builds the activity from product ids, two
 * chat addresses, a thread id, a name and a fragment type, then waits on Servers until the grid's
 * adapter no longer shows its placeholder before reading products. The SIMILAR test lays the grid
 * out, taps a product's suggest button and reads the finished activity's result. The SEARCH test
 * calls onSearch to replace the products, and the last test checks the error text for an id with
 * no matches.
 */
package com.velsatia.app.countersuggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.models.ProductDetailModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Counter-suggest from a chat: products like the given ones from apiv2/get_counter_suggestion; the chosen one returns. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCounterSuggestTest {

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
	}

	/**
	 * Uses the SIMILAR type, which two of the three tests need.
	 */
	private static ActivityCounterSuggest open(String pids) {
		return open(pids, FragmentCounterSuggest.CSFragType.SIMILAR);
	}

	private static ActivityCounterSuggest open(String pids, FragmentCounterSuggest.CSFragType type) {
		// Only pids and the type change between tests; the addresses, thread id and name are fixed
		// and never read back.
		Intent intent = ActivityCounterSuggest.newIntent(RuntimeEnvironment.getApplication(), pids,
				"919800000001@xmpp2.chat-service.example", "thread-1", "919811122233@xmpp2.chat-service.example",
				"Style Desk", type);
		return Robolectric.buildActivity(ActivityCounterSuggest.class, intent).setup().get();
	}

	@Test
	public void similarShowsProductsLikeTheGivenOnesAndReturnsTheSuggestedOne() throws Exception {
		ActivityCounterSuggest activity = open("1021");
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid_view_counter_suggest);
		ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter) grid.getAdapter();
		// While isFirstItemPlaceholder is true the response has not been applied, so reading
		// products earlier would see none.
		Servers.waitFor(() -> !adapter.isFirstItemPlaceholder());
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < adapter.getProductCount(); i++)
			shown.add(adapter.getProduct(i).getProductId());
		// For id 1021 the expected set is 1022 to 1025; comparing sets ignores the order they come
		// in, and 1021 itself is not among them.
		assertEquals(new HashSet<>(Arrays.asList("1022", "1023", "1024", "1025")), shown);

		// Without a measure and layout the grid creates no view holders, and
		// findViewHolderForAdapterPosition would return null.
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 1920);
		// Adapter positions below getHeroPosMaxExclusive are hero rows, so this position holds
		// product index 0, which the result is compared with below.
		int first = adapter.getHeroPosMaxExclusive();
		((ProductListingRecyclerAdapter.ProductListingViewHolder) grid.findViewHolderForAdapterPosition(first)).suggestButton.performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ProductDetailModel chosen = shadowOf(activity).getResultIntent().getParcelableExtra("productDetails");
		assertEquals(adapter.getProduct(0).getProductId(), chosen.getProductId());
		assertEquals("Jeans", chosen.getCategoryName());
	}

	/**
	 * Collects category names rather than ids, so one helper can check both the initial grid and
	 * the search result.
	 */
	private static Set<String> shownCategories(ActivityCounterSuggest activity) throws Exception {
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid_view_counter_suggest);
		ProductListingRecyclerAdapter adapter = (ProductListingRecyclerAdapter) grid.getAdapter();
		Servers.waitFor(() -> !adapter.isFirstItemPlaceholder());
		Set<String> categories = new HashSet<>();
		for (int i = 0; i < adapter.getProductCount(); i++)
			categories.add(adapter.getProduct(i).getCategoryName());
		return categories;
	}

	@Test
	public void searchingWhileSuggestingListsTheMatches() throws Exception {
		ActivityCounterSuggest activity = open("1021", FragmentCounterSuggest.CSFragType.SEARCH);
		// In SEARCH mode with id 1021 the grid first holds only Jeans, and searching "watch"
		// replaces it with only Watches.
		assertEquals(new HashSet<>(Arrays.asList("Jeans")), shownCategories(activity));
		activity.onSearch("watch", 2, null, "", false, 0f);
		// This condition is already true; the wait that matters is the placeholder check inside
		// shownCategories.
		Servers.waitFor(() -> true);
		assertEquals(new HashSet<>(Arrays.asList("Watches")), shownCategories(activity));
	}

	@Test
	public void nothingSimilarShowsTheServersText() throws Exception {
		// For id 9999 the error view appears only once the response is handled, so the test waits
		// for it to exist; its text differs from the "No products found" of an empty product
		// search.
		ActivityCounterSuggest activity = open("9999");
		Servers.waitFor(() -> activity.findViewById(R.id.nr_tv_errorTxt) != null);
		assertEquals("Nothing similar found", ((TextView) activity.findViewById(R.id.nr_tv_errorTxt)).getText().toString());
	}
}
