/*
 * Robolectric tests of the IP-based country lookup, which stores a dial code and a country name in
 * the encrypted preferences. One test starts the splash screen and waits until the name is stored.
 * The other runs LocationFetcher directly to check that the lookup runs once and is skipped once
 * first launch is over. The servers start once per class and are set up again before each test.
 */
package com.velsatia.app.utilities.locationUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.velsatia.app.Servers;
import com.velsatia.app.activities.SplashScreenActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	private static SharedPreferences prefs() {
		return CustomSaltEncryptedPreferenceHelper.getPref();
	}

	@Test
	public void firstLaunchStoresTheDialCodeOfTheCountryTheServerNames() throws Exception {
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// The lookup finishes in the background, so the test waits for the name key and only then
		// reads both values.
		Servers.waitFor(() -> prefs().contains("mStrPrefKeyStrIpBasedCName"));
		assertEquals("+91", prefs().getString("mStrPrefKeyStrIpBasedCc", ""));
		assertEquals("India", prefs().getString("mStrPrefKeyStrIpBasedCName", ""));
	}

	@Test
	public void theCountryIsLookedUpOnceAndNotForARegisteredUser() throws Exception {
		// The first run returns true and stores the United States values that the test server
		// gives for "US".
		assertTrue(new LocationFetcher("US").execute().get());
		assertEquals("+1", prefs().getString("mStrPrefKeyStrIpBasedCc", ""));
		assertEquals("United States", prefs().getString("mStrPrefKeyStrIpBasedCName", ""));
		// A second run returns false and leaves "+1" in place, so the country is looked up only
		// once.
		assertFalse(new LocationFetcher("GB").execute().get());
		assertEquals("+1", prefs().getString("mStrPrefKeyStrIpBasedCc", ""));

		// Removing the dial code makes the lookup look needed again, but isFirstTimeLaunch false,
		// as for a registered user, still makes it return false and store nothing.
		prefs().edit().remove("mStrPrefKeyStrIpBasedCc").putBoolean("isFirstTimeLaunch", false).commit();
		assertFalse(new LocationFetcher("GB").execute().get());
		assertFalse(prefs().contains("mStrPrefKeyStrIpBasedCc"));
	}
}
