/*
 * Checks how ProductListingRecyclerAdapter orders its rows in a two-column staggered grid, and
 * which insert, remove and change events it reports as optional rows come and go. types strings
 * together the view type of every position, so 05556 reads as a header, three products and a
 * footer. row scrolls to a position and idles the main looper so the holder exists before its
 * views are read.
 */
package com.velsatia.app.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter.ClickType;
import com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanHeroViewHolder;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.models.ProductDetailModelTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductListingRecyclerAdapterTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	/**
	 * Each entry holds the event's sign, start and count, followed by the view types after the
	 * change.
	 */
	private final List<String> changes = new ArrayList<>();
	/**
	 * Each entry holds the listener's position, the product name and the click type.
	 */
	private final List<String> clicks = new ArrayList<>();

	private static ProductDetailModel product(String pid, String name) {
		// Starting from a full server-shaped product lets rows bind as they would for real data.
		// Only the id and name are changed.
		ProductDetailModel p = ProductDetailModelTest.fromServer();
		p.setProductId(pid);
		p.setProductName(name);
		return p;
	}

	private static String types(RecyclerView.Adapter<?> adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getItemCount(); i++)
			s.append(adapter.getItemViewType(i));
		return s.toString();
	}

	/** Lays the grid out at an adapter position and returns that row. */
	private static View row(RecyclerView grid, int position) {
		grid.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return grid.findViewHolderForAdapterPosition(position).itemView;
	}

	private static TextView title(RecyclerView grid, int position) {
		return (TextView) row(grid, position).findViewById(R.id.textViewProductTitle);
	}

	@Test
	public void rowsRunHeaderTilesSuggestionHeroProductsFooter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProductListingRecyclerAdapter adapter = new ProductListingRecyclerAdapter(new Fragment(), activity,
				Arrays.asList(product("1", "Tote"), product("2", "Clutch"), product("3", "Satchel")), ProductListingRecyclerAdapter.Mode.DEFAULT,
				(position, product, type, holder) -> clicks.add(position + " " + product.getProductName() + " " + type), true, null, false, true);
		RecyclerView grid = new RecyclerView(activity);
		grid.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		grid.setAdapter(adapter);
		activity.setContentView(grid);
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onItemRangeInserted(int start, int count) {
				changes.add("+" + start + "x" + count + " " + types(adapter));
			}

			@Override
			public void onItemRangeRemoved(int start, int count) {
				changes.add("-" + start + "x" + count + " " + types(adapter));
			}

			@Override
			public void onItemRangeChanged(int start, int count) {
				changes.add("~" + start + "x" + count + " " + types(adapter));
			}
		});
		// Tote, the first product, sits at adapter position 1, right after the header.
		assertEquals("05556", types(adapter));
		assertEquals("Tote", title(grid, 1).getText().toString());

		adapter.setSuggestionTiles(true);
		adapter.setSuggestion("Showing results for <b>bags</b>", true, v -> {});
		StaggeredGridFullSpanHeroViewHolder.HeroEventsListener heroListener = new StaggeredGridFullSpanHeroViewHolder.HeroEventsListener() {
			@Override
			public void onEvent(View view, StaggeredGridFullSpanHeroViewHolder.ProductDetailHeaderEvents event) {
			}

			@Override
			public void onHeroImageLoaded() {
			}
		};
		adapter.setHero(product("9", "Hero bag"), heroListener);
		adapter.setShowContactsInHero(true);
		// Each optional row inserts one item. Tiles go in at 1 as type 1, the suggestion at 2 as
		// type 2, and the hero at 3 as type 4. The contacts flag then changes that hero in place
		// to type 3.
		assertEquals(Arrays.asList("+1x1 015556", "+2x1 0125556", "+3x1 01245556", "~3x1 01235556"), changes);
		// with the contacts flag toggled, a pooled hero holder of the earlier type shows a new hero
		for (boolean contacts : new boolean[]{false, true, false}) {
			adapter.setShowContactsInHero(contacts);
			row(grid, 3);
		}
		adapter.setHero(product("8", "New hero"), heroListener);
		assertEquals("New hero", title(grid, 3).getText().toString());
		// the product rows still show the products in order, and a click names the product of its row
		assertEquals("Clutch", title(grid, 5).getText().toString());
		// Products start at position 4, after the header, tiles, suggestion and hero. So position
		// 5 is Clutch, and the click reports its product index 1.
		title(grid, 5).performClick();
		// A tap on the store name of the next row reports the store click type for Satchel at
		// index 2.
		row(grid, 6).findViewById(R.id.textViewProductStoreName).performClick();
		assertEquals(Arrays.asList("1 Clutch CLICK_TYPE_PRODUCT", "2 Satchel " + ClickType.CLICK_TYPE_STORE), clicks);

		adapter.setSuggestion("Showing results for <b>totes</b>", true, v -> clicks.add("totes"));
		// The bold tags are rendered as markup, so the shown text holds no tags.
		assertEquals("Showing results for totes", ((TextView) row(grid, 2).findViewById(R.id.tv_Text)).getText().toString());
		row(grid, 2).performClick();
		assertEquals("totes", clicks.get(clicks.size() - 1));
		changes.clear();
		adapter.setSuggestion(null, true, null);
		adapter.setHero(null, null);
		adapter.setSuggestionTiles(false);
		// The list shrinks one item at a time. The suggestion leaves position 2, then the hero,
		// which has moved up to 2, then the tiles at 1, leaving 05556.
		assertEquals(Arrays.asList("-2x1 0145556", "-2x1 015556", "-1x1 05556"), changes);
		// With only the header before the products again, the third product is back at position 3.
		assertEquals("Satchel", title(grid, 3).getText().toString());
		// a suggestion set again on a pooled row shows its own text and takes no click
		adapter.setSuggestion("Did you mean <b>bag</b>", false, null);
		assertEquals("Did you mean bag", ((TextView) row(grid, 1).findViewById(R.id.tv_Text)).getText().toString());
		// performClick returns false because a suggestion set without a listener leaves no click
		// listener on the row.
		assertFalse(row(grid, 1).performClick());
	}

	@Test
	public void placeholdersAreReplacedByTheLoadedProducts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Three empty models fill the grid before data arrives, and their rows bind with blank
		// titles.
		ProductListingRecyclerAdapter adapter = new ProductListingRecyclerAdapter(new Fragment(), activity,
				Arrays.asList(new ProductDetailModel(), new ProductDetailModel(), new ProductDetailModel()),
				ProductListingRecyclerAdapter.Mode.DEFAULT, null, true, null, false, true);
		RecyclerView grid = new RecyclerView(activity);
		grid.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		grid.setAdapter(adapter);
		activity.setContentView(grid);
		assertEquals("", title(grid, 1).getText().toString());

		// The two loaded products replace all three empty rows, giving 0556.
		adapter.setProducts(Arrays.asList(product("1", "Tote"), product("2", "Clutch")));
		assertEquals("0556", types(adapter));
		assertEquals("Clutch", title(grid, 2).getText().toString());
		// A later call appends to the list. Satchel becomes the third product, at position 3 and
		// at index 2 for getProduct.
		adapter.setProducts(Arrays.asList(product("3", "Satchel")));
		assertEquals("05556", types(adapter));
		assertEquals("Satchel", title(grid, 3).getText().toString());
		assertEquals("Satchel", adapter.getProduct(2).getProductName());
	}
}
