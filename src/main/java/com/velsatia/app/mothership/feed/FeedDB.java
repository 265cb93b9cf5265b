package com.velsatia.app.mothership.feed;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.SharedPrefs.SharedPrefrenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Database API for {@link com.velsatia.app.mothership.feed.FeedModel} .
 */
public class FeedDB {

    /**
     * Returns the first feed id, which is the latest and highest feed id in the db.
     * Will be empty if the db is empty.
     *
     * @return the first feed id.
     */
    public static String getLatestFeedID() {
        // Returns an empty string, not null, when the table has no rows.
        String feedID = "";
        // "ufid*1" makes SQLite compare ids as numbers; compared as text, "9" would sort above
        // "10".
        FeedModel model = new Select("ufid").from(FeedModel.class)
                .orderBy("ufid*1 DESC").executeSingle();
        if (model != null)
            feedID = model.getUfID();

        return feedID;
    }

    /**
     * Return true if the feed with this id exists in the db, false otherwise.
     *
     * @param feedID id of the feed.
     * @return true if feed exists in the db.
     */
    public static boolean hasFeed(String feedID) {
        // The lookup is by the feedid column, not ufid.
        FeedModel feedModel
                = new Select("feedid").from(FeedModel.class).where("feedid = ?", feedID)
                .executeSingle();
        return feedModel != null;
    }

    /**
     * Clear the entire database.
     */
    public static void deleteAll() {
        new Delete().from(FeedModel.class).execute();
    }

    /**
     * Returns at most limit rows, newest first by numeric ufid.
     */
    public static List<FeedModel> getLatestFeeds(int limit){
        return new Select()
                .from(FeedModel.class)
                .orderBy("ufid*1 DESC")
                .limit(limit)
                .execute();
    }

    public static List<FeedModel> getUnreadOnlineFeeds(){
        List<FeedModel> onlineFeedsList = new ArrayList<>();
        // The unread count only limits how many of the newest feeds are scanned. Only online ones
        // are kept, so 5 unread with 2 online gives 2. A count of 0 skips the query.
        int unreadFeedCount = SharedPrefrenceHelper.getDefaultPrefs(BaseApplication.getInstance()).getInt("mStrPrefKeyUnreadFeedCount", 0);
        if (unreadFeedCount != 0) {
            List<FeedModel> unreadFeeds = getLatestFeeds(unreadFeedCount);
            for (FeedModel feed : unreadFeeds) {
                if (feed != null && feed.getType() != null && feed.getType().equals("online")) {
                    onlineFeedsList.add(feed);
                }
            }
        }
        return onlineFeedsList;
    }
}
