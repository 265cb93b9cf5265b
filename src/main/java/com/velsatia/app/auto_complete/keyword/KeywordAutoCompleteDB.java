/*
 * Stores keyword suggestions in one SQLite table and offers static methods to read, count, insert,
 * reweight, delete and clear them. Each public method takes the shared static lock, opens the
 * writable database through the lazily created singleton, does its work and closes the helper in a
 * finally block, so no connection stays open between calls. Writes run inside a transaction and
 * report failure as -1 or false after logging the SQLException. Reads log the error and return an
 * empty or partial list, or -1 for the count.
 */
package com.velsatia.app.auto_complete.keyword;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.velsatia.app.BaseApplication;
import com.velsatia.app.utilities.HomerLogger;

import java.util.ArrayList;
import java.util.List;

public class KeywordAutoCompleteDB {
    /**
     * Projection for getAll. It must contain every column fromCursor reads by name, because
     * getColumnIndex gives -1 for a missing column.
     */
    private static String[] columns = {"_id", "kid", "kname", "cid", "canme", "weight"};
    /**
     * Projection for getAllKeywordStrings, which needs only the keyword text.
     */
    private static String[] keywordColumns = {"kname"};
    /**
     * Guards every public method, so one call cannot close the database while another call is
     * still using it; each call closes the helper when it finishes.
     */
    private static final Object lock = new Object();
    private static KeywordAutoCompleteDB instance;
    private KeywordAutoCompleteSQLiteHelper dbHelper;
    /**
     * Set by open and used by the private helpers. It is only valid between an open and the
     * matching close within one locked call.
     */
    private SQLiteDatabase database;

    /**
     * Created on first use. The helper is bound to the application context, so BaseApplication
     * must exist before the first call.
     */
    private static synchronized KeywordAutoCompleteDB getInstance() {
        if (instance == null) {
            instance = new KeywordAutoCompleteDB();
        }

        return instance;
    }

    private KeywordAutoCompleteDB() {
        dbHelper = new KeywordAutoCompleteSQLiteHelper(BaseApplication.getInstance());
    }

    private synchronized void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper, not the database field, so the field keeps pointing at a closed
     * handle until the next open replaces it.
     */
    private synchronized void close() {
        dbHelper.close();
    }

    /**
     * Deletes every row with that kid. An id that matches nothing deletes nothing and raises no
     * error. It must run after open.
     */
    private void deleteById(String kId) {
        database.delete("KeywordAutoCompleteTable", "kid = ?", new String[]{kId});
    }

    /**
     * Reads the current row by column name, so the cursor must include kid, kname, cid, canme and
     * weight. It does not move the cursor.
     */
    private static KeywordAutoCompleteModel fromCursor(Cursor cursor) {
        KeywordAutoCompleteModel model = new KeywordAutoCompleteModel();

        model.setkId(cursor.getString(cursor.getColumnIndex("kid")));
        model.setKeyword(cursor.getString(cursor.getColumnIndex("kname")));
        model.setCategoryID(cursor.getInt(cursor.getColumnIndex("cid")));
        model.setCategory(cursor.getString(cursor.getColumnIndex("canme")));
        model.setWeight(cursor.getInt(cursor.getColumnIndex("weight")));

        return model;
    }

    /**
     * With CONFLICT_IGNORE, a row that breaks a table constraint is skipped and the stored row is
     * kept, without an exception, so insertAll still counts it.
     */
    private void insert(KeywordAutoCompleteModel model) {
        ContentValues values = new ContentValues();
        values.put("kid", model.getkId());
        values.put("kname", model.getKeyword());
        values.put("cid", model.getCategoryID());
        values.put("canme", model.getCategory());
        values.put("weight", model.getWeight());

        database.insertWithOnConflict("KeywordAutoCompleteTable",
                null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Changes only the weight of rows whose kid matches; the other fields keep their inserted
     * values. An unknown kid updates no rows.
     */
    private void updateWeight(KeywordAutoCompleteModel model) {
        ContentValues values = new ContentValues();

        values.put("weight", model.getWeight());

        database.update("KeywordAutoCompleteTable", values,
                "kid=?", new String[]{model.getkId()});
    }

    public static List<KeywordAutoCompleteModel> getAll() {
        List<KeywordAutoCompleteModel> models = new ArrayList<>();

        synchronized (lock) {
            Cursor cursor = null;

            try {
                getInstance().open();

                // Ordered by weight, highest first, so callers get the strongest suggestions
                // first.
                cursor = getInstance().database.query("KeywordAutoCompleteTable",
                        columns, null, null, null, null, "weight DESC");

                // On an empty table, moveToFirst fails and isAfterLast is already true, so the
                // loop is skipped and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    models.add(fromCursor(cursor));
                    cursor.moveToNext();
                }
            } catch (SQLException ex) {
                // A failure part way through the scan keeps the rows already added, so the
                // returned list may be partial.
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                getInstance().close();
            }
        }

        return models;
    }

    public static int getRowCount() {
        Cursor cursor = null;

        synchronized (lock) {
            try {
                getInstance().open();
                cursor = getInstance().database.rawQuery("SELECT COUNT(*) as total FROM KeywordAutoCompleteTable", null);
                cursor.moveToFirst();

                // The value is returned after the finally block has closed the cursor and the
                // helper. The -1 below is reached only when the query throws SQLException.
                return cursor.getInt(cursor.getColumnIndex("total"));
            } catch (SQLException ex) {
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                getInstance().close();
            }
        }

        return -1;
    }

    public static List<String> getAllKeywordStrings() {
        List<String> models = new ArrayList<>();

        synchronized (lock) {
            Cursor cursor = null;

            try {
                getInstance().open();

                cursor = getInstance().database.query("KeywordAutoCompleteTable",
                        keywordColumns, null, null, null, null, "weight DESC");

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String s = cursor.getString(cursor.getColumnIndex("kname"));
                    // Null or empty keyword text is dropped, so the list may be shorter than the
                    // row count.
                    if (s != null && !s.isEmpty()) {
                        models.add(s);
                    }

                    cursor.moveToNext();
                }
            } catch (SQLException ex) {
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                getInstance().close();
            }
        }

        return models;
    }

