/*
 * Builds AboutActivity against the loopback servers and checks two things. Its WebView must load
 * the about page bundled in assets. Its WebViewClient must take over mail and web links and start
 * an activity for each, rather than load them in the view.
 */
package com.velsatia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.velsatia.app.R;
import com.velsatia.app.Servers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Before
	public void setUp() {
		Servers.setUp();
	}

	@Test
	public void showsTheBundledAboutPageAndHandsLinksToOtherApps() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView web = (WebView) about.findViewById(R.id.webView);
		assertEquals("file:///android_asset/AboutUs/about_mobileapp.html", shadowOf(web).getLastLoadedUrl());
		// Reading the first byte shows the asset exists and is not empty, since read() returns -1
		// at the end of the stream.
		assertTrue(RuntimeEnvironment.getApplication().getAssets().open("AboutUs/about_mobileapp.html").read() > 0);

		// A true return means the client handled the link itself. The intent it started is then
		// taken from the activity's shadow.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.com"));
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.shop.example/terms"));
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.shop.example/terms", view.getDataString());
	}
}
