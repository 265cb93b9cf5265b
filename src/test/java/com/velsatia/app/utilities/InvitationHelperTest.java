/*
 * Checks, under Robolectric, what InvitationHelper, CartHelper and EarningsHelper start when the
 * app shares or opens a page. Each test calls a static helper on a set-up ActivityBrowsable and
 * reads the intent it launched from the shadow activity. setUp registers fake apps in the shadow
 * package manager and names a default SMS app in secure settings before the activity is built, so
 * the helpers find those apps when they query. Servers is started once per class and reset before
 * each test. The product share test polls it until a share starts, because the image it shares
 * comes from the backend Servers serves.
 */
package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;

import com.velsatia.app.Servers;
import com.velsatia.app.activities.ActivityBrowsable;
import com.velsatia.app.models.ProductDetailModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** What the app hands to other apps: invitations and shares (InvitationHelper), the cart and earnings pages (CartHelper, EarningsHelper). */
@RunWith(RobolectricTestRunner.class)
public class InvitationHelperTest {
	/**
	 * Expected invitation body. The SMS target gets it after the contact name and a comma, while
	 * WhatsApp gets it unchanged.
	 */
	private static final String INVITE = "Get Example Shop. I need some ideas from you for my shopping. http://short.example/i?";
	private ActivityBrowsable activity;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	/**
	 * Registers a fake activity named pkg + ".Main" with the given label and intent filter.
	 * Because addActivityIfNotPresent reuses an existing component, a second call for the same
	 * package only adds the filter, as the messaging package does with its send and launcher
	 * filters.
	 */
	private static void app(String pkg, String label, IntentFilter filter) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(c).nonLocalizedLabel = label;
		pm.addIntentFilterForActivity(c, filter);
	}

	/** WhatsApp, the default SMS app and a notes app take shared text; a browser that is not Chrome; no Custom Tabs. */
	@Before
	public void setUp() throws Exception {
		Servers.setUp();
		// The helper keeps the SMS app's package in a static field that outlives a test. Nulling
		// it keeps a value left by an earlier test out of this one.
		InvitationHelper.smsPackageName = null;
		for (String[] a : new String[][] {{"com.whatsapp", "WhatsApp"}, {"com.android.messaging", "Messages"}, {"org.example.notes", "Notes"}})
			app(a[0], a[1], new IntentFilter(Intent.ACTION_SEND, "text/plain"));
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Same component as the send filter above, so the default SMS app also has a launcher
		// entry.
		app("com.android.messaging", "Messages", launcher);
		// Names the messaging package in the secure setting the platform reads for the default SMS
		// app.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "sms_default_application", "com.android.messaging");
		IntentFilter browse = new IntentFilter(Intent.ACTION_VIEW);
		browse.addCategory(Intent.CATEGORY_DEFAULT);
		browse.addDataScheme("https");
		// This browser answers https VIEW intents. No Chrome package and no Custom Tabs service
		// exist, so the cart test expects a plain VIEW with no package.
		app("org.example.browser", "Browser", browse);
		// The activity is built after the fake apps exist, so anything it queries at creation sees
		// them.
		activity = Robolectric.buildActivity(ActivityBrowsable.class).setup().get();
	}


	/** The chooser's targets by package. */
	private static Map<String, Intent> targets(Intent chooser) {
		// The chooser carries one target in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS, so
		// the map keys are the packages of the offered apps. A second intent for the same package
		// would overwrite the first.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Map<String, Intent> targets = new HashMap<>();
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		targets.put(first.getPackage(), first);
		for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
			targets.put(((Intent) p).getPackage(), (Intent) p);
		return targets;
	}

	@Test
	public void smsInviteOffersWhatsAppAndTheSmsAppWithTheInvitation() {
		InvitationHelper.shareBySms(activity, "919800000002", "Asha", null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Invite Asha", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Map<String, Intent> targets = targets(chooser);
		// The notes app also takes text/plain but is not offered: only WhatsApp and the default
		// SMS app appear.
		assertEquals(new HashSet<>(Arrays.asList("com.whatsapp", "com.android.messaging")), targets.keySet());
		assertEquals("Asha, " + INVITE, targets.get("com.android.messaging").getStringExtra(Intent.EXTRA_TEXT));
		Intent whatsApp = targets.get("com.whatsapp");
		assertEquals(INVITE, whatsApp.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("text/plain", whatsApp.getType());
		// The contact's number travels as EXTRA_PHONE_NUMBER, and the component is set explicitly
		// to the activity registered in setUp.
		assertEquals("919800000002", whatsApp.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.Main"), whatsApp.getComponent());

		// without a default SMS app the invitation still opens the share sheet
		InvitationHelper.smsPackageName = null;
		// With both the cached package and the setting cleared, shareText must still start a
		// chooser.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "sms_default_application", null);
		InvitationHelper.shareText(activity);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void mailGoesToGmailWhenInstalledElseToAnyMailApp() {
		InvitationHelper.shareByEmail(activity, "Feedback");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// Without Gmail, the mail is an ACTION_SENDTO with a mailto URI and no component, so any
		// mail app can take it.
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:contact@exampleshop.example", mail.getDataString());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		PackageInfo gmail = new PackageInfo();
		gmail.packageName = "com.google.android.gm";
		// Installing only a PackageInfo is enough for the helper to pick Gmail. It then sets
		// Gmail's compose component and keeps the same mailto data, and a null subject is
		// accepted.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gmail);
		InvitationHelper.shareByEmail(activity, null);
		mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"), mail.getComponent());
		assertEquals("mailto:contact@exampleshop.example", mail.getDataString());
	}

	@Test
	public void productGoesToWhatsAppAsImageWithTextAndMissingAppsOpenTheStore() throws Exception {
		ProductDetailModel product = new ProductDetailModel();
		product.setLargeImg(Servers.backend.getBaseUrl() + "img/p42.png?w=600&h=800");
		product.setMediumImg(Servers.backend.getBaseUrl() + "img/p42.png?w=300&h=400");
		InvitationHelper.shareToWhatsApp(activity, product, "Look at this");
		// The share starts only after the helper has the image from the backend, so the test polls
		// until an activity start appears.
		Servers.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("image/png", share.getType());
		assertEquals("Look at this", share.getStringExtra(Intent.EXTRA_TEXT));
		// The image goes out as a content URI under the app's own provider authority.
		assertEquals("com.velsatia.app.provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

		InvitationHelper.shareToMessenger(activity, product, "Look at this");
		// The Messenger package is not installed, so sharing to it opens the store page for that
		// package instead.
		assertEquals("market://details?id=com.facebook.orca", shadowOf(activity).getNextStartedActivity().getDataString());
		InvitationHelper.dialPhone(activity, "+919800000002@xmpp2.messaging.example");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number keeps its plus sign, and everything from the @ onward is dropped before the
		// tel: URI is built.
		assertEquals("tel:+919800000002", dial.getDataString());
	}

	@Test
	public void cartAndEarningsPagesOpenInAnyBrowserWithoutChrome() {
		// checkActivities(true) makes startActivity throw when no registered activity resolves the
		// intent, so the page intents must match the fake browser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ProductDetailModel product = new ProductDetailModel();
		product.setProductId("42");
		product.setPrice("1299");
		// Earnings are derived from the price set above. The page URL is expected to carry 195 for
		// a price of 1299.
		product.calculateEarnings();
		CartHelper.openProductInBrowser(activity, product, "http://www.exampleshop.example/bags/42-tote");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// No package is set because Chrome is absent, so any browser that resolves the intent can
		// open the page.
		assertNull(view.getPackage());
		Uri page = view.getData();
		// The query is cleared to compare only the page address, and the parameters are checked
		// one by one below.
		assertEquals("https://www.shop.example/app_cart_page", page.buildUpon().clearQuery().build().toString());
		assertEquals("42", page.getQueryParameter("pid"));
		assertEquals("195", page.getQueryParameter("earnings"));
		assertEquals("http://www.exampleshop.example/bags/42-tote", page.getQueryParameter("srcUrl"));
		assertEquals("android", page.getQueryParameter("device_platform"));

		// The earnings page takes the same route: a VIEW with no package.
		EarningsHelper.openEarnings(activity);
		view = shadowOf(activity).getNextStartedActivity();
		assertNull(view.getPackage());
		assertEquals("https://www.shop.example/app_earnings_page", view.getData().buildUpon().clearQuery().build().toString());
	}
}
