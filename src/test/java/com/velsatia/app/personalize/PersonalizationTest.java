/*
 * Tests the personalization logger. Events and impressions are stored locally, flushed, and
 * uploaded to the logger of Servers.backend by a job of PersonalizationIntentService. Setup
 * empties the stores and the logger's record and watches job id 1003. flushAndSend saves what is
 * buffered and runs the upload job, and sent filters the logger's record by product id. The
 * impression tests either queue hand-built screen snapshots or load a real listing, then check
 * which products counted as seen.
 */
package com.velsatia.app.personalize;

import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.velsatia.app.Servers;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener.RawImpressionItem;
import com.velsatia.app.personalize.listeners.ImpressionTrackerStaggeredGridScrollListener.RawImpressionState;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.api.Jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PersonalizationTest extends Shop {
	/**
	 * Pending upload jobs of PersonalizationIntentService, watched under id 1003 before each test.
	 */
	Jobs uploads;

	/** Starts with nothing stored or buffered (the stores are process-wide) and the logger's record empty. */
	@Before
	public void nothingLogged() throws Exception {
		// Resets the static flag, which would otherwise carry over from an earlier test in the
		// same process.
		AppConstants.categoriesLoaded = false;
		uploads = Jobs.watch(PersonalizationIntentService.class, 1003);
		// Drops buffered raw impressions, saves every stored one with state 1, and deletes the
		// processed ones. It then saves pending events and deletes all events.
		RawImpressionDB.getRawImpressionModelsAndClearList();
		RawImpressionDB.saveModelsWithState(RawImpressionDB.loadModels(null), 1);
		RawImpressionDB.deleteProcessed();
		PersonalizationDB.savePendingEvents();
		PersonalizationDB.deleteAll();
		Servers.backend.loggedEvents.clear();
	}

	/** Saves what is buffered and lets the upload job run. */
	void flushAndSend() throws Exception {
		// Flushes with true, then waits for the upload job this queues before running it.
		PersonalizationDB.flushImpressions(true);
		waitFor(() -> !uploads.pending().isEmpty());
		uploads.runAll();
	}

	/** A buy, which is uploaded at once even while the app is in the foreground. */
	static void logABuy() throws Exception {
		// Logs a BUY_NOW of 1040 with page 6 and source 1. The impression tests call it so their
		// impressions go out with it.
		PersonalizationDB.logEvent(PersonalizationDB.LogEventType.BUY_NOW, product("1040"), null, 6, 1);
	}

	/** What the logger received for the product. */
	static List<JsonObject> sent(String pid) {
		// Collects, in the logger's order, every event whose pid equals the id.
		List<JsonObject> got = new ArrayList<>();
		for (JsonObject e : Servers.backend.loggedEvents)
			if (e.get("pid").getAsString().equals(pid))
				got.add(e);
		return got;
	}

	@Test
	public void loggedEventsAreUploadedToTheLoggerAndMarkedSent() throws Exception {
		ProductDetailModel product = product("1003");
		// Logs a click on 1003 with search text shoes, page 2, hero 1001 and filter
		// FILTER_PRICE_ASC, then a buy of the same product.
		PersonalizationDB.logEventWithHero(PersonalizationDB.LogEventType.CLICK, product, "shoes", 2, 1, 0, "1001", "FILTER_PRICE_ASC");
		PersonalizationDB.logEvent(PersonalizationDB.LogEventType.BUY_NOW, product, null, 6, 1);
		flushAndSend();
		List<JsonObject> sent = sent("1003");
		assertEquals(2, sent.size());
		// Picks out the click as the event that carries a cl field, so the upload order is not
		// relied on.
		JsonObject click = sent.get(0).has("cl") ? sent.get(0) : sent.get(1);
		assertEquals("shoes", click.get("se").getAsString());
		assertEquals("2", click.get("pg").getAsString());
		// The filter goes out as "4", and the click time cl is in seconds, within a minute of now.
		assertEquals("4", click.get("fltr").getAsString());
		assertEquals("1001", click.get("hpid").getAsString());
		assertTrue(Math.abs(click.get("cl").getAsLong() - System.currentTimeMillis() / 1000) < 60);
		// No events of 1003 remain from loadModels("2000") once they are sent.
		assertEquals(0, PersonalizationDB.loadModels("2000").size());
	}

	@Test
	public void whileTheAppIsVisibleEventsWaitForTwentyOrABuy() throws Exception {
		// An open activity puts the app in the foreground.
		Robolectric.buildActivity(Activity.class).setup();
		ProductDetailModel product = product("1003");
		// Nineteen clicks stay stored and unsent. The twentieth sends all twenty at once, and a
		// single buy is sent on its own.
		for (int i = 0; i < 19; i++)
			PersonalizationDB.logEvent(PersonalizationDB.LogEventType.CLICK, product, null, 1, 1);
		flushAndSend();
		assertEquals(0, sent("1003").size());
		assertEquals(19, PersonalizationDB.loadModels("2000").size());
		PersonalizationDB.logEvent(PersonalizationDB.LogEventType.CLICK, product, null, 1, 1);
		flushAndSend();
		assertEquals(20, sent("1003").size());
		logABuy();
		flushAndSend();
		assertEquals(1, sent("1040").size());
	}

	static RawImpressionItem item(String pid, int imgTop, int imgBottom, boolean loaded) throws Exception {
		RawImpressionItem item = new RawImpressionItem();
		item.model = product(pid);
		// The row reaches 10 above the image and 50 below it, so only imgTop, imgBottom and
		// imageLoaded set each case.
		item.top = imgTop - 10;
		item.imgTop = imgTop;
		item.imgBottom = imgBottom;
		item.bottom = imgBottom + 50;
		item.imageLoaded = loaded;
		return item;
	}

	static void snapshot(long time, RawImpressionItem... items) {
		RawImpressionState state = new RawImpressionState();
		state.timeStamp = time;
		// Every snapshot has the visible window 100 to 1000, page 3 and source 1.
		state.top = 100;
		state.bottom = 1000;
		state.pageName = 3;
		state.src = 1;
		state.items = new ArrayList<>(Arrays.asList(items));
		RawImpressionDB.queue(new RawImpressionModel(state));
	}

	@Test
	public void anImpressionCountsWhenTheLoadedImageIsHalfOnScreenForASecond() throws Exception {
		// Snapshots start ten seconds in the past, and t / 1000 is the expected impression time in
		// seconds.
		long t = System.currentTimeMillis() - 10000;
		RawImpressionItem shown = item("1001", 200, 400, true);
		RawImpressionItem halfShown = item("1002", 0, 200, true);
		RawImpressionItem notLoaded = item("1003", 200, 400, false);
		RawImpressionItem thirdShown = item("1004", 900, 1200, true);
		RawImpressionItem brief = item("1005", 500, 700, true);
		// 1001 (200 to 400, loaded) lies fully inside 100 to 1000 from t to t + 1500, which is
		// over a second, so it counts. 1002 (0 to 200) has half its image, 100 to 200, in view, so
		// it counts too. 1003 never loads. 1004 (900 to 1200) shows 100 of its 300, a third. 1005
		// is gone by t + 600, and the empty snapshot at t + 1600 ends all visibility.
		snapshot(t, shown, halfShown, notLoaded, thirdShown, brief);
		snapshot(t + 600, shown, halfShown, notLoaded, thirdShown);
		snapshot(t + 1500, shown, halfShown, notLoaded, thirdShown);
		snapshot(t + 1600);
		logABuy();
		flushAndSend();
		assertEquals(1, sent("1001").size());
		// The impression time im is in seconds and within 2 of t.
		assertTrue(Math.abs(sent("1001").get(0).get("im").getAsLong() - t / 1000) <= 2);
		assertEquals("3", sent("1001").get(0).get("pg").getAsString());
		assertEquals(1, sent("1002").size());
		assertEquals(0, sent("1003").size() + sent("1004").size() + sent("1005").size());
	}

	@Test
	public void aListingsProductsHalfOnScreenForASecondAreUploadedAsImpressionsWhenItPauses() throws Exception {
		// Opens the Bags listing of category 3 and waits until at least four image-loaded entries
		// are tracked and none of them is false.
		ActivityController<ActivityMotherShip> controller = open(ActivityMotherShip.PAGE.PROD_LISTING, "Bags", "3", 3, 0);
		waitFor(() -> products(controller.get()) != null && products(controller.get()).getHmTrackImageLoaded().size() >= 4
				&& !products(controller.get()).getHmTrackImageLoaded().containsValue(false));
		// Keeps the products on screen a little over a second, logs a buy, and pauses, which
		// queues the upload.
		Thread.sleep(1100);
		logABuy();
		controller.pause();
		waitFor(() -> !uploads.pending().isEmpty());
		uploads.runAll();
		// Only 1011 and 1012 are sent as impressions, each with page 3, while 1013 to 1015 send
		// nothing.
		assertEquals(1, sent("1011").size());
		assertEquals("3", sent("1011").get(0).get("pg").getAsString());
		assertTrue(sent("1011").get(0).has("im"));
		assertEquals(1, sent("1012").size());
		assertEquals(0, sent("1013").size() + sent("1014").size() + sent("1015").size());
	}
}
