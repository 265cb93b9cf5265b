/*
 * Robolectric tests of GCM registration through GCMHelper.registerGcm, which returns before its
 * background work ends. Each test waits until GCMHelper.busy clears, then checks the encrypted
 * preferences and, for a registered user, the test backend's device record. A new install gets a
 * temporary uuid beginning with "t". A registered device that upgraded sends its new id with the
 * app update and gets no temporary uuid.
 */
package com.velsatia.app.utilities.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsatia.app.Servers;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMHelperTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		// a registration an earlier test's screen started ends with that test's looper and may still hold the lock
		GCMHelper.releaseLock();
	}

	private static SharedPreferences prefs() {
		return CustomSaltEncryptedPreferenceHelper.getPref();
	}

	@Test
	public void aNewInstallRegistersAndBecomesATemporaryUser() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		GCMHelper.registerGcm(app, false);
		// Waiting on busy rather than on a preference key covers every step of the registration,
		// including the send to the server.
		Servers.waitFor(() -> !GCMHelper.busy);
		assertTrue(prefs().getString("mStrPrefKeyTempUuid", "").startsWith("t"));
		assertTrue(prefs().getBoolean("HasGcmIdBeenSentToServerSuccessfully", false));
		assertFalse(GCMHelper.getStoredRegId(app).isEmpty());
		// The stored appVersion becomes the current one, so a later registerGcm on the same
		// version sees no upgrade.
		assertEquals(GCMHelper.getAppVersion(app), prefs().getInt("appVersion", 0));
	}

	@Test
	public void afterAnUpgradeARegisteredUserSendsTheNewIdWithAppUpdate() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Map<String, String> device = new HashMap<>();
		device.put("uuid", "u-gcm");
		Servers.backend.devices.put("919800000002", device);
		// A stored appVersion one below the current one marks the stored id as belonging to an
		// older version, so registerGcm registers again even though the id was already sent.
		prefs().edit().putString("DeviceId", "919800000002").putString("Uuid", "u-gcm").putBoolean("isFirstTimeLaunch", false)
				.putString("registration_id", "id-of-the-old-version").putInt("appVersion", GCMHelper.getAppVersion(app) - 1)
				.putBoolean("HasGcmIdBeenSentToServerSuccessfully", true).commit();

		GCMHelper.registerGcm(app, false);
		Servers.waitFor(() -> !GCMHelper.busy);
		String newId = GCMHelper.getStoredRegId(app);
		assertFalse(newId.isEmpty() || newId.equals("id-of-the-old-version"));
		// The backend keeps the same map object that the test put under this number, so the id
		// sent with the app update can be read here.
		assertEquals(newId, device.get("reg_id"));
		assertTrue(prefs().getBoolean("HasGcmIdBeenSentToServerSuccessfully", false));
		// A registered user is given no temporary uuid, so the key keeps its empty default.
		assertEquals("", prefs().getString("mStrPrefKeyTempUuid", ""));
	}
}
