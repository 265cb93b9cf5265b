/*
 * Records personalization events such as impressions, clicks and buy-now actions, and stores them
 * in the SQLite table PersonalizationTableVTwo. The logEvent variants turn a product into a
 * PersonalizationModel and only append it to an in-memory pending list. savePendingEvents or
 * flushImpressions drains that list and writes it through saveModels. Every table operation holds
 * dbLock, opens the helper, does its work and closes it again. loadModels returns rows not marked
 * processing_state 1, the upload marks sent rows with 1, and deleteProcessed removes them.
 */
package com.velsatia.app.personalize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.velsatia.app.BaseApplication;
import com.velsatia.app.models.ProductDetailModel;
import com.velsatia.app.utilities.HomerLogger;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.app.widgets.FilterHeaderView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class PersonalizationDB {
    private static PersonalizationDB instance;

    /**
     * saveModels, loadModels, deleteAll and deleteProcessed all hold this lock. That way one
     * thread's open, transaction and close sequence on the shared connection cannot interleave
     * with another thread's.
     */
    static final Object dbLock = new Object();

    public static synchronized PersonalizationDB getInstance() {
        if (instance == null) {
            instance = new PersonalizationDB();
        }

        return instance;
    }

    /**
     * Set by open(). The static methods read it only between their own open() and close() calls.
     */
    SQLiteDatabase database;

    /**
     * When non-null, this many seconds are subtracted from every event timestamp in logEventFull.
     * When null, timestamps stay plain epoch seconds.
     */
    public static Long timeOffset = null;

    private PersonalizationSQLiteHelper dbHelper = new PersonalizationSQLiteHelper(BaseApplication.getInstance());

    private PersonalizationDB() {

    }

    synchronized void open() {
        database = dbHelper.getWritableDatabase();
    }

    synchronized void close() {
        dbHelper.close();
    }

    public enum LogEventType {
        IMPRESSION,
        CLICK,
        BUY_NOW,
        CHAT_SENT,
        CHAT_RECEIVED,
        BUY_REVIEWED
    }

    private static Boolean shouldLogCache = null;

    /**
     * Reads the encrypted preference once, defaulting to true when it is absent, and returns the
     * cached value after that. Call clearLoggingCache after changing the preference so the next
     * call reads it again.
     */
    public static Boolean getmBoolShouldLogPersonalisationData() {
        if (null == shouldLogCache) {
            shouldLogCache = CustomSaltEncryptedPreferenceHelper.getPref().getBoolean("mStrPrefKeyBoolShouldLogPersonalisationData", true);
        }
        return shouldLogCache;
    }

    public static void clearLoggingCache() {
        shouldLogCache = null;
    }

    /**
     * Logs at the current time with no review value, hero product or filter.
     */
    public static void logEvent(LogEventType eventType, ProductDetailModel model, String search, int pageIndex, int src) {
        logEventAtTime(eventType, model, search, pageIndex, null, src, 0);
    }

    public static void logEventWithReview(LogEventType eventType, ProductDetailModel model, String search, int pageIndex, int src, int bnr) {
        logEventWithHero(eventType, model, search, pageIndex, src, bnr, null, null);
    }

    public static void logEventWithHero(LogEventType eventType, ProductDetailModel model, String search, int pageIndex, int src, int bnr, String hpid, String filter) {
        logEventFull(eventType, model, search, pageIndex, null, src, bnr, hpid, filter);
    }

    @SuppressWarnings("SameParameterValue")
    public static void logEventAtTime(LogEventType eventType, ProductDetailModel model, String search, int pageIndex, Long timestamp, int src, int bnr) {
        logEventFull(eventType, model, search, pageIndex, timestamp, src, bnr, null, null);
    }

    /**
     * Builds the event and only queues it in pendingEvents; nothing reaches the database until
     * that queue is drained. The timestamp argument is in milliseconds and is stored in seconds,
     * and null means now. For example, 5500 ms becomes 5, or 3 with a timeOffset of 2.
     */
    public static void logEventFull(LogEventType eventType, ProductDetailModel model, String search, int pageIndex, Long timestamp, int src, int bnr, String hpid, String filter) {
        timestamp = null == timestamp ? System.currentTimeMillis() / 1000 : timestamp / 1000;
        if (null != timeOffset) {
            timestamp -= timeOffset;
        }

        PersonalizationModel pm = new PersonalizationModel();

        pm.setPid(model.getProductId());
        pm.setImRes(model.getImRes());
        // Maps the enum to the short code stored in eventType, for example CLICK to cl. The upload
        // uses this code as the JSON key that holds the timestamp.
        switch (eventType) {
            case IMPRESSION:
                pm.setEventType("im");
                break;
            case CLICK:
                pm.setEventType("cl");
                break;
            case BUY_NOW:
                pm.setEventType("bn");
                break;
            case CHAT_SENT:
                pm.setEventType("chs");
                break;
            case CHAT_RECEIVED:
                pm.setEventType("chr");
                break;
            case BUY_REVIEWED:
                pm.setEventType("br");
                break;
        }

        pm.setHeroPagePid(hpid);
        pm.setPageFilter(filterCode(filter));

        pm.setBuyReview(bnr);
        pm.setTimestamp(timestamp);

        pm.setSearch(search);
        // Page index and source are stored as strings, so page 0 is saved as "0".
        pm.setPageName("" + pageIndex);
        pm.setFormattedPrice(model.getCur(), model.getPrice());

        pm.setSrc("" + src);

        // The lock stops this add from landing in a list that drainPendingEvents is swapping out.
        synchronized (pendingLock) {
            pendingEvents.add(pm);
        }
    }

    /**
     * Turns a FilterHeaderView.Filter constant name into a code from 1 to 5. It returns 0, which
     * the upload treats as no filter, in three cases: a null name, a name that is not a constant
     * (valueOf throws and the trace is printed), or a constant with no case here.
     */
    public static int filterCode(String filterName) {
        int filter = 0;
        if (filterName != null) {
            try {
                switch (FilterHeaderView.Filter.valueOf(filterName)) {
                    case FILTER_NEW:
                        filter = 1;
                        break;
                    case FILTER_POPULAR:
                        filter = 2;
                        break;
                    case FILTER_ON_SALE:
                        filter = 3;
                        break;
                    case FILTER_PRICE_ASC:
                        filter = 4;
                        break;
                    case FILTER_PRICE_DESC:
                        filter = 5;
                        break;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return filter;
    }

    private static Collection<PersonalizationModel> pendingEvents = new ArrayList<>();
    private static final Object pendingLock = new Object();

    /**
     * Writes every event queued so far on the calling thread. Events logged after the drain stay
     * queued for the next call.
     */
    public static void savePendingEvents() {
        PersonalizationDB.saveModels(drainPendingEvents());
    }

    /**
     * Takes and empties both the raw impression list and the pending queue on the calling thread,
     * then writes them on the thread pool. Only after both saves, back in onPostExecute on the
     * main thread, does it enqueue an upload when thenSend is true, so the send job sees the newly
     * saved rows.
     */
    public static void flushImpressions(boolean thenSend) {
        HomerLogger.log("moving local raw impressions to DB");

        final ArrayList<RawImpressionModel> rawModels = new ArrayList<>(RawImpressionDB.getRawImpressionModelsAndClearList());
        final Collection<PersonalizationModel> pending = new ArrayList<>(PersonalizationDB.drainPendingEvents());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                RawImpressionDB.saveModels(rawModels);
                PersonalizationDB.saveModels(pending);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (thenSend) {
                    PersonalizationIntentService.enqueueSend(BaseApplication.getInstance());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void saveModels(Collection<PersonalizationModel> models) {
        saveModels(models, null);
    }

    /**
     * Inserts all models in one transaction, and a non-null processingState overrides every
     * model's own state. If any insert throws, the exception is logged and the transaction ends
     * without being marked successful, so none of the batch is kept.
     */
    public static void saveModels(Collection<PersonalizationModel> models, Integer processingState) {
        synchronized (dbLock) {
            PersonalizationDB.getInstance().open();
            PersonalizationDB.getInstance().database.beginTransaction();

            try {
                for (PersonalizationModel model : models) {
                    insertModel(model, processingState);
                }
                PersonalizationDB.getInstance().database.setTransactionSuccessful();

            } catch (Exception ex) {
                HomerLogger.e("Impression", ex.getMessage(), ex);
            } finally {
                PersonalizationDB.getInstance().database.endTransaction();
                PersonalizationDB.getInstance().close();
            }
        }
    }

    /**
     * Swaps in a fresh list and returns the old one. The caller owns the returned collection, and
     * new events go to the new list.
     */
    private static Collection<PersonalizationModel> drainPendingEvents() {
        synchronized (pendingLock) {
            Collection<PersonalizationModel> ret = pendingEvents;
            pendingEvents = new ArrayList<>();
            return ret;
        }
    }

    /**
     * Returns at most limit unprocessed rows, where limit is an SQL LIMIT string such as "2000".
     * The cursor is read fully before the connection is closed.
     */
    public static List<PersonalizationModel> loadModels(String limit) {
        List<PersonalizationModel> models = new ArrayList<>();
        synchronized (dbLock) {
            PersonalizationDB.getInstance().open();

            String strCondition = "processing_state!=1";

            Cursor cursor = PersonalizationDB.getInstance().database.query("PersonalizationTableVTwo", PersonalizationModel.columns, strCondition, null, null, null, null, limit);

            while (cursor.moveToNext()) {
                models.add(PersonalizationModel.fromCursor(cursor));
            }

            cursor.close();
            PersonalizationDB.getInstance().close();
        }

        return models;
    }

    /**
     * Removes every row. An SQLException is logged, and the transaction then ends without being
     * marked successful.
     */
    public static void deleteAll() {
        synchronized (dbLock) {
            PersonalizationDB.getInstance().open();
            PersonalizationDB.getInstance().database.beginTransaction();

            try {
                PersonalizationDB.getInstance().database.delete("PersonalizationTableVTwo", null, null);
                PersonalizationDB.getInstance().database.setTransactionSuccessful();

            } catch (SQLException sq) {
                HomerLogger.logException("PersonalizationTable", sq.getMessage(), sq);
            } finally {
                PersonalizationDB.getInstance().database.endTransaction();
                PersonalizationDB.getInstance().close();

            }

        }

    }
    /**
     * Deletes the rows marked processing_state 1, which are the uploaded ones. It returns 0 no
     * matter how many rows were removed.
     */
    public static int deleteProcessed() {
        synchronized (dbLock) {
            PersonalizationDB.getInstance().open();
            PersonalizationDB.getInstance().database.beginTransaction();

            try {
                PersonalizationDB.getInstance().database.delete("PersonalizationTableVTwo", "processing_state=1", null);
                PersonalizationDB.getInstance().database.setTransactionSuccessful();

            } catch (SQLException sq) {
                HomerLogger.logException("PersonalizationTable", sq.getMessage(), sq);
            } finally {
                PersonalizationDB.getInstance().database.endTransaction();
                PersonalizationDB.getInstance().close();

            }
            return 0;
        }
    }

    /**
     * Must run inside saveModels, which holds dbLock and has the database open with a transaction
     * begun. _id is written only when the model has one, as models from fromCursor do. With
     * CONFLICT_REPLACE, a clash on a unique key replaces the old row instead of failing.
     */
    private static void insertModel(PersonalizationModel model, Integer processingState) {
        ContentValues values = new ContentValues();

        if (null != model.get_id()) {
            values.put("_id", model.get_id());
        }
        values.put("pid", model.getPid());
        values.put("eventType", model.getEventType());
        values.put("timestamp", model.getTimestamp());
        values.put("search", model.getSearch());
        values.put("pageName", model.getPageName());
        values.put("price", model.getPrice());
        values.put("imres", model.getImRes());
        values.put("src", model.getSrc());
        values.put("review_value", model.getBuyReview());
        values.put("hero_pid", model.getHeroPagePid());
        values.put("page_filter", model.getPageFilter());
        if (null != processingState) {
            values.put("processing_state", processingState);
        } else {
            values.put("processing_state", model.getProcessingState());
        }

        getInstance().database.insertWithOnConflict("PersonalizationTableVTwo", null, values, SQLiteDatabase.CONFLICT_REPLACE);

    }
}
