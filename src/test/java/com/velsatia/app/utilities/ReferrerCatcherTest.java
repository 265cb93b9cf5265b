/*
 * Drives the app's broadcast receivers by sending their actions to the Robolectric application,
 * then checks what they stored. The referrer test idles the main looper after each broadcast, so
 * the receiver has finished before preferences are read. The clock-change test polls Servers
 * instead, because its receiver gets the server time over the network before storing the offset.
 * Servers is started once per class, and only the clock test resets it.
 */
package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.velsatia.app.Servers;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;
import com.velsatia.app.utilities.api.ApiHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcast receivers of this package, as the manifest declares them: ReferrerCatcher and TimeChangedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerCatcherTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}


	private static void installReferrer(String referrer) {
		// Sends the install-referrer action with the raw query as its extra, then idles the main
		// looper, where the receiver runs, so the stored values can be read at once.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installReferrerIsStoredWithItsSourceAndAutoRegisterFlag() {
		// Seeds the stored install source. The receiver appends the referrer's src value after " |
		// ", giving "googleplay | fb_ad".
		ApiHelper.setInstallRef("googleplay");
		installReferrer("src=fb_ad&auto_reg=1");
		assertEquals("src=fb_ad&auto_reg=1", ReferrerCatcher.getReferrerDataFromPrefs());
		assertEquals("googleplay | fb_ad", ApiHelper.getInstallRefFromPrefs());
		assertTrue(SharedPrefrenceHelper.getPref().getBoolean("mStrPrefKeyBoolUseAutoRegister", false));

		// any other auto_reg value turns it off; a "null" source is not added
		installReferrer("src=null&auto_reg=0");
		assertEquals("googleplay | fb_ad", ApiHelper.getInstallRefFromPrefs());
		assertFalse(SharedPrefrenceHelper.getPref().getBoolean("mStrPrefKeyBoolUseAutoRegister", true));
		// A referrer without auto_reg replaces the stored referrer string and leaves the flag
		// false.
		installReferrer("utm_source=mail");
		assertEquals("utm_source=mail", ReferrerCatcher.getReferrerDataFromPrefs());
		assertFalse(SharedPrefrenceHelper.getPref().getBoolean("mStrPrefKeyBoolUseAutoRegister", true));
	}

	@Test
	public void aClockChangeStoresTheOffsetToTheServerTimeAgain() throws Exception {
		Servers.setUp();
		String offset = "mStrPrefKeyLongServerTimeSyncDifference";
		SharedPreferences prefs = CustomSaltEncryptedPreferenceHelper.getPref();
		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
		// Puts a stale 3600 into both the encrypted preference and the static PersonalizationDB
		// field, so the wait below passes only once the receiver has rewritten both.
		CustomSaltEncryptedPreferenceHelper.putLong(offset, 3600);
		PersonalizationDB.timeOffset = 3600L;

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		// the server (/time) and this machine share a clock: no offset
		Servers.waitFor(() -> prefs.getLong(offset, -1) == 0 && PersonalizationDB.timeOffset == 0);
	}
}
