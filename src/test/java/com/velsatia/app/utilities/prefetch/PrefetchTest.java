/*
 * Robolectric tests of prefetching. Firing the alarm queues IntentServicePrefetch work, which
 * stores the recommended page, categories 1 to 8 and three filter pages in Reservoir.
 * ApiHelper.fetchProductsDetailed answers from a fresh entry at once, drops it and fetches it
 * again in the background. An entry that is stale, or that is for a request carrying visited ids,
 * goes to the server instead. Notification prefetches are kept under their nid, and failed fetches
 * widen the alarm interval. Because PrefetchManager is a singleton, setUp clears its entries and
 * saves the categories fresh from the server.
 */
package com.velsatia.app.utilities.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.android.volley.VolleyError;
import com.anupcowkur.reservoir.Reservoir;
import com.velsatia.app.Servers;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;
import com.velsatia.app.utilities.api.ApiHelperTest.Answer;
import com.velsatia.app.utilities.api.ApiResponseParser;
import com.velsatia.app.utilities.api.Jobs;
import com.velsatia.app.utilities.reservoir.ReservoirKeys;
import com.velsatia.app.widgets.FilterHeaderView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Prefetch: the alarm, IntentServicePrefetch, PrefetchManager's pages in Reservoir and ApiHelper's use of them. */
@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {
	/**
	 * Reservoir key of the prefetched recommended page.
	 */
	private static final String RECOMMENDED = "mKeyStr_PREFETCHED_DATA_RECOMENDED_PAGE";
	private static final long HOUR = TimeUnit.HOURS.toMillis(1);
	private static final List<String> FILTERS = Arrays.asList("discount", "popular", "new");
	/**
	 * One instance shared by every test; setUp removes what the previous test stored through it.
	 */
	private final PrefetchManager manager = PrefetchManager.getInstance();
	private Context app;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		app = RuntimeEnvironment.getApplication();
		// the singleton outlives each test's application: drop what earlier tests left in its memory
		manager.deleteRecommendedData();
		// Categories 1 to 8 and FILTERS are exactly the entries the first test expects a prefetch
		// to create, so each starts absent.
		for (int cid = 1; cid <= 8; cid++)
			manager.deleteCategoryData("" + cid);
		for (String filter : FILTERS)
			manager.deleteFilterData(filter);
		// the categories as the launcher stores them
		Answer categories = new Answer();
		ApiHelper.fetchCategories(categories);
		ApiResponseParser.saveCategories(categories.await().json().getJSONArray("categories"));
	}

	/**
	 * Sets only the id, source type, data type and visited ids; everything else is left empty. As
	 * the tests use them, dataType 1 is the recommended page, 3 a category and 16 the popular
	 * filter, and srcType 5 a notification.
	 */
	private static Answer fetch(String id, int srcType, int dataType, String visited) {
		Answer a = new Answer();
		ApiHelper.fetchProductsDetailed(id, srcType, "", dataType, null, null, null, null, a, null, -1f, -1, visited, null,
				null, FilterHeaderView.Filter.FILTER_NONE, null, false);
		return a;
	}

	/**
	 * Picks the scheduled alarm whose PendingIntent targets BroadCastRecieverPrefetch, and returns
	 * null when none is scheduled.
	 */
	private ShadowAlarmManager.ScheduledAlarm prefetchAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (BroadCastRecieverPrefetch.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		return null;
	}

	@Test
	public void alarmPrefetchStoresThePagesAndApiHelperAnswersFromThemOnce() throws Exception {
		Jobs jobs = Jobs.watch(IntentServicePrefetch.class, 1005);
		manager.scheduleDefaultAlarm();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(prefetchAlarm());
		// Firing the alarm only queues work; the test waits for exactly one job and runs it here,
		// and runAll returns the actions it ran.
		Servers.waitFor(() -> jobs.pending().size() == 1);
		assertEquals(Arrays.asList("com.velsatia.app.utilities.prefetch.action.PREFETCH_REGULARLY"), jobs.runAll());

		assertTrue(Reservoir.contains(RECOMMENDED));
		for (int cid = 1; cid <= 8; cid++)
			assertTrue(Reservoir.contains(ReservoirKeys.categoryKey("" + cid)));
		for (String filter : FILTERS)
			assertTrue(Reservoir.contains(ReservoirKeys.filterKey(filter)));
		// The time the alarm was last set was updated during this test, so it lies within the last
		// hour.
		assertTrue(manager.getmLogLastTimeSetAlarm() > System.currentTimeMillis() - HOUR);

		// the recommended page and a category are answered at once, with no request, and dropped
		Answer home = fetch(null, 0, 1, null);
		// The answer arrives with no request sent, yet carries the recommendations URL, and the
		// stored entry is removed once it is used.
		assertEquals(30, home.json().getJSONArray("results").length());
		assertEquals(ApiHelper.recommendationsUrl, home.url);
		assertFalse(Reservoir.contains(RECOMMENDED));
		Answer shoes = fetch("1", 0, 3, null);
		assertEquals("Canvas Sneakers", shoes.json().getJSONArray("results").getJSONObject(0).getString("pname"));
		assertFalse(Reservoir.contains(ReservoirKeys.categoryKey("1")));
		Answer popular = fetch(null, 0, 16, null);
		assertEquals("Wayfarer Sunglasses", popular.json().getJSONArray("results").getJSONObject(0).getString("pname"));
		assertFalse(Reservoir.contains(ReservoirKeys.filterKey("popular")));
		// and fetched again in the background for next time
		Servers.waitFor(() -> Reservoir.contains(RECOMMENDED) && Reservoir.contains(ReservoirKeys.categoryKey("1")));
	}

	@Test
	public void prefetchedDataIsNotUsedWhenStaleOrWhenPaging() throws Exception {
		JSONObject stalePage = new JSONObject().put("results", new org.json.JSONArray());
		// An entry made seven hours ago is stale, so data stays null at first and the server's
		// five results arrive later, from a URL with cid=3 and an api_key.
		Reservoir.put(ReservoirKeys.categoryKey("3"), new PrefetchItem(stalePage, System.currentTimeMillis() - 7 * HOUR).toString());
		Answer bags = fetch("3", 0, 3, null);
		assertNull(bags.data);
		assertEquals(5, bags.await().json().getJSONArray("results").length());
		assertTrue(bags.url.contains("cid=3") && bags.url.contains("api_key="));

		Reservoir.put(ReservoirKeys.categoryKey("4"), new PrefetchItem(stalePage, System.currentTimeMillis()).toString());
		// A fresh entry is still bypassed when visited ids are passed for paging: the server's
		// three results are used, and the entry is kept for the first page.
		Answer nextShirts = fetch("4", 0, 3, "1016,1017,");
		assertNull(nextShirts.data);
		assertEquals(3, nextShirts.await().json().getJSONArray("results").length());
		assertTrue(manager.hasValidCategoryData("4"));
	}

	@Test
	public void notificationPrefetchIsKeptUnderItsNid() throws Exception {
		Jobs jobs = Jobs.watch(IntentServicePrefetch.class, 1005);
		// Both nids are removed first, since the singleton keeps entries between tests.
		manager.deleteCustomNotifData("501");
		manager.deleteCustomNotifData("50 1");
		IntentServicePrefetch.enqueueCustomNotifPrefetch(app, "501");
		// "50 1" contains a space, so it changes when URL-encoded; the check below shows it is
		// still stored under the raw nid.
		IntentServicePrefetch.enqueueCustomNotifPrefetch(app, "50 1");
		jobs.runAll();
		// a nid that URL encoding changes is kept under the nid itself, where the lookups go
		Servers.waitFor(() -> manager.hasValidCustomNotifData("501") && manager.hasValidCustomNotifData("50 1"));

		// srcType 5 with nid "501" is answered at once from the prefetched entry, which is then
		// dropped.
		Answer notif = fetch("501", 5, 0, null);
		assertNotNull(notif.data);
		assertEquals(3, notif.json().getJSONArray("results").length());
		assertFalse(manager.hasValidCustomNotifData("501"));
	}

	/** The back-off that ExponentialBackOffPolicy gives the prefetch alarm through AlarmSetter. */
	@Test
	public void failedFetchesBackOffTheAlarmDoublingUpToTwoDaysUntilDataIsUsed() throws Exception {
		// The alarm is marked as set just now, and the interval starts at six hours.
		SharedPrefrenceHelper.putLong(app, SharedPrefrenceHelper.prefetchAlarmSetKey, System.currentTimeMillis());
		PrefetchManager.setmLongRepeatingCurrentInterval(6 * HOUR);
		int[] failedCodes = {15, 16, 18, 15};
		long[] intervals = {12 * HOUR, 24 * HOUR, 48 * HOUR, 48 * HOUR};
		// Each failed code 15, 16 or 18 doubles the interval: 6 to 12, 24, then 48 hours. A fourth
		// failure stays at the 48-hour cap, and the next trigger is now plus the interval, within
		// five seconds.
		for (int i = 0; i < failedCodes.length; i++) {
			manager.onError(new VolleyError(), failedCodes[i]);
			assertEquals(intervals[i], prefetchAlarm().interval);
			assertEquals(intervals[i], prefetchAlarm().triggerAtTime - System.currentTimeMillis(), 5000);
		}
		// a failed notification fetch leaves the alarm alone
		manager.onError(new VolleyError(), 17);
		assertEquals(48 * HOUR, PrefetchManager.getmLongRepeatingCurrentInterval());
		// using prefetched data brings the interval back to the first one
		manager.deleteFilterData("new");
		// Removing a filter entry counts as using prefetched data, so the interval returns to six
		// hours.
		assertEquals(6 * HOUR, PrefetchManager.getmLongRepeatingCurrentInterval());

		// the regular alarm widens too, but no more once three days have passed since the last prefetch
		manager.scheduleDefaultAlarm();
		// From six hours, the regular schedule doubles to 12. With the last set time moved 80
		// hours back, past three days, a second call keeps 12 rather than 24.
		assertEquals(12 * HOUR, prefetchAlarm().interval);
		SharedPrefrenceHelper.putLong(app, SharedPrefrenceHelper.prefetchAlarmSetKey, System.currentTimeMillis() - 80 * HOUR);
		manager.scheduleDefaultAlarm();
		assertEquals(12 * HOUR, prefetchAlarm().interval);
	}
}
