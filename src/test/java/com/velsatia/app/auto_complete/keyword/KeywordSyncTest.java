/*
 * Tests the keyword table behind autocomplete. KeywordAutoCompleteDataSyncIntentService seeds the
 * table from a bundled asset and applies versioned changes from the backend, and
 * KeywordAutoCorrectAsyncTask builds a spelling index over it. The stored version preference
 * decides where a sync starts, and the stored country decides whether a start check reseeds. Jobs
 * captures the service's queued actions, so each test runs them with runAll and can compare the
 * action names.
 */
package com.velsatia.app.auto_complete.keyword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.velsatia.app.Servers;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.api.Jobs;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The keyword table: seed from the asset zip, sync from api/get_autocomplete_changes, and the auto-correct on it. */
@RunWith(RobolectricTestRunner.class)
public class KeywordSyncTest {
	/**
	 * Prefix of the service's action names; the asserts append LOAD or CLEAR to it.
	 */
	private static final String ACTION = "com.velsatia.app.auto_complete.keyword.action.";
	/**
	 * Preference key holding the table's version. A sync starts from this version and stores the
	 * new one.
	 */
	private static final String VERSION = "mStrPrefKeyIntAutoCompleteDBVersion";
	private Context app;
	private Jobs jobs;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		app = RuntimeEnvironment.getApplication();
		// the table's helper outlives each test's application
		KeywordAutoCompleteDB.clearAll();
		jobs = Jobs.watch(KeywordAutoCompleteDataSyncIntentService.class, 1001);
	}

	/** kname -> weight */
	private static Map<String, Integer> keywords() {
		Map<String, Integer> weights = new HashMap<>();
		for (KeywordAutoCompleteModel m : KeywordAutoCompleteDB.getAll())
			weights.put(m.getKeyword(), m.getWeight());
		return weights;
	}

	/**
	 * Category fields are fixed because these tests only look at the keyword and its weight.
	 */
	private static KeywordAutoCompleteModel keyword(String kid, String name, int weight) {
		KeywordAutoCompleteModel model = new KeywordAutoCompleteModel();
		model.setkId(kid);
		model.setKeyword(name);
		model.setCategory("Watches");
		model.setCategoryID(2);
		model.setWeight(weight);
		return model;
	}

	@Test
	public void firstStartSeedsTheKeywordsFromTheAssetAndSyncsTheServersChanges() throws Exception {
		// On a first start the data check queues only LOAD, which seeds from the asset and then
		// applies the server's changes.
		KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(app);
		assertEquals(Arrays.asList(ACTION + "LOAD"), jobs.runAll());

		Map<String, Integer> weights = keywords();
		assertEquals(Integer.valueOf(100), weights.get("sneakers"));
		assertTrue(weights.containsKey("kolhapuri chappals"));
		// 45 and 30 are the weights after the backend's changes have been applied on top of the
		// seed.
		assertEquals(Integer.valueOf(45), weights.get("white sneakers"));
		assertEquals(Integer.valueOf(30), weights.get("floral dress"));
		// added in version 829 and deleted in 830
		assertNull(weights.get("gold watch"));
		// The stored version advances to the last change applied.
		assertEquals(830, CustomSaltEncryptedPreferenceHelper.getPref().getInt(VERSION, 0));
		assertEquals(42 + 2, KeywordAutoCompleteDB.getRowCount());
	}

	@Test
	public void syncFromTheStoredVersionDeletesAddsAndReweighs() throws Exception {
		// Starting from version 829 with two rows, the 830 changes delete gold watch, reweigh
		// white sneakers from 40 to 45 and add floral dress at 30. Two rows remain.
		KeywordAutoCompleteDB.insertAll(Arrays.asList(keyword("901", "white sneakers", 40), keyword("902", "gold watch", 35)));
		CustomSaltEncryptedPreferenceHelper.putInt(VERSION, 829);
		KeywordAutoCompleteDataSyncIntentService.enqueueSync(app);
		jobs.runAll();

		Map<String, Integer> weights = keywords();
		assertEquals(2, weights.size());
		assertEquals(Integer.valueOf(45), weights.get("white sneakers"));
		assertEquals(Integer.valueOf(30), weights.get("floral dress"));
		assertEquals(830, CustomSaltEncryptedPreferenceHelper.getPref().getInt(VERSION, 0));

		// nothing to sync against before the table is seeded
		KeywordAutoCompleteDB.clearAll();
		CustomSaltEncryptedPreferenceHelper.putInt(VERSION, 0);
		KeywordAutoCompleteDataSyncIntentService.enqueueSync(app);
		jobs.runAll();
		// With version 0 the sync applies nothing, so the cleared table stays empty instead of
		// holding the changes alone.
		assertEquals(0, KeywordAutoCompleteDB.getRowCount());
	}

	@Test
	public void theStartCheckLeavesASeededTableAloneAndReseedsForAnotherCountry() throws Exception {
		KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(app);
		jobs.runAll();
		KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(app);
		// A second check on a table already seeded for the same country queues no job.
		assertEquals(Collections.emptyList(), jobs.pending());

		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
		CustomSaltEncryptedPreferenceHelper.putString("countrycode", "+1");
		// A country of +1 differs from the one the table was seeded for, so the check queues
		// CLEAR. CLEAR reseeds with that country's keywords and drops the previous ones.
		KeywordAutoCompleteDataSyncIntentService.enqueueDataCheck(app);
		assertEquals(Arrays.asList(ACTION + "CLEAR"), jobs.runAll());
		Map<String, Integer> weights = keywords();
		assertTrue(weights.containsKey("cowboy boots"));
		assertTrue(!weights.containsKey("kolhapuri chappals"));
		// The new country is stored, so a later check finds the table seeded for it.
		assertEquals("+1", CustomSaltEncryptedPreferenceHelper.getPref().getString("mStrPrefKeyStrAutoCompleteCc", ""));
	}

	@Test
	public void autoCorrectOffersTheKeywordForAMisspeltWord() throws Exception {
		KeywordAutoCompleteDB.insertAll(Arrays.asList(keyword("101", "sneakers", 100), keyword("5", "skinny jeans", 90),
				keyword("6", "leather jacket", 80)));
		KeywordAutoCorrectAsyncTask index = new KeywordAutoCorrectAsyncTask(true);
		// The index is built on the thread pool and awaited until FINISHED, because correct reads
		// the index this task builds.
		index.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		Servers.waitFor(() -> index.getStatus() == AsyncTask.Status.FINISHED);

		// Suggestions are single words taken from the keywords, so a misspelt half of skinny jeans
		// gives jeans.
		assertEquals("sneakers", KeywordAutoCorrectAsyncTask.correct("snekers").suggestions.get(0).word);
		assertEquals("jeans", KeywordAutoCorrectAsyncTask.correct("jaens").suggestions.get(0).word);
		assertEquals("leather", KeywordAutoCorrectAsyncTask.correct("lether").suggestions.get(0).word);
		// no word within reach of a short one
		assertTrue(KeywordAutoCorrectAsyncTask.correct("zq").suggestions.isEmpty());
	}
}
