package com.velsatia.app.mothership;

import static com.velsatia.app.Servers.waitFor;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests of the main screen's area: the replacement servers, the main screen opened as the app's callers
 * open it, and products as the backend replacement gives them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Shop {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	/** Also empties the app's default preference file, as on a fresh install: the app keeps its object in a static map. */
	@Before
	public void fresh() {
		Servers.setUp();
		SharedPrefrenceHelper.getDefaultPrefs(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/**
	 * A main screen that showed the feed, destroyed after the test: the broadcast manager is process-wide, and the
	 * screen's receiver would reset the unread feed count in later tests.
	 */
	protected ActivityController<ActivityMotherShip> feedScreen;

	@After
	public void closeFeedScreen() {
		if (feedScreen != null)
			feedScreen.destroy();
	}

	public static ActivityController<ActivityMotherShip> open(ActivityMotherShip.PAGE page, String text, String dataId, int dataType, int src) {
		return Robolectric.buildActivity(ActivityMotherShip.class, ActivityMotherShip.createIntent(RuntimeEnvironment.getApplication(),
				page, text, text, dataId, dataType, src, null)).setup();
	}

	/** The list of the page in the body of the main screen. */
	public static RecyclerView grid(ActivityMotherShip main) {
		View body = main.getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag).getView();
		return body == null ? null : (RecyclerView) body.findViewById(R.id.recyclerView);
	}

	/** The products the body shows, null while it shows none. */
	public static ProductListingRecyclerAdapter products(ActivityMotherShip main) {
		RecyclerView grid = grid(main);
		return grid != null && grid.getAdapter() instanceof ProductListingRecyclerAdapter ? (ProductListingRecyclerAdapter) grid.getAdapter() : null;
	}

	/** Whether the body shows loaded products. */
	public static boolean showing(ActivityMotherShip main) {
		return products(main) != null && products(main).getProductCount() > 0 && !products(main).isFirstItemPlaceholder();
	}

	/** Waits for the body to show loaded products. */
	public static ProductListingRecyclerAdapter loaded(ActivityMotherShip main) throws Exception {
		waitFor(() -> showing(main));
		return products(main);
	}

	/** The view holder at the adapter position, once laid out. */
	public static RecyclerView.ViewHolder row(RecyclerView list, int position) throws Exception {
		waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position);
	}

	/** The product as the backend answers it (the hero of its detail page). */
	public static ProductDetailModel product(String pid) throws Exception {
		try (InputStream in = new URL(Servers.backend.getBaseUrl() + "apiv2/get_products?pid=" + pid).openStream()) {
			return new ProductDetailModel(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("hero"));
		}
	}

	/** Stores the product as a pick made at the given time. */
	public static void pick(String pid, long updatedOn) throws Exception {
		ProductDetailModel p = product(pid);
		p.setUserPicked(true);
		p.setUpdatedOn(updatedOn);
		p.save();
	}
}
