/*
 * Checks the end of the intro flow. After tapping through the pages, get started records
 * intro_done and finishes the intro. It opens RegistrationActivity only while isFirstTimeLaunch
 * has not been set to false. The two tests share tapThrough and differ only in that flag.
 */
package com.velsatia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velsatia.app.R;
import com.velsatia.app.Servers;
import com.velsatia.app.register_and_verify.RegistrationActivity;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroPagerActivityTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	/** Taps through the pages (each page's tap shows the next) and then the last page's "get started". */
	private static IntroPagerActivity tapThrough() {
		IntroPagerActivity intro = Robolectric.buildActivity(IntroPagerActivity.class).setup().get();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
		// Each page is found by a tag equal to its index. Each tap must advance the current item
		// by one, so three taps end on item 3.
		for (int page = 0; page < 3; page++) {
			pager.findViewWithTag(page).performClick();
			// Idling runs whatever the click queued on the main looper before the current item is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(page + 1, pager.getCurrentItem());
		}
		// The last child is only a fallback. The loop below chooses the child whose getStarted
		// view is visible, because child order in the pager need not follow page order.
		View getStarted = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.btnGetStartedCont);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.getStarted).getVisibility() == View.VISIBLE)
				getStarted = pager.getChildAt(i).findViewById(R.id.btnGetStartedCont);
		getStarted.performClick();
		return intro;
	}

	@Test
	public void getStartedOnTheLastPageOpensRegistrationOnFirstLaunch() {
		IntroPagerActivity intro = tapThrough();
		assertTrue(CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("intro_done", false));
		assertTrue(intro.isFinishing());
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void getStartedOnlyClosesTheIntroOnceRegistered() {
		// Set before the intro is built, so get started sees a user who is already registered.
		CustomSaltEncryptedPreferenceHelper.putBoolean("isFirstTimeLaunch", false);
		IntroPagerActivity intro = tapThrough();
		assertTrue(intro.isFinishing());
		// Finishing with no started activity returns the user to whatever screen lies below.
		assertNull(shadowOf(intro).getNextStartedActivity());
	}
}
