/*
 * Checks how DeepLinkHelper.resolveDeepLink turns a link into an Intent. App-scheme links are
 * matched by host and query parameters, shop web links by the shape of their path, and links that
 * match nothing resolve to null. Most links lead to the main screen with a page name, listing
 * type, id, title text and a source value of 4, and opens checks all of these in one call, with
 * the link as each assertion's message.
 */
package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velsatia.app.Servers;
import com.velsatia.app.activities.AboutActivity;
import com.velsatia.app.mothership.ActivityMotherShip;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkHelperTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@After
	public void settle() throws Exception {
		Servers.settle();
	}

	private static Intent resolve(String link) {
		return DeepLinkHelper.resolveDeepLink(RuntimeEnvironment.getApplication(), Uri.parse(link));
	}

	/** Checks the main screen's page, its listing type, id and title text for the link. */
	private static void opens(String link, String page, int type, String id, String text) {
		Intent intent = resolve(link);
		// The link is passed as each message, so a failure names the link that broke; an intent
		// that resolves to null fails here with a NullPointerException.
		assertEquals(link, ActivityMotherShip.class.getName(), intent.getComponent().getClassName());
		Bundle b = intent.getExtras();
		assertEquals(link, page, b.getString("STR_EXTRA_KEY_PAGE"));
		assertEquals(link, type, b.getInt("KEY_ARG_INT_DATA_TYPE"));
		assertEquals(link, id, b.getString("KEY_ARG_STR_DATA_ID"));
		assertEquals(link, text, b.getString("KEY_ARG_STR_DATA_TEXT"));
		assertEquals(link, 4, b.getInt("KEY_ARG_INT_SRC"));
	}

	@Test
	public void appSchemeLinksOpenTheirPage() {
		// 'everything' carries id -1 and empty text, unlike the other listings, which take their
		// id and name from the query.
		opens("exampleshop://everything", "PROD_LISTING", 3, "-1", "");
		opens("exampleshop://category?cid=3&name=Bags", "PROD_LISTING", 3, "3", "Bags");
		opens("exampleshop://shop?sid=5&name=Luna%20Store", "PROD_LISTING", 4, "5", "Luna Store");
		opens("exampleshop://tag?tid=7&name=boho", "PROD_LISTING", 5, "7", "boho");
		opens("exampleshop://product?pid=42", "PROD_DETAIL", 6, "42", "");
		// Chat archive and picks share type 13 and differ only in their page.
		opens("exampleshop://chat_archive", "ARCH_CHAT", 13, "", "");
		opens("exampleshop://picks", "ARCH_PICKS", 13, "", "");
		opens("exampleshop://search?st=red%20bag", "SEARCH_LISTING", 2, "", "red bag");
		// The search text goes both into the title text and into this separate search extra.
		assertEquals("red bag", resolve("exampleshop://search?st=red%20bag").getStringExtra("KEY_ARG_STR_SEARCH_PRODUCTS_TEXT_ENTERED"));
		// unknown host, missing id
		assertNull(resolve("exampleshop://nowhere"));
		// A category without cid resolves to nothing.
		assertNull(resolve("exampleshop://category?name=Bags"));
	}

	@Test
	public void shopWebLinksOpenTheirPage() {
		// Web search leaves the id null, where the app-scheme search sets an empty one.
		opens("https://www.exampleshop.example/search?st=tote", "SEARCH_LISTING", 2, null, "tote");
		opens("http://m.exampleshop.example/popular", "PROD_LISTING", 16, "", "");
		opens("http://exampleshop.example/sale/", "PROD_LISTING", 15, "", "");
		opens("http://www.exampleshop.example/new-arrivals", "PROD_LISTING", 17, "", "");
		// a category page is listed by its path, which the server matches
		opens("http://www.exampleshop.example/Bags/", "PROD_LISTING", 3, null, "/bags/");
		opens("http://www.exampleshop.example/us/bags", "PROD_LISTING", 3, null, "/us/bags");
		// The number before the first hyphen of the last segment becomes the product id;
		// 'leather-tote-12' further down has no leading number and resolves to null.
		opens("http://www.exampleshop.example/bags/12-leather-tote", "PROD_DETAIL", 6, "12", "");
		// Here the id is the number after the last hyphen.
		opens("http://www.exampleshop.example/product-discovered-by/asha-42", "PROD_DETAIL", 6, "42", "");
		assertEquals("product-discovered-by/asha-42",
				resolve("http://www.exampleshop.example/product-discovered-by/asha-42").getStringExtra("KEY_ARG_STR_SRC_URL"));
		// A segment ending in '-online-shop' opens as a shop listing (4), and one ending in
		// '-buy-online' opens as a tag listing (5).
		opens("http://www.exampleshop.example/a/bags-online-shop/c", "PROD_LISTING", 4, null, "/a/bags-online-shop/c");
		opens("http://www.exampleshop.example/a/totes-buy-online/c", "PROD_LISTING", 5, null, "/a/totes-buy-online/c");

		Intent about = resolve("https://www.exampleshop.example/about");
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		// The https about link opens a fixed http about_mobileapp page.
		assertEquals("http://www.exampleshop.example/about_mobileapp", about.getStringExtra("url"));

		// The bare root, the 'everything' path, unmatched shapes, other hosts and a scheme-less
		// string all resolve to null.
		assertNull(resolve("http://www.exampleshop.example/"));
		assertNull(resolve("http://www.exampleshop.example/everything"));
		assertNull(resolve("http://www.exampleshop.example/bags/leather-tote-12"));
		assertNull(resolve("http://www.exampleshop.example/a/b/c"));
		assertNull(resolve("http://www.other.example/bags/12-tote"));
		assertNull(resolve("bags"));
	}
}
