/*
 * Runs the launcher activity against the loopback backend. The first test waits until eight
 * categories are stored, lets the splash's delay pass, and follows the started intent into
 * ActivityMotherShip until its product grid fills. The second test presses back at once and checks
 * that nothing is started once the country lookup lands.
 */
package com.velsatia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.xmpp.SWXmppDB;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	@Test
	public void launcherStoresCategoriesAndOpensTheMainScreenWithProducts() throws Exception {
		// The manifest's launch intent gives the splash the same intent a home screen would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		// waitFor pumps the main looper so the backend replies get delivered. Eight is the
		// category count this test expects from the backend data.
		Servers.waitFor(() -> SWXmppDB.getAllCategories().size() == 8);
		// Six seconds of looper time cover any delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ActivityMotherShip.class.getName(), next.getComponent().getClassName());

		ActivityMotherShip main = Robolectric.buildActivity(ActivityMotherShip.class, next).setup().get();
		RecyclerView grid = (RecyclerView) main.findViewById(R.id.recyclerView);
		// The grid counts as filled only after more than 20 items have come from the backend.
		Servers.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 20);
	}

	@Test
	public void backOnTheSplashWhileTheCountryIsLookedUpOpensNothing() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		splash.onBackPressed();
		// A stored country code marks that the lookup has finished, so the check below comes after
		// the splash could have reacted to it.
		Servers.waitFor(() -> CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyStrIpBasedCc"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
