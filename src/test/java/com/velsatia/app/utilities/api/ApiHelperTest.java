/*
 * Calls ApiHelper's static request methods, then waits through the Answer listener until a result
 * or an error arrives, and checks the JSON, the code and the stored preferences. Servers is
 * started once per class and reset before each test. search and pids are shortcuts shared by the
 * search tests. The time and connectivity tests also read the static PersonalizationDB.timeOffset
 * and watch a JobIntentService queue through Jobs.
 */
package com.velsatia.app.utilities.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.volley.VolleyError;
import com.velsatia.app.Servers;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.personalize.PersonalizationIntentService;
import com.velsatia.app.utilities.AppConstants;
import com.velsatia.app.utilities.MyLifecycleHandler;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.widgets.FilterHeaderView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own ApiHelper against the backend replacement on loopback, and the receiver beside it. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {
	/**
	 * Encrypted-preference key holding the offset between the server clock and the device clock.
	 */
	private static final String TIME_DIFF = "mStrPrefKeyLongServerTimeSyncDifference";

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
	}

	/** What ApiHelper hands its listener. */
	public static class Answer implements ApiHelper.ResponseListener<Object> {
		public Object data;
		public VolleyError error;
		/**
		 * MIN_VALUE marks that no callback has run yet, since 0 is a real code.
		 */
		public int code = Integer.MIN_VALUE;
		public String url;

		@Override
		public void onResponse(Object data, int code, String url) {
			this.data = data;
			this.code = code;
			this.url = url;
		}

		@Override
		public void onError(VolleyError error, int code) {
			this.error = error;
			this.code = code;
		}

		public Answer await() throws Exception {
			// Returns only once onResponse stored data or onError stored an error.
			Servers.waitFor(() -> data != null || error != null);
			return this;
		}

		public JSONObject json() {
			return (JSONObject) data;
		}
	}

	static Answer search(String text, String visitedPids) throws Exception {
		Answer a = new Answer();
		// Every filter is null or off. visitedPids is a comma list of pids already shown, which
		// the backend leaves out of the answer.
		ApiHelper.fetchProductsDetailed(null, 0, text, 2, null, null, null, null, a, null, -1f, -1, visitedPids, null,
				null, FilterHeaderView.Filter.FILTER_NONE, null, false);
		return a.await();
	}

	static Set<String> pids(JSONArray results) throws Exception {
		Set<String> pids = new HashSet<>();
		for (int i = 0; i < results.length(); i++)
			pids.add(results.getJSONObject(i).getString("pid"));
		return pids;
	}

	@Test
	public void fetchCategoriesGetsTheCategoriesAndTheCountryOfTheLid() throws Exception {
		Answer first = new Answer();
		ApiHelper.fetchCategories(first);
		JSONObject res = first.await().json();
		// Categories answer with code 0, while the search answers with 1.
		assertEquals(0, first.code);
		assertEquals(8, res.getJSONArray("categories").length());
		assertEquals("Shoes", res.getJSONArray("categories").getJSONObject(0).getString("cname"));
		assertEquals("IN", res.getString("country_code"));

		// on first launch lid is the IP-based country, afterwards the saved one
		CustomSaltEncryptedPreferenceHelper.putString("mStrPrefKeyStrIpBasedCc", "+44");
		CustomSaltEncryptedPreferenceHelper.putString("countrycode", "+1");
		Answer ipBased = new Answer();
		ApiHelper.fetchCategories(ipBased);
		assertEquals("GB", ipBased.await().json().getString("country_code"));
		// Once first launch is over, lid comes from the saved code instead of the IP-based one.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
		Answer saved = new Answer();
		ApiHelper.fetchCategories(saved);
		assertEquals("US", saved.await().json().getString("country_code"));
	}

	@Test
	public void searchGetsTheMatchingProductsAndPagesByTheVisitedIds() throws Exception {
		Answer first = search("jeans", null);
		JSONArray results = first.json().getJSONArray("results");
		assertEquals(1, first.code);
		// Five jeans products match, and every result carries the category name Jeans.
		assertEquals(new HashSet<>(Arrays.asList("1021", "1022", "1023", "1024", "1025")), pids(results));
		for (int i = 0; i < results.length(); i++)
			assertEquals("Jeans", results.getJSONObject(i).getString("cname"));

		// Listing 1021 and 1022 as visited, trailing comma included, leaves the other three.
		Answer next = search("jeans", "1021,1022,");
		assertEquals(new HashSet<>(Arrays.asList("1023", "1024", "1025")), pids(next.json().getJSONArray("results")));
	}

	@Test
	public void anErrorAnswerReachesTheListenerForTheParserToRead() throws Exception {
		JSONObject res = search("qqqzzzxx", null).json();
		// The backend's error answer still arrives through onResponse, so callers must check it
		// with ApiResponseParser.
		assertTrue(ApiResponseParser.hasError(res));
		assertEquals("v404", ApiResponseParser.getErrorCode(res));
		assertEquals("No products found", ApiResponseParser.getErrorText(res));
		assertFalse(ApiResponseParser.hasError(search("watch", null).json()));
	}

	@Test
	public void syncServerTimeStoresTheOffsetOrReusesTheStoredOne() throws Exception {
		CustomSaltEncryptedPreferenceHelper.remove(TIME_DIFF);
		PersonalizationDB.timeOffset = 4000L;
		// Waits for the preset 4000 to change rather than for a fixed value, since the answer
		// arrives asynchronously.
		ApiHelper.syncServerTime(false);
		Servers.waitFor(() -> PersonalizationDB.timeOffset != 4000L);
		// the replacement answers this machine's clock: no skew
		assertEquals(0L, CustomSaltEncryptedPreferenceHelper.getPref().getLong(TIME_DIFF, -1));
		assertEquals(Long.valueOf(0), PersonalizationDB.timeOffset);

		// With an offset already stored, the sync reuses 3600 instead of asking for a new one.
		CustomSaltEncryptedPreferenceHelper.putLong(TIME_DIFF, 3600L);
		PersonalizationDB.timeOffset = null;
		ApiHelper.syncServerTime(false);
		Servers.waitFor(() -> PersonalizationDB.timeOffset != null);
		assertEquals(Long.valueOf(3600), PersonalizationDB.timeOffset);
	}

	@Test
	public void connectivityChangeInTheBackgroundEnqueuesThePersonalizationUpload() throws Exception {
		// Redirects the work enqueued for PersonalizationIntentService under job id 1003 into
		// jobs.pending().
		Jobs jobs = Jobs.watch(PersonalizationIntentService.class, 1003);
		// the app in the background: MyLifecycleHandler's counters are static, so reset what earlier tests left started
		AppConstants.categoriesLoaded = false;
		for (String counter : new String[]{"started", "stopped"}) {
			Field field = MyLifecycleHandler.class.getDeclaredField(counter);
			field.setAccessible(true);
			// Zeroing both static counters makes the handler see no started screen, so the app
			// counts as being in the background.
			field.setInt(null, 0);
		}
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		RuntimeEnvironment.getApplication().sendBroadcast(change);
		// Exactly one upload is enqueued, carrying the SEND action.
		Servers.waitFor(() -> jobs.pending().size() == 1);
		assertEquals("com.velsatia.app.Personalization.action.SEND", jobs.pending().get(0).getAction());

		// with a screen of the app on view nothing is sent
		Robolectric.buildActivity(Activity.class).setup();
		RuntimeEnvironment.getApplication().sendBroadcast(change);
		// There is no event to wait for, so a sleep and one Servers pass give the receiver time to
		// act, and the count must stay at 1.
		Thread.sleep(300);
		Servers.waitFor(() -> true);
		assertEquals(1, jobs.pending().size());
	}
}
