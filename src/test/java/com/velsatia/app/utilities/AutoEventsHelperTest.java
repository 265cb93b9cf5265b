/*
 * Tests how auto events are fetched from api/auto_init, stored and handled, and how
 * MyLifecycleHandler reacts when screens start and stop. setUp resets the static flags and
 * counters of AutoEventsHelper and MyLifecycleHandler, clears the auto-init stamp, and empties
 * JobIntentService's enqueuer cache and the JobScheduler. Work handed to JobIntentService is
 * observed through the scheduler's pending jobs, and server answers are observed through
 * preference keys polled with Servers.waitFor. STAMP holds seconds since the epoch, and EVENTS
 * holds each event as a JSON string with a type and data.
 */
package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import com.velsatia.app.Servers;
import com.velsatia.app.activities.BaseActivity;
import com.velsatia.app.address_book.AddressBookSyncIntentService;
import com.velsatia.app.auto_complete.keyword.KeywordAutoCompleteDataSyncIntentService;
import com.velsatia.app.personalize.PersonalizationIntentService;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.prefetch.IntentServicePrefetch;
import com.velsatia.app.xmpp.Chat;
import com.velsatia.app.xmpp.SWXmppService;
import com.velsatia.app.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Auto events from api/auto_init, and the foreground and background work of MyLifecycleHandler that asks for them. */
@RunWith(RobolectricTestRunner.class)
public class AutoEventsHelperTest {
	/**
	 * Seconds, compared against System.currentTimeMillis() / 1000.
	 */
	static final String STAMP = "mStrPrefKeyLongAutoInitTimeStamp";
	/**
	 * A string set with one JSON event per entry; handled events are removed from it.
	 */
	static final String EVENTS = "mStrPrefKeyStrSetAutoEventsToBeHandled";
	private SharedPreferences prefs;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	/** The app keeps these in static fields: start as a new process would, with empty job queues. */
	@Before
	public void setUp() {
		Servers.setUp();
		// Without this reset, a request left in progress or queued events from an earlier test
		// would change what requestAutoEvents does.
		ReflectionHelpers.setStaticField(AutoEventsHelper.class, "inProgress", false);
		ReflectionHelpers.setStaticField(AutoEventsHelper.class, "pendingEvents", null);
		// Start and stop counts of screens; both must begin at zero for the foreground and
		// background test to count one visit.
		ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "started", 0);
		ReflectionHelpers.setStaticField(MyLifecycleHandler.class, "stopped", 0);
		AppConstants.categoriesLoaded = false;
		CustomSaltEncryptedPreferenceHelper.remove(STAMP);
		prefs = CustomSaltEncryptedPreferenceHelper.getPref();
		// JobIntentService keeps the JobScheduler of the first context it saw
		((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
		// cancelAll removes jobs left from earlier tests, so pendingJobs lists only this test's
		// work.
		scheduler().cancelAll();
	}


	static JobScheduler scheduler() {
		return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/** The services given work (JobIntentService.enqueueWork). */
	static List<String> pendingJobs() {
		// One entry per pending job, so a service can appear more than once.
		List<String> services = new ArrayList<>();
		for (JobInfo job : scheduler().getAllPendingJobs())
			services.add(job.getService().getClassName());
		return services;
	}

	@Test
	public void serverEventsAreStoredAndTheKeywordSyncEnqueued() throws Exception {
		AutoEventsHelper.requestAutoEvents();
		Servers.waitFor(() -> prefs.getLong(STAMP, -1) > 0);
		// The stored stamp must lie within 60 seconds of the current time in seconds.
		assertEquals(System.currentTimeMillis() / 1000, prefs.getLong(STAMP, -1), 60);
		boolean stored = false;
		// If the set is absent, the empty default is used; stored becomes true if any entry has
		// type UPDATE_KEYWORDS.
		for (String event : prefs.getStringSet(EVENTS, new HashSet<String>()))
			stored |= new JSONObject(event).getString("type").equals("UPDATE_KEYWORDS");
		assertTrue(stored);
		assertTrue(pendingJobs().contains(KeywordAutoCompleteDataSyncIntentService.class.getName()));
	}

	@Test
	public void theServerIsAskedAgainOnlyAfterThirtyMinutes() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// A request 29 minutes ago is still inside the 30-minute window.
		CustomSaltEncryptedPreferenceHelper.putLong(STAMP, now - 29 * 60);
		AutoEventsHelper.requestAutoEvents();
		// Idles the main looper every 20 ms for a second, so a request would have had time to
		// store a new stamp; the unchanged stamp shows none was made.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(now - 29 * 60, prefs.getLong(STAMP, -1));

		// Thirty-one minutes is past the window, so the stamp must move to the current time or
		// later.
		CustomSaltEncryptedPreferenceHelper.putLong(STAMP, now - 31 * 60);
		AutoEventsHelper.requestAutoEvents();
		Servers.waitFor(() -> prefs.getLong(STAMP, -1) >= now);
	}

	@Test
	public void storedEventsAreHandledInTheirPassAndRemoved() throws Exception {
		String review = "{\"type\":\"BUY_REVIEW_FEED_PREFS\",\"data\":{\"showReviewFeed\":true,\"timeSpanInMills\":86400000,"
				+ "\"hideOnReview\":true,\"hideOnDelete\":false,\"showNotification\":true}}";
		String name = "{\"type\":\"UPDATE_USERNAME\",\"data\":{\"username\":\"asha_k\"}}";
		String update = "{\"type\":\"UPDATE_APP\",\"data\":{\"msg\":\"New version\"}}";
		CustomSaltEncryptedPreferenceHelper.putStringSet(EVENTS, new HashSet<>(Arrays.asList(review, name, update)));

		// Given the application rather than an activity, so only events that need no screen are
		// handled.
		BaseActivity.handleAutoEvents(RuntimeEnvironment.getApplication());
		// Two of the three events are handled and removed.
		Servers.waitFor(() -> prefs.getStringSet(EVENTS, null).size() == 1);
		// the update dialog needs an activity: it waits for the UI pass
		assertEquals(new HashSet<>(Arrays.asList(update)), prefs.getStringSet(EVENTS, null));
		// Each data field lands in its own key: showReviewFeed, timeSpanInMills, hideOnReview,
		// hideOnDelete and showNotification, in that order.
		assertTrue(prefs.getBoolean("mStrPrefKeyBoolShowReviewFeed", false));
		assertEquals(86400000L, prefs.getLong("mStrPrefKeyLongShowReviewFeedForNMillisecondsAgo", 0));
		assertTrue(prefs.getBoolean("mStrPrefKeyBoolHideReviewFeedOnReview", false));
		assertFalse(prefs.getBoolean("mStrPrefKeyBoolHideReviewFeedOnDelete", true));
		assertTrue(prefs.getBoolean("mStrPrefKeyBoolShowReviewFeedNotification", false));
		assertEquals("asha_k", prefs.getString("mStrPrefKeyStrGeneratedUserName", null));
	}

	@Test
	public void foregroundWorkRunsOnceAndBackgroundWorkWhenEveryScreenStopped() throws Exception {
		// The connection is registered and then taken offline, so coming online below can only
		// come from the first screen starting.
		Chat.registerAndConnect();
		XMPPManager.getInstance().goOffline();
		Application app = RuntimeEnvironment.getApplication();
		// Earlier started services are cleared, so the next one found comes from the lifecycle
		// handler.
		shadowOf(app).clearStartedServices();
		// The refresh time is removed, so a non-zero value proves the feed was refreshed during
		// this visit.
		CustomSaltEncryptedPreferenceHelper.remove("mStrPrefKeyLongLastFeedRefreshTime");

		// A plain Activity is enough, since the handler reacts to any activity of the application.
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		assertTrue(XMPPManager.getmBoolIsOnline());
		Intent xmpp = shadowOf(app).getNextStartedService();
		assertEquals(SWXmppService.class.getName(), xmpp.getComponent().getClassName());
		assertEquals("com.velsatia.app.action.CONNECT", xmpp.getAction());
		assertTrue(pendingJobs().contains(AddressBookSyncIntentService.class.getName()));
		// auto events asked for and the feed refreshed from the server
		Servers.waitFor(() -> prefs.getLong(STAMP, -1) > 0 && prefs.getLong("mStrPrefKeyLongLastFeedRefreshTime", 0) > 0);

		// a second screen of the same visit does not run it again
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		// No service is started for the second screen: the foreground work runs only when the
		// count of started screens rises from zero.
		assertNull(shadowOf(app).getNextStartedService());
		first.pause().stop();
		// One screen is still started, so the app stays online and no background work is queued.
		assertTrue(XMPPManager.getmBoolIsOnline());
		assertFalse(pendingJobs().contains(PersonalizationIntentService.class.getName()));

		second.pause().stop();
		// The last screen stopping takes the app offline and queues personalization and prefetch
		// work.
		assertFalse(XMPPManager.getmBoolIsOnline());
		assertTrue(pendingJobs().containsAll(Arrays.asList(PersonalizationIntentService.class.getName(),
				IntentServicePrefetch.class.getName())));
		// coming back runs the foreground work again
		second.start();
		// Starting again from zero started screens brings the app back online and starts the
		// service once more.
		assertTrue(XMPPManager.getmBoolIsOnline());
		assertEquals(SWXmppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