    public static int updateWeights(List<KeywordAutoCompleteModel> models) {
        int count = 0;

        synchronized (lock) {
            getInstance().open();
            // All updates share one transaction. Either every weight in the list is applied, or an
            // SQLException escapes the loop and endTransaction rolls all of them back.
            getInstance().database.beginTransaction();

            try {
                for (KeywordAutoCompleteModel model : models) {
                    getInstance().updateWeight(model);
                    // count is the number of update statements run, not the number of rows
                    // changed. For example, three models where one kid is unknown still give 3.
                    count++;
                }

                getInstance().database.setTransactionSuccessful();
            } catch (SQLException ex) {
                HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                count = -1;
            } finally {
                try {
                    // endTransaction commits only if setTransactionSuccessful was reached. The
                    // nested finally still closes the helper if endTransaction throws.
                    getInstance().database.endTransaction();
                } catch (SQLException ex) {
                    HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                    Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                    count = -1;
                } finally {
                    getInstance().close();
                }
            }
        }

        return count;
    }

    public static int insertAll(List<KeywordAutoCompleteModel> models) {
        int count = 0;

        synchronized (lock) {
            getInstance().open();
            // Uses the same transaction pattern as updateWeights: a failure anywhere rolls back
            // the whole batch and returns -1.
            getInstance().database.beginTransaction();

            try {
                for (KeywordAutoCompleteModel model : models) {
                    getInstance().insert(model);
                    // Counts attempted inserts, including those skipped by the conflict rule, so
                    // the result can exceed the number of rows actually added.
                    count++;
                }

                getInstance().database.setTransactionSuccessful();
            } catch (SQLException ex) {
                HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                count = -1;
            } finally {
                try {
                    getInstance().database.endTransaction();
                } catch (SQLException ex) {
                    HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                    Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                    count = -1;
                } finally {
                    getInstance().close();
                }
            }
        }

        return count;
    }

    public static int deleteByIds(String jsonArrayStr) {
        int count = 0;

        synchronized (lock) {
            getInstance().open();
            getInstance().database.beginTransaction();

            try {
                // Splits on commas and trims each piece. So "a, b ,c" deletes kid a, b and c and
                // counts 3, whether or not those rows existed. An empty string gives one empty id.
                String[] ids = jsonArrayStr.trim().split(",");

                for (String kId : ids){
                    getInstance().deleteById(kId.trim());
                    count++;
                }

                getInstance().database.setTransactionSuccessful();
            } catch (SQLException ex) {
                HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                count = -1;
            } finally {
                try {
                    getInstance().database.endTransaction();
                } catch (SQLException ex) {
                    HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                    Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                    count = -1;
                } finally {
                    getInstance().close();
                }
            }
        }

        return count;
    }

    public static boolean clearAll() {
        boolean success = true;

        synchronized (lock) {
            getInstance().open();
            getInstance().database.beginTransaction();

            try {
                // A null where clause deletes every row in the table, inside the transaction.
                getInstance().database.delete("KeywordAutoCompleteTable", null, null);

                getInstance().database.setTransactionSuccessful();
            } catch (SQLException ex) {
                HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                success = false;
            } finally {
                try {
                    getInstance().database.endTransaction();
                } catch (SQLException ex) {
                    HomerLogger.error("KeywordDB", ex.getMessage(), ex);
                    Crashlytics.logException(new Exception("KeywordDB SQLException", ex));
                    success = false;
                } finally {
                    getInstance().close();
                }
            }
        }

        return success;
    }
}
