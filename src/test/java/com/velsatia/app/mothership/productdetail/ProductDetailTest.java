/*
 * Tests the product detail page of the main screen. It covers the hero and its similar products,
 * the buy flow through registration, placing an order from a source url, and the zoomed image
 * preview. It also covers the bottom bar while moving between details and the listing, and the
 * one-time contacts permission request. openDetail opens the page and waits for loaded products
 * and a hero. detail reaches the body fragment so events can be sent to it. registered marks the
 * first launch as done, which the order and permission tests need.
 */
package com.velsatia.app.mothership.productdetail;

import static com.velsatia.app.adapters.view_holders.StaggeredGridFullSpanHeroViewHolder.ProductDetailHeaderEvents.BUY_NOW_CLICKED;
import static com.velsatia.app.mothership.ActivityMotherShip.PAGE.*;
import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velsatia.app.R;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter;
import com.velsatia.app.adapters.ProductListingRecyclerAdapter.ProductListingViewHolder;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.register_and_verify.RegistrationActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.xmpp.SWXmppDB;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ProductDetailTest extends Shop {
	/**
	 * Builds the main screen for PROD_DETAIL with the product id as data, data type 6 and source
	 * 0. srcUrl goes in as the intent's last argument and may be null.
	 */
	static ActivityMotherShip openDetail(String pid, String srcUrl) throws Exception {
		ActivityMotherShip main = Robolectric.buildActivity(ActivityMotherShip.class, ActivityMotherShip.createIntent(
				RuntimeEnvironment.getApplication(), PROD_DETAIL, "", "", pid, 6, 0, srcUrl)).setup().get();
		// Waits until the body shows loaded products and also holds a hero, so the tests can read
		// both right away.
		waitFor(() -> showing(main) && products(main).getHero() != null);
		return main;
	}

	static FragmentProductDetails detail(ActivityMotherShip main) {
		// Casts the body fragment, which is only valid while the body shows the detail page.
		return (FragmentProductDetails) main.getSupportFragmentManager().findFragmentById(R.id.ahs_fl_EmptyFrameLayoutBodyFrag);
	}

	static void registered() {
		// Setting isFirstTimeLaunch to false makes the user count as registered; without it a buy
		// goes through RegistrationActivity first.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
	}

	@Test
	public void heroIsTheProductSimilarProductsFollowAndTheProductBecomesAPick() throws Exception {
		ActivityMotherShip main = openDetail("1007", null);
		ProductListingRecyclerAdapter a = products(main);
		assertEquals("1007", a.getHero().getProductId());
		// Four similar products follow the hero 1007, each one of category 2.
		assertEquals(4, a.getProductCount());
		for (int i = 0; i < 4; i++)
			assertEquals("2", a.getProduct(i).getCategoryId());
		assertEquals(PROD_DETAIL, main.getCurrPage());
		// Opening the detail also makes the product a pick, counted as one active pick.
		waitFor(() -> SWXmppDB.getActivePicksCount() == 1);
	}

	/** An unregistered user registers first; on success the buy is made. */
	@Test
	public void buyRecordsTheBuyAndOpensTheProductUrl() throws Exception {
		ActivityMotherShip main = openDetail("1012", null);
		// Sends the buy-now event straight to the fragment, with a null view.
		detail(main).onEvent(null, BUY_NOW_CLICKED);
		// Without registration the buy first starts RegistrationActivity. Returning RESULT_OK to
		// the activity then starts a browser view of the product's url.
		Intent register = shadowOf(main).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), register.getComponent().getClassName());
		shadowOf(main).receiveResult(register, Activity.RESULT_OK, null);
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/1012-canvas-backpack"));
		// The buy is stored as well, and the only active buy is 1012.
		waitFor(() -> SWXmppDB.getActiveBuysCount() == 1);
		assertEquals("1012", SWXmppDB.getBuyNowDetails(0, 1).get(0).getmStrProductId());
	}

	/** Opened with a source url, the order is placed as soon as the hero loads; the place-order button places it too. */
	@Test
	public void placingTheOrderOpensTheCartPageOfTheHero() throws Exception {
		registered();
		ActivityMotherShip main = openDetail("1012", "http://shop.example/1012");
		// The cart page is started as soon as the hero loads, before any tap. Its query holds the
		// pid and the url-encoded source url.
		String cart = shadowOf(main).getNextStartedActivity().getDataString();
		assertTrue(cart, cart.contains("/app_cart_page?") && cart.contains("pid=1012") && cart.contains("srcUrl=http%3A%2F%2Fshop.example%2F1012"));
		waitFor(() -> products(main).getHeroViewHolder() != null);
		// The place-order button in the hero row starts the cart page again.
		products(main).getHeroViewHolder().placeOrderButton.performClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("/app_cart_page?"));
	}

	@Test
	public void heroImageOpensTheZoomedPreviewAndBackClosesIt() throws Exception {
		ActivityMotherShip main = openDetail("1012", null);
		// The image is tapped only after the hero image has loaded.
		waitFor(() -> products(main).getHeroViewHolder() != null && products(main).getHeroViewHolder().imageLoaded);
		products(main).getHeroViewHolder().headerImage.performClick();
		assertTrue(main.getmFragProdPreview().isContentVisible());
		main.onBackPressed();
		// Idling the main looper for a second lets the preview close before its visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(main.getmFragProdPreview().isContentVisible());
		assertEquals(PROD_DETAIL, main.getCurrPage());
	}

	@Test
	public void detailsHideTheBottomBarUntilTheUserGoesBackToTheListing() throws Exception {
		// Opens the Watches listing of category 2 and taps the product at getHeroPosMaxExclusive,
		// the first position after the hero positions.
		ActivityMotherShip main = open(PROD_LISTING, "Watches", "2", 3, 0).get();
		((ProductListingViewHolder) row(grid(main), loaded(main).getHeroPosMaxExclusive())).productImage.performClick();
		waitFor(() -> main.getCurrPage() == PROD_DETAIL && products(main) != null && products(main).getHero() != null);
		// The bottom bar is hidden on the first detail.
		assertFalse(main.isBottomBarVisible());
		String first = products(main).getHero().getProductId();
		// On the detail page, scrolls to and taps the first similar product, which opens a second
		// detail with a different hero; the bar stays hidden there too.
		grid(main).scrollToPosition(products(main).getHeroPosMaxExclusive());
		((ProductListingViewHolder) row(grid(main), products(main).getHeroPosMaxExclusive())).productImage.performClick();
		waitFor(() -> products(main) != null && products(main).getHero() != null && !first.equals(products(main).getHero().getProductId()));
		assertFalse(main.isBottomBarVisible());
		// Two backs are needed, one to the first detail and one to the listing, where the bar
		// shows again.
		main.onBackPressed();
		main.onBackPressed();
		waitFor(() -> main.getCurrPage() == PROD_LISTING);
		assertTrue(main.isBottomBarVisible());
	}

	@Test
	public void theFirstDetailAfterRegistrationAsksForContactsOnceAndADenialShowsThePrompt() throws Exception {
		registered();
		ActivityMotherShip main = openDetail("1012", null);
		// With the user registered, opening the first detail requests READ_CONTACTS.
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
		// Passing a denial back to the activity shows the no-permission prompt. Back then removes
		// the prompt without leaving the detail page.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNotNull(main.findViewById(R.id.no_contact_permission));
		main.onBackPressed();
		assertNull(main.findViewById(R.id.no_contact_permission));
		assertEquals(PROD_DETAIL, main.getCurrPage());
		// A second detail, in a new activity, requests nothing, so the request is made only once.
		assertNull(shadowOf(openDetail("1013", null)).getLastRequestedPermission());
	}
}
