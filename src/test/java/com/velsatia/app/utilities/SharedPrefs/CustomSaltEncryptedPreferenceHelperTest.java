package com.velsatia.app.utilities.SharedPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import com.velsatia.app.Servers;
import com.velsatia.app.utilities.notification.GCMHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomSaltEncryptedPreferenceHelperTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	/**
	 * XMPPManager's message queue, a timer that earlier tests started, registers for GCM now and then, which stores the
	 * app version: holding the registration lock keeps that out of this test.
	 */
	private boolean gcmLocked;

	@Before
	public void setUp() {
		Servers.setUp();
		gcmLocked = GCMHelper.acquireLock();
	}

	@After
	public void tearDown() {
		if (gcmLocked)
			GCMHelper.releaseLock();
	}

	@Test
	public void anUpgradeMovesTheOldPlainValuesIntoTheEncryptedStoreOnce() {
		// an install from before encryption: its values in the plain file, no version in the encrypted store
		SharedPreferences plain = SharedPrefrenceHelper.getPref();
		plain.edit().putString("Uuid", "u-old").putString("number", "+919800000003").putBoolean("isFirstTimeLaunch", false)
				.putInt("appVersion", 7).putString("DeviceId", "919800000003").putBoolean("mStrPrefKeyBoolPrefetchEnabled", false).commit();
		CustomSaltEncryptedPreferenceHelper.getPref().edit().clear().commit();

		CustomSaltEncryptedPreferenceHelper.init(RuntimeEnvironment.getApplication());
		CustomSaltEncryptedPreferenceHelper.upgradeStorage();
		SharedPreferences store = CustomSaltEncryptedPreferenceHelper.getPref();
		assertEquals("u-old", store.getString("Uuid", ""));
		assertEquals("+919800000003", store.getString("number", ""));
		assertFalse(store.getBoolean("isFirstTimeLaunch", true));
		assertEquals(7, store.getInt("appVersion", 0));
		assertEquals("919800000003", store.getString("DeviceId", ""));
		assertEquals(2, store.getInt("mStrPrefKeyStrEncryptedPrefVersion", 0));
		assertFalse(plain.contains("Uuid") || plain.contains("DeviceId"));
		assertFalse(plain.getBoolean("mStrPrefKeyBoolPrefetchEnabled", true)); // not one of the moved keys

		// at version 2 nothing moves again
		plain.edit().putString("Uuid", "u-stray").commit();
		CustomSaltEncryptedPreferenceHelper.init(RuntimeEnvironment.getApplication());
		CustomSaltEncryptedPreferenceHelper.upgradeStorage();
		assertEquals("u-old", CustomSaltEncryptedPreferenceHelper.getPref().getString("Uuid", ""));
	}
}
