/*
 * Static helpers over the ActiveAndroid tables behind chat, picks and buys: they look up, page,
 * count and update messages, chat threads, categories, known contacts, recent chat users,
 * products, buy records and feed items. Most calls run their query on the caller's thread, but
 * updateBuyReview, hideReviewFeeds and deleteArchiveThread hand their work to AsyncTask's thread
 * pool and return at once. The buy path runs recordBuy to recordBuyReview to updateBuyReview. That
 * may then schedule a review reminder through notifyPendingReview or hide a review feed item, each
 * gated by a boolean flag in the encrypted preferences. setMessageDelivered, markMessageSent and
 * updateUnreadCount read, change and save a whole row, and they are synchronized on the class so
 * that concurrent updates to one row do not overwrite each other.
 */
package com.velsatia.app.xmpp;

import android.database.Cursor;
import android.os.AsyncTask;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.CategoryModel;
import com.velsatia.app.models.ChatListModel;
import com.velsatia.app.models.ChatUserModel;
import com.velsatia.app.models.KnownContact;
import com.velsatia.app.models.MessageDetailModel;
import com.velsatia.app.models.ModelBuyNowDetails;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.mothership.buys.notifications.BuysNotificationService;
import com.velsatia.app.mothership.feed.FeedModel;
import com.velsatia.app.personalize.PersonalizationDB;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.utilities.TimeLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SWXmppDB {

    /**
     * Does nothing when no stored message has this messageId.
     * Synchronized with markMessageSent: each saves the whole row, and the server's ack and the
     * receipt can arrive together.
     */
    public static synchronized void setMessageDelivered(String msgId) {
        MessageDetailModel msg = new Select().from(MessageDetailModel.class)
                .where("messageId=?", msgId).executeSingle();
        if(msg!=null){
            msg.setDelivered(true);
            msg.save();
        }

    }

    /**
     * Marks the stored message as sent and does nothing for unknown ids. A message that carries a
     * product also logs a CHAT_SENT personalization event before the row is saved.
     */
    public static synchronized void markMessageSent(String msgId) {
        MessageDetailModel msg = new Select().from(MessageDetailModel.class)
                .where("messageId=?", msgId).executeSingle();
        if(msg!=null){
            msg.setSent(true);
            if(msg.getProduct()!=null){
                PersonalizationDB.logEvent(PersonalizationDB.LogEventType.CHAT_SENT, msg.getProduct(), "", 9, 9);
            }
            msg.save();
        }
    }

    /**
     * Returns the ten newest threads, which is the first page of getThreadsPage.
     */
    public static List<ChatListModel> getAllThreads() {
        return getThreadsPage(0, 10);
    }

    /**
     * Returns threads newest first by timestamp. Offset and length count rows, so offset 20 with
     * length 10 returns the 21st to 30th newest. There is no filter on the deleted flag here.
     */
    public static List<ChatListModel> getThreadsPage(int offset, int length) {
        return new Select()
        .from(ChatListModel.class)
        .orderBy("timestamp DESC")
        .limit(length)
        .offset(offset)
        .execute();
    }


    public static List<CategoryModel> getAllCategories() {
        return new Select().distinct().from(CategoryModel.class).execute();
    }

    /**
     * Counts the rows in CategoryTable with a raw query. The cursor is closed in finally even if
     * reading the count throws.
     */
    public static int getCategoriesCount() {
        Cursor cursor = null;
        int count = 0 ;
        try {
            String strQuery = "SELECT COUNT(*) as total FROM CategoryTable";
            cursor = ActiveAndroid.getDatabase().rawQuery(strQuery, null);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("total"));
        } finally {
            if(cursor!=null)
                cursor.close();
        }

        return count;
    }

    public static void deleteAllCategories() {
        new Delete().from(CategoryModel.class).execute();
    }

    /**
     * Returns every message whose thread_id matches, in whatever order the database gives, since
     * no ordering is set.
     */
    public static List<MessageDetailModel> getMessagesForThread(String threadID) {
        return new Select().from(MessageDetailModel.class)
               .where("thread_id =?", threadID)
               .execute();

    }

    /**
     * Returns null both when the thread has no row and when the query throws. The failure is sent
     * to Crashlytics under a fixed message but carries the original stack trace, so the report
     * points at the failing call.
     */
    public static ChatListModel getChatListForThread(String threadID) {
        ChatListModel chatListModel = null;

        try {
            chatListModel = new Select().from(ChatListModel.class)
                    .where("thread_id =?", threadID)
                    .executeSingle();
        } catch (Exception e) {
            Exception myException = new Exception("Error while fetching chatListModel");
            myException.setStackTrace(e.getStackTrace());
            Crashlytics.logException(myException);
        }

        return chatListModel;
    }

    /**
     * Looks up by the server product_id column, not the local row id; getProductDetailById does
     * that.
     */
    public static ProductDetailModel getProductDetail(String productID) {
        return new Select().from(ProductDetailModel.class)
               .where("product_id =?", productID)
               .executeSingle();

    }

    /**
     * With shouldClear false each call adds one, so 2 becomes 3; with true the count is reset to
     * 0. It is synchronized so that two incoming messages on the same thread are both counted. A
     * thread with no row is ignored.
     */
    public static synchronized void updateUnreadCount(String threadId, boolean shouldClear) {

        ChatListModel chatListModel = new Select().from(ChatListModel.class)
                .where("thread_id = ?", threadId).executeSingle();

        if (chatListModel != null) {
            if (!shouldClear) {
                chatListModel.setUnreadCount(chatListModel.getUnreadCount() + 1);
            } else {
                chatListModel.setUnreadCount(0);
            }

            chatListModel.save();
        }
    }


    /**
     * Maps each contact by its jid. If two rows share a jid, the later one in the result replaces
     * the earlier. An empty table gives an empty map.
     */
    public static HashMap<String,KnownContact> getAllKnownContacts() {

        List<KnownContact> Users = new Select().from(KnownContact.class).execute();
        HashMap<String,KnownContact> knownContactHashMap = new HashMap<String, KnownContact>();

        if (Users != null) {
            for (KnownContact user : Users) {
                knownContactHashMap.put(user.getJid(), user);
            }
        }

        return knownContactHashMap;
    }

    /**
     * Sums unread counts over threads whose isDeleted is anything but 1. Threads flagged deleted
     * are therefore left out, and rows with a NULL flag are still included.
     */
    public static int getTotalUnreadCount() {
        Cursor cursor = null;
        int count = 0;

        try {
            String strQuery = "SELECT Sum(unreadCount) AS myCount FROM TableChatList WHERE isDeleted is not 1";
            cursor = ActiveAndroid.getDatabase().rawQuery(strQuery, null);

            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("myCount"));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return count;
    }



    /**
     * Builds and saves an outgoing message stamped with the current time in milliseconds, stored
     * as a string. For a product message the payload is parsed as product JSON, the subject is
     * "Product Detail" and the visible text is the product name. If parsing yields null, the row
     * is still saved with no product and no text. Otherwise the payload itself is the text.
     */
    public static MessageDetailModel createMessage(String payload,
                                                    String otherParticipant, String threadId,
                                                    boolean productMessage, String msgId){

        String createdOn  =  String.valueOf(System.currentTimeMillis());

        String subject = productMessage ? "Product Detail" : null;

        MessageDetailModel msgDetails = new MessageDetailModel();
        msgDetails.setMessageId(msgId);
        msgDetails.setOtherParticipant(otherParticipant);
        msgDetails.setSubject(subject);
        msgDetails.setThreadId(threadId);
        msgDetails.setTimestamp(createdOn);
        msgDetails.setIncoming(false);

        if (productMessage) {
            ProductDetailModel prodDetailsModel = ProductDetailModel.fromJson(payload);
            if (prodDetailsModel != null) {
                msgDetails.setProduct(prodDetailsModel);
                msgDetails.setMessage(prodDetailsModel.getProductName());
            }
        } else {
            msgDetails.setMessage(payload);
        }

        msgDetails.save();
        return msgDetails;
    }

    /**
     * Finds the category that occurs most often among the pickLimit most recently updated user
     * picks. For example, picks in categories A, B, A count as A=2 and B=1, so A is returned. On a
     * tie, the first category met while iterating the HashMap wins, and that order is unspecified.
     * No picks gives null.
     */
    public static String getMostPickedCategoryId(int pickLimit) {
        String mostPickedCatId = null;
        List<ProductDetailModel> picks = new Select().from(ProductDetailModel.class)
                .where("is_user_picked = ?", true).orderBy("updated_on DESC").limit(pickLimit).execute();

        Map<String, Integer> pickCount = new HashMap<String, Integer>();
        if(picks != null) {
            for (ProductDetailModel pick : picks) {
                Integer count = pickCount.containsKey(pick.getCategoryId()) ? pickCount.get(pick.getCategoryId()) + 1 : 1;
                pickCount.put(pick.getCategoryId(), count);
            }
        }

        Map.Entry<String, Integer> max = null;
        for (Map.Entry<String, Integer> entry : pickCount.entrySet()) {
            if (max == null || entry.getValue() > max.getValue()) {
                max = entry;
            }
        }
        if (max != null) {
            mostPickedCatId = max.getKey();
        }

        return mostPickedCatId;
    }

    /**
     * The page value goes straight through as the row offset, so the caller passes a row count.
     * Page 10 with length 10 yields rows 11 to 20.
     */
    public static List<ProductDetailModel> getUserPickedProducts(int page, int length) {
        return new Select().from(ProductDetailModel.class)
                .where("is_user_picked = ?", true)
                .orderBy("updated_on DESC")
                .limit(length)
                .offset(page)
                .execute();
    }

    /**
     * Returns buy records newest first. As with picks, page is used as a row offset.
     */
    public static List<ModelBuyNowDetails> getBuyNowDetails(int page, int length) {
        return new Select().from(ModelBuyNowDetails.class)
                .orderBy("buynow_updated_on DESC")
                .limit(length)
                .offset(page)
                .execute();
    }

    /**
     * Deletes the buy record for this product. When the hide-on-delete flag is set, it also hides
     * the product's review feed item, whose id is "REVIEW_NOTIFICATION_" followed by the product
     * id.
     */
    public static void deleteBuyNowDetails(String productId) {
        new Delete().from(ModelBuyNowDetails.class)
        .where("buynow_product_id = ?", productId).execute();
        if(CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolHideReviewFeedOnDelete", false)){hideReviewFeed("REVIEW_NOTIFICATION_" + productId);}
    }

    /**
     * Records a buy with no review; review 0 means "none" throughout updateBuyReview.
     */
    public static void recordBuy(ProductDetailModel product) {
        recordBuyReview(product, 0);
    }

    public static void recordBuyReview(ProductDetailModel product, int review) {
        updateBuyReview(product, review, null);
    }

    /**
     * Runs on AsyncTask's thread pool, so the change lands after this method returns; a product
     * without a product id is ignored. If a buy record exists, a non-zero review is stored on it.
     * The review then goes into the given feed item's data as buy_review_val, or, with no feed id
     * and the hide-on-review flag set, the product's review feed item is hidden. Review 0 only
     * touches the record. With no record, one is created from the product, and the review value is
     * not stored in that case.
     */
    public static void updateBuyReview(final ProductDetailModel product, final int review, final String reviewFeedId) {
        if (product != null && product.getProductId() != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ModelBuyNowDetails buyDetail = new Select().from(ModelBuyNowDetails.class)
                            .where("buynow_product_id = ?", product.getProductId())
                            .executeSingle();
                    if (buyDetail != null) {
                        if (review != 0) {
                            buyDetail.setIntBuyReview(review);
                            buyDetail.save();
                            // with a feed id the review value is stored on that feed item
                            if (reviewFeedId != null) {
                                FeedModel feed = new Select().from(FeedModel.class)
                                        .where("feedid=?", reviewFeedId)
                                .executeSingle();
                                if (feed != null) {
                                    try {
                                        // JSONObject.put changes the feed's JSON in place and
                                        // returns the same object, so setData receives it back
                                        // before the save.
                                        feed.setData(feed.getData().put("buy_review_val", review));
                                        feed.save();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else if(CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolHideReviewFeedOnReview", false))
                            {
                                hideReviewFeed("REVIEW_NOTIFICATION_" + product.getProductId());
                            }
                        } else {
                            // no review given: refresh the existing buy
                            buyDetail.touch();
                            if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShowReviewFeed", false)) {
                                notifyPendingReview();
                            }
                        }
                    } else {
                        // The new buy record needs a saved product row. An unsaved product is
                        // replaced by the stored row with the same product_id, or is saved itself
                        // when none exists.
                        ProductDetailModel prod = product;
                        if (product.getId() == null) {
                            prod = getProductDetail(product.getProductId());
                            if (prod == null) {
                                prod = product;
                                prod.markUpdatedAndSave();
                            }
                        }
                        // If the product still has no row id, no buy record is made, but the
                        // reminder below may still be scheduled.
                        if (prod.getId() != null) {
                            buyDetail = new ModelBuyNowDetails();
                            buyDetail.updateFromProduct(prod);
                            buyDetail.save();
                        }
                        if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShowReviewFeed", false)) {
                            notifyPendingReview();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Schedules a review reminder for the oldest buy updated within the configured window whose
     * review is not 1, 2 or 3. The window defaults to 86400000 * 7 ms, which is seven days or
     * 604,800,000 ms and fits in an int. For example, at now = 1,000,000,000,000 the cutoff is
     * 999,395,200,000, so a buy updated at 999,400,000,000 qualifies. Only the product id and
     * update time are selected, and only those are read. No match means no alarm.
     */
    public static void notifyPendingReview() {
        long showReviewFeedForNMillisecondsAgo =   CustomSaltEncryptedPreferenceHelper.getPref().getLong(
                        "mStrPrefKeyLongShowReviewFeedForNMillisecondsAgo",
                        86400000 * 7);
        ModelBuyNowDetails buyDetail = (ModelBuyNowDetails) new Select("buynow_product_id",
                "buynow_updated_on")
                .from(ModelBuyNowDetails.class)
                .where("buynow_updated_on"
                        + " > " + (System.currentTimeMillis() -
                        showReviewFeedForNMillisecondsAgo)
                        + " and " + "buynow_review" + " not in (1,2,3)")
                .orderBy("buynow_updated_on" + " ASC")
                .executeSingle();

        if (buyDetail != null)
            BuysNotificationService.scheduleReviewAlarm(BaseApplication.getInstance().getApplicationContext()
                    , buyDetail.getmStrProductId(), buyDetail.getmLongUpdatedOn());
    }

    /**
     * Each string in the list is used as a feed id exactly as given. Nothing is hidden unless the
     * hide-on-review flag is set, and that flag is checked on the worker thread.
     */
    public static void hideReviewFeeds(final List<String> reviewFeedIds) {
        if (reviewFeedIds != null && !reviewFeedIds.isEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolHideReviewFeedOnReview", false)) {
                        for (String productId : reviewFeedIds) {
                            hideReviewFeed(productId);
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Hides the item rather than deleting it, by setting show to "0". Null or empty ids and
     * unknown feeds are skipped.
     */
    private static void hideReviewFeed(String reviewFeedId) {
        if (reviewFeedId != null && !reviewFeedId.isEmpty()) {
            FeedModel feed = new Select().from(FeedModel.class)
                    .where("feedid=?", reviewFeedId)
            .executeSingle();
            if (feed != null) {
                feed.setShow("0");
                feed.save();
            }
        }
    }


    /**
     * Counts rows flagged as user picks and not flagged deleted; a NULL isDeleted counts as not
     * deleted.
     */
    public static int getActivePicksCount() {
        Cursor cursor = null;
        int count = 0 ;
        try {
            String strQuery = "SELECT COUNT(*) as total FROM TableProductDetail WHERE isDeleted is not 1 and is_user_picked = 1";
            cursor = ActiveAndroid.getDatabase().rawQuery(strQuery, null);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("total"));
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Counts all buy records, with no deleted filter.
     */
    public static int getActiveBuysCount() {
        Cursor cursor = null;
        int count = 0 ;
        try {
            String strQuery = "SELECT COUNT(*) as total FROM TableBuyNowDetails";
            cursor = ActiveAndroid.getDatabase().rawQuery(strQuery,null);
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("total"));

        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
        return count;
    }

    public static void markThreadDelivered(String messageId) {
        // The thread row's subText holds the id of its last sent message until that is delivered.
        // After the update the row holds "delivered", so calling again with the same id finds
        // nothing.
        ChatListModel chatListModel = new Select().from(ChatListModel.class)
                .where("subText = ?", messageId).executeSingle();

        if (chatListModel != null) {
            chatListModel.setSubText("delivered");
            chatListModel.save();
        }
    }

    public static List<ChatUserModel> getRecentChatContacts() {
        return new Select().from(ChatUserModel.class).execute();
    }

    /**
     * Upserts by mobile number. An existing contact gets the new thread and timestamp; otherwise a
     * new row is created with them.
     */
    public static void saveRecentChatContact(String mobileNo, long timestamp, String threadId) {
        ChatUserModel chatUser = new Select().from(ChatUserModel.class)
                .where("mobile=?", mobileNo).executeSingle();
        if(chatUser == null) {
            chatUser = new ChatUserModel();
            chatUser.setMobile(mobileNo);
        }

        chatUser.setThreadID(threadId);
        chatUser.setTimestamp(timestamp);
        chatUser.save();
    }

    /**
     * Looks up by the local _id column, unlike getProductDetail.
     */
    public static ProductDetailModel getProductDetailById(int _id) {
        return new Select().from(ProductDetailModel.class)
               .where("_id=?", _id)
               .executeSingle();
    }

    public static MessageDetailModel getMessageById(String msdId) {
        return new Select().from(MessageDetailModel.class)
                .where("messageId =?", msdId)
                .executeSingle();

    }

    /**
     * Archives the thread instead of deleting it: the row's deleted flag is set on a worker
     * thread, which also keeps it out of getTotalUnreadCount. The end time is logged only when a
     * row was found.
     */
    public static void deleteArchiveThread(final String threadId) {
        final TimeLogger timeLogger = new TimeLogger("SWXmppDB:DeleteArchiveThread");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                timeLogger.logElapsed("Background Start Time");
                ChatListModel chatListModel = SWXmppDB.getChatListForThread(threadId);
                if (chatListModel != null) {
                    chatListModel.setDeleted(true);
                    chatListModel.save();
                    timeLogger.logElapsed("Background End Time");
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns products flagged deleted whose updated_on is after the last delete-sync time. A
     * missing preference gives 0, which returns every deleted product. Only product_id is
     * selected.
     */
    public static List<ProductDetailModel> getUnSyncedDeletes() {
        long mLogLong_last_sync = CustomSaltEncryptedPreferenceHelper.getPref()
                .getLong("mStrPrefKeyLongDeletePicsSyncTimeStamp", 0);

        return new Select("product_id")
                .from(ProductDetailModel.class)
                .where("isDeleted" + "=? AND " +
                        "updated_on" + ">?",
                        true, mLogLong_last_sync)
                .execute();
    }
}
