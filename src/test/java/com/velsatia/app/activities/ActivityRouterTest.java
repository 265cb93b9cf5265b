/*
 * Checks how ActivityRouter turns deep links and custom notification intents into one start of
 * ActivityMotherShip. Each case is read back from the extras passed on: page kind, id, text and
 * numeric type. route builds a fresh router for each intent and requires that it finished after
 * starting the next screen.
 */
package com.velsatia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velsatia.app.Servers;
import com.velsatia.app.mothership.ActivityMotherShip;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityRouterTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	/** Runs the router on the intent and returns the extras of the screen it started (it must finish). */
	private static Bundle route(Intent intent) {
		// setup() runs the router's whole start, so the intent it started can be read from its
		// shadow at once.
		ActivityRouter router = Robolectric.buildActivity(ActivityRouter.class, intent).setup().get();
		Intent next = shadowOf(router).getNextStartedActivity();
		assertEquals(ActivityMotherShip.class.getName(), next.getComponent().getClassName());
		assertTrue(router.isFinishing());
		return next.getExtras();
	}

	/**
	 * Setting the app's own package makes resolveActivity choose only among this app's activities.
	 */
	private static Intent link(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void deepLinksOpenTheListingOrProductTheyName() {
		// the manifest routes both kinds of link to the router
		assertEquals(ActivityRouter.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(link("exampleshop://category?cid=3&name=Bags"), 0).activityInfo.name);
		assertEquals(ActivityRouter.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(link("http://www.exampleshop.example/bags/12-leather-tote"), 0).activityInfo.name);

		// A category link carries its id and name in the query. The router passes both on as a
		// listing of type 3.
		Bundle category = route(link("exampleshop://category?cid=3&name=Bags"));
		assertEquals("PROD_LISTING", category.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("3", category.getString("KEY_ARG_STR_DATA_ID"));
		assertEquals("Bags", category.getString("KEY_ARG_STR_DATA_TEXT"));
		assertEquals(3, category.getInt("KEY_ARG_INT_DATA_TYPE"));

		// For a web link the test expects the id 12 that leads the last path segment, and type 6
		// for a product page.
		Bundle product = route(link("http://www.exampleshop.example/bags/12-leather-tote"));
		assertEquals("PROD_DETAIL", product.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("12", product.getString("KEY_ARG_STR_DATA_ID"));
		assertEquals(6, product.getInt("KEY_ARG_INT_DATA_TYPE"));

		// a link the app does not know opens the default listing without a back button
		Bundle unknown = route(link("exampleshop://nowhere"));
		assertEquals("PROD_LISTING", unknown.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("-1", unknown.getString("KEY_ARG_STR_DATA_ID"));
		// The default of true makes this fail if the router leaves the extra out, so the router
		// must put false explicitly.
		assertFalse(unknown.getBoolean("ShowBackButton", true));
	}

	@Test
	public void customNotificationOpensThePageOfItsType() {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// The type is given with spaces around it, so this case expects the router to trim it
		// before matching hero to a product page.
		Bundle hero = route(ActivityRouter.createCustomNotifIntent(ctx, "A new bag", "41", " hero "));
		assertEquals("PROD_DETAIL", hero.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("41", hero.getString("KEY_ARG_STR_DATA_ID"));

		// A shop notification opens a listing of type 4 for the shop's id.
		Bundle shop = route(ActivityRouter.createCustomNotifIntent(ctx, "Shop sale", "7", "shop"));
		assertEquals("PROD_LISTING", shop.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("7", shop.getString("KEY_ARG_STR_DATA_ID"));
		assertEquals(4, shop.getInt("KEY_ARG_INT_DATA_TYPE"));

		// With an empty id, a search notification passes its title on as the search text.
		Bundle search = route(ActivityRouter.createCustomNotifIntent(ctx, "bags", "", "search"));
		assertEquals("SEARCH_LISTING", search.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("bags", search.getString("KEY_ARG_STR_SEARCH_PRODUCTS_TEXT_ENTERED"));

		// An unknown type falls back to the default listing with id -1, as the unknown deep link
		// does.
		Bundle other = route(ActivityRouter.createCustomNotifIntent(ctx, "hello", "9", "promo"));
		assertEquals("PROD_LISTING", other.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals("-1", other.getString("KEY_ARG_STR_DATA_ID"));
	}
}
