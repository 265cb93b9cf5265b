/*
 * Tests the review reminder for buys. Recording a buy sets an alarm for BuysAlarmReceiver at the
 * buy's stored time plus a week. Firing that alarm queues a BuysNotificationService job, which
 * writes a review row into the feed and may post a notification. Setup turns the review feed on
 * and watches job id 1002, so the tests can run queued work by hand. Helpers find the receiver's
 * alarm and the feed row whose id is REVIEW_NOTIFICATION_ followed by the product id.
 */
package com.velsatia.app.mothership.buys.notifications;

import static com.velsatia.app.Servers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.velsatia.app.R;
import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.mothership.ActivityMotherShip;
import com.velsatia.app.mothership.Shop;
import com.velsatia.app.mothership.feed.FeedModel;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.api.Jobs;
import com.velsatia.app.xmpp.SWXmppDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReviewReminderTest extends Shop {
	/**
	 * Pending jobs of the buys notification service, watched under id 1002 before each test and
	 * run explicitly by the tests.
	 */
	Jobs jobs;

	@Before
	public void reviewFeedOn() throws Exception {
		CustomSaltEncryptedPreferenceHelper.putBoolean("mStrPrefKeyBoolShowReviewFeed", true);
		jobs = Jobs.watch(BuysNotificationService.class, 1002);
	}

	static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Scans every scheduled alarm for the one whose pending intent targets BuysAlarmReceiver.
	 * Alarms without a pending intent are skipped, and null means no such alarm is set yet.
	 */
	static ShadowAlarmManager.ScheduledAlarm reviewAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
			if (alarm.operation != null && BuysAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		return null;
	}

	static FeedModel reviewRow(String pid) {
		// Selects the review row by its feedid. executeSingle yields null when no such row exists.
		return new Select().from(FeedModel.class).where("feedid = ?", "REVIEW_NOTIFICATION_" + pid).executeSingle();
	}

	/** Buys the product, checks the alarm set a week later, lets the week pass and the alarm fire. */
	void buyAndFireTheAlarmAWeekLater(String pid) throws Exception {
		SWXmppDB.recordBuy(product(pid));
		// Also checks the alarm's product id, so that a second buy does not accept the alarm left
		// over from the first one.
		waitFor(() -> reviewAlarm() != null && pid.equals(shadowOf(reviewAlarm().operation).getSavedIntent().getStringExtra(BuysNotificationService.EXTRA_PID)));
		ModelBuyNowDetails buy = new Select().from(ModelBuyNowDetails.class).where("buynow_product_id = ?", pid).executeSingle();
		// The first three factors give 604800 as an int, and the long 1000L makes the product
		// 604,800,000 ms without int overflow.
		long week = 7 * 24 * 3600 * 1000L;
		// The alarm must fire exactly one week after the buy's stored time.
		assertEquals(buy.getmLongUpdatedOn() + week, reviewAlarm().triggerAtTime);
		// Moves the stored buy time back a week and a second, so the buy is already past its week
		// when the alarm fires, even though the test clock has not advanced.
		buy.setmLongUpdatedOn(buy.getmLongUpdatedOn() - week - 1000);
		buy.save();
		shadowOf(alarms()).fireAlarm(reviewAlarm());
		// Firing the alarm only leads to a pending job; runAll then executes it.
		waitFor(() -> !jobs.pending().isEmpty());
		jobs.runAll();
	}

	@Test
	public void aBuysAlarmWritesTheReviewFeedAndNotifiesAtMostOnceADay() throws Exception {
		// Turns on notifications for review rows, in addition to the review feed enabled in setup.
		CustomSaltEncryptedPreferenceHelper.putBoolean("mStrPrefKeyBoolShowReviewFeedNotification", true);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		buyAndFireTheAlarmAWeekLater("1003");
		assertEquals("review", reviewRow("1003").getType());
		assertEquals(1, shadowOf(notifications).size());
		buyAndFireTheAlarmAWeekLater("1014");
		assertNotNull(reviewRow("1014"));
		// The second buy still gets its feed row, but the notification count stays at 1, as the
		// test name's once-a-day limit requires.
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void ratingTheFeedsReviewRowStoresTheReviewAndHidesTheRowWhenTheFeedIsLeft() throws Exception {
		CustomSaltEncryptedPreferenceHelper.putBoolean("mStrPrefKeyBoolHideReviewFeedOnReview", true);
		buyAndFireTheAlarmAWeekLater("1003");
		// Opens the feed as a notification would, with the review row's feed id as data, data type
		// 14 and source 5.
		feedScreen = open(ActivityMotherShip.PAGE.FEED, "", "REVIEW_NOTIFICATION_1003", 14, 5);
		RecyclerView list = grid(feedScreen.get());
		// Waits until the feed has more than two items and position 1 has view type 5, the row
		// whose good-review button is tapped next.
		waitFor(() -> list.getAdapter().getItemCount() > 2 && list.getAdapter().getItemViewType(1) == 5);
		row(list, 1).itemView.findViewById(R.id.textViewBuyReviewGood).performClick();
		// A good rating stores review 1 on the buy and also buy_review_val 1 in the feed row's
		// data.
		waitFor(() -> SWXmppDB.getBuyNowDetails(0, 1).get(0).getIntBuyReview() == 1
				&& reviewRow("1003").getData().optInt("buy_review_val") == 1);
		// With hide-on-review enabled at the start, the row's show value is expected to become "0"
		// once the feed is paused and stopped.
		feedScreen.pause().stop();
		waitFor(() -> "0".equals(reviewRow("1003").getShow()));
	}
}
