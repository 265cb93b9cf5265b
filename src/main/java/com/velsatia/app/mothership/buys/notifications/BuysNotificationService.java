/*
 * Schedules and handles a one-time reminder asking the user to review a purchased product.
 * scheduleReviewAlarm sets a wake-up alarm aimed at BuysAlarmReceiver, which enqueues the product
 * id back here as job work, and onHandleWork then runs showReviewFeed. That method checks
 * preference flags, today's review feed rows and the stored purchase record, and may save a review
 * FeedModel and post a notification. The delay, the flags and the last-notification time all come
 * from CustomSaltEncryptedPreferenceHelper, so the alarm and the eligibility check share the same
 * wait value.
 */
package com.velsatia.app.mothership.buys.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.JobIntentService;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.feed.FeedModel;
import com.velsatia.app.utilities.GAUtils.GACustomVariables;
import com.velsatia.app.utilities.GAUtils.GATracker;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.Utils;
import com.velsatia.app.utilities.notification.GcmIntentService;
import com.velsatia.app.xmpp.SWXmppDB;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BuysNotificationService extends JobIntentService {
    /**
     * Action and extra key shared with BuysAlarmReceiver, which builds the intent that
     * onHandleWork checks.
     */
    protected static final String ACTION_CREATE_NOTIFICATION = "com.velsatia.app.mothership.buys.notifications.action.CREATE_NOTIFICATION";
    protected static final String EXTRA_PID = "com.velsatia.app.mothership.buys.notifications.extra.PID";

    /**
     * JobIntentService ties job id 1002 to this service, so every enqueue for this class must use
     * the same id.
     */
    static void dispatchCreateNotification(Context context, Intent intent) {
        enqueueWork(context, BuysNotificationService.class, 1002, intent);
    }

    /**
     * A null or empty pid schedules nothing. Request code 1 with FLAG_UPDATE_CURRENT yields one
     * PendingIntent for equal intents, so a new call replaces the pending alarm and its pid
     * instead of adding a second alarm.
     */
    public static void scheduleReviewAlarm(Context context, String pid, long seconds) {
        if (pid == null || pid.isEmpty()) return;
        Intent alarmIntent = new Intent(context, BuysAlarmReceiver.class);
        alarmIntent.putExtra(EXTRA_PID, pid);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The delay defaults to 7*24*60*60*1000 = 604,800,000 ms, or seven days. RTC_WAKEUP reads
        // the trigger seconds + wait as wall-clock milliseconds.
        long wait = CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongShowReviewFeedForNMillisecondsAgo", 7 * 24 * 60 * 60 * 1000);
        // From Android M on, setExactAndAllowWhileIdle lets the alarm fire on time during Doze.
        // Older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, seconds + wait, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, seconds + wait, pendingIntent);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        HomerLogger.a("BuysNotification", "ALARM RECEIVED");

        String action = intent.getAction();
        if (ACTION_CREATE_NOTIFICATION.equals(action)) {
            String pid = intent.getStringExtra(EXTRA_PID);
            showReviewFeed(pid);
        }

        // Runs for every work item, whatever its action and whether or not a feed was made.
        SWXmppDB.notifyPendingReview();

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        BuysAlarmReceiver.completeWakefulIntent(intent);
    }

    private void showReviewFeed(String pid) {
        // Nothing happens unless the review-feed flag is on (it defaults to false) and a pid is
        // given.
        boolean showPendingReview = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShowReviewFeed", false);
        if(!showPendingReview){
            return;
        }

        if(pid == null || pid.isEmpty()){
            return;
        }

        // Builds today's local day window in epoch seconds, from midnight to the next midnight.
        // For example, a midnight of 1,700,000,000 gives 1,700,000,000 to 1,700,086,400 on a
        // 24-hour day, and both ends are inclusive under between.
        GregorianCalendar calendarDateFrom = new GregorianCalendar();
        calendarDateFrom.set(GregorianCalendar.HOUR_OF_DAY, 0);
        calendarDateFrom.set(GregorianCalendar.MINUTE, 0);
        calendarDateFrom.set(GregorianCalendar.SECOND, 0);
        calendarDateFrom.set(GregorianCalendar.MILLISECOND, 0);
        long timestamp1 = calendarDateFrom.getTimeInMillis()/1000;
        calendarDateFrom.add(GregorianCalendar.DATE, 1);
        long timestamp2 = calendarDateFrom.getTimeInMillis()/1000;
        String query = "type = \"review\" and time between " + timestamp1 + " and " + timestamp2;
        List<FeedModel> list = new Select("data").from(FeedModel.class).where(query).execute();

        // Collects the store names of review feeds already made today. A row whose pinfo cannot be
        // parsed is skipped.
        Set<String> storeNames = new HashSet<String>();
        if (list != null) {
            for(FeedModel feedModel : list){
                try {
                    ProductDetailModel productDetailModel = new ProductDetailModel(feedModel.getData().getJSONObject("pinfo"));
                    storeNames.add(productDetailModel.getStoreName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        ModelBuyNowDetails productInfo = new Select()
                .from(ModelBuyNowDetails.class)
                .where("buynow_product_id = ?", pid)
                .executeSingle();


        long wait = CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongShowReviewFeedForNMillisecondsAgo", 7 * 24 * 60 * 60 * 1000);
        // Stops when no purchase row matches pid, when fewer than wait ms have passed since its
        // update time, when today already has a review for the same store, or when its review
        // state is 1, 2 or 3. For example, a row updated at T with the default wait passes only
        // from T + 604,800,000 on.
        if (productInfo == null || productInfo.getmLongUpdatedOn() + wait > System.currentTimeMillis() || storeNames.contains(productInfo.getmMProdcutDetails().getStoreName()) ||
                productInfo.getIntBuyReview() == 1 ||
                productInfo.getIntBuyReview() == 2 ||
                productInfo.getIntBuyReview() == 3) {
            return;
        }

        GACustomVariables gaCustomVariables = new GACustomVariables();
        Utils.fillAnalyticsVariables(gaCustomVariables, "");
        boolean wasNotificationShownToday = BuysNotificationService.wasNotificationShownToday();

        FeedModel reviewFeed = createReviewFeedModel(productInfo);
        if(reviewFeed != null) {
            GATracker.logCustomAnswersEvent("DEV", "BUY_REVIEW_FEED_CREATED", gaCustomVariables);
        }

        // A notification follows only a newly saved feed, with the notification flag on and none
        // shown yet on this local day. The stored timestamp then blocks further notifications
        // until the next midnight.
        if (reviewFeed != null && CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShowReviewFeedNotification", false) && !wasNotificationShownToday) {
            GATracker.logCustomAnswersEvent("DEV", "BUY_REVIEW_NOTIFICATION_CREATED", gaCustomVariables);

            GcmIntentService.notifyPriceDrop(this, reviewFeed.getFeedId(), reviewFeed.getMessage(), true);
            CustomSaltEncryptedPreferenceHelper.putLong("mStrPrefKeyLongLastShownReviewFeedNotificationTimestamp", System.currentTimeMillis());
        }
    }

    /**
     * Truncates both now and the last-shown time to local midnight and compares them, so any two
     * times on the same calendar day match. The default of -1 means no notification has been
     * shown.
     */
    private static boolean wasNotificationShownToday(){
        boolean wasNotificationShownToday = false;
        long lastShownTimestamp = CustomSaltEncryptedPreferenceHelper.getPref().getLong("mStrPrefKeyLongLastShownReviewFeedNotificationTimestamp", -1);
        if(lastShownTimestamp != -1){
            GregorianCalendar now = new GregorianCalendar();
            now.set(GregorianCalendar.HOUR_OF_DAY, 0);
            now.set(GregorianCalendar.MINUTE, 0);
            now.set(GregorianCalendar.SECOND, 0);
            now.set(GregorianCalendar.MILLISECOND, 0);

            GregorianCalendar lastShown = new GregorianCalendar();
            lastShown.setTimeInMillis(lastShownTimestamp);
            lastShown.set(GregorianCalendar.HOUR_OF_DAY, 0);
            lastShown.set(GregorianCalendar.MINUTE, 0);
            lastShown.set(GregorianCalendar.SECOND, 0);
            lastShown.set(GregorianCalendar.MILLISECOND, 0);

            if(now.getTimeInMillis() == lastShown.getTimeInMillis())
                wasNotificationShownToday = true;
        }
        return wasNotificationShownToday;
    }

    /**
     * Returns the saved feed only when no FeedTable row has the id REVIEW_NOTIFICATION_ plus the
     * product id. It returns null when such a row exists, when the count query fails (totalRows
     * stays -1), or when the product JSON cannot be built.
     */
    private FeedModel createReviewFeedModel(ModelBuyNowDetails productInfo) {
        FeedModel result = null;
        try {
            String feedId = "REVIEW_NOTIFICATION_" + productInfo.getmStrProductId();

            // Check if feed with such id exists
            int totalRows = -1;
            Cursor cursor = null;
            try {
                cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) as total FROM FeedTable WHERE feedid = ?", new String[]{feedId});
                cursor.moveToFirst();
                totalRows = cursor.getInt(cursor.getColumnIndex("total"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (totalRows == 0) {
                JSONObject data = new JSONObject();
                data.put("pinfo", new JSONObject(productInfo.getmMProdcutDetails().toJson()));

                FeedModel feed = new FeedModel();
                feed.setShow("1");
                feed.setFeedId(feedId);
                // Stored in seconds, the same unit as the day window bounds in showReviewFeed.
                feed.setTimestamp(System.currentTimeMillis() / 1000);
                feed.setMessage("You shopped from " + productInfo.getmMProdcutDetails().getStoreName());
                feed.setUfID("0");
                feed.setPastMessage(null);
                feed.setType("review");
                feed.setLayout(null);
                feed.setData(data);
                feed.save();

                result = feed;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
